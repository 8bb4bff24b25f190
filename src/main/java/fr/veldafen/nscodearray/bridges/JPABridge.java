package fr.veldafen.nscodearray.bridges;

import fr.veldafen.nscodearray.NsCouple;

import java.util.List;

/**
 * Define how to execute SQL/ORM request.
 */
public interface JPABridge {

	/**
	 * Execute an ORM query
	 * @param aQuery The select query to be executed
	 * @return the key/display value couples of the result rows
	 */
	List<NsCouple> executeQuery ( String aQuery );
	/**
	 * Execute an SQL query
	 * @param aQuery The select query to be executed
	 * @return the key/display value couples of the result rows
	 */
	List<NsCouple> executeSqlQuery ( String aQuery );
}
