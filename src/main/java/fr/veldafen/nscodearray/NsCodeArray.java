package fr.veldafen.nscodearray;

import fr.veldafen.copyright.NsCopyright;
import fr.veldafen.nscodearray.bridges.DataSourceBridge;
import fr.veldafen.nscodearray.bridges.JPABridge;
import fr.veldafen.nscodearray.bridges.NatOrbOverSessionFactoryBridge;
import fr.veldafen.nsconfig.NsConfig;
import fr.veldafen.nsconfig.NsConfigBasic;
import fr.veldafen.tools.lang.NsPair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class provides an easy way to handle referential values for any parameters.
 * It uses caching to handle for DB loaded values, providing facilities to 
 * flushing some or all caches and session specificity consideration. 
 *
 */
@NsCopyright
public class NsCodeArray implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(NsCodeArray.class);
	//Le nombre de milli-seconde equivalant a 1 jour 
	private static final long DAY_IN_MILLI = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
	/**
	 * One hour, 3,600,000 ms: the default refresh delay, the minimum age before refreshCodeArray
	 * or refreshAll will clear anything.
	 */
	private static final long DEFAULT_REFRESH_DELAY = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
	private static final String REFRESH_DELAY_PARAM = "nscodearray-refreshdelay";

	@Autowired(required = false) private NsConfigBasic config;
	
	private JPABridge jpaBridge;
	private DataSourceBridge dsBridge;
	
	private static NsCodeArray instance;

	// All code arrays that have been loaded from DB or from other persistence layer
	private final Map<String, CodeArrayMetadata> _allCodeArrays = new HashMap<String, CodeArrayMetadata>();
	// Same as previous but only for code arrays that are not shared between user sessions.
	private final Map<NsPair<String, String>, CodeArrayMetadata> sessionsCodeArrays = new LinkedHashMap<NsPair<String, String>, CodeArrayMetadata>();
	
	//La date de la derniere fois ou tout a ete rafraichie
	private long _lastRefreshAll = System.currentTimeMillis();
	
	private volatile Map<String, NsCodeArrayDataDefinition> codeArraysMap = null;
	private long refreshDelay = DEFAULT_REFRESH_DELAY;

	public static NsCodeArray getInstance() {
	    // Assumes init has already run; before that, instance is null and this line throws
	    // NullPointerException.
	    if(instance.getJPABridge() == null) { //We have to force the Session Factory EM
	    	instance.setJPABridge(new NatOrbOverSessionFactoryBridge());
	    }
		return instance;
	}

	public void setCodeArraysMap(Map<String, NsCodeArrayDataDefinition> codeArrays) {
		// Double-checked locking on a volatile field: only the first non-null map is kept, and
		// later calls are ignored. The map is copied so later changes by the caller are not seen.
		if(codeArrays != null && codeArraysMap == null) {
			synchronized(this) {
				if(codeArraysMap == null) {
					codeArraysMap = new LinkedHashMap<String, NsCodeArrayDataDefinition>(codeArrays);
				}
			}
		}
	}

	public long getRefreshDelay() {
		return refreshDelay;
	}

	/**
	 * @param refreshDelay the refresh delay in minutes, kept in milliseconds
	 */
	public void setRefreshDelay(long refreshDelay) {
		this.refreshDelay = TimeUnit.MILLISECONDS.convert(refreshDelay, TimeUnit.MINUTES);
	}
	
	/**
	 * Publishes this object as the shared instance before loading, because the loading methods
	 * reach it through getInstance. Requires setCodeArraysMap to have been called, or keySet
	 * throws NullPointerException.
	 */
	void init() {
		log.debug("Initialisation of NsCodeArray........");
		instance = this;
		// Initialisation via instanciation Spring des NsCodeArrayDataDefinition
		for (String key : codeArraysMap.keySet()) {
			NsCodeArrayDataDefinition cai = codeArraysMap.get(key);
			log.debug(key + " : " + cai);
			getCodeArrayFromBean(key, cai);
		}
	}

	/**
	 * Runs at most one purge per day: the first call after 24 hours since the last full refresh
	 * drops expired entries.
	 */
	private synchronized static void refreshAfterAday() {
		NsCodeArray current = getInstance();
		if (current._allCodeArrays.isEmpty() && current.sessionsCodeArrays.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - current._lastRefreshAll < DAY_IN_MILLI) {
			return;
		}
		
		log.info("Refreshing parameters after a day ");
		refreshMap(now, current._allCodeArrays);
		refreshMap(now, current.sessionsCodeArrays);
		
		// The refresh time is reset only when both maps end up empty, so with entries left the
		// purge check runs again on every later call.
		if (current._allCodeArrays.isEmpty() && current.sessionsCodeArrays.isEmpty()) {
			current._lastRefreshAll = System.currentTimeMillis();
		}
	}
	
	private static void refreshMap(long now, Map<?, CodeArrayMetadata> map) {
		//On met tout ceux qui obligent a faire un rafraichissement
		//dans une liste
		//On ne parcours pas directement la map allCodeArray, car cela entrainerait une modification
		//dessus qui ne sera pas permis pendant un foreach
		Set<Object> paramsTimedOut = new HashSet<Object>();
		for (Map.Entry<?, CodeArrayMetadata> entry : map.entrySet())
		{
			CodeArrayMetadata codeArrayMetaData = entry.getValue();
			if (codeArrayMetaData == null)
			{
				continue;
			}
			if (!codeArrayMetaData.isFromDB()) {
				continue;
			}
			// Strictly greater than one day; an entry exactly 86,400,000 ms old is kept.
			if (now - codeArrayMetaData.getTime() > DAY_IN_MILLI)
			{
				Object key = entry.getKey();
				paramsTimedOut.add(key);
			}
		}
		//Et on vide tout de la map, pour forcer son rafraichissement
		for (Object o : paramsTimedOut)
		{
			map.remove(o);
		}
	}
	

	private static String[][] getCodeArrayFromDB(ObjectCodeArrayInfo oca) {
		NsCodeArray currentInstance = getInstance();
		List<NsCouple> list = currentInstance.getJPABridge().executeQuery(oca.getJPQLStatement());
		return extractCodeArrayFromList(list);
	}
	
	/**
	 * Uses the DataSource bridge when one is set and falls back to the JPA bridge otherwise.
	 */
	private static synchronized String[][] getCodeArrayFromDB(CodeArrayInfo info) {
		List<NsCouple> list;
		
		NsCodeArray currentInstance = getInstance();
		DataSourceBridge dsBridge = currentInstance.getDsBridge();
		if(dsBridge != null) {
			list = dsBridge.executeSqlQuery(info.toStatementString());
		} else {
			list = currentInstance.jpaBridge.executeSqlQuery(info.toStatementString());
		}
 
		return extractCodeArrayFromList(list);
	}
	
	private static String[][] extractCodeArrayFromList(List<NsCouple> list) {
		// Column 0 holds the code and column 1 the label; a null code or label becomes an empty
		// string.
		String[][] codearray = new String[list.size()][2];
		NsCouple couple;

		for (int i = 0; i < list.size(); i++) {
			couple = list.get(i);
			 codearray[i][1] = couple.getLabel() != null ? couple.getLabel().toString() : "";
			 codearray[i][0] = couple.getCode() != null ? couple.getCode().toString() : "";
			 log.debug(i + " : " + couple.getLabel() + " / " + couple.getCode());
		}
		
		return codearray;
	}

	private static String[][] getCodeArrayWithoutRefresh(String paramName) {
		// The session-specific copy takes priority over the shared one for the same name.
		CodeArrayMetadata cad = getCodeArrayFromSession(paramName);
		if (cad != null) {
			return cad.getCodearray();
		}
		cad = getInstance()._allCodeArrays.get(paramName);
		if (cad != null) {
			return cad.getCodearray();
		}
		return null;
	}
	
	private static void removeCodeArrayByParameter(String paramName) {
		NsCodeArray current = getInstance();
		// A shared entry is removed in preference; the session entry for the same name is left in
		// place in that case.
		if (current._allCodeArrays.containsKey(paramName)) {
			current._allCodeArrays.remove(paramName);	
		} else {
			//Si on n'a pas de config communé
			// qui nous permette de gerer les sessions
			// alors la suite du code ne sert PAS a grand'chose
			if (current.config == null)
			{
				return;
			}
			NsPair<String,String> sessionKey= NsPair.of(paramName, NsConfigBasic.getSessionId());
			if (current.sessionsCodeArrays.containsKey(sessionKey)) {
				current.sessionsCodeArrays.remove(sessionKey);
			}
		}
	}
	
	/** scanForCodeArrayValue.
	 * 
	 * @param code					- The code to be seek within the Code Array
	 * @return                		- The label associated with the found code
	 */	
	private static String scanForCodeArrayValue(CodeArrayMetadata cad, String paramName, String code) {

		//On recupere les donnees stockees en memoire
		String[][] tab2D = cad.getCodearray();
		// Matches the given code against column 0, the code, ignoring case, and returns column
		// 1, the label. A null code throws NullPointerException.
		for (int i = 0; i < tab2D.length; i++) {
			if (code.equalsIgnoreCase(tab2D[i][0])) {
				return tab2D[i][1];
			}
		}
		log.error("This code : " + code + " does not exist for this parameter : " + paramName);
		return null;
	}

	
	private static void storeCodeArray(String paramName, String[][] codearray, boolean fromDB) {
		
		// Empty or null arrays are not stored, so a definition with no rows is looked up again by
		// every later getCodeArray.
		if (codearray == null || codearray.length == 0) {
			return;
		}
		
		storeCodeArray(paramName, codearray);
		if(fromDB) {
			CodeArrayMetadata cad = getInstance()._allCodeArrays.get(paramName);
			// Safe to dereference because the two-argument store has just put this name for a
			// non-empty array.
			cad.setFromDB(fromDB);
		}
		
	}

	private static CodeArrayMetadata getCodeArrayFromSession(String paramName) {
		NsCodeArray current = getInstance();
		
		//Si on n'a pas de config communé
		// qui nous permette de gerer les sessions
		// alors la suite du code ne sert PAS a grand'chose
		if (current.config == null)
		{
			return null;
		}
		String currentSessionId = NsConfig.getSessionId();
		CodeArrayMetadata cad = current.sessionsCodeArrays.get(NsPair.of(paramName,currentSessionId));
		if(cad == null) return null;
		
		String sessionId = cad.getSessionId();
		if(sessionId != null && sessionId.equals(currentSessionId))	return cad;
		return null;
	}
	
	public static synchronized void getCodeArrayFromBean(String paramName, NsCodeArrayDataDefinition nsCodeArrayDataDefinition) {

		// A definition of any other type leaves this null, and nothing is stored for it.
		String[][] codeArrayValues = null;
        if (nsCodeArrayDataDefinition.isValid()) {
        	if (nsCodeArrayDataDefinition instanceof CodeArrayInfo) {
        		codeArrayValues = getCodeArrayFromDB((CodeArrayInfo)nsCodeArrayDataDefinition);
        	} else if (nsCodeArrayDataDefinition instanceof StaticCodeArrayInfo) {
        		codeArrayValues = ((StaticCodeArrayInfo)nsCodeArrayDataDefinition).getCouplesAsArray();
        	} else if (nsCodeArrayDataDefinition instanceof ObjectCodeArrayInfo) {
        		codeArrayValues = getCodeArrayFromDB((ObjectCodeArrayInfo)nsCodeArrayDataDefinition);
        	} 
            storeCodeArray(paramName, codeArrayValues, true);
        } else {
            log.error("This CodeArrayInfo :");
            log.error(nsCodeArrayDataDefinition);
            log.error("Is not valid: key, label and table must be not nulls or emptys.");
        }
	}
	
	/**
	 * On a miss, every defined but not yet loaded array is loaded, not only the one requested.
	 */
	public static synchronized String[][] getCodeArray(String paramName) {
		
		refreshAfterAday();
		
		NsCodeArray current = getInstance();
		
		String[][] codeArray = getCodeArrayWithoutRefresh(paramName);
		if(codeArray != null) {
			return codeArray;
		}
		
		//Les codeArrays definis mais pas encore charges
		//sont recharges depuis leur definition
    	if(current.codeArraysMap != null) {
	    	for(Map.Entry<String,NsCodeArrayDataDefinition> entry: current.codeArraysMap.entrySet()) {
	    		String key = entry.getKey();
	    		// Only the shared map is checked, so a name present only as a session copy is
	    		// loaded into the shared map again.
	    		if(!current._allCodeArrays.containsKey(key)) {
	    			NsCodeArrayDataDefinition nsCodeArrayDataDefinition = current.codeArraysMap.get(key);
	    			log.debug("Reload  " + key + " : "+ nsCodeArrayDataDefinition.toString());
	    			getCodeArrayFromBean(key, nsCodeArrayDataDefinition);
	    		}
	    	}
    	
    	}
    	codeArray = getCodeArrayWithoutRefresh(paramName);
    	if(codeArray == null) {
    		log.warn("The code array for the parameter ["+ paramName +"] is not loaded. ");
    		return null;
    	}
    	return codeArray;
	}
	
	//Rafraichir une zone (On supprime ses donnees des listes
	//archives
	public static synchronized void refreshCodeArray(String paramName) {
		
		NsCodeArray current = getInstance();
		log.debug("Refresh delay = " + current.refreshDelay + " (ms)");
		if(current._allCodeArrays.containsKey(paramName)) {
			long now = System.currentTimeMillis();
			CodeArrayMetadata cad = current._allCodeArrays.get(paramName);
			// Entries younger than the refresh delay are kept; a name present only as a session copy is
			// never removed here.
			if(now - cad.getTime()  > current.refreshDelay) {
				log.info("Refresh parameter : " + paramName);
				current._allCodeArrays.remove(paramName);
			} else {
				log.info("Refresh is not permitted at this time.");
				log.debug("Can't refresh the codes array of this parameter (" + paramName + 
						") now. You can change this delay (in minutes) in your web.xml by the [" +REFRESH_DELAY_PARAM+ "] parameter. "
					+ "Or in your Spring's context for NsCodeArray Bean");
			}
		}
	}
	
	//Forcer le rafraichi d'un code. On force la suppression de toutes les caches
	// liees a ce code en faisant en sorte qu'il soit rafraichi des la sortie de la fonction
	public static synchronized void refreshCodeArrayImmediate(String paramName) {
		log.debug("Forcing immediate refresh of parameter : " + paramName);
		removeCodeArrayByParameter(paramName);
		// Reloads at once after removing, bypassing the refresh delay that refreshCodeArray
		// applies.
		getCodeArray(paramName);
	}

	/**
	 * Force the full clear of the code arrays. Note that this is not immediate like refreshCodeArrayImmediate method.
	 * Code arrays caches will be loaded from DB next time they are invoked.
	 *  
	 */
	public static synchronized void refreshAll() {
		NsCodeArray current = getInstance();
		log.debug("Refresh delay = " + current.refreshDelay + " (ms)");
		// Clears both maps only if more than the refresh delay has passed since the last full refresh,
		// daily purge or class creation.
		if(System.currentTimeMillis() - current._lastRefreshAll > current.refreshDelay) {
			log.info("Refresh all code parameters.");
			current._allCodeArrays.clear();
			current.sessionsCodeArrays.clear();
			current._lastRefreshAll = System.currentTimeMillis();
		} else {
			log.info("Refresh is not permitted at this time.");
			log.debug("Can't refresh all codes array now. You can change this delay (in minutes) in your web.xml by the [" 
						+REFRESH_DELAY_PARAM+ "] parameter. Or in your Spring's context for NsCodeArray Bean");
		}
	}
	
	/**
	 * Gets the code value associated with a code array parameter.
	 * @param paramName - Parameter name used to call getCodeArray function
	 * @param code  - A valid code for this parameter
	 * @return The value associated with as the code. Ex: for a language parameter  (PARAMLANG) the code can be "FR" and the value "Français".
	 */
	public static synchronized String getCodeValue(String paramName, String code) {
        
		NsCodeArray current = getInstance();
		
		CodeArrayMetadata cad = getCodeArrayFromSession(paramName);
		if(cad != null) {
			return scanForCodeArrayValue(cad, paramName, code);
		}

		cad = current._allCodeArrays.get(paramName);
		if(cad != null) {
			return scanForCodeArrayValue(cad, paramName, code);
		}
        
		String[][] codeArray = getCodeArray(paramName);
		if(codeArray == null) {
			return null;
		}
        
		// Can be null if getCodeArray found only a session copy, in which case
		// scanForCodeArrayValue throws NullPointerException.
		cad = current._allCodeArrays.get(paramName);
		return scanForCodeArrayValue(cad, paramName, code);
	}
	
	public static synchronized void storeCodeArray(String paramName, String[][] codearray) {
		NsCodeArray current = getInstance();
		if (codearray == null || codearray.length == 0) {
			return;
		}

		CodeArrayMetadata cad = new CodeArrayMetadata();
		cad.setTime(System.currentTimeMillis());
		cad.setCodearray(codearray);		
		current._allCodeArrays.put(paramName, cad);
	}

	public static synchronized void storeSessionCodeArray(String paramName, String[][] codearray) {

		NsCodeArray current = getInstance();
		if(codearray == null || codearray.length == 0) {
			return;
		}

		//Si on n'a pas de config communé
		// qui nous permette de gerer les sessions
		// alors la suite du code ne sert PAS a grand'chose
		if (current.config == null)
		{
			// Without a config the array is shared by all sessions instead of being kept per
			// session.
			storeCodeArray(paramName, codearray);
			return;
		} 

		CodeArrayMetadata cad = new CodeArrayMetadata();
		cad.setTime(System.currentTimeMillis());
		cad.setCodearray(codearray);
		String sessionId = NsConfig.getSessionId();
		cad.setSessionId(sessionId);
		current.sessionsCodeArrays.put(NsPair.of(paramName,sessionId), cad);	
	}
	
	/**
	 * Gets the code array as a map instead of a string[][]
	 * @param paramName - The code array parameter name
	 * @return The code array loaded from the Data specific Adapter (Must be valid. Ex: DB or properties file, ...)as a map. null if the adapter has not been donfiured.
	 */
	public static Map<String, String> getCodeArrayAsMap(String paramName) {      
		String[][] codeArray = getCodeArray(paramName);
		if(codeArray == null) return null;
		int codeArraySize = codeArray.length;
		// Keys are labels and values are codes. Duplicate labels keep the last code, so the map
		// can be smaller than the array.
		Map<String, String> result = new LinkedHashMap<String, String>(codeArraySize);
		for(int i = 0 ; i < codeArraySize ; i++)
		{
			result.put(codeArray[i][1], codeArray[i][0]);
		}
		return result;
	}
	
	/**
	 * Gets the code array as a list of couples instead of string[][]
	 * @param paramName - The code array parameter name
	 * @return The code array loaded from the Data specific Adapter (Must be valid. Ex: DB or properties file, ...)as a List<NsCouple>. null if the adapter has not been donfiured.
	 */
	public static List<NsCouple> getCodeArrayAsList(String paramName) {      
		String[][] codeArray = getCodeArray(paramName);
		if(codeArray == null) return null;
		int codeArraySize = codeArray.length;
		List<NsCouple> result = new ArrayList<NsCouple>(codeArraySize);
		for(int i = 0 ; i < codeArraySize ; i++)
		{
			// The couple is built from the label first and then the code, the reverse of the
			// array's column order.
			result.add(new NsCouple(codeArray[i][1], codeArray[i][0]));
		}
		return result;
	}
	
	/**
	 * Stores a list of couples as a code array. If the paramName already exists then 
	 * it will be replaced by the given code array. 
	 * @param paramName - The code array parameter name
	 * @param codeCoupleList - The list of couples to store
	 */
	public static synchronized void storeCodeArrayAsList(String paramName, List<NsCouple> codeCoupleList) {
		
		NsCodeArray currentInstance = getInstance();
		if (codeCoupleList == null || codeCoupleList.isEmpty()) {
			return;
		}
		
		int size = codeCoupleList.size();
		String[][] codearray = new String[size][2];

		for (int i = 0; i < size; i++) {
			// Each row is taken from the couple's asArray as is, without the two-column layout
			// being checked here.
			codearray[i] = codeCoupleList.get(i).asArray();
		}
		
		CodeArrayMetadata cad = new CodeArrayMetadata();
		cad.setTime(System.currentTimeMillis());
		cad.setCodearray(codearray);		
		currentInstance._allCodeArrays.put(paramName, cad);
	}
	
	/**
	 * Stores the map of code array as a map. If the paramName already exists then 
	 * it will be replaced by the given code array map. 
	 * 
	 * @param paramName - The code array parameter name
	 * @param codeArrayMap - The code array map. Keys are labels and values are codes.
	 */
	public static synchronized void storeCodeArrayAsMap(String paramName, Map<String, String> codeArrayMap) {
		
		NsCodeArray currentInstance = getInstance();
		if (codeArrayMap == null || codeArrayMap.isEmpty()) {
			return;
		}
		
		int codeArraySize = codeArrayMap.size();
		String[][] codearray = new String[codeArraySize][2];

		// The order of rows follows the iteration order of the given map.
		List<Map.Entry<String, String>> entryList = new ArrayList<Map.Entry<String, String>>(codeArrayMap.entrySet());
		
		for (int i = 0; i < codeArraySize; i++) {
			codearray[i][0] = entryList.get(i).getValue();
			codearray[i][1] = entryList.get(i).getKey();
		}
		
		CodeArrayMetadata cad = new CodeArrayMetadata();
		cad.setTime(System.currentTimeMillis());
		cad.setCodearray(codearray);		
		currentInstance._allCodeArrays.put(paramName, cad);
	}

	/**
	 * @return the jpaBridge that contains the EntityManager instance for the current applicationContext.
	 */
	public JPABridge getJPABridge()
	{
		return jpaBridge;
	}

	/**
	 * The jpaBridge instance to set for the current applicationContext.
	 *   
	 * @param emBridge an instance of JPABridge that contains an Entity Manager.
	 */
	public void setJPABridge(JPABridge emBridge)
	{
		this.jpaBridge = emBridge;
	}

	/**
	 * @return the dsBridge
	 */
	public DataSourceBridge getDsBridge() {
		return dsBridge;
	}

	/**
	 * @param dsBridge the dsBridge to set
	 */
	public void setDsBridge(DataSourceBridge dsBridge) {
		this.dsBridge = dsBridge;
	}

}
