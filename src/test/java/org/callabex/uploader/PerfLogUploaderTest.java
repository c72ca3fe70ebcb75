/*
 * Runs the uploader against an in-memory FTP server and checks which files in the work folder are
 * zipped, sent and renamed. Setup starts the server, points the upload settings at it and fills
 * the folder with rolled logs, a dated directory, the live log, another log's file and an old
 * ".uploaded" file. Each test starts the uploader through main, PerfLogFactory.init or
 * PerfLogUploader.init. It then inspects the single zip under /perflog and the folder listing.
 * Teardown destroys the factory and any remaining uploader before the server stops, so no upload
 * thread runs against a stopped server.
 */
package org.callabex.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.callabex.PerfLogFactory;
import org.callabex.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class PerfLogUploaderTest {

	private FakeFtpServer ftp = new FakeFtpServer();
	private File dir;
	private String rolled, derbyDay;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server choose a free port, and the real port is read only after start so
		// the config gets it.
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("perflog", "perflog", "/"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		ftp.setFileSystem(fs);
		ftp.start();
		TestSupport.config.setProperty("upload", "on");
		// Starts empty; the daily-upload test overwrites it with a clock time.
		TestSupport.config.setProperty("upload.uploadtime", "");
		TestSupport.config.setProperty("upload.ftppassword", "perflog");
		TestSupport.config.setProperty("upload.ftpport", Integer.toString(ftp.getServerControlPort()));

		dir = TestSupport.workFolder("PerfLogUploaderTest");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// The rolled log carries yesterday's day as its suffix, and the dated directory is named
		// after the day before that, followed by ".1.0".
		rolled = "ExampleLog.1.0.log." + day.format(new Date(now - 24 * 3600 * 1000L));
		derbyDay = day.format(new Date(now - 2 * 24 * 3600 * 1000L)) + ".1.0";
		// Expected outcome: the rolled log and the dated directory are sent and renamed with
		// ".uploaded". The live log, OtherLog's file and the already uploaded file stay as they
		// are.
		for (String name : new String[] { rolled, derbyDay + "/service.properties", derbyDay + "/seg0/c10.dat",
				"ExampleLog.1.0.log", "OtherLog.1.0.log." + day.format(new Date(now - 24 * 3600 * 1000L)),
				"ExampleLog.1.0.log.2000-01-01.uploaded" }) {
			File file = new File(dir, name);
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
	}

	@After
	public void stop() {
		PerfLogFactory.destroy();
		PerfLogUploader uploader = PerfLogUploader.getUploader();
		if (uploader != null) {
			uploader.destroy();
		}
		ftp.stop();
	}

	private List<String> sortedNames() {
		String[] names = dir.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private List<String> zipEntries() throws Exception {
		List<String> names = new ArrayList<String>();
		// Exactly one archive must have been sent to /perflog.
		List<?> files = ftp.getFileSystem().listFiles("/perflog");
		assertEquals(1, files.size());
		ZipInputStream zis = new ZipInputStream(((FileEntry) files.get(0)).createInputStream());
		for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
			names.add(entry.getName().replaceAll("\\.-?[0-9a-f-]+(/|$)", ".*$1"));
		}
		return names;
	}

	@Test
	public void uploadsOnceAtStartAndRenamesWhatItSent() throws Exception {
		// No arguments, and the upload time is empty; the test expects exactly one run and waits
		// up to 20 s for the thread to finish.
		PerfLogUploader.main(new String[0]);
		PerfLogUploader.getUploader().join(20000);

		List<String> entries = zipEntries();
		assertTrue(entries.toString(), entries.contains(rolled + ".*"));
		assertTrue(entries.toString(), entries.contains(derbyDay + ".*/service.properties"));
		assertTrue(entries.toString(), entries.contains(derbyDay + ".*/seg0/c10.dat"));
		// "ExampleLog.1.0.log." is 19 characters, so substring(19) is yesterday's day, which gives
		// OtherLog's file name. upload.1.0.log is created by the run itself.
		assertEquals(Arrays.asList(derbyDay + ".uploaded", "ExampleLog.1.0.log", "ExampleLog.1.0.log.2000-01-01.uploaded",
				rolled + ".uploaded", "OtherLog.1.0.log." + rolled.substring(19), "upload.1.0.log"), sortedNames());
	}

	@Test
	public void uploadsDailyAndEndsAtDestroy() throws Exception {
		// An H:mm:ss time two seconds before now; the loop below then polls every 100 ms, up to
		// 200 times (20 s), for the renamed rolled log.
		TestSupport.config.setProperty("upload.uploadtime",
				new SimpleDateFormat("H:mm:ss").format(new Date(System.currentTimeMillis() - 2000)));
		PerfLogFactory.init();
		PerfLogUploader uploader = PerfLogUploader.getUploader();
		for (int i = 0; i < 200 && !new File(dir, rolled + ".uploaded").exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(zipEntries().contains(rolled + ".*"));

		// Destroy must unregister the uploader MBean and stop its thread within 5 s.
		PerfLogFactory.destroy();
		assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(
				new ObjectName("perflog:type=global,name=uploader")));
		uploader.join(5000);
		assertFalse(uploader.isAlive());
	}

	@Test
	public void dailyUploadSwitchedOnOverJmxKeepsTheUploadTime() throws Exception {
		PerfLogFactory.init();
		// Waits for the upload started by init before switching the schedule over JMX.
		PerfLogUploader.getUploader().join(20000);
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("perflog:type=global,name=uploader");
		server.setAttribute(name, new Attribute("UploadTime", new SimpleDateFormat("H:mm:ss").format(new Date())));
		server.setAttribute(name, new Attribute("UploadEverytime", true));
		// After UploadEverytime is set, getUploader returns a thread that is still alive a second
		// later and ends only when the factory is destroyed.
		PerfLogUploader daily = PerfLogUploader.getUploader();
		daily.join(1000);
		assertTrue(daily.isAlive());
		PerfLogFactory.destroy();
		daily.join(5000);
		assertFalse(daily.isAlive());
	}

	@Test
	public void keepsTheFilesWhenTheLoginIsRefused() throws Exception {
		// The wrong password makes the login fail: no file may be renamed and no /perflog
		// directory may appear.
		TestSupport.config.setProperty("upload.ftppassword", "wrong");
		List<String> before = sortedNames();
		PerfLogUploader.init();
		PerfLogUploader.getUploader().join(20000);

		assertEquals(before, sortedNames());
		assertFalse(ftp.getFileSystem().exists("/perflog"));
	}
}
