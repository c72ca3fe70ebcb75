/*
 * Reads a text file of XML records separated by blank lines and turns each record back into a
 * transaction object with XStream. It hands the import log, then each transaction, then that
 * transaction's events to addBatch, in that order. The log class configured for the log name
 * decides which transaction and event classes XStream is allowed to build. Any failure while
 * reading or parsing ends the import of the whole file, prints how many lines were read and marks
 * the import as failed.
 */
package org.callabex.importer;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.callabex.log.AbstractPerfTransaction;
import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfLog;
import org.callabex.log.IPerfTransaction;

public class Log4jImporter extends AbstractImporter {
	/**
	 * Counts readLine calls for the current file; it is reset for each import and printed when
	 * reading fails.
	 */
	private int lineNum = 0;

	@Override
	protected void importLog(ImportLog importLog) {
		addBatch(importLog);
		
		XStream xs = new XStream();

        try {
            // The property <logName>.class names an IPerfLog implementation, which is created only
            // to ask for its classes. If this block fails, the error is printed and parsing still
            // goes ahead with nothing registered.
            String logClassName = config.getProperty(importLog.logName + ".class");
            Class<?> logClass = Class.forName(logClassName);
            IPerfLog logInstance = (IPerfLog)logClass.newInstance();
            Class<? extends IPerfTransaction> transactClass = logInstance.getTransactionClass();
            if (transactClass != null) {
                // Reads the XStream annotations on the class and permits XStream to create it; a
                // null class is skipped.
                xs.processAnnotations(transactClass);
                xs.allowTypes(new Class[] {transactClass});
            }
            
            Class<? extends IPerfEvent> eventClass = logInstance.getEventClass();
            if (eventClass != null) {
                xs.processAnnotations(eventClass);
                xs.allowTypes(new Class[] {eventClass});
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        RandomAccessFile file = null;

		try {
			file = new RandomAccessFile(importLog.path, "r");

            lineNum = 0;
            String line;
            
            while ((line = readLine(file)) != null) {
                // Blank lines are skipped here. The first non-blank line starts a record, which
                // ends at the next blank line or at end of file; that blank line is consumed along
                // with the record.
                while (true) {
                    if (! line.trim().equals("")) {
                        // 记录之间以空行分隔，连续的非空行组成一条记录
                        StringBuffer sb = new StringBuffer();
                            
                        while ((line != null) && (! line.trim().equals(""))) {
                            sb.append(line).append("\n");
                            line = readLine(file);
                        }
                        
                        // The whole record must be one XML document that maps to a transaction. A
                        // parse error or a root of another type throws and ends the import.
                        IPerfTransaction transact = (IPerfTransaction)xs.fromXML(sb.toString());
                        
                    	// parentId ties the transaction to this import log, and its events follow
                    	// it in list order.
                    	if (transact != null) {
                    		((AbstractPerfTransaction)transact).parentId = importLog.id;
                    		
                    		// 插入Transaction和Event
                    		addBatch(transact);
                    		
                    		List<IPerfEvent> eventList = transact.getPerfEventList();
                    		if (eventList != null) {
                    			int size = eventList.size();
                    			for (int i = 0; i < size; i++) {
                    				addBatch(eventList.get(i));
                    			}
                    		}
                        }
                        break;
                    }
                    line = readLine(file);
                    if (line == null) {
                        break;
                    }
                }
            }
		}
		catch (Exception ex) {
			System.err.println("lineNum: " + lineNum);
			ex.printStackTrace();
			isFailed = true;
		}
		finally {
			if (file != null) {
				try {
					file.close();
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

    private String readLine(RandomAccessFile file) throws IOException {
        lineNum++;
        // RandomAccessFile.readLine gives each byte as one char; the log is written in UTF-8.
        String line = file.readLine();
        // Encoding back with ISO-8859-1 restores each original byte, so UTF-8 decoding can rebuild
        // multi-byte characters; for example, the two chars for bytes 0xC3 0xA9 become one é.
        return (line == null) ? null : new String(line.getBytes("ISO-8859-1"), "UTF-8");
    }
}
