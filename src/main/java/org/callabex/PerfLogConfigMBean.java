/*
 * The management interface for PerfLogConfig. These methods are all that JMX exposes once
 * PerfLogFactory registers the config under perflog:type=global,name=config.
 */
package org.callabex;

public interface PerfLogConfigMBean {

	public int getTransactionEventListThreshold();

	public boolean isTransactionThreadContention();

	public void setTransactionThreadContention(boolean threadContention);

	public int getPrinterVecThreshold();

	public long getPrinterOutputInterval();

	public String getVersion();

	public String getLog4jDir();

	// ************Derby **************//

	public String getDerbyDriver();

	public String getDerbyPath();

	public String getDerbyUser();

	public long getCollectStatisticsInterval();
}
