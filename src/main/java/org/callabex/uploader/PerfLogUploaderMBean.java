/*
 * JMX management interface of PerfLogUploader, named by the standard MBean convention. Interval
 * attributes are read and written in days and minutes, which the implementation converts to and
 * from milliseconds.
 */
package org.callabex.uploader;

public interface PerfLogUploaderMBean {
	public boolean isUpload();
	public void setUpload(boolean isUpload);
	public String getLogDir();
	public long getUploadInterval();
	public void setUploadInterval(long uploadInterval);
	public long getCheckInterval();
	public void setCheckInterval(long checkInterval);
	public String getFtpHost();
	public void setFtpHost(String ftpHost);
	public int getFtpPort();
	public void setFtpPort(int ftpPort);
	public String getFtpDir();
	public void setFtpDir(String ftpDir);
	public String getFtpUser();
	public void setFtpUser(String ftpUser);
	public String getFtpPassword();
	public void setFtpPassword(String ftpPassword);
	public boolean isUploadEverytime();
	public void setUploadEverytime(boolean isUploadEverytime);
	public String getUploadTime();
	public void setUploadTime(String uploadTime);
}
