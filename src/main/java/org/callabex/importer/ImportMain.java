/*
 * Runs one importer per entry of the semicolon-separated logdb.source.type property, in order:
 * log4j selects Log4jImporter and derby DerbyImporter, matched ignoring case; other entries are
 * ignored.
 */
package org.callabex.importer;

import java.util.StringTokenizer;

import org.callabex.PerfLogConfig;

public class ImportMain {
	public static void main(String args[]) {
		ImportMain worker = new ImportMain();
		worker.importLog();
	}
	
	public void importLog() {
		PerfLogConfig config = PerfLogConfig.getInstance();
		String tmpStr = config.getProperty("logdb.source.type");
		StringTokenizer token = new StringTokenizer(tmpStr, ";");
		while(token.hasMoreTokens()) {
			String type = token.nextToken();
			IImporter importer = null;
			if("log4j".equalsIgnoreCase(type)) {
				importer = new Log4jImporter();
			} else if("derby".equalsIgnoreCase(type)) {
				importer = new DerbyImporter();
			}
			
			if(importer != null) {
				importer.importLog();
			}
		}
	}
}
