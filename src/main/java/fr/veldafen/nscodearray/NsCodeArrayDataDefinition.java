package fr.veldafen.nscodearray;

/**
 * Interface to implement by classes intended to be loaded as code arrays.
 * Implementations available in this framework: <br/> 
 * - CodeArrayInfo: A code array that is loaded from a DB table with key, label and fields values. <br/>
 * - ObjectCodeArrayInfo: A code array that is loaded from persistent objects through a JPQL query. <br/>
 * - StaticCodeArrayInfo: A code array that is loaded from static configuration.
 *
 */
public interface NsCodeArrayDataDefinition {

	
	/**
	 * Checks the data definition validity
	 * @return true if the data definition is valid. false otherwise.
	 */
	public boolean isValid();
	
}
