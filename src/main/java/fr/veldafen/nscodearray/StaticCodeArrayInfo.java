/*
 * Holds a fixed label-to-code map that NsCodeArray turns straight into a code array without any
 * query.
 */
package fr.veldafen.nscodearray;

import java.util.HashMap;
import java.util.Map;

public class StaticCodeArrayInfo implements NsCodeArrayDataDefinition {

	// Static couples: keys are labels and values are codes
	private Map<String, String> staticCouples = new HashMap<String, String>();

	public Map<String, String> getStaticCouples() {
		return staticCouples;
	}

	public void setStaticCouples(Map<String, String> couples) {
		this.staticCouples = couples;
	}

	/**
	 * Column 0 gets the map value (code) and column 1 its key (label); row order follows the map's
	 * iteration order.
	 */
	public String[][] getCouplesAsArray() {
		String[][] result = new String[this.staticCouples.size()][2];
		int i = 0;
		for(Map.Entry<String, String> entry : this.staticCouples.entrySet()) {
			result[i][1] = entry.getKey();
			result[i][0] = entry.getValue(); 
			i++;
		}
		return result;
	}
	
	@Override
	public boolean isValid() {
		return true;
	}
	
}
