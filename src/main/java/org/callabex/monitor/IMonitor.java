/*
 * Contract for a monitor: an on/off switch, three event hooks passed on to listeners, and listener
 * registration.
 */
package org.callabex.monitor;

/**
 * 基本监控器，可以定义多个监听者，一个监听者对应一种监控处理
 */
public interface IMonitor {
  
  boolean isValid();
 
  void setValid(boolean valid);
  
  void eventStart(IMonitorEvent event);
  
  void eventEnd(IMonitorEvent event);
  
  void eventPerformed(IMonitorEvent event);

  void addListener(IMonitorListener listener);
  
  void removeListener(IMonitorListener listener);

}
