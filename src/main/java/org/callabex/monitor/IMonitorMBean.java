/*
 * Management view of a monitor: its switch and registered listener names.
 */
package org.callabex.monitor;

/**
 * 基本的MBean
 */
public interface IMonitorMBean {
  
  boolean isValid();
 
  void setValid(boolean valid);
  
  String getListenerNames();

}
