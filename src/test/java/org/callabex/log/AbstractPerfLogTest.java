/*
 * Each test gets its own log folder and starts with every examplelog filter off. It then turns on
 * one filter and counts what is printed. The log4j tests count transaction tags in the file, while
 * the timed and MBean tests query an H2 database filled by mysqlprinter.
 */
package org.callabex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.DriverManager;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.callabex.PerfLogConfig;
import org.callabex.PerfLogFactory;
import org.callabex.TestSupport;
import org.callabex.example.ExampleProbe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * The filters of AbstractPerfLog's javadoc, and the MBeans that tune a running log.
 */
public class AbstractPerfLogTest {

	/**
	 * The opening of a printed transaction element, so counting it counts printed transactions.
	 */
	private static final String TRANSACTION = "<org.callabex.example.ExampleTransaction ";
	private final PerfLogConfig config = TestSupport.config;
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private File dir;

	@Rule
	public TestName test = new TestName();

	@Before
	public void noFilters() {
		dir = TestSupport.workFolder("AbstractPerfLogTest/" + test.getMethodName());
		for (String key : new String[] { "filtername", "filtertime.outputsimply", "debugevent", "filterevent" }) {
			config.setProperty("examplelog." + key, "off");
		}
		// With sample 1 and filtertime -1 every transaction is expected in the output, which the
		// tests that leave these values alone rely on.
		config.setProperty("examplelog.sample", "1");
		config.setProperty("examplelog.filtertime", "-1");
		config.setProperty("examplelog.printer", "log4jprinter");
	}

	/**
	 * Runs the transactions from init to destroy and gives the log file.
	 */
	private String printed(String... names) throws Exception {
		// The file is read only after destroy has shut the log down.
		PerfLogFactory.init();
		TestSupport.run(names);
		PerfLogFactory.destroy();
		return TestSupport.read(new File(dir, "ExampleLog.1.0.log"));
	}

	@Test
	public void filterNameDropsTheNamedTransactions() throws Exception {
		config.setProperty("examplelog.filtername", "on");
		config.setProperty("examplelog.filtername.nameset", "skip;other");
		String text = printed("keep", "skip");
		// Of keep and skip only keep is printed; other in the set matches no transaction.
		assertEquals(1, TestSupport.count(text, TRANSACTION));
		assertTrue(text.contains(TRANSACTION + "name=\"keep\""));
	}

	@Test
	public void sampleHalfPrintsEverySecondTransactionOfAName() throws Exception {
		config.setProperty("examplelog.sample", "0.5");
		// Four transactions of one name at sample 0.5 give two printed.
		assertEquals(2, TestSupport.count(printed("a", "a", "a", "a"), TRANSACTION));
	}

	@Test
	public void sampleThatIsNoNumberLeavesEveryTransaction() throws Exception {
		config.setProperty("examplelog.sample", "half");
		// A sample that does not parse leaves both transactions printed, as sample 1 would.
		assertEquals(2, TestSupport.count(printed("a", "a"), TRANSACTION));
	}

	@Test
	public void debugEventFillsTheStackTraceOfTheNamedEventsOnly() throws Exception {
		config.setProperty("examplelog.debugevent", "on");
		config.setProperty("examplelog.debugevent.nameset", "load");
		String text = printed("t");
		assertEquals(1, TestSupport.count(text, "<stackTrace>"));
		// Only load, the call with seq 1, carries a stackTrace, and it comes before save in the
		// text.
		assertTrue(text.contains("name=\"load\" type=\"call\" seq=\"1\"") && text.indexOf("<stackTrace>") < text.indexOf("name=\"save\""));
	}

	@Test
	public void filterEventDropsTheNamedEvents() throws Exception {
		config.setProperty("examplelog.filterevent", "on");
		config.setProperty("examplelog.filterevent.nameset", "save");
		String text = printed("t");
		assertTrue(text.contains("name=\"load\""));
		// save is dropped while load from the same transaction remains.
		assertFalse(text.contains("name=\"save\""));
	}

