/*
 * Loads a properties file, whose path comes from the perflog.prop system property, once through a
 * lazy singleton, and serves settings read from it. The constructor builds a two-way index between
 * short names and class names: for each key log.X, monitor.X or printer.X whose X.class property
 * exists, X maps to that class and back, and the factories use it to find a class's configured
 * name. getProperty replaces the first ${var} with a system property and writes the result back.
 * The typed getters read through it and fall back to fixed defaults. Other getters scan every key
 * by prefix to build audit lists and the HTTP and RPC path maps.
 */
package org.callabex;

import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

/**
 * 系统配置读取类, 给各个实例提供所需的配置信息.
 */
@SuppressWarnings("unchecked")
public class PerfLogConfig implements PerfLogConfigMBean {

	/**
	 * Set once by getInstance and shared by every caller.
	 */
	private static PerfLogConfig config = null;
	private Properties prop = null;
	/**
	 * Both maps come from one shared key space, so a name under log., monitor. or printer.
	 * resolves to the same X.class entry. If two names point to one class, class2NameMap keeps
	 * whichever name the key iteration reached last.
	 */
	private Map<String, String> name2ClassMap = new HashMap<String, String>();
	private Map<String, String> class2NameMap = new HashMap<String, String>();

	private PerfLogConfig() {
		prop = new Properties();

		String propFile = System.getProperty("perflog.prop");
		// Construction goes on after this error. The FileInputStream below then throws on the null
		// path, and the catch logs it too. prop stays empty, so every lookup returns null or its
		// default.
		if (propFile == null) {
			PerfExceptionLogger.error(new Exception("there's no -Dperflog.prop=fullpath/perflog.properties!"));
		}

		try {
			FileInputStream fis = new FileInputStream(propFile);
			try {
				// The finally closes the stream even when load throws; the exception still reaches
				// the catch, which leaves the maps empty.
				prop.load(fis);
			} finally {
				fis.close();
			}

			Iterator<Object> iter = prop.keySet().iterator();
			while (iter.hasNext()) {

				String key = (String) iter.next();
				// Example: with log.trade=on and trade.class=a.b.Trade, tmpId is trade and the
				// maps get trade to a.b.Trade and back. Without a trade.class key nothing is
				// indexed.
				if (key.startsWith("log.")) {
					// get perflog class name, log.name
					String tmpId = key.substring(4);
					String tmpClass = prop.getProperty(tmpId + ".class");
					if (tmpId != null && tmpClass != null) {
						name2ClassMap.put(tmpId, tmpClass);
						class2NameMap.put(tmpClass, tmpId);
					}
				} else if (key.startsWith("monitor.")) {
					// get monitor class name, monitor.name
					String tmpId = key.substring(8);
					String tmpClass = prop.getProperty(tmpId + ".class");
					if (tmpId != null && tmpClass != null) {
						name2ClassMap.put(tmpId, tmpClass);
						class2NameMap.put(tmpClass, tmpId);
					}
				} else if (key.startsWith("printer.")) {
					// get printer class name, printer.name
					String tmpId = key.substring(8);
					String tmpClass = prop.getProperty(tmpId + ".class");
					if (tmpId != null && tmpClass != null) {
						name2ClassMap.put(tmpId, tmpClass);
						class2NameMap.put(tmpClass, tmpId);
					}
				}
			}
		} catch (Exception ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	public static void main(String[] args) {
		PerfLogConfig tmpConfig = PerfLogConfig.getInstance();
		// The second call returns the value stored by the first call's substitution write-back.
		System.out.println(tmpConfig.getProperty("test"));

		System.out.println(tmpConfig.getProperty("test"));
	}

	/**
	 * Lazy singleton; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized PerfLogConfig getInstance() {

		// Creation happens inside the synchronized method, so the file is read at most once here.
		if (config == null) {
			config = new PerfLogConfig();
		}

		return config;
	}

	/**
	 * 读取配置项, 其中第一个${name}用同名系统属性替换, 替换结果写回配置.
	 */
	public String getProperty(String key) {
		String value = prop.getProperty(key);

		if (value != null) {

			// Only the first "${" and the first "}" are examined. A value such as "a}${b}" has its
			// "}" before the "${", so it is returned unchanged.
			int varStart = value.indexOf("${");
			int varEnd = value.indexOf("}");
			if ((varStart >= 0) && (varEnd > varStart)) {
				String varKey = value.substring(varStart + 2, varEnd);
				if ((varKey != null) && !varKey.trim().equals("")) {
					String varValue = System.getProperty(varKey);
					if (varValue != null) {
						// Example: "${user.home}/logs" with user.home=/home/a becomes
						// "/home/a/logs". Every occurrence of that same ${var} is replaced.
						// quoteReplacement keeps $ and \ in the system value literal.
						value = value.replaceAll("[$][{]" + varKey + "[}]", Matcher.quoteReplacement(varValue));
					}

					// The write-back happens even when the system property is absent, so the
					// ${var} remains and later calls look it up again. Once a substitution
					// succeeds, later calls return the stored text and do not read the system
					// property again.
					prop.setProperty(key, value);
				}
			}
		}

		return value;
	}

	public void setProperty(String key, String value) {
		// Changes only the in-memory copy; the file on disk is left alone.
		prop.setProperty(key, value);
	}

	/**
	 * log.xxx=on/off 配置的日志名及其有效性
	 */
	public Map<String, Boolean> getLogMap() {

		Map<String, Boolean> map = new HashMap<String, Boolean>();
		Iterator<Object> iter = prop.keySet().iterator();
		while (iter.hasNext()) {

			String key = (String) iter.next();
			// The map key is the text after "log.". Values other than on or off, in any case,
			// leave the log out, so PerfLogFactory.init never creates it.
			if (key.startsWith("log.")) {

				String logName = key.substring(4);

				String value = prop.getProperty(key);
				if (value != null) {
					if ("on".equalsIgnoreCase(value)) {
						map.put(logName, Boolean.TRUE);
						continue;
					}
					if ("off".equalsIgnoreCase(value)) {
						map.put(logName, Boolean.FALSE);
					}
				}
			}
		}

		return map;
	}

	public String getNameByClass(String className) {
		return class2NameMap.get(className);
	}

	public String getClassByName(String name) {
		return name2ClassMap.get(name);
	}

	// **********************************************************************************//

	/**
	 * 根据日志名称获取需要执行的监控实例的类名.
	 */
	public Set<String> getMonitorClassSet(String logName) {
		Set<String> monitorClassSet = new HashSet<String>();

		// The value is a comma-separated list of monitor names. Each entry is looked up exactly as
		// written, so "a, b" looks up " b". Unknown names are skipped, and the Set drops duplicate
		// classes.
		String monitorStr = prop.getProperty(logName + ".monitor");
		if ((monitorStr != null) && (monitorStr.trim().length() > 0)) {
			String[] monitorNameVec = monitorStr.split(",");

			for (int i = 0; i < monitorNameVec.length; i++) {
				String monitorClass = name2ClassMap.get(monitorNameVec[i]);
				if ((monitorClass != null) && (monitorClass.trim().length() > 0)) {
					monitorClassSet.add(monitorClass);
				}
			}
		}

		return monitorClassSet;
	}

	public List<String> getTransactAuditList(String logName) {
		List<String> auditList = new ArrayList<String>();

		Iterator<Object> keyIter = prop.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			// The values come from raw prop lookups without ${} substitution. Their order follows
			// the Properties key iteration, not the key suffix. Blank values are skipped.
			if (key.startsWith(logName + ".audit.transact.")) {
				String value = prop.getProperty(key);
				if ((value != null) && !value.trim().equals("")) {
					auditList.add(value);
				}
			}
		}

		return auditList;
	}

	public List<String> getEventAuditList(String logName) {
		List<String> auditList = new ArrayList<String>();

		Iterator<Object> keyIter = prop.keySet().iterator();
		while (keyIter.hasNext()) {
			String key = (String) keyIter.next();
			// Collects values the same way as getTransactAuditList, for keys that start with
			// logName.audit.event.
			if (key.startsWith(logName + ".audit.event.")) {
				String value = prop.getProperty(key);
				if ((value != null) && !value.trim().equals("")) {
					auditList.add(value);
				}
			}
		}

		return auditList;
	}

	/**
	 * eventList阈值, 默认1W.
	 */
	public int getTransactionEventListThreshold() {
		int re = 10000;
		String tmpStr = getProperty("global.transaction.eventList.threshold");
		if (tmpStr != null) {
			// A non-numeric value throws NumberFormatException to the caller instead of falling
			// back to 10000.
			re = Integer.parseInt(tmpStr);
		}
		return re;
	}

	/**
	 * 是否开启线程争用监控, 默认false.
	 */
	public boolean isTransactionThreadContention() {
		boolean re = false;
		String tmpStr = getProperty("global.transaction.thread.contention");
		if (tmpStr != null) {
			// Only "true", in any case, gives true; any other text gives false.
			re = Boolean.parseBoolean(tmpStr);
		}
		return re;
	}

	public void setTransactionThreadContention(boolean value) {
		ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
		// Changes JVM-wide contention monitoring first and then records it. If the JVM does not
		// support it, false is stored whatever was asked, so the getter reports the real state.
		if (threadMX.isThreadContentionMonitoringSupported()) {
			threadMX.setThreadContentionMonitoringEnabled(value);
			setProperty("global.transaction.thread.contention", Boolean.toString(value));
		} else {
			setProperty("global.transaction.thread.contention", "false");
		}
	}

	/**
	 * vec阈值, 默认1W.
	 */
	public int getPrinterVecThreshold() {
		int re = 10000;
		String tmpStr = getProperty("global.printer.vec.threshold");
		if (tmpStr != null) {
			// A value that is not an integer throws NumberFormatException here.
			re = Integer.parseInt(tmpStr);
		}
		return re;
	}

	/**
	 * 输出间隔, 默认5秒.
	 */
	public long getPrinterOutputInterval() {
		long re = 5000;
		String tmpStr = getProperty("global.printer.output.interval");
		if (tmpStr != null) {
			// The default is 5000, and the value is read as a long.
			re = Long.parseLong(tmpStr);
		}
		return re;
	}

	@Override
	public String getDerbyDriver() {
		// The Derby and log4j getters read through getProperty, so ${} substitution applies to
		// them.
		return getProperty("derbyprinter.driver");
	}

	@Override
	public String getDerbyPath() {
		return getProperty("derbyprinter.path");
	}

	@Override
	public String getDerbyUser() {
		return getProperty("derbyprinter.user");
	}

	/**
	 * This getter is not declared in PerfLogConfigMBean, so the MBean server does not expose it
	 * over JMX.
	 */
	public String getDerbyPassword() {
		return getProperty("derbyprinter.password");
	}

	@Override
	public String getLog4jDir() {
		return getProperty("log4jprinter.path");
	}

	@Override
	public String getVersion() {
		return getProperty("global.version");
	}

	public String getDBDriver(String printerName) {
		// Per-printer settings use keys of the form printerName.driver, .url, .user, .password and
		// .creator.
		return getProperty(printerName + ".driver");
	}

	public String getDBUrl(String printerName) {
		return getProperty(printerName + ".url");
	}

	public String getDBUser(String printerName) {
		return getProperty(printerName + ".user");
	}

	public String getDBPassword(String printerName) {
		return getProperty(printerName + ".password");
	}

	public String getDBCreator(String printerName) {
		return getProperty(printerName + ".creator");
	}

	// **********************************************************************************//

	/**
	 * 基于http资源的监控: 请求类名与对应的需要统计流量的bytes路径
	 * 
	 * @return Map<String,String[]>
	 */
	public Map<String, String[]> getHttpBytesMap() {
		Map<String, String[]> pathMap = new HashMap<String, String[]>();

		// The monitor's configured name is found by reverse lookup of this fixed class. If no name
		// maps to it, the returned map is empty.
		String monitorName = class2NameMap.get("org.callabex.monitor.http.HttpMonitor");
		if (monitorName != null) {

			Iterator<Object> iter = prop.keySet().iterator();
			while (iter.hasNext()) {

				String key = (String) iter.next();
				if (key.startsWith(monitorName + ".bytes.")) {

					String value = prop.getProperty(key);
					if (value != null) {
						// Example: http.bytes.1=com.x.Req,in,out gives com.x.Req mapped to [in,
						// out]. Paths that are missing stay null. A blank value yields no token
						// and is skipped. A repeated request class keeps the last entry read.
						StringTokenizer token = new StringTokenizer(value, ",");

						String reqClass = (token.hasMoreTokens()) ? token.nextToken() : null;
						String path[] = new String[2];
						path[0] = (token.hasMoreTokens()) ? token.nextToken() : null;
						path[1] = (token.hasMoreTokens()) ? token.nextToken() : null;

						if ((reqClass != null) && (path != null)) {
							pathMap.put(reqClass, path);
						}
					}
				}
			}
		}

		return pathMap;
	}
	
	// **********************************************************************************//

	/**
	 * RpcMonitor的islocal配置: 上下文类名与对应路径
	 * 
	 * @return Map<String,String>
	 */
	public Map<String, String> getRpcIsLocalMap() {
		Map<String, String> pathMap = new HashMap<String, String>();

		String monitorName = class2NameMap.get("org.callabex.monitor.ejb3.server.RpcMonitor");
		if (monitorName != null) {

			Iterator<Object> iter = prop.keySet().iterator();
			while (iter.hasNext()) {

				String key = (String) iter.next();
				if (key.startsWith(monitorName + ".islocal.")) {

					String value = prop.getProperty(key);
					if (value != null) {
						// Each value must have the form contextClass,path, with both parts
						// present. Otherwise the entry is skipped.
						StringTokenizer token = new StringTokenizer(value, ",");

						String contextClass = (token.hasMoreTokens()) ? token.nextToken() : null;
						String path = (token.hasMoreTokens()) ? token.nextToken() : null;
						if ((contextClass != null) && (path != null)) {
							pathMap.put(contextClass, path);
						}
					}
				}
			}
		}

		return pathMap;
	}

	public long getCollectStatisticsInterval() {
		// Defaults to 300000; a value that is not a long throws NumberFormatException.
		long re = 300000;
		String tmpStr = getProperty("statistics.collect.interval");
		if (tmpStr != null) {
			re = Long.parseLong(tmpStr);
		}
		return re;
	}
}
