/*
 * Builds real inputs once for the class, then copies them into per-test source folders and runs
 * ImportMain into an in-memory H2 database in MySQL mode. Each test has its own database name and
 * source folder, so one test's imports do not show in another's counts.
 */
package org.callabex.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.callabex.PerfLogConfig;
import org.callabex.PerfLogFactory;
import org.callabex.TestSupport;
import org.callabex.uploader.PerfLogUploader;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ImportMain on what the project itself writes: Log4jPrinter's file, DerbyPrinter's day database
 * and the uploader's zip.
 */
public class ImportMainTest {

	private static final PerfLogConfig config = TestSupport.config;
	private static File dir, logFile, derbyDay;

	@BeforeClass
	public static void print() throws Exception {
		dir = TestSupport.workFolder("ImportMainTest");
		// Each pass sets the printer before init, so the same two transactions land once in the
		// log file and once in the Derby database.
		for (String printer : new String[] { "log4jprinter", "derbyprinter" }) {
			config.setProperty("examplelog.printer", printer);
			PerfLogFactory.init();
			TestSupport.run("first", "第二");
			PerfLogFactory.destroy();
		}
		logFile = new File(dir, "ExampleLog.1.0.log");
		// DerbyPrinter's database is a folder named after today's date with .1.0 appended.
		derbyDay = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".1.0");
		try {
			// The day database is shut down before the tests copy its folder.
			DriverManager.getConnection("jdbc:derby:" + derbyDay.getPath() + ";shutdown=true");
		} catch (SQLException ex) {
			// a shut down database answers with an exception
		}
	}

	/**
	 * Points the importer at <name>/ as its source folder and at a log database of that name.
	 */
	private Connection logDB(String name) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
		// importer's own connections and the test see the same data.
		String url = "jdbc:h2:mem:" + name + ";MODE=MySQL;DB_CLOSE_DELAY=-1";
		config.setProperty("logdb.url", url);
		config.setProperty("logdb.source.path", new File(dir, name).getPath());
		return DriverManager.getConnection(url, "sa", "");
	}

	private String imported(Connection conn) throws Exception {
		// Yields one line, 'logName creator, ...: transactions events'. It counts only
		// transactions whose parent is an ImportLog row and events whose parent is such a
		// transaction. One log of two transactions with two calls each gives 'examplelog server1:
		// 2 4'.
		return TestSupport.query(conn, "select (select group_concat(logName || ' ' || creator order by logName separator ', ') from ImportLog)"
				+ " || ': ' || (select count(*) from ExampleTransaction t join ImportLog i on t.parentId = i.id)"
				+ " || ' ' || (select count(*) from ExampleEvent e join ExampleTransaction t on e.parentId = t.id)");
	}

	private String[] names(String folder) {
		String[] names = new File(dir, folder).list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void importsALog4jFileOnce() throws Exception {
		Connection conn = logDB("log4j");
		TestSupport.copy(logFile, new File(dir, "log4j/server1/ExampleLog.1.0.log"));
		new ImportMain().importLog();
		assertEquals("examplelog server1: 2 4", imported(conn));
		assertTrue(TestSupport.query(conn, "select path from ImportLog").endsWith("ExampleLog.1.0.log"));
		// An imported file is renamed with a number and .imported appended, so the next run does
		// not pick it up.
		assertTrue(names("log4j/server1")[0].matches("ExampleLog\\.1\\.0\\.log\\.-?\\d+\\.imported"));

		// A second run finds nothing new, and the counts stay as they were.
		new ImportMain().importLog();
		assertEquals("examplelog server1: 2 4", imported(conn));
		assertEquals("first 第二", TestSupport.query(conn, "select group_concat(name order by name separator ' ') from ExampleTransaction"));

		// the same transactions again: the batch is refused, and the file keeps its name
		TestSupport.copy(logFile, new File(dir, "log4j/server1/ExampleLog.1.0.log.2026-12-01"));
		new ImportMain().importLog();
		assertTrue(Arrays.asList(names("log4j/server1")).contains("ExampleLog.1.0.log.2026-12-01"));
	}

	@Test
	public void importsADerbyDayDatabase() throws Exception {
		Connection conn = logDB("derby");
		TestSupport.copy(derbyDay, new File(dir, "derby/server2/" + derbyDay.getName()));
		new ImportMain().importLog();
		// The Derby day database is recorded under the log name derby, with the server folder as
		// creator.
		assertEquals("derby server2: 2 4", imported(conn));
		assertTrue(names("derby/server2")[0].matches(derbyDay.getName() + "\\.-?\\d+\\.imported"));
	}

	@Test
	public void importsTheUploadersZip() throws Exception {
		File staging = new File(dir, "staging");
		File rolled = new File(staging, "ExampleLog.1.0.log.2026-12-01");
		TestSupport.copy(logFile, rolled);
		TestSupport.copy(derbyDay, new File(staging, derbyDay.getName()));
		config.setProperty("log4jprinter.path", staging.getPath());
		// compressLogList is private, so reflection calls it to build the zip from the rolled log
		// file and the day database.
		Method compress = PerfLogUploader.class.getDeclaredMethod("compressLogList", List.class);
		compress.setAccessible(true);
		File zip = (File) compress.invoke(new PerfLogUploader(), Arrays.asList(rolled, new File(staging, derbyDay.getName())));

		Connection conn = logDB("zip");
		new File(dir, "zip/server3").mkdirs();
		assertTrue(zip.renameTo(new File(dir, "zip/server3/" + zip.getName())));
		new ImportMain().importLog();
		// Each of the two logs in the zip brings two transactions of two events, giving 4 and 8
		// across both ImportLog rows.
		assertEquals("derby server3, examplelog server3: 4 8", imported(conn));
		String[] names = names("zip/server3");
		// The imported zip is kept with a number and .bak appended, and it sorts last in the
		// folder.
		assertTrue(Arrays.toString(names), names[names.length - 1].matches("perflog\\..*\\.zip\\.-?\\d+\\.bak"));
	}

	@Test
	public void leavesOtherFilesAndTypesAlone() throws Exception {
		Connection conn = logDB("other");
		TestSupport.copy(logFile, new File(dir, "other/server4/OtherLog.1.0.log"));
		// Neither the csv source type nor a file that is not the example log gets imported; the
		// file keeps its name, and no ImportLog table is created.
		config.setProperty("logdb.source.type", "csv");
		new ImportMain().importLog();
		config.setProperty("logdb.source.type", "log4j;derby");
		new ImportMain().importLog();
		assertEquals("[OtherLog.1.0.log]", Arrays.toString(names("other/server4")));
		assertEquals("0", TestSupport.query(conn, "select count(*) from information_schema.tables where table_name = 'IMPORTLOG'"));
	}
}