	/**
	 * A fast and a slow transaction through MySqlPrinter: the names printed and the number of events.
	 */
	private String printTimed(String database) throws Exception {
		// Each call uses its own named in-memory database, so the two runs of the time test are
		// counted apart.
		String url = "jdbc:h2:mem:" + database + ";MODE=MySQL;DB_CLOSE_DELAY=-1";
		config.setProperty("examplelog.printer", "mysqlprinter");
		config.setProperty("mysqlprinter.url", url);
		PerfLogFactory.init();
		ExampleProbe probe = new ExampleProbe();
		for (String name : new String[] { "fast", "slow" }) {
			probe.begin(name);
			probe.call("load", 3);
			// Only slow sleeps, 300 ms between its calls, well above the 100 ms threshold that the
			// time test sets.
			Thread.sleep("slow".equals(name) ? 300 : 0);
			probe.call("save", 7);
			probe.end(name);
		}
		PerfLogFactory.destroy();
		return TestSupport.query(DriverManager.getConnection(url, "sa", ""),
				"select group_concat(name order by name separator ' ') || ' ' || (select count(*) from ExampleEvent) from ExampleTransaction");
	}

	@Test
	public void filterTimeKeepsOnlySlowerTransactionsWhole() throws Exception {
		config.setProperty("examplelog.filtertime", "100");
		config.setProperty("examplelog.filtertime.outputsimply", "on");
		// With outputsimply on, fast is still printed but without events, since slow's two calls
		// make up the 2.
		assertEquals("fast slow 2", printTimed("simply"));
		config.setProperty("examplelog.filtertime.outputsimply", "off");
		// With outputsimply off, fast is dropped entirely.
		assertEquals("slow 2", printTimed("dropped"));
	}

	@Test
	public void logMBeanSwitchesPrinterMonitorsAndValidity() throws Exception {
		ObjectName log = new ObjectName("perflog:type=log,name=examplelog");
		ObjectName monitor = new ObjectName("perflog:type=monitor,name=examplemonitor");
		String url = "jdbc:h2:mem:jmx;MODE=MySQL;DB_CLOSE_DELAY=-1";
		config.setProperty("mysqlprinter.url", url);
		PerfLogFactory.init();
		// Switching Printer over JMX sends later transactions to the H2 database, and the log file
		// stays empty.
		server.setAttribute(log, new Attribute("Printer", "mysqlprinter"));
		TestSupport.run("printed");
		// An empty MonitorSet unhooks the log from examplemonitor, whose ListenerNames then reads
		// empty, so unheard is lost; naming the monitor again brings heard back.
		server.setAttribute(log, new Attribute("MonitorSet", ""));
		assertEquals("", server.getAttribute(monitor, "ListenerNames"));
		TestSupport.run("unheard");
		server.setAttribute(log, new Attribute("MonitorSet", "examplemonitor"));
		TestSupport.run("heard");
		// Once Valid is false nothing more is printed, so invalid never appears.
		server.setAttribute(log, new Attribute("Valid", false));
		TestSupport.run("invalid");
		PerfLogFactory.destroy();

		assertEquals("", TestSupport.read(new File(dir, "ExampleLog.1.0.log")));
		assertEquals("heard printed", TestSupport.query(DriverManager.getConnection(url, "sa", ""),
				"select group_concat(name order by name separator ' ') from ExampleTransaction"));
	}

	@Test
	public void threadContentionFromTheConfigMBeanIsPrinted() throws Exception {
		PerfLogFactory.init();
		// Turning thread contention on through the config MBean adds blockedTime and waitedTime
		// attributes to printed transactions.
		server.setAttribute(new ObjectName("perflog:type=global,name=config"), new Attribute("TransactionThreadContention", true));
		TestSupport.run("t");
		PerfLogFactory.destroy();
		String text = TestSupport.read(new File(dir, "ExampleLog.1.0.log"));
		assertTrue(text, text.contains(" blockedTime=\"") && text.contains(" waitedTime=\""));
	}
}
