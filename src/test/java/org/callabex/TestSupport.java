package org.callabex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.callabex.example.ExampleProbe;

/**
 * Helpers of the tests: a fresh log folder for each test class, and runs through the example's probe.
 */
public class TestSupport {

	public static final PerfLogConfig config = PerfLogConfig.getInstance();

	/**
	 * Empties target/work/<name> and makes it the log4j and Derby folder.
	 */
	public static File workFolder(String name) {
		File dir = new File("target/work/" + name);
		// Cleared first, so files from earlier runs don't count.
		delete(dir);
		dir.mkdirs();
		config.setProperty("log4jprinter.path", dir.getPath());
		config.setProperty("derbyprinter.path", "jdbc:derby:" + dir.getPath());
		return dir;
	}

	public static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list()) {
				copy(new File(from, name), new File(to, name));
			}
		} else {
			to.getParentFile().mkdirs();
			// Files.copy fails if the target already exists.
			Files.copy(from.toPath(), to.toPath());
		}
	}

	public static String read(File file) throws IOException {
		// UTF-8, so names like 第二 read back intact.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	public static int count(String text, String part) {
		int n = 0;
		// Overlapping matches count, since the search resumes one past the last match: aa in aaa
		// counts 2.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	/**
	 * The first column of the first row.
	 */
	public static String query(Connection conn, String sql) throws SQLException {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		// Expects at least one row.
		rs.next();
		return rs.getString(1);
	}

	/**
	 * Each transaction calls "load" and "save" through the example's probe.
	 */
	public static void run(String... names) {
		ExampleProbe probe = new ExampleProbe();
		// Each name gives one transaction with two events, so two names give 2 and 4.
		for (String name : names) {
			probe.begin(name);
			probe.call("load", 3);
			probe.call("save", 7);
			probe.end(name);
		}
	}
}
