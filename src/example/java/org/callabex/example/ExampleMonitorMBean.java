/*
 * Management interface of ExampleMonitor, adding nothing to IMonitorMBean.
 */
package org.callabex.example;

import org.callabex.monitor.IMonitorMBean;

public interface ExampleMonitorMBean extends IMonitorMBean {
}
