/*
 * Checks that log records still queued when the perf log factory is destroyed get written to the
 * log file. The test prepares a work folder, starts logging, runs two example calls and destroys
 * the factory. It then reads ExampleLog.1.0.log and checks each record in it.
 */
package org.callabex.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.callabex.PerfLogFactory;
import org.callabex.TestSupport;
import org.junit.Test;

public class Log4jPrinterTest {

	@Test
	public void writesTheRecordsQueuedAtDestroy() throws Exception {
		File dir = TestSupport.workFolder("Log4jPrinterTest");
		PerfLogFactory.init();
		TestSupport.run("first", "second");
		PerfLogFactory.destroy();

		String text = TestSupport.read(new File(dir, "ExampleLog.1.0.log"));
		// Records are separated by a blank line, and trim drops the final newline so the split
		// yields exactly the records.
		String[] records = text.trim().split("\n\n");
		assertEquals(2, records.length);
		for (String record : records) {
			assertTrue(record, record.startsWith("<org.callabex.example.ExampleTransaction name="));
			assertEquals(2, TestSupport.count(record, "<org.callabex.example.ExampleEvent name="));
			assertTrue(record, record.contains("seq=\"1\"") && record.contains("seq=\"2\""));
			// Two-space indentation marks the transaction's own attributes, and four spaces marks
			// the attributes of the events nested in it.
			assertTrue(record, record.contains("\n  timespan=\"") && record.contains("\n  cpuTime=\""));
			assertTrue(record, record.contains("\n    timespan=\"3\"") && record.contains("\n    timespan=\"7\""));
		}
	}
}
