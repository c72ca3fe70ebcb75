/*
 * Holds the fields shared by every performance event, each tagged with a column type. XStream
 * writes all of them as XML attributes except stackTrace.
 */
package org.callabex.log;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.sql.Timestamp;

import org.callabex.log.annotation.PerfField;
import org.callabex.log.annotation.PerfNewLine;

public abstract class AbstractPerfEvent implements IPerfEvent, Serializable {
	private static final long serialVersionUID = -6083281114394794979L;

	@PerfField(type="VARCHAR(200)")
	@XStreamAsAttribute
	public String name;

	/**
	 * Filled only when debug events are on for this event's name; it is written as a child
	 * element, not an attribute.
	 */
	@PerfField(type="CLOB")
	public String stackTrace;

	@PerfField(type="VARCHAR(50)")
	@XStreamAsAttribute
	public String type;

	/**
	 * Set by AbstractPerfLog.eventPerformed from the thread's open transaction.
	 */
	@PerfField(type="INTEGER")
	@XStreamAsAttribute
	public Integer seq;

	@PerfField(type="VARCHAR(50) NOT NULL")
	@XStreamAsAttribute
	public String id;
	
	@PerfField(type="VARCHAR(50)")
	@XStreamAsAttribute
	public String parentId;

	@PerfField(type="BIGINT")
	@XStreamAsAttribute
	@PerfNewLine
	public Long timespan;
	
	@PerfField(type="TIMESTAMP")
	@XStreamAsAttribute
	public Timestamp startTime;
}
