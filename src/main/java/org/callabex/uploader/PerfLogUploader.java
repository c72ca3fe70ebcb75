/*
 * A background thread that gathers recent log files and date-named log directories from the log4j
 * directory, zips them and stores the archive on an FTP server. It then renames the sent files
 * with an .uploaded suffix so they are skipped next time. Settings come from PerfLogConfig in the
 * constructor and can be changed through the JMX interface. init creates and starts the single
 * shared instance. run either uploads once at start or, when a daily time is set, polls every
 * check interval and uploads just after that time. destroy ends the polling loop and clears the
 * shared instance.
 */
package org.callabex.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.callabex.PerfLogConfig;

/**
 * PerfLog自动上传器
 *
 */
public class PerfLogUploader extends Thread implements PerfLogUploaderMBean {

	private static Logger logger;
	private static PerfLogConfig config;

	private static int BUFFER_SIZE = 2048;
    static{
        try {
        	config = PerfLogConfig.getInstance();

    		String logDir = config.getLog4jDir();
    		String version = config.getVersion();
    		
    		PatternLayout layout = new PatternLayout("[%d]%m%n");
    		RollingFileAppender appender = new RollingFileAppender(layout,
    				logDir + "/upload." + version + ".log", true);
    		appender.setMaxBackupIndex(1);
    		appender.setMaxFileSize("1MB");
    		appender.setEncoding("UTF-8");

    		logger = Logger.getLogger("perfloguploader");
    		logger.setLevel(Level.DEBUG);
    		logger.setAdditivity(false);
    		logger.addAppender(appender);
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
    }
	
	/**
	 * Shared instance made by init; setUploadEverytime may replace it and destroy clears it.
	 */
	private static PerfLogUploader uploader;
	
	// 是否开启日志上传开关 
	private boolean isUpload = false;

	// 日志保存目录，日志和日志对应的压缩包目录
	private String logDir;

	// 日志上传周期,默认为5天，单位：毫秒
	private long uploadInterval = 5*24*3600*1000;

	// 上传检测间隔，默认为1分钟，单位：毫秒
	private long checkInterval = 60*1000;

	// FTP服务器地址
	// FTP服务器目录，建议使用服务器名作为目录的名称，如：ftpDir=/perfloguploader/server1
	// FTP用户名、密码
	private String ftpHost = "", ftpDir = "", ftpUser = "", ftpPassword = "";

	// FTP端口，默认为21
	private int ftpPort = 21;
	
	// JMX定义，是否每天定时上传，如果为true，则不再使用定期上传机制，改为每天定期上传
	private boolean isUploadEverytime = false;
	// 上传时间
	private Date uploadTime = null;
	
	/**
	 * Synchronized so that concurrent callers start at most one thread; calls made while an
	 * instance exists do nothing.
	 */
	public static synchronized void init(){
		if(uploader == null){
			long start = System.currentTimeMillis();
		
			uploader = new PerfLogUploader();
			uploader.start();

			logger.debug("PerfLogUploader init in "+(System.currentTimeMillis()-start)+" ms");
		}
	}
	
	public static PerfLogUploader getUploader(){
		return uploader;
	}
	
	public PerfLogUploader(){
		super("PerfLog Uploader");
		
    	try {
    		String tmpStr = config.getProperty("upload");
    		// Only the exact value on enables uploading; otherwise run returns at once.
    		if(tmpStr != null && "on".equals(tmpStr)){
    			isUpload = true;
    		}
    		
    		logDir = config.getLog4jDir();

    		tmpStr = config.getProperty("upload.uploadinterval");
    		// Given in days, e.g. 3 gives 3*24*3600*1000 = 259200000 ms.
    		if(tmpStr != null && !tmpStr.trim().equals("")){
    			// 配置的天数转为毫秒
    			uploadInterval = Long.parseLong(tmpStr)*24*3600*1000;
    		}

    		tmpStr = config.getProperty("upload.checkinterval");
    		// Given in minutes, e.g. 2 gives 120000 ms. This is also the width of the daily upload
    		// window in run.
    		if(tmpStr != null && !tmpStr.trim().equals("")){
    			// 配置的分钟数转为毫秒
    			checkInterval = Long.parseLong(tmpStr)*60*1000;
    		}

    		ftpHost = config.getProperty("upload.ftphost");
    		ftpDir = config.getProperty("upload.ftpdir");
    		ftpUser = config.getProperty("upload.ftpuser");
    		ftpPassword = config.getProperty("upload.ftppassword");
    		
    		tmpStr = config.getProperty("upload.ftpport");
    		if(tmpStr != null && !tmpStr.trim().equals("")){
    			ftpPort = Integer.parseInt(tmpStr);
    		}
    		
    		tmpStr = config.getProperty("upload.uploadtime");
    		if(tmpStr != null && !tmpStr.trim().equals("")){
    			// Parsed with the medium time format for Locale.CHINA; having a value switches run
    			// to daily mode.
    			uploadTime = DateFormat.getTimeInstance(DateFormat.MEDIUM,Locale.CHINA).parse(tmpStr);
    			isUploadEverytime = true;
    		}
		} catch (Exception ex) {
			// A single exception ends the whole block, so every property after a bad value keeps
			// its default.
			logger.error("", ex);
		}
	}
	
	@Override
	public void destroy(){
		// Acts on the shared instance, not necessarily this one: clearing isUploadEverytime ends
		// its polling loop, and interrupt wakes it from sleep.
		if(uploader != null && uploader.isAlive()){
			// 结束每日上传的循环, 并唤醒休眠中的线程
			uploader.isUploadEverytime = false;
			uploader.interrupt();
		}
		// Cleared so that a later init creates a fresh thread.
		uploader = null;
	}

	
	public static void main(String[] args) {
		PerfLogUploader.init();
	}

	@Override
	public void run() {
		if(!isUpload){
			logger.debug("PerfLogUploader is not valid! Please check PerfLog.properties.");
			return;	
		}
		
		// 如果不是指定时间上传，则启动的时候即开始一次上传
		if(isUpload && !isUploadEverytime){
			// Without a daily time, one upload runs at start and then the thread ends.
			upload();
		}
		
		while(isUpload && isUploadEverytime){
			Date current = new Date();
			// The parsed Date carries only a time of day. Copying today's year, month and day onto
			// it (mutating the stored object) gives today's target moment.
			uploadTime.setYear(current.getYear());
			uploadTime.setMonth(current.getMonth());
			uploadTime.setDate(current.getDate());
			
			// Uploads when now is past the target by less than one check interval. With a target
			// of 02:00:00 and 60000 ms, a poll at 02:00:30 uploads and one at 02:01:30 does not.
			if(current.getTime() > uploadTime.getTime() && (current.getTime()-uploadTime.getTime()) < this.checkInterval){
				upload();
			}

			try {
				Thread.sleep(this.checkInterval);
			} catch (InterruptedException ie) {
				logger.error("", ie);
				// 被中断即结束线程
				return;
			}
		}
		
	}
	
	private void upload(){
		if(!isUpload){
			logger.debug("PerfLogUploader is not valid! Please check PerfLog.properties.");
			return;
		}
		long startTime = System.currentTimeMillis();
		
		// 获取需要上传的文件列表
		List<File> fileList = getOldLogList();
		if(fileList == null || fileList.size() == 0){
			logger.debug("There is no log need to be uploaded!");
			return;
		}
		for(int i = 0, size = fileList.size(); i < size; i++){
			logger.debug(fileList.get(i)+" need to be uploaded.");
		}
		
		File zipFile = null;
		SimpleFTP ftp = new SimpleFTP();
		try {
	        // Connecting, mode and directory calls come first; an exception from any of them skips
	        // zipping and renaming.
	        ftp.connect(this.ftpHost, this.ftpPort, this.ftpUser, this.ftpPassword);
			ftp.bin(); // 使用二进制传输
	        ftp.mkdir(this.ftpDir);
			ftp.cwd(this.ftpDir); // 切换工作目录

			zipFile = compressLogList(fileList);

			// 上传文件
	        ftp.stor(zipFile);
	        
	        // 关闭连接
	        ftp.disconnect();

	        // 重命名已上传的日志文件
	        renameUploadedLogList(fileList);
		} catch (Exception ex) {
			// On failure the files keep their names, so getOldLogList offers them again on a later
			// run.
			logger.error("", ex);
			// 出错时也关闭连接
			try {
				ftp.disconnect();
			} catch (Exception e) {
			}
		} finally{
			if(zipFile != null && zipFile.exists()){
				// The local archive is removed whether or not the store succeeded.
				zipFile.delete();
			}
			
			logger.debug("upload timespan: "+(System.currentTimeMillis()-startTime) + " ms");
		}
	}
	
	/**
	 * 重命名已上传的文件，便于重复判断
	 * @param fileList
	 */
	private void renameUploadedLogList(List<File> fileList){
		for(int i = 0, size = fileList.size(); i < size; i++){
			File file = fileList.get(i);
			// The .uploaded suffix excludes the file from getOldLogList. If renameTo returns
			// false, the file keeps its name and stays eligible.
			file.renameTo(new File(logDir + "/" + file.getName()+".uploaded"));
		}
	}

	/**
	 * 压缩文件
	 * @param fileList
	 * @throws Exception
	 */
	private File compressLogList(List<File> fileList) throws Exception{
		long start = System.currentTimeMillis();

		File zipFile = new File(logDir + "/perflog."+UUID.randomUUID().toString()+".zip");
		FileOutputStream fo = new FileOutputStream(zipFile);
		ZipOutputStream zo = new ZipOutputStream(fo);
		try {
			for(int i = 0, size = fileList.size(); i < size; i++){
				File logFile = fileList.get(i);
				if(logFile.isFile()){
					// Plain files get a random suffix on their entry name. Directories are stored
					// under a renamed top folder: their name plus '.' and a random int.
					zip(logFile, logDir, null, null, zo);
				}else{
					zip(logFile, logDir, logFile.getName(), logFile.getName()+"."+UUID.randomUUID().hashCode(), zo);
				}
			}
			zo.flush();
		} finally {
			zo.close();
		}
		
		logger.debug(zipFile.getPath() + " is created in "+(System.currentTimeMillis()-start)+" ms");
		
		return zipFile;
	}
	
	private void zip(File inFile, String baseDir, String sourceDir, String destDir, ZipOutputStream zo) throws Exception{
		if(inFile == null || baseDir == null || zo == null){
			return;
		}
		
		File[] fileVec = null;
		if(inFile.isFile()){
			fileVec = new File[1];
			fileVec[0] = inFile;
		}else{
			// For a directory only its children are walked, so the directory itself gets no entry
			// at this level.
			fileVec = inFile.listFiles();
		}
		
        for (int i = 0; i < fileVec.length; i++) {
        	String entryName = "";
        	
        	if(sourceDir == null){
            	// 单个文件，名称后加随机后缀
            	entryName = fileVec[i].getName()+"."+UUID.randomUUID().toString();
    		}else if(fileVec[i].getName().equals(sourceDir)){
    			// A child whose name equals the top folder name is given destDir directly.
    			entryName = destDir;
    		}else{
    			// Otherwise the path relative to baseDir is used, with the first regex match of
    			// sourceDir replaced. For example, baseDir /logs, sourceDir d1 and destDir d1.77
    			// turn /logs/d1/a.log into d1.77/a.log.
    			entryName = fileVec[i].getPath();
            	int baseDirLength = baseDir.length()+1;
            	if(baseDir.endsWith("/") || baseDir.endsWith("\\")){
            		baseDirLength = baseDir.length();
            	}
            	entryName = entryName.substring(baseDirLength); // 文件的相对路径
            	
            	entryName = entryName.replaceFirst(sourceDir, destDir);
    		}
        	
            if(!fileVec[i].isFile()) {// 是文件夹，递归
                // The trailing slash marks a folder entry; the recursion adds its contents with
                // the same renaming.
                zo.putNextEntry(new ZipEntry(entryName+"/"));
                zip(fileVec[i], baseDir, sourceDir, destDir, zo);
            }else{
	        	// zip file entry
	            zo.putNextEntry(new ZipEntry(entryName));
	            FileInputStream fis = new FileInputStream(fileVec[i]);
	            try {
	                byte[] buffer = new byte[BUFFER_SIZE];
	                int length = 0;
	                while((length=fis.read(buffer)) > 0) {//读取输入流中的字节，最多读到buffer.length个字节
	                    zo.write(buffer, 0, length);
	                }
	            } finally {
	                fis.close();
	            }
            }
        }
        
	}

	/**
	 * 日志文件筛选
	 * 只处理已指定的日志，然后根据文件前缀、日志版本进行筛选，再根据上传周期进行筛选
	 * 
	 * @return
	 */
	private List<File> getOldLogList(){
		List<File> fileList = new ArrayList<File>();
		
		File logDirFile = new File(logDir);
		if(!logDirFile.exists() || ! logDirFile.isDirectory()){
			return fileList;
		}
		// Map keys are compared with the lower-cased first dot-separated part of each name, so a
		// key containing capitals never matches.
		Map<String,Boolean> logMap = config.getLogMap();
		Set<String> logNameSet = new HashSet<String>();
		if(logMap != null){
			logNameSet.addAll(logMap.keySet());
		}
		
		File[] fileVec = logDirFile.listFiles();
		String version = config.getVersion();
		long lastModified, current;
		String fileName, fileNameHead;
		Date createDate;
		StringTokenizer token = null;
		for(int i = 0; i < fileVec.length; i++){
			// 只取文件最后修改时间
			lastModified = fileVec[i].lastModified();
			current = System.currentTimeMillis();
			
			fileName = fileVec[i].getName();
			token = new StringTokenizer(fileName, ".");
			fileNameHead = token.nextToken().toLowerCase();

			if(fileVec[i].isFile()){
				// 只处理日志。以日志名称开头，且包含"."+"log版本号"
				if((current-lastModified) > 0 && (current-lastModified) <= this.uploadInterval
						&& fileName.indexOf("-") > 0
						&& fileName.indexOf("."+version) > 0
						&& fileName.indexOf(".uploaded") < 0
						&& logNameSet.contains(fileNameHead)){
					// A file qualifies if it was modified within uploadInterval, has a '-' past
					// the first character (such as a dated suffix), contains '.'+version, is not
					// yet marked .uploaded and has a known log name.
					fileList.add(fileVec[i]);
				}
				
			}else{
				// 只处理以日期开头命名的目录
				try {
					// The first name part must parse as a medium Locale.CHINA date. Any other name
					// throws, and the directory is skipped.
					createDate = DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.CHINA).parse(fileNameHead);

						if((current-lastModified) > 0 
								&& fileName.indexOf("-") > 0
								&& fileName.indexOf("."+version) > 0
								&& fileName.indexOf(".uploaded") < 0
								&& ((current-createDate.getTime()) > 24*3600*1000)
								&& ((current-createDate.getTime()) <= this.uploadInterval)){
							// Besides the name checks, the folder's date must be more than one day
							// and at most uploadInterval old, so today's folder is left alone.
							fileList.add(fileVec[i]);
						}
					
				} catch (Exception ex) {
					// 非日期，忽略
				}
				
			}

		}
		
		return fileList;
	}

