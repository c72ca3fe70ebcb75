/*
 * Turns the example monitor's events into the perf log's records. A start opens an
 * ExampleTransaction with a random UUID id and the event's name. Each performed call becomes an
 * ExampleEvent of type call. An end closes the transaction through endTransaction. Calls are
 * expected in start, performed, end order, because each event takes its parentId from the
 * transaction that transaction.get() returns at that moment.
 */
package org.callabex.example;

import java.sql.Timestamp;
import java.util.UUID;

import org.callabex.log.AbstractPerfLog;
import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfTransaction;
import org.callabex.monitor.IMonitorEvent;

/**
 * 示例日志: 把ExampleMonitor的事件转成事务和事件.
 */
public class ExampleLog extends AbstractPerfLog implements ExampleLogMBean {

	public Class<? extends IPerfTransaction> getTransactionClass() {
		return ExampleTransaction.class;
	}

	public Class<? extends IPerfEvent> getEventClass() {
		return ExampleEvent.class;
	}

	@Override
	public void monitorEventStart(IMonitorEvent event) {
		ExampleTransaction transact = new ExampleTransaction();
		transact.id = UUID.randomUUID().toString();
		transact.name = ((ExampleMonitorEvent) event).name;
		startTransaction(transact);
	}

	@Override
	public void monitorEventPerformed(IMonitorEvent event) {
		ExampleMonitorEvent monitorEvent = (ExampleMonitorEvent) event;
		ExampleEvent perfEvent = new ExampleEvent();
		perfEvent.id = monitorEvent.id;
		perfEvent.name = monitorEvent.name;
		perfEvent.type = "call";
		perfEvent.timespan = monitorEvent.timespan;
		// The start time is worked back from now: a call reported with timespan 7 starts 7 ms
		// before this line runs.
		perfEvent.startTime = new Timestamp(System.currentTimeMillis() - monitorEvent.timespan);
		ExampleTransaction head = (ExampleTransaction) transaction.get();
		// With no open transaction the event keeps no parentId.
		if (head != null) {
			perfEvent.parentId = head.id;
		}
		eventPerformed(perfEvent);
	}

	@Override
	public void monitorEventEnd(IMonitorEvent event) {
		endTransaction();
	}
}
