/*
 * Carries a name and a timespan from ExampleProbe to ExampleLog; begin and end pass timespan 0.
 */
package org.callabex.example;

import org.callabex.monitor.AbstractMonitorEvent;

public class ExampleMonitorEvent extends AbstractMonitorEvent {
	public String name;
	public long timespan;

	public ExampleMonitorEvent(String name, long timespan) {
		this.name = name;
		this.timespan = timespan;
	}
}
