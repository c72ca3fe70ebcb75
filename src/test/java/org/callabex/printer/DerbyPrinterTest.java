/*
 * Prints two transactions through derbyprinter, then inspects the Derby day database. It checks,
 * through JDBC metadata, the columns, key and indexes built from the annotations, and counts the
 * rows written.
 */
package org.callabex.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.callabex.PerfLogFactory;
import org.callabex.TestSupport;
import org.callabex.util.JDBCUtil;
import org.junit.Test;

public class DerbyPrinterTest {

	/**
	 * Collects one column of a metadata result into a set, so names repeated across rows, such as
	 * an index listed once per column, count once.
	 */
	private Set<String> names(ResultSet rs, String column) throws Exception {
		Set<String> names = new HashSet<String>();
		while (rs.next()) {
			names.add(rs.getString(column));
		}
		return names;
	}

	@Test
	public void writesTheDayDatabaseWithTablesFromTheAnnotations() throws Exception {
		File dir = TestSupport.workFolder("DerbyPrinterTest");
		TestSupport.config.setProperty("examplelog.printer", "derbyprinter");
		PerfLogFactory.init();
		TestSupport.run("first", "second");
		PerfLogFactory.destroy();

		// The day database is a folder named after today's date with .1.0 appended.
		assertTrue(new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".1.0").isDirectory());
		Connection conn = JDBCUtil.getDerbyConnection();
		DatabaseMetaData meta = conn.getMetaData();
		// Derby stores unquoted names in upper case, hence APP and EXAMPLETRANSACTION; 13 and 8
		// are the column counts of the transaction and event tables.
		assertEquals(13, names(meta.getColumns(null, "APP", "EXAMPLETRANSACTION", null), "COLUMN_NAME").size());
		assertEquals(8, names(meta.getColumns(null, "APP", "EXAMPLEEVENT", null), "COLUMN_NAME").size());
		assertEquals("[ID]", names(meta.getPrimaryKeys(null, "APP", "EXAMPLETRANSACTION"), "COLUMN_NAME").toString());
		Set<String> indexes = names(meta.getIndexInfo(null, "APP", "EXAMPLETRANSACTION", false, false), "INDEX_NAME");
		// indexVec startTime;name yields two indexes, numbered 1 and 2.
		assertTrue(indexes.toString(), indexes.contains("IX_EXAMPLETRANSACTION_1") && indexes.contains("IX_EXAMPLETRANSACTION_2"));

		assertEquals("2", TestSupport.query(conn, "select count(*) from ExampleTransaction"));
		assertEquals("4", TestSupport.query(conn, "select count(*) from ExampleEvent e join ExampleTransaction t on e.parentId = t.id"));
		conn.close();
	}
}
