/*
 * Creates monitors lazily and caches one per class name. getMonitorInstance finds the class's
 * configured name and needs a monitor.X entry. It then creates and caches the monitor, enables it
 * only for "on", and registers it as an MBean when a companion interface is implemented.
 * addListener and removeListener go through it, so they may create the monitor. setMonitorInstance
 * replaces the cache entry directly and skips config and JMX.
 */
package org.callabex;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.callabex.monitor.IMonitor;
import org.callabex.monitor.IMonitorListener;
import org.callabex.monitor.IMonitorMBean;

@SuppressWarnings("unchecked")
public class PerfMonitorFactory {

	private static MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private static Map<String, IMonitor> monitorMap = new HashMap<String, IMonitor>();

	/**
	 * 获取监控实例, 不存在时按配置创建并在有对应MBean接口时注册.
	 * 
	 * @param monitorClass
	 * @return IMonitor
	 */
	public static synchronized IMonitor getMonitorInstance(String monitorClass) {
		// Synchronized, so concurrent first calls create and register one instance.
		IMonitor monitor = monitorMap.get(monitorClass);
		if (monitor == null) {
			try {
				PerfLogConfig config = PerfLogConfig.getInstance();
				String monitorName = config.getNameByClass(monitorClass);
				String tmpStr = config.getProperty("monitor." + monitorName);
				// A class with no configured entry yields null and is not cached, so each call
				// checks the config again.
				if ((monitorName == null) || (tmpStr == null)) {
					return null;
				}
				Class<?> tmpClass = Class.forName(monitorClass);
				monitor = (IMonitor) tmpClass.newInstance();
				// The monitor is cached before registration, so if registerMBean throws it is
				// still cached and returned.
				monitorMap.put(monitorClass, monitor);

				boolean valid = false;
				if ((tmpStr != null) && "on".equalsIgnoreCase(tmpStr)) {
					valid = true;
				}
				monitor.setValid(valid);

				Class<IMonitorMBean> mbeanClass = null;
				try {
					mbeanClass = (Class<IMonitorMBean>) Class.forName(monitorClass + "MBean");
				} catch (Exception e) {
				}
				if ((mbeanClass != null) && (mbeanClass.isAssignableFrom(tmpClass))) {
					ObjectName mbeanName = new ObjectName("perflog:type=monitor,name=" + monitorName);
					// There is no isRegistered check here. If the name is already taken, the
					// exception is logged and the monitor is still returned.
					server.registerMBean(monitor, mbeanName);
				}
			} catch (Exception ex) {
				PerfExceptionLogger.error(ex);
			}
		}

		return monitor;
	}

	/**
	 * 直接设置监控实例.
	 * 
	 * @param monitorClass
	 * @param monitor
	 */
	public static synchronized void setMonitorInstance(String monitorClass, IMonitor monitor) {
		monitorMap.put(monitorClass, monitor);
	}

	public static void addListener(String monitorClass, IMonitorListener listener) {
		IMonitor monitor = getMonitorInstance(monitorClass);
		if (monitor != null) {
			monitor.addListener(listener);
		}
	}

	public static void removeListener(String monitorClass, IMonitorListener listener) {
		IMonitor monitor = getMonitorInstance(monitorClass);
		if (monitor != null) {
			monitor.removeListener(listener);
		}
	}
}
