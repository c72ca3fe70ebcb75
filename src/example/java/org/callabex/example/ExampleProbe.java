/*
 * Each method wraps its arguments in an ExampleMonitorEvent and passes it on only while isValid()
 * holds, so an invalid probe does nothing.
 */
package org.callabex.example;

import org.callabex.monitor.AbstractProbe;

/**
 * 示例探针: 在应用代码中标出事务的开始、其中的调用和结束.
 */
public class ExampleProbe extends AbstractProbe {

	/**
	 * Names the monitor by class name, which ties the probe to ExampleMonitor.
	 */
	@Override
	protected String getMonitorClass() {
		return ExampleMonitor.class.getName();
	}

	public void begin(String transactionName) {
		if (isValid()) {
			eventStart(new ExampleMonitorEvent(transactionName, 0));
		}
	}

	public void call(String eventName, long timespan) {
		if (isValid()) {
			eventPerformed(new ExampleMonitorEvent(eventName, timespan));
		}
	}

	public void end(String transactionName) {
		if (isValid()) {
			eventEnd(new ExampleMonitorEvent(transactionName, 0));
		}
	}
}
