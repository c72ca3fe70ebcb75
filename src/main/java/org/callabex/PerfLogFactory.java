/*
 * Starts and stops the perf-log subsystem. init registers the config as an MBean and applies the
 * stored thread-contention setting. It then creates one instance per log.X entry marked on or off.
 * An instance is registered as an MBean when a class named with the "MBean" suffix is one of its
 * supertypes. Last, init starts the uploader and registers it. destroy undoes these steps and
 * disables every tracked log. Both methods are synchronized and guarded by isInit, so calling
 * either one twice in a row does nothing.
 */
package org.callabex;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.callabex.log.IPerfLog;
import org.callabex.uploader.PerfLogUploader;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class PerfLogFactory {

	/**
	 * 是否已初始化
	 */
	private static boolean isInit = false;

	/**
	 * PerfLog实例及其注册的MBean名
	 */
	private static Map<IPerfLog, ObjectName> logMap = new HashMap();

	public static synchronized void init() {
		// Both init and destroy refuse to run when the parsed version is below 1.5, or is 0
		// because it could not be read.
		if (getJavaVersion() < 1.5D) {
			PerfExceptionLogger.error(new Exception("java version < 1.5!"));

			return;
		}
		if (isInit) {
			return;
		}
		PerfLogConfig config = PerfLogConfig.getInstance();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			ObjectName mbeanName = new ObjectName("perflog:type=global,name=config");
			if (!server.isRegistered(mbeanName)) {
				server.registerMBean(config, mbeanName);
			}
		} catch (Exception ex) {
			PerfExceptionLogger.error(ex);
		}
		// Re-applies the stored setting so the JVM matches the config. On a JVM without contention
		// support, the stored value becomes false.
		config.setTransactionThreadContention(config.isTransactionThreadContention());

		Map<String, Boolean> map = config.getLogMap();
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			try {
				String logName = iter.next();
				Boolean isValid = map.get(logName);

				String className = config.getProperty(logName + ".class");
				if (className == null)
					continue;
				// A missing class or a failed instantiation is caught per log, so the other logs
				// are still created.
				Class<IPerfLog> logClass = (Class<IPerfLog>) Class.forName(className);

				IPerfLog logInstance = logClass.newInstance();
				// The instance is tracked with a null name before registration, so destroy still
				// disables it if registration fails.
				logMap.put(logInstance, null);
				logInstance.setValid(isValid);

				// 存在同名的xxxMBean接口时才注册为MBean
				Class mbeanClass = null;
				try {
					mbeanClass = Class.forName(className + "MBean");
				} catch (Exception e) {
				}
				// If no such interface exists, the instance stays tracked with a null name and is
				// never registered.
				if ((mbeanClass == null) || (!mbeanClass.isAssignableFrom(logClass)))
					continue;
				ObjectName mbeanName = new ObjectName("perflog:type=log,name=" + logName);
				if (!server.isRegistered(mbeanName)) {
					server.registerMBean(logInstance, mbeanName);
				}
				// The name is recorded even when it was already registered, so destroy will
				// unregister it.
				logMap.put(logInstance, mbeanName);
			} catch (Exception ex) {
				PerfExceptionLogger.error(ex);
			}
		}

		PerfLogUploader.init();
		try {
			ObjectName mbeanName = new ObjectName("perflog:type=global,name=uploader");
			if (!server.isRegistered(mbeanName)) {
				server.registerMBean(PerfLogUploader.getUploader(), mbeanName);
			}
		} catch (Exception ex) {
			PerfExceptionLogger.error(ex);
		}
		isInit = true;
	}

	public static synchronized void destroy() {
		if (getJavaVersion() < 1.5D) {
			PerfExceptionLogger.error(new Exception("java version < 1.5!"));

			return;
		}
		if (!isInit) {
			return;
		}
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			ObjectName mbeanName = new ObjectName("perflog:type=global,name=config");
			if (server.isRegistered(mbeanName)) {
				server.unregisterMBean(mbeanName);
			}
		} catch (Exception ex) {
			PerfExceptionLogger.error(ex);
		}
		// Turns JVM contention monitoring off before the logs are disabled; the stored setting is
		// kept for a later init.
		PerfLogConfig config = PerfLogConfig.getInstance();
		boolean contention = config.isTransactionThreadContention();
		config.setTransactionThreadContention(false);
		config.setProperty("global.transaction.thread.contention", Boolean.toString(contention));
		Iterator<IPerfLog> iter = logMap.keySet().iterator();
		while (iter.hasNext()) {
			IPerfLog log = iter.next();
			// Each log is disabled before its MBean is unregistered.
			log.setValid(false);

			ObjectName mbeanName = logMap.get(log);
			if (mbeanName != null) {
				try {
					if (server.isRegistered(mbeanName)) {
						server.unregisterMBean(mbeanName);
					}
				} catch (Exception ex) {
					PerfExceptionLogger.error(ex);
				}
			}
		}
		PerfLogUploader uploader = PerfLogUploader.getUploader();
		if (uploader != null) {
			uploader.destroy();
		}
		try {
			ObjectName mbeanName = new ObjectName("perflog:type=global,name=uploader");
			if (server.isRegistered(mbeanName)) {
				server.unregisterMBean(mbeanName);
			}
		} catch (Exception ex) {
			PerfExceptionLogger.error(ex);
		}
		// Clearing the map means the next init creates fresh instances.
		logMap.clear();
		isInit = false;
	}

	/**
	 * 取java.version的前三位作为版本号
	 * 
	 * @return double
	 */
	private static double getJavaVersion() {
		double re = 0.0D;

		String tmpStr = System.getProperty("java.version");
		// Example: "1.8.0_301" gives 1.8, and "11.0.2" gives "11.", which is 11.0. A bare "17" is
		// shorter than three characters and is handled by the next branch.
		if ((tmpStr != null) && (tmpStr.length() >= 3)) {
			tmpStr = tmpStr.substring(0, 3);
			re = Double.parseDouble(tmpStr);
		} else if ((tmpStr != null) && tmpStr.matches("\\d+")) {
			// 只有主版本号的版本串, 如"17"
			re = Double.parseDouble(tmpStr);
		}

		return re;
	}

	/**
	 * 按实例类的简单类名(忽略大小写)查找PerfLog实例
	 * 
	 * @param logName
	 * @return IPerfLog
	 */
	public static IPerfLog getPerfLog(String logName) {
		if ((logName != null) && !logName.trim().equals("")) {
			IPerfLog logInstance = null;
			Iterator<IPerfLog> keyIter = logMap.keySet().iterator();
			while (keyIter.hasNext()) {
				IPerfLog key = keyIter.next();
				// Matches the simple class name, ignoring case. If two classes match, the first in
				// HashMap order wins. A blank name returns null.
				if (key.getClass().getSimpleName().equalsIgnoreCase(logName)) {
					logInstance = key;
					break;
				}
			}

			return logInstance;
		}

		return null;
	}
}
