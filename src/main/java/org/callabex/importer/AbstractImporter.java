/*
 * Finds pending log sources under the configured source directory, unpacks any zip archives there,
 * and loads each source into a log database through JDBC batches whose SQL is built from PerfField
 * and PerfTable annotations. importLog drives the run: it lists pending logs, opens one shared
 * connection, hands each log to the subclass's importLog(ImportLog), flushes, and renames the
 * source. Subclasses call addBatch, which reflects over annotated fields, creates the table,
 * primary key and indexes on first use of a class, and caches one insert statement per class. The
 * connection, the field and statement caches, the pending-row count and isFailed are instance
 * state shared by these calls.
 */
package org.callabex.importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.callabex.PerfExceptionLogger;
import org.callabex.PerfLogConfig;
import org.callabex.log.annotation.PerfField;
import org.callabex.log.annotation.PerfTable;
import org.callabex.util.JDBCUtil;

/**
 * the super class of importer.
 * 
 */
public abstract class AbstractImporter implements IImporter {
	/**
	 * all configuration infomation of callabex.
	 */
	public static PerfLogConfig config = PerfLogConfig.getInstance();
	
	/**
	 * the connection of debug database.
	 */
	private Connection conn = null;
	/**
	 * Chooses the column type mapping in createTable; the default is replaced by the logdb.type
	 * property only when importLog opens a connection, and being static the last value read is
	 * seen by every importer instance.
	 */
	private static String dbType="sqlserver";
	
	/**
	 * key-Class of logFile, value-attribute of logFile.
	 */
	private Map<Class<?>, List<Field>> mapField = new HashMap<Class<?>, List<Field>>();
	
	/**
	 * key-Class of logFile, value-PreparedStatement of logFile.
	 */
	private Map<Class<?>, PreparedStatement> mapPS = new HashMap<Class<?>, PreparedStatement>();
	
	/**
	 * the number of transactions of batch.
	 */
	private int batchNum = 0;
	
	/**
	 * set when a row, a batch or the source of the current log fails, so that log keeps its name
	 * and the next run imports it again.
	 */
	protected boolean isFailed = false;
	
