/*
 * Checks PerfLogConfig through the shared TestSupport.config: names resolved from system
 * properties, main run with and without a settings file, and how the log map, monitor set, audit
 * lists, monitor path maps and exception log read their keys.
 */
package org.callabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class PerfLogConfigTest {

	private final PerfLogConfig config = TestSupport.config;

	@Test
	public void propertiesTakeNamesFromSystemProperties() throws Exception {
		System.setProperty("perflog.test", "/srv/perf");
		// System.out is swapped for a buffer around main and restored in finally, so a failing
		// main cannot leave later output going into the buffer.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			PerfLogConfig.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("/srv/perf/logs\n/srv/perf/logs\n", out.toString());

		// A reference to a system property that is not set stays in the value unchanged.
		config.setProperty("unset", "${perflog.unset}/logs");
		assertEquals("${perflog.unset}/logs", config.getProperty("unset"));
	}

	@Test
	public void mainRunsWithoutTheSettingsFile() throws Exception {
		File dir = TestSupport.workFolder("PerfLogConfigTest/nosettings");
		// main runs in a separate JVM whose working folder workFolder has just emptied, and it
		// must exit with 0.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				PerfLogConfig.class.getName()).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Output is drained to end of stream before waitFor, so the child cannot block on a full
		// pipe; the output then serves as the failure message.
		for (int n; (n = java.getInputStream().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		assertEquals(out.toString(), 0, java.waitFor());
	}

	@Test
	public void logMapKeepsOnAndOffOnly() {
		// Only on and off become entries. offlog maps to false, oddlog with maybe is left out, and
		// examplelog comes from the settings as true.
		config.setProperty("log.offlog", "off");
		config.setProperty("log.oddlog", "maybe");
		assertEquals("{examplelog=true, offlog=false}", new TreeMap<String, Boolean>(config.getLogMap()).toString());
	}

	@Test
	public void monitorClassSetLeavesUndeclaredMonitorsOut() {
		// Of the two names only examplemonitor resolves to a class; nosuchmonitor is dropped
		// without an error.
		config.setProperty("twolog.monitor", "examplemonitor,nosuchmonitor");
		assertEquals(Collections.singleton("org.callabex.example.ExampleMonitor"), config.getMonitorClassSet("twolog"));
	}

	@Test
	public void auditListsTakeTheirOwnNonEmptyEntries() {
		config.setProperty("examplelog.audit.transact.1", "total");
		// The blank entry is skipped, and transact and event entries go to separate lists.
		config.setProperty("examplelog.audit.transact.2", " ");
		config.setProperty("examplelog.audit.event.1", "calls");
		assertEquals(Arrays.asList("total"), config.getTransactAuditList("examplelog"));
		assertEquals(Arrays.asList("calls"), config.getEventAuditList("examplelog"));
	}

	@Test
	public void monitorPathMapsReadOnlyTheirMonitorsNames() {
		// Each map reads only keys under its own monitor's name. The examplemonitor entries and
		// the islocal entry with no second field are left out, and the bytes value splits after
		// the class name into its remaining fields.
		config.setProperty("httpmonitor.bytes.1", "com.example.Request,body,length");
		config.setProperty("examplemonitor.bytes.1", "com.example.Other,body,length");
		config.setProperty("rpcmonitor.islocal.1", "com.example.Context,local");
		config.setProperty("rpcmonitor.islocal.2", "com.example.NoPath");
		config.setProperty("examplemonitor.islocal.1", "com.example.Other,local");
		Map<String, String[]> bytes = config.getHttpBytesMap();
		assertEquals(Collections.singleton("com.example.Request"), bytes.keySet());
		assertEquals("[body, length]", Arrays.toString(bytes.get("com.example.Request")));
		assertEquals(Collections.singletonMap("com.example.Context", "local"), config.getRpcIsLocalMap());
	}

	@Test
	public void exceptionLoggerWritesToTheLogFolder() throws Exception {
		File dir = TestSupport.workFolder("PerfLogConfigTest");
		PerfExceptionLogger.error(new Exception("logged by the test"));
		// The exception log follows log4jprinter.path, which workFolder has just pointed at dir.
		assertTrue(TestSupport.read(new File(dir, "perfexception.1.0.log")).contains("logged by the test"));
	}
}
