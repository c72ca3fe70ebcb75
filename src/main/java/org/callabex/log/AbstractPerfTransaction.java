/*
 * Holds one traced transaction: its names and ids, timing and resource counters, and a capped list
 * of the events recorded inside it. Fields with @PerfField carry a column type string and are
 * written as XStream attributes, while the events go out as an implicit list. The cap is read once
 * from PerfLogConfig when the class loads, and both add methods drop input that would pass it.
 */
package org.callabex.log;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.callabex.PerfLogConfig;
import org.callabex.log.annotation.PerfField;
import org.callabex.log.annotation.PerfNewLine;

/**
 * 基本事务
 */
public abstract class AbstractPerfTransaction implements IPerfTransaction, Serializable {
  
  private static final long serialVersionUID = 1169693528679751389L;
  
  /**
   * Transient, so these flags are left out of Java serialization.
   */
  public transient boolean isFilter = false, isOutput = false, isOutputSimply = false;
  private transient int eventSeq = 0;
  private static transient int event_num_threshold = 10000;
  //事务中包含的事件列表
  @XStreamImplicit
  public List<IPerfEvent> eventList = new ArrayList<IPerfEvent>(); 
  
  //基本属性
  @PerfField(type = "VARCHAR(200)") @XStreamAsAttribute
  public String name;
  @PerfField(type = "VARCHAR(100)") @XStreamAsAttribute
  public String thread;
  @PerfField(type = "VARCHAR(50) NOT NULL") @XStreamAsAttribute
  public String id;
  @PerfField(type = "VARCHAR(50)") @XStreamAsAttribute
  public String parentId;
  //执行状况
  @PerfField(type = "BIGINT") @XStreamAsAttribute @PerfNewLine
  public Long timespan;
  @PerfField(type = "TIMESTAMP") @XStreamAsAttribute
  public Timestamp startTime;
  @PerfField(type = "TIMESTAMP") @XStreamAsAttribute
  public Timestamp endTime;
  
  @PerfField(type = "BIGINT") @XStreamAsAttribute @PerfNewLine
  public Long cpuTime;

  @PerfField(type = "BIGINT") @XStreamAsAttribute
  public Long gcTime;
  @PerfField(type = "INTEGER") @XStreamAsAttribute
  public Integer gcNum;
  @PerfField(type = "BIGINT") @XStreamAsAttribute
  public Long blockedTime;
  @PerfField(type = "BIGINT") @XStreamAsAttribute
  public Long waitedTime;
  
  @PerfField(type = "INTEGER") @XStreamAsAttribute
  public Integer outputSimply = 0;

  public void addPerfEvent(IPerfEvent event){
    if(eventList.size() < event_num_threshold){
      eventList.add(event);
    }
  }
  
  public void addPerfEventList(List<IPerfEvent> list){
    // All or nothing: with a cap of 10000 and 9990 events held, a list of 10 is dropped whole,
    // since 10000 is not below the cap.
    if(eventList.size() + list.size() < event_num_threshold){
      eventList.addAll(list);
    }
  }

  public List<IPerfEvent> getPerfEventList() {
    return eventList;
  }

  public int getPerfEventSeq(){
    // Pre-increment, so the first call returns 1.
    return ++ eventSeq;
  }
  
  static {
    event_num_threshold = PerfLogConfig.getInstance().getTransactionEventListThreshold();
  }  
}
