package fr.veldafen.nscodearray;

/**
 * Métadonné associé à un code - valeur et une date de création
 *
 */
public class CodeArrayMetadata
{
	/**
	 * The class does not implement Serializable, so this version field has no effect on its own.
	 */
	private static final long serialVersionUID = 2L;
	//La date à laquelle il a été rempli
	private long _time;
	
	//Un tableau à deux dimensions où 
	// - Le premier élément contient le code
	// - le second contient la valeur associée au code
	private String[][] _codearray;
	/**
	 * Only entries marked as loaded from a definition are dropped by the daily refresh; stored
	 * arrays stay until removed or cleared.
	 */
	private boolean fromDB = false;
	/**
	 * Checked on read against the caller's session id, so an entry is returned only to the session
	 * that stored it.
	 */
	private String sessionId = "";

	public String[][] getCodearray()
	{
		return _codearray;
	}

	public void setCodearray(String[][] codearray)
	{
		this._codearray = codearray;
	}

	public long getTime()
	{
		return _time;
	}

	public void setTime(long time)
	{
		this._time = time;
	}

	public boolean isFromDB() {
		return fromDB;
	}
	
	public void setSessionId(String id) {
		sessionId = id;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setFromDB(boolean fromDB) {
		this.fromDB = fromDB;
	}


}
