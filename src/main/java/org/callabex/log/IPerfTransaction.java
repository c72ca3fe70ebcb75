/*
 * Contract for a transaction that collects events, one at a time or in batches, and numbers them
 * in sequence.
 */
package org.callabex.log;

import java.util.List;

/**
 * 事务接口，事务一般包含一个事务名和一个执行时间，事务可以包含一系列事件，每个事件一般包含一个事件名，在这个事务执行时间内的开始时间、结束时间和执行时间。
 */
public interface IPerfTransaction {
  
  void addPerfEvent(IPerfEvent event);
  
  void addPerfEventList(List<IPerfEvent> list);  
  
  List<IPerfEvent> getPerfEventList();  
  
  int getPerfEventSeq();
}
