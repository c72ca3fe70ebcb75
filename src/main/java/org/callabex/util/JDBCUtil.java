/*
 * Static JDBC helpers. The clearJDBC overloads close whichever result set, statement and
 * connection they are given. Two factories open either a per-day Derby database or the log
 * database. putResultSet copies a result set into column-label, column-type and cell-value lists
 * stored in a caller's map. Each close helper skips null arguments, closes in result set,
 * statement, connection order, and passes any SQLException to PerfExceptionLogger.error instead of
 * throwing, so it can sit in a finally block. Both factories read their settings from the
 * PerfLogConfig singleton.
 */
package org.callabex.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.callabex.PerfExceptionLogger;
import org.callabex.PerfLogConfig;

/**
 * JDBC连接的工具类
 */
public class JDBCUtil {

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param rs 结果集
	 */
	public static void clearJDBC(ResultSet rs) {
		// Null is accepted so a caller can pass a variable that was never assigned; a close
		// failure is reported, not rethrown.
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param st 执行声明
	 */
	public static void clearJDBC(Statement st) {
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param ps 执行声明
	 */
	public static void clearJDBC(PreparedStatement ps) {
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param conn 数据库连接
	 */
	public static void clearJDBC(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param rs 结果集
	 * @param st 执行声明
	 */
	public static void clearJDBC(ResultSet rs, Statement st) {
		// The result set is closed before the statement that produced it.
		try {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param rs 结果集
	 * @param ps 执行声明
	 */
	public static void clearJDBC(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param rs 结果集
	 * @param st 执行声明
	 * @param conn 数据库连接
	 */
	public static void clearJDBC(ResultSet rs, Statement st, Connection conn) {
		// Closes in reverse order of creation: result set, then statement, then connection.
		try {
			if (rs != null) {
				rs.close();
			}
			if (st != null) {
				st.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param rs 结果集
	 * @param ps 执行声明
	 * @param conn 数据库连接
	 */
	public static void clearJDBC(ResultSet rs, PreparedStatement ps, Connection conn) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param st 执行声明
	 * @param conn 数据库连接
	 */
	public static void clearJDBC(Statement st, Connection conn) {
		try {
			if (st != null) {
				st.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 在所有JDBC数据库操作中都应该放在finally代码中
	 * <p>释放数据资源
	 * @param ps 执行声明
	 * @param conn 数据库连接
	 */
	public static void clearJDBC(PreparedStatement ps, Connection conn) {
		// Same order as the other overloads: statement first, connection last.
		try {
			if (ps != null) {
				ps.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException ex) {
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * 获得一个derby数据库连接
	 * <p>使用配置中的derby信息获得数据库连接，库名为当天日期加版本号
	 * @return 数据库连接
	 * @throws java.lang.Exception
	 */
	static public Connection getDerbyConnection() throws Exception {
		PerfLogConfig config = PerfLogConfig.getInstance();
		String driver = config.getDerbyDriver();
		String path = config.getDerbyPath();
		String user = config.getDerbyUser();
		String password = config.getDerbyPassword();
		String version = config.getVersion();
		Calendar calendar = Calendar.getInstance();
		// Packs the local date as year*10000 + month*100 + day, adding 1 because Calendar.MONTH
		// counts from 0; month 3 and day 7 add 307, so the eight-digit string keeps the leading
		// zeros of 03 and 07.
		int tmpConnDay = calendar.get(Calendar.YEAR) * 10000
		        + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
		String tmpStr = Integer.toString(tmpConnDay);
		// Slices the eight digits into yyyy-MM-dd; the fixed offsets assume a four-digit year.
		tmpStr = tmpStr.substring(0, 4) + "-" + tmpStr.substring(4, 6) + "-" + tmpStr.substring(6);
		// The database name is path/yyyy-MM-dd.version, so each day and each configured version
		// points at a separate database.
		String url = path + "/" + tmpStr + "." + version;
		Properties prop = new Properties();
		prop.put("user", user);
		prop.put("password", password);
		// Loads the configured driver class by name before DriverManager is asked for the
		// connection.
		Class.forName(driver);
		return DriverManager.getConnection(url, prop);
	}

	/** 是否脚本类应用 */
	public static boolean isScript = false;
	/**
	 * 得到一个日志库的数据库连接
	 * <p>连接信息取自logdb.*配置，如果连接是从jndi中得到，则与其他应用共享这个连接，不要随意关闭这个连接
	 * @return 日志库的数据库连接
	 * @throws java.lang.Exception 查找数据库失败
	 */
	public static Connection getLogDBConnection() throws Exception {
		PerfLogConfig config = PerfLogConfig.getInstance();
		Connection conn = null;

		if (isScript) {// 脚本类应用先从JNDI数据源获取，失败时直接用驱动连接
			try {
				InitialContext ctx = new InitialContext();
				// logdb.datasource names the JNDI entry; any failure in the lookup, the cast or
				// getConnection falls through to the catch.
				DataSource ds = (DataSource) ctx.lookup(config.getProperty("logdb.datasource"));
				conn = ds.getConnection();
			} catch (Exception ex) {
				// The JNDI error is only printed to standard error. The driver connection below
				// then uses the logdb.driver, logdb.url, logdb.user and logdb.password settings,
				// and if it also fails, its exception leaves the method.
				System.err.println(ex);
				Class.forName(config.getProperty("logdb.driver"));
				conn = DriverManager.getConnection(config.getProperty("logdb.url"), config.getProperty("logdb.user"), config.getProperty("logdb.password"));

			}
		} else {
			// Non-script applications never consult JNDI and always open a fresh driver
			// connection.
			Class.forName(config.getProperty("logdb.driver"));
			conn = DriverManager.getConnection(config.getProperty("logdb.url"), config.getProperty("logdb.user"), config.getProperty("logdb.password"));
		}

		return conn;
	}

	/**
	 * 将结果集转成Map保存。其中要转的Map中的key将加上一个传递参数作为前缀，有分别保存了字段名、类型、值的三个列表。
	 *
	 * <p>
	 * 值列表中元素按照行列顺序依次放入列表。
	 * @param result 要保存结果的Map
	 * @param rs 待转换的结果集
	 * @param keyword 加在Map的key前做前缀的关键字
	 * @throws java.lang.Exception
	 */
	static public void putResultSet(Map<String, List<Object>> result, ResultSet rs, String keyword) throws Exception {
		ResultSetMetaData meta;
		int size;
		List<Object> key, value, type;
		Object tmp;

		//检查参数合法性
		if (result == null || rs == null || keyword == null || keyword.trim().equals("")) {
			// A null map, result set or keyword, or a keyword of only blanks, returns without
			// touching the map.
			return;
		}

		//初始化
		meta = rs.getMetaData();
		if (meta == null) {
			return;
		}
		size = meta.getColumnCount();
		key = new ArrayList<Object>(size);
		type = new ArrayList<Object>(size);
		value = new ArrayList<Object>();
		// Existing entries under keyword_key, keyword_type and keyword_value are replaced. The
		// lists are stored before they are filled, so if reading fails midway the map keeps partly
		// filled lists.
		result.put(keyword + "_key", key);
		result.put(keyword + "_type", type);
		result.put(keyword + "_value", value);

		//初始化辅助信息
		for (int i = 0; i < size; i++) {
			// JDBC columns are numbered from 1, so index i holds column i+1; labels are used
			// rather than names, so SQL aliases appear here.
			key.add(meta.getColumnLabel(i+1));
			// The int from getColumnType is boxed to Integer here and cast back when each value is
			// read.
			type.add(meta.getColumnType(i+1));
		}
		//初始化值
		while (rs.next()) {
			// Values go row after row into one flat list: with 2 columns and 3 rows the list has 6
			// entries, and row 1, column 0 is at index 1*2+0 = 2.
			for (int i = 0; i < size; i++) {
				Integer fieldType = (Integer) type.get(i);
				tmp = null;
				if (fieldType.equals(java.sql.Types.CLOB)) {//clob大对象类型，用getString读取
					tmp = rs.getString(i + 1);
				} else {
					tmp = rs.getObject(i + 1);
				}
				// Timestamps are stored as their toString text and BigDecimal values as Double;
				// SQL NULL stays null, so every row still adds exactly size entries.
				if (tmp != null) {

					if (tmp instanceof Timestamp) {
						tmp = tmp.toString();
					} else if (tmp instanceof BigDecimal) {
						tmp = ((BigDecimal) tmp).doubleValue();
					}
				}
				value.add(tmp);
			}
		}
	}//putResultSet

	/**
	 * 将结果集转成Map保存。其中要转的Map中的key有分别保存了字段名、类型、值的三个列表。
	 *
	 * <p>
	 * 值列表中元素按照行列顺序依次放入列表。
	 * @param result 要保存结果的Map
	 * @param rs 待转换的结果集
	 * @throws java.lang.Exception
	 */
	static public void putResultSet(Map<String, List<Object>> result, ResultSet rs) throws Exception {
		ResultSetMetaData meta;
		int size;
		List<Object> key, value, type;
		Object tmp;

		//检查参数合法性
		if (result == null || rs == null) {
			// Same conversion as the keyword overload but under the fixed keys key, type and
			// value, so two calls on the same map overwrite each other's lists.
			return;
		}

		//初始化
		meta = rs.getMetaData();
		if (meta == null) {
			return;
		}
		size = meta.getColumnCount();
		key = new ArrayList<Object>(size);
		type = new ArrayList<Object>(size);
		value = new ArrayList<Object>();
		result.put("key", key);
		result.put("type", type);
		result.put("value", value);

		//初始化辅助信息
		for (int i = 0; i < size; i++) {
			key.add(meta.getColumnLabel(i+1));
			type.add(meta.getColumnType(i+1));
		}
		//初始化值
		while (rs.next()) {
			// Flat row-major layout as above: the value for row r, column c sits at index r*size +
			// c.
			for (int i = 0; i < size; i++) {
				Integer fieldType = (Integer) type.get(i);
				tmp = null;
				if (fieldType.equals(java.sql.Types.CLOB)) {//clob大对象类型，用getString读取
					tmp = rs.getString(i + 1);
				} else {
					tmp = rs.getObject(i + 1);
				}
				if (tmp != null) {

					if (tmp instanceof Timestamp) {
						tmp = tmp.toString();
					} else if (tmp instanceof BigDecimal) {
						tmp = ((BigDecimal) tmp).doubleValue();
					}
				}
				value.add(tmp);
			}
		}
	}//putResultSet
}