	///////////////////////////////////////////////////
	//
	// JMX定义
	//
	///////////////////////////////////////////////////
	public boolean isUpload() {
		return isUpload;
	}

	public void setUpload(boolean isUpload) {
		this.isUpload = isUpload;
	}

	public String getLogDir() {
		return logDir;
	}

	public long getUploadInterval() {
		// Reports whole days: the default 432000000 ms gives 5. Setters multiply back, so JMX
		// works in days and minutes while the fields hold milliseconds.
		return uploadInterval/(24*3600*1000);
	}

	public void setUploadInterval(long uploadInterval) {
		this.uploadInterval = uploadInterval*24*3600*1000;
	}

	public long getCheckInterval() {
		return checkInterval/(60*1000);
	}

	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval*60*1000;
	}

	public String getFtpHost() {
		return ftpHost;
	}

	public void setFtpHost(String ftpHost) {
		this.ftpHost = ftpHost;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	public String getFtpDir() {
		return ftpDir;
	}

	public void setFtpDir(String ftpDir) {
		this.ftpDir = ftpDir;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public boolean isUploadEverytime() {
		return isUploadEverytime;
	}

	public void setUploadEverytime(boolean isUploadEverytime) {
		this.isUploadEverytime = isUploadEverytime;

		// 设置上传时，启动上传线程, 新线程沿用本实例运行时设置的参数
		if(isUploadEverytime && !uploader.isAlive()){
			long start = System.currentTimeMillis();
		
			uploader = new PerfLogUploader();
			uploader.isUpload = isUpload;
			uploader.uploadInterval = uploadInterval;
			uploader.checkInterval = checkInterval;
			uploader.ftpHost = ftpHost;
			uploader.ftpPort = ftpPort;
			uploader.ftpDir = ftpDir;
			uploader.ftpUser = ftpUser;
			uploader.ftpPassword = ftpPassword;
			uploader.isUploadEverytime = isUploadEverytime;
			uploader.uploadTime = uploadTime;
			uploader.start();

			logger.debug("PerfLogUploader init in "+(System.currentTimeMillis()-start)+" ms");
		}
	}

	public String getUploadTime() {
		// Returns the text null when no time is set.
		String tmpStr = "null";
		if(uploadTime != null){
			tmpStr = DateFormat.getTimeInstance(DateFormat.MEDIUM,Locale.CHINA).format(uploadTime);
		}
		
		return tmpStr;
	}

	public void setUploadTime(String uploadTime) {
		try {
			// On a parse error the previous time stays. A new time alone does not start the daily
			// thread.
			this.uploadTime = DateFormat.getTimeInstance(DateFormat.MEDIUM,Locale.CHINA).parse(uploadTime);
		} catch (ParseException ex) {
			logger.error("", ex);
		}
	}
	
}
