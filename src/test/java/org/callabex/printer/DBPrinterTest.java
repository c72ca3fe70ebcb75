/*
 * Runs two transactions through mysqlprinter and sqlserverprinter into H2 databases in the
 * matching compatibility mode. It then checks the rows and column types each printer leaves.
 */
package org.callabex.printer;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;

import org.callabex.PerfLogFactory;
import org.callabex.TestSupport;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBPrinterTest {

	@BeforeClass
	public static void folder() {
		TestSupport.workFolder("DBPrinterTest");
	}

	/**
	 * Prints two transactions with the printer into its H2 database and opens that database.
	 */
	private Connection print(String printer, String url) throws Exception {
		TestSupport.config.setProperty("examplelog.printer", printer);
		// Each printer reads its own url key, named after the printer.
		TestSupport.config.setProperty(printer + ".url", url);
		PerfLogFactory.init();
		TestSupport.run("first", "second");
		PerfLogFactory.destroy();
		return DriverManager.getConnection(url, "sa", "");
	}

	private void assertPrinted(Connection conn, String creator) throws Exception {
		// One ImportLog row per run, with the creator that printer records: tester for MySQL and
		// unknown for SQL Server.
		assertEquals("1 " + creator, TestSupport.query(conn, "select count(*) || ' ' || max(creator) from ImportLog"));
		// The joins check the links: both transactions under the ImportLog row, and all four
		// events under a transaction.
		assertEquals("2", TestSupport.query(conn, "select count(*) from ExampleTransaction t join ImportLog i on t.parentId = i.id"));
		assertEquals("4", TestSupport.query(conn, "select count(*) from ExampleEvent e join ExampleTransaction t on e.parentId = t.id"));
		// H2 reads the mapped DATETIME as TIMESTAMP, and LONGTEXT or TEXT (not CLOB) as CHARACTER VARYING
		assertEquals("TIMESTAMP CHARACTER VARYING", TestSupport.query(conn, "select group_concat(data_type order by column_name separator ' ') "
				+ "from information_schema.columns where column_name in ('ENDTIME', 'STACKTRACE')"));
		conn.close();
	}

	@Test
	public void mySqlPrinterWritesItsTablesAndImportLogRow() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the data after the printer's connection closes at destroy, so
		// the test's own connection can read it.
		assertPrinted(print("mysqlprinter", "jdbc:h2:mem:mysql;MODE=MySQL;DB_CLOSE_DELAY=-1"), "tester");
	}

	@Test
	public void sqlServerPrinterWritesItsTablesAndImportLogRow() throws Exception {
		assertPrinted(print("sqlserverprinter", "jdbc:h2:mem:sqlserver;MODE=MSSQLServer;DB_CLOSE_DELAY=-1"), "unknown");
	}
}
