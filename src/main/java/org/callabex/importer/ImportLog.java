package org.callabex.importer;

import java.sql.Timestamp;
import java.util.UUID;

import org.callabex.log.annotation.PerfField;
import org.callabex.log.annotation.PerfTable;

/**
 * the log which is imported to debug database.
 */
@PerfTable(pk="id", indexVec="createTime,creator;importTime;path;")
public class ImportLog {
	/**
	 * The random UUID gives each import its own primary key and is written as parentId into the
	 * copied transaction rows.
	 */
	@PerfField(type="VARCHAR(50) NOT NULL")
	public String id = UUID.randomUUID().toString();
	
	/**
	 * the log's name.
	 */
	@PerfField(type="VARCHAR(50)")
	public String logName;
	
	/**
	 * the log's creater.
	 */
	@PerfField(type="VARCHAR(200)")
	public String creator;
	
	/**
	 * the log's creation time.
	 */
	@PerfField(type="TIMESTAMP")
	public Timestamp createTime;
	
	/**
	 * the log's import time.
	 */
	@PerfField(type="TIMESTAMP")
	public Timestamp importTime;
	
	/**
	 * the path of log.
	 */
	@PerfField(type="VARCHAR(1000)")
	public String path;
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(id);sb.append("\n");
		sb.append(logName);sb.append("\n");
		sb.append(creator);sb.append("\n");
		sb.append(createTime);sb.append("\n");
		sb.append(importTime);sb.append("\n");
		sb.append(path);sb.append("\n");
		return sb.toString();
	}
}
