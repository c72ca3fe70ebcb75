/*
 * Imports one Derby database directory per log: opens it embedded at the log's path, records the
 * ImportLog itself as a row, then for each configured log name copies every row of its transaction
 * and event tables into the inherited batches. An exception for one log name is printed and that
 * name skipped; errors outside that loop, and in addBatch, set isFailed.
 */
package org.callabex.importer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfLog;
import org.callabex.log.IPerfTransaction;
import org.callabex.util.JDBCUtil;

public class DerbyImporter extends AbstractImporter {
	@Override
	protected void importLog(ImportLog importLog) {
		Connection conn = null;
        Statement st = null;
        ResultSet rs = null;
        Properties prop = new Properties();
        prop.put("user","app");
        prop.put("password","app");
        
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			conn = DriverManager.getConnection("jdbc:derby:"+importLog.path,prop);
			addBatch(importLog);

			Map<String, Boolean> logMap = config.getLogMap();
			Iterator<String> logIter = logMap.keySet().iterator();
			while(logIter.hasNext()) {
				String logName = logIter.next();
				System.out.println("start " + logName);
				try {
					// The implementation class comes from the name.class property and is built
					// with its no-argument constructor.
					String logClassName = config.getProperty(logName + ".class");
					Class<?> logClass = Class.forName(logClassName);
					IPerfLog logInstance = (IPerfLog)logClass.newInstance();
					
					Class<? extends IPerfTransaction> transactClass = logInstance.getTransactionClass();
					if(transactClass!=null) {
						// The updatable cursor lets each row's parentId be set to this log's id
						// before the row is batched.
						st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE);
						rs = st.executeQuery("select * from " + transactClass.getSimpleName());
						while(rs.next()) {
							rs.updateString("parentId", importLog.id);
							addBatch(transactClass, rs);
						}
					}
					
					Class<? extends IPerfEvent> eventClass = logInstance.getEventClass();
					if(eventClass!=null) {
						if(st == null) {
							st = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_UPDATABLE);
						}
						rs = st.executeQuery("select * from " + eventClass.getSimpleName());
						while(rs.next()) {
							addBatch(eventClass, rs);
						}
					}
					
				} catch(Exception ex) {
					System.err.println(ex);
				} finally {
					JDBCUtil.clearJDBC(rs, st);
					// Cleared so the next log name's event branch opens a fresh statement.
					st = null;
					System.out.println("end " + logName);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			isFailed = true;
		} finally {
			if (conn != null) {
				// Derby signals a successful single-database shutdown by throwing SQLException,
				// which is swallowed here.
				try{conn.close();conn= DriverManager.getConnection("jdbc:derby:"+importLog.path+";shutdown=true",prop);}catch(SQLException e){}
	        }
		}
	}
}
