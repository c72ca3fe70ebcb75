/*
 * Monitor of the example, with all behaviour inherited from AbstractMonitor.
 */
package org.callabex.example;

import org.callabex.monitor.AbstractMonitor;

public class ExampleMonitor extends AbstractMonitor implements ExampleMonitorMBean {
}
