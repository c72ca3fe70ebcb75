/*
 * Callbacks a monitor invokes at an event's start, end and completion.
 */
package org.callabex.monitor;

/**
 * 对事件的响应
 */
public interface IMonitorListener {

  void monitorEventStart(IMonitorEvent event);
  
  void monitorEventEnd(IMonitorEvent event);
  
  void monitorEventPerformed(IMonitorEvent event);
  
}