	/**
	 * Imports every pending log in turn, flushing all batches after each one, then renames the
	 * file so the next run skips it. Errors are printed, a failed log is not renamed, and the
	 * connection is cleared even when no log was found.
	 */
	public void importLog() {
		try {
			List<ImportLog> logList = getImportLogList();
			
			// The connection is opened only when there is work and none is held yet; the database
			// type is read at the same moment so createTable sees it.
			if(conn == null && logList.size() > 0) {
				long t1 = System.currentTimeMillis();
				dbType = config.getProperty("logdb.type");
				conn = JDBCUtil.getLogDBConnection();
				System.out.println("get Connection in " + (System.currentTimeMillis()-t1) + " ms");
			}

			for(int i=0, size=logList.size(); i<size; i++) {
				ImportLog importLog = logList.get(i);
				
				long t1 = System.currentTimeMillis();
				System.out.println("start " + importLog.path);
				
				// Reset for each log, so a failure in one log does not keep later logs from being
				// renamed.
				isFailed = false;
				importLog(importLog);
				// Flushes every cached statement even below the batch threshold, so all rows of
				// this log are sent before deciding whether to rename it.
				executeBatch();
				if(isFailed) {
					continue;
				}
				
				File logFile = new File(importLog.path);
				// The suffix holds a random int, possibly negative, e.g. app.log becomes
				// app.log.-123456.imported; getImportLogList skips any name containing .imported.
				// path is updated first so the message below shows the new name.
				String suffix = "." + UUID.randomUUID().hashCode() + ".imported";
				importLog.path += suffix;
				logFile.renameTo(new File(importLog.path));
				
				System.out.println("import " + importLog.path + " in " + (System.currentTimeMillis() - t1) + " ms");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			JDBCUtil.clearJDBC(conn);
		}
	}
	
	/**
	 * import one log.
	 * 
	 * @param importLog
	 */
	protected abstract void importLog(ImportLog importLog);
	
	/**
	 * get all logs which should be imported.
	 *
	 * @return
	 */
	private List<ImportLog> getImportLogList() {
		long startTime = System.currentTimeMillis();
		List<ImportLog> list = new ArrayList<ImportLog>();
		// With no log map the name set stays empty, so no Log4jImporter file is selected.
		Map<String, Boolean> logMap = config.getLogMap();
		Set<String> logNameSet = new HashSet<String>();
		if (logMap != null) {
			logNameSet.addAll(logMap.keySet());
		
		}
		File sourceDir = new File(config.getProperty("logdb.source.path"));
		// Runs before listing so files extracted from archives are picked up in this same pass.
		unzip(sourceDir);
		// get all file directories
		if (sourceDir.exists() && sourceDir.isDirectory()) {
			File[] dirVec = sourceDir.listFiles();			
			for (int i = 0; i < dirVec.length; i++) {
				// if file directory is a directory
				if (dirVec[i].isDirectory()) {
					File[] fileVec = dirVec[i].listFiles();
					// Each subdirectory of the source directory stands for one creator, named by
					// the directory.
					String creator = dirVec[i].getName();
					for (int j = 0; j < fileVec.length; j++) {
						String fileName = fileVec[j].getName();
						StringTokenizer token = new StringTokenizer(fileName, ".");
						String fileNameHead = token.nextToken().toLowerCase();
						// if the format of file name is callabex
						if ((this instanceof Log4jImporter) && fileVec[j].isFile() && fileName.indexOf(".imported") < 0 && logNameSet.contains(fileNameHead)) {
							ImportLog importLog = new ImportLog();
							list.add(importLog);
							
							// get create date, format:**.log.**.yyyy-mm-dd
							importLog.createTime = new Timestamp(fileVec[j].lastModified());
							// The date is expected right after .log.: for perf.log.yyyy-mm-dd,
							// index is 4 and characters 9 to 18 are parsed with the default-locale
							// date format. If the name is too short or parsing fails, the
							// last-modified time set above remains.
							int index = fileName.indexOf(".log.");
							if (index > 0 && fileName.length() >= index + 15) {
								String tmpStr = fileName.substring(index + 5, index + 15);
								try {
									Date tmpTime = DateFormat.getDateInstance().parse(tmpStr);
									importLog.createTime = new Timestamp(tmpTime.getTime());
								} catch (ParseException ex) {
									System.err.println("There is no date in filename of " + fileVec[j].getPath());
								}
							} 
							
							importLog.creator = creator;
							importLog.importTime = new Timestamp(System.currentTimeMillis());
							importLog.logName = fileNameHead;
							importLog.path = fileVec[j].getPath();
						} else if((this instanceof DerbyImporter) && fileVec[j].isDirectory() && fileName.indexOf(".imported") < 0 && fileName.indexOf("-") > 0) {
							ImportLog importLog = new ImportLog();
							list.add(importLog);
							
							// get create date, format:yyyy-mm-dd
							importLog.createTime = new Timestamp(fileVec[j].lastModified());
							if(fileName.length()>=10) {
								String tmpStr = fileName.substring(0,10);
								try {
									Date tmpTime = DateFormat.getDateInstance().parse(tmpStr);
									importLog.createTime = new Timestamp(tmpTime.getTime());
								} catch (ParseException ex) {
									System.err.println("There is no date in filename of " + fileVec[j].getPath());
								}
							} 
							
							importLog.creator = creator;
							importLog.importTime = new Timestamp(System.currentTimeMillis());
							importLog.logName = "derby";
							importLog.path = fileVec[j].getPath();
						}
					}
				}
			}
		}
		
		System.out.println("get " + list.size() + " ImportLog in " + (System.currentTimeMillis() - startTime) + " ms");
		return list;
	}
	
	/**
	 * unzip the zip file in receive directories in order to import them to database.
	 * @param sourceDir
	 */
	private void unzip(File sourceDir) {
		if(sourceDir==null || !sourceDir.exists() || !sourceDir.isDirectory())
			return;
		
		// One try covers the whole pass, so a failing archive stops extraction of all archives
		// after it; the error goes to PerfExceptionLogger and the import still goes on.
		try {
			File[] dirVec = sourceDir.listFiles();			
			for (int i = 0; i < dirVec.length; i++) {
				// if file directory is a directory
				if (dirVec[i].isDirectory()) {
					File[] fileVec = dirVec[i].listFiles();
					for (int j = 0; j < fileVec.length; j++) {
						String fileName = fileVec[j].getName();
						
						if(fileName.endsWith(".zip")) { 
							FileInputStream fis = new FileInputStream(fileVec[j]);
							ZipInputStream zis = new ZipInputStream(fis);
							try {
								ZipEntry entry;
								while((entry = zis.getNextEntry()) != null) {
									File dest = new File(dirVec[i] + "/" + entry.getName());
									// skip entries that would be written outside the target directory
									if(!dest.getCanonicalPath().startsWith(dirVec[i].getCanonicalPath() + File.separator))
										continue;
									if(entry.isDirectory()) {
										dest.mkdirs();
										continue;
									}
									// Parent directories are made because an entry may name a
									// nested path without its own directory entry; an existing
									// file of the same name is replaced.
									dest.getParentFile().mkdirs();
									if(dest.exists()) 
										dest.delete();
									dest.createNewFile();
									FileOutputStream fos = new FileOutputStream(dest);
									try {
										byte[] buffer = new byte[2048];
										int length = 0;
										// zis.read returns data only up to the end of the current
										// entry, so this loop copies exactly one entry.
										while((length = zis.read(buffer)) > 0) {
											fos.write(buffer, 0, length);
										}
										fos.flush();
									} finally {
										fos.close();
									}
								}
							} finally {
								zis.close();
							}
							
							// Renaming the archive to .bak after extraction stops it matching
							// .zip, so it is not extracted again on the next run.
							fileVec[j].renameTo(new File(fileVec[j].getAbsolutePath() + "." + UUID.randomUUID().hashCode() + ".bak"));
						}
					}
				}
			}
		}catch(Exception ex) {
			PerfExceptionLogger.error(ex);
		}
	}
	
	/**
	 * add a batch to PreparedStatement.
	 * 
	 * @param value
	 */
	protected void addBatch(Object value) {
		// Values are bound in the cached field order, which is also the column order of the insert
		// built in getPS, so position j+1 matches the j-th column.
		Class<?> tmpClass = value.getClass();
		List<Field> fieldList = getFieldList(tmpClass);
		PreparedStatement ps = getPS(tmpClass);
		
		try {
			for(int j=0; j<fieldList.size(); j++) {
				Field field = fieldList.get(j);
				// Field.get is used without setAccessible, so fields must be reachable from here,
				// as ImportLog's public fields are; an IllegalAccessException lands in the catch
				// below and marks the log failed.
				Object fieldValue = field.get(value);
				PerfField perfField = field.getAnnotation(PerfField.class);
				String type = perfField.type();
				
				// Null values are bound with the SQL type named by the prefix of the PerfField
				// type.
				if (fieldValue == null) {
					if(type.startsWith("VARCHAR"))
						ps.setNull(j + 1, Types.VARCHAR);
					else if(type.startsWith("INTEGER"))
						ps.setNull(j + 1, Types.INTEGER);
					else if(type.startsWith("BIGINT"))
						ps.setNull(j + 1, Types.BIGINT);
					else if(type.startsWith("TIMESTAMP"))
						ps.setNull(j + 1, Types.TIMESTAMP);
					else if(type.startsWith("CLOB"))
						ps.setNull(j + 1, Types.CLOB);
				} else {
					if(type.startsWith("VARCHAR")) {
						String tmpStr = fieldValue.toString();
						// The length is the text between the parentheses of the type: for
						// VARCHAR(200) a 250-character string is cut to its first 200 characters.
						String lenStr = type.substring(type.indexOf("(")+1, type.indexOf(")"));
						int len = Integer.parseInt(lenStr);
						tmpStr = tmpStr.length()<=len? tmpStr : tmpStr.substring(0,len);
						ps.setString(j + 1, tmpStr);
					} else if(type.startsWith("CLOB")) {
						ps.setString(j + 1, fieldValue.toString());
					} else {
						// Other types such as TIMESTAMP, INTEGER and BIGINT are passed to the
						// driver as the field's own object.
						ps.setObject(j + 1, fieldValue);
					}
				}
			}
			
			ps.addBatch();
			batchNum ++;
			
			// batchNum counts rows across all classes, so the 10001st row added since the last
			// flush sends the batch of every cached statement, keeping pending batches bounded for
			// large logs.
			if(batchNum > 10000) {
				executeBatch();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			isFailed = true;
		}
	}

	/**
	 * add a batch to PreparedStatement.
	 * 
	 * @param tmpClass
	 * @param rs
	 */
	protected void addBatch(Class<?> tmpClass, ResultSet rs) {
		// Copies one row of a source ResultSet into this class's insert, looking each column up by
		// the annotated field's name, so the source needs a column for every PerfField.
		List<Field> fieldList = getFieldList(tmpClass);
		PreparedStatement ps = getPS(tmpClass);
		
		try {
			for(int j=0; j<fieldList.size(); j++) {
				Field field = fieldList.get(j);
				PerfField perfField = field.getAnnotation(PerfField.class);
				String type = perfField.type();
				
				Object fieldValue = null;
				// CLOB columns are read as strings; other columns keep the driver's object type.
				if(type.startsWith("CLOB")) {
					fieldValue = rs.getString(field.getName());
				} else {
					fieldValue = rs.getObject(field.getName());
				}
				
				if (fieldValue == null) {
					if(type.startsWith("VARCHAR"))
						ps.setNull(j + 1, Types.VARCHAR);
					else if(type.startsWith("INTEGER"))
						ps.setNull(j + 1, Types.INTEGER);
					else if(type.startsWith("BIGINT"))
						ps.setNull(j + 1, Types.BIGINT);
					else if(type.startsWith("TIMESTAMP"))
						ps.setNull(j + 1, Types.TIMESTAMP);
					else if(type.startsWith("CLOB"))
						ps.setNull(j + 1, Types.CLOB);
				} else {
					if(type.startsWith("VARCHAR")) {
						String tmpStr = fieldValue.toString();
						String lenStr = type.substring(type.indexOf("(")+1, type.indexOf(")"));
						int len = Integer.parseInt(lenStr);
						tmpStr = tmpStr.length()<=len? tmpStr : tmpStr.substring(0,len);
						ps.setString(j + 1, tmpStr);
					} else {
						ps.setObject(j + 1, fieldValue);
					}
				}
			}
			
			ps.addBatch();
			batchNum ++;
			
			if(batchNum > 10000) {
				executeBatch();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			isFailed = true;
		}
	}
	
	/**
	 * execute all batches.
	 *
	 */
	private void executeBatch() {
		// Reset before running, so the count restarts even if a batch fails.
		batchNum = 0;
		Iterator<PreparedStatement> psIter = mapPS.values().iterator();
		while(psIter.hasNext()) {
			PreparedStatement ps = psIter.next();
			// A failing statement marks the log failed while the remaining statements still run.
			try {
				ps.executeBatch();
			} catch (SQLException ex) {
				ex.printStackTrace();
				isFailed = true;
			}
		}
		System.out.println("executeBatch");
	}
	
	/**
	 * get all annotation fields of a specified Class.
	 * 
	 * @param tmpClass
	 * @return
	 */
	private List<Field> getFieldList(Class<?> tmpClass) {
		// Field lists are built once per class and cached for the importer's lifetime.
		List<Field> fieldList = mapField.get(tmpClass);
		
		if(fieldList == null) {
			fieldList = new ArrayList<Field>();
			
			makeFieldList(tmpClass, fieldList);
			
			mapField.put(tmpClass, fieldList);
		}
		
		return fieldList;
	}
	
	/**
	 * Recurses to the superclass first, so inherited annotated fields precede the class's own,
	 * each class in getDeclaredFields order; only fields carrying PerfField are kept.
	 */
	private void makeFieldList(Class<?> tmpClass, List<Field> list) {
			Class<?> superClass = tmpClass.getSuperclass();
			if(superClass != null) {
				makeFieldList(superClass, list);
			}
			
			Field[] fieldVec = tmpClass.getDeclaredFields();
			for(int i=0; i<fieldVec.length; i++) {
				PerfField perfField = fieldVec[i].getAnnotation(PerfField.class);
				if(perfField != null) {
					list.add(fieldVec[i]);
				}
			}
	}
	
	/**
	 * get PreparedStatement of a specified Class.
	 * 
	 * @param tmpClass
	 * @return
	 */
	private PreparedStatement getPS(Class<?> tmpClass) {
		PreparedStatement ps = mapPS.get(tmpClass);
		
		if(ps != null) {
			return ps;
		}
		Statement st = null;
		ResultSet rs = null;
		boolean exist = false;

		try {
			st = conn.createStatement();
			// Table names equal the class's simple name; any exception from this probe is taken to
			// mean the table is missing, and the table plus its key and indexes are created before
			// the insert is prepared.
			rs = st.executeQuery("select 1 from " + tmpClass.getSimpleName());
			exist = true;
		} catch(Exception ex) {
		} finally {
			JDBCUtil.clearJDBC(rs, st);
			if(!exist) {
				createTable(tmpClass);
				createIndex(tmpClass);
			}
		}
		
		StringBuffer sbStart = new StringBuffer("insert into ");
		StringBuffer sbEnd = new StringBuffer(" values (");
		String table = tmpClass.getSimpleName();
		sbStart.append(table);
		sbStart.append(" (");

		List<Field> fieldList = getFieldList(tmpClass);
		int size = fieldList.size();
		for (int i = 0; i < size; i++) {
			Field field = fieldList.get(i);
			sbStart.append(field.getName());
			sbEnd.append("?");
			// if there are multi-fields
			if (i < size - 1) {
				sbStart.append(", ");
				sbEnd.append(", ");
			}
		}
		sbStart.append(")");
		sbEnd.append(")");

		// For ImportLog this yields insert into ImportLog (id, logName, creator, createTime,
		// importTime, path) values (?, ?, ?, ?, ?, ?), with columns in field-list order.
		String insertSql = sbStart.append(sbEnd).toString();

		try {
			ps = conn.prepareStatement(insertSql);
			
			// Cached only on success; if preparing fails, null is returned and the next call tries
			// again.
			mapPS.put(tmpClass, ps);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ps;
	}
	
	/**
	 * create a table in debug database.
	 * 
	 * @param tmpClass
	 */
	private void createTable(Class<?> tmpClass) {
		StringBuffer sb = new StringBuffer("create table ");
		sb.append(tmpClass.getSimpleName());
		sb.append(" (");

		List<Field> fieldList = getFieldList(tmpClass);
		int size = fieldList.size();
		for (int i = 0; i < size; i++) {
			Field field = fieldList.get(i);
			sb.append("\n");
			sb.append(field.getName());
			sb.append(" ");
			PerfField perfField = field.getAnnotation(PerfField.class);
			String fieldType = perfField.type();
			
			// Types are translated only for sqlserver and mysql: TIMESTAMP becomes DATETIME for
			// both, CLOB becomes TEXT or LONGTEXT; other databases get the PerfField type
			// unchanged. replaceFirst keeps suffixes such as NOT NULL.
			if("sqlserver".equalsIgnoreCase(dbType)) {
				if(fieldType.startsWith("TIMESTAMP")) {
					fieldType = fieldType.replaceFirst("TIMESTAMP", "DATETIME");
				} else if(fieldType.startsWith("CLOB")) {
					fieldType = fieldType.replaceFirst("CLOB", "TEXT");
				}
			} else if("mysql".equalsIgnoreCase(dbType)) {
				if(fieldType.startsWith("TIMESTAMP")) {
					fieldType = fieldType.replaceFirst("TIMESTAMP", "DATETIME");
				} else if(fieldType.startsWith("CLOB")) {
					fieldType = fieldType.replaceFirst("CLOB", "LONGTEXT");
				}
			}
			
			sb.append(fieldType);
			sb.append(" ");
			
			// if there are multi-fields
			if (i < size - 1) {
				sb.append(",");
			}
		}

		sb.append("\n )");
		Statement st = null;

		// A failure is only printed; getPS still prepares the insert afterwards.
		try {
			st = conn.createStatement();
			st.execute(sb.toString());
			System.err.println("create table " + tmpClass.getSimpleName());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			JDBCUtil.clearJDBC(st);
		}
	}
	
	/**
	 * create index for a Class of logFile.
	 * @param itemClass
	 */
	private void createIndex(Class<?> itemClass) {
		// Without a PerfTable annotation no key or index is made.
		PerfTable perfTable = itemClass.getAnnotation(PerfTable.class);
		if(perfTable== null)
			return;
		String className = itemClass.getSimpleName();
		Statement st = null;
		
				
		// One try covers all statements, so the first failing one stops the rest.
		try {
			st = conn.createStatement();
			
			String pkStr = perfTable.pk();
			if(pkStr!=null && !pkStr.trim().equals("")) {
				// For ImportLog, pk id gives alter table ImportLog ADD CONSTRAINT PK_ImportLog
				// PRIMARY KEY (id).
				StringBuffer sb = new StringBuffer("alter table ");
				sb.append(className);
				sb.append(" ADD CONSTRAINT PK_");
				sb.append(className);
				sb.append(" PRIMARY KEY (");
				sb.append(pkStr);
				sb.append(")");
				st.execute(sb.toString());
			}
			
			String indexStr = perfTable.indexVec();
			if(indexStr!=null && !indexStr.trim().equals("")) {
				// Semicolons separate indexes and commas inside one make a composite index; empty
				// tokens are skipped, so ImportLog's createTime,creator;importTime;path; makes
				// IX_ImportLog_1 to IX_ImportLog_3.
				StringTokenizer token = new StringTokenizer(indexStr, ";");
				int indexNum = 1;
				while(token.hasMoreTokens()) {
					StringBuffer sb = new StringBuffer("create index IX_");
					sb.append(className);
					sb.append("_");
					sb.append(indexNum++);
					sb.append(" on ");
					sb.append(className);
					sb.append(" (");
					sb.append(token.nextToken());
					sb.append(") ");
					st.execute(sb.toString());
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			JDBCUtil.clearJDBC(st);
		}
	}
}
