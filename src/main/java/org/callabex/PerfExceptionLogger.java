package org.callabex;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * 异常日志输出类
 */
@SuppressWarnings("unchecked")
public class PerfExceptionLogger {

	private static Logger logger = null;

	/**
	 * 初始化perfexception日志, 输出到log4jprinter.path目录下的滚动文件
	 */
	static {
		try {
			// Config is read here, so building PerfLogConfig must not depend on this logger being
			// ready; a failure leaves logger null.
			PerfLogConfig config = PerfLogConfig.getInstance();

			String tmpDir = config.getLog4jDir();
			String tmpVersion = config.getVersion();

			PatternLayout layout = new PatternLayout("[%d %p]%m%n");
			RollingFileAppender appender = new RollingFileAppender(layout, tmpDir + "/perfexception." + tmpVersion
					+ ".log", true);
			appender.setMaxBackupIndex(1);
			appender.setMaxFileSize("1MB");
			appender.setEncoding("UTF-8");

			logger = Logger.getLogger("perfexception");
			// Only ERROR and above reach the rolling file; additivity off keeps these lines out of
			// the root logger's appenders.
			logger.setLevel(Level.ERROR);
			logger.setAdditivity(false);
			logger.addAppender(appender);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static synchronized void error(Exception ex) {
		System.err.println(ex);
		// logger is null if the static setup failed or is still running; the stderr line above
		// is all that is written then.
		if (logger != null) {
			logger.error("", ex);
		}
	}
}
