/*
 * Wraps a commons-net FTPClient behind short, command-named methods. connect must come first and
 * disconnect last. In between, bin, mkdir, cwd and stor act on the one session that the client
 * field holds.
 */
package org.callabex.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * PerfLogUploader所用的FTP客户端, 由commons-net的FTPClient完成传输.
 * <p>被服务器拒绝的连接、登录、切换目录和上传均抛出IOException.
 */
public class SimpleFTP {

	private FTPClient client = new FTPClient();

	public void connect(String host, int port, String user, String password) throws IOException {
		client.connect(host, port);
		// A refused greeting and a failed login both close the connection before throwing, and the
		// message keeps the server's reply.
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("FTP connect or login refused: " + reply);
		}
		// Passive mode makes the client open the data connections itself.
		client.enterLocalPassiveMode();
	}

	public void bin() throws IOException {
		check(client.setFileType(FTP.BINARY_FILE_TYPE), "TYPE I");
	}

	/**
	 * 目录已存在时服务器的拒绝不算错误.
	 */
	public void mkdir(String dir) throws IOException {
		client.makeDirectory(dir);
	}

	public void cwd(String dir) throws IOException {
		check(client.changeWorkingDirectory(dir), "CWD " + dir);
	}

	/**
	 * 以文件自身的名字存入当前工作目录.
	 */
	public void stor(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			check(client.storeFile(file.getName(), is), "STOR " + file.getName());
		} finally {
			// The file stream is closed even when the server refuses the upload.
			is.close();
		}
	}

	public void disconnect() throws IOException {
		try {
			// disconnect runs even when logout throws.
			client.logout();
		} finally {
			client.disconnect();
		}
	}

	private void check(boolean done, String command) throws IOException {
		if (!done) {
			throw new IOException(command + " refused: " + client.getReplyString());
		}
	}
}
