/*
 * Tests JDBCUtil against an in-memory H2 database. The first test checks that a connection is
 * obtained from the driver URL both with and without the isScript flag. The second test shows how
 * putResultSet flattens a result set into a map of lists.
 */
package org.callabex.util;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JDBCUtilTest {

	@Test
	public void logDBConnectionFallsBackToTheDriverWithoutJndi() throws Exception {
		Connection conn = JDBCUtil.getLogDBConnection();
		assertEquals("jdbc:h2:mem:logdb", conn.getMetaData().getURL());
		JDBCUtil.clearJDBC(conn);

		// With isScript set, the same jdbc:h2:mem:logdb URL is still expected.
		JDBCUtil.isScript = true;
		conn = JDBCUtil.getLogDBConnection();
		assertEquals("jdbc:h2:mem:logdb", conn.getMetaData().getURL());
		JDBCUtil.clearJDBC(conn);
	}

	@Test
	public void putResultSetListsKeysTypesAndValuesInRowOrder() throws Exception {
		Connection conn = JDBCUtil.getLogDBConnection();
		// Columns cover clob, timestamp, decimal and integer so that each value conversion is
		// checked.
		conn.createStatement().execute("create table results (c clob, t timestamp, d decimal(5,2), i integer)");
		conn.createStatement().execute("insert into results values ('a', timestamp '2026-12-12 10:00:00', 1.5, 7), "
				+ "('b', null, 2.25, 8)");
		String sql = "select * from results order by i";
		Map<String, List<Object>> map = new HashMap<String, List<Object>>();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		// Prefix "q" writes the keys "q_key", "q_type" and "q_value", while the call without a
		// prefix writes "key", "type" and "value". Both sets land in the same map.
		JDBCUtil.putResultSet(map, rs, "q");
		JDBCUtil.clearJDBC(rs);
		rs = conn.createStatement().executeQuery(sql);
		JDBCUtil.putResultSet(map, rs);
		JDBCUtil.clearJDBC(rs);
		JDBCUtil.clearJDBC(conn);

		for (String prefix : new String[] { "q_", "" }) {
			assertEquals(Arrays.<Object> asList("C", "T", "D", "I"), map.get(prefix + "key"));
			assertEquals(Arrays.<Object> asList(Types.CLOB, Types.TIMESTAMP, Types.DECIMAL, Types.INTEGER), map.get(prefix + "type"));
			// Values run row by row: the clob as a string, the timestamp as text ending in ".0",
			// the decimal as a double, and null kept in place. Names are upper case because H2
			// folds unquoted identifiers.
			assertEquals(Arrays.<Object> asList("a", "2026-12-12 10:00:00.0", 1.5d, 7, "b", null, 2.25d, 8), map.get(prefix + "value"));
		}
	}
}
