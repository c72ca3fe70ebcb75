package org.callabex.importer;

/**
 * the interface of importer, which imports other types of log to database.
 * 
 * @see AbstractImporter
 */
public interface IImporter {
	/**
	 * import log.
	 */
	void importLog();
}
