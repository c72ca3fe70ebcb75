/*
 * Base probe that finds its monitor through PerfMonitorFactory, using the class name a subclass
 * gives, and keeps it for later calls. Every forwarding method does nothing when no monitor is
 * found, and isValid then answers false.
 */
package org.callabex.monitor;

import org.callabex.PerfMonitorFactory;

/**
 * 基本的检测器
 */
public abstract class AbstractProbe {

  //切面
  private IMonitor monitor;
  
  protected abstract String getMonitorClass();
  
  protected IMonitor getMonitor(){
    // A null result is not kept, so the lookup runs again on the next call.
    if (monitor == null) {
      monitor = PerfMonitorFactory.getMonitorInstance(getMonitorClass());
    }
    return monitor;
  }
  
  protected boolean isValid(){
    boolean valid = false;
    IMonitor monitor = getMonitor();
    if(monitor != null){
      valid = monitor.isValid();
    }
    return valid; 
  }
  
  protected void eventStart(IMonitorEvent event){
    IMonitor monitor = getMonitor();
    if(monitor != null){
      monitor.eventStart(event);
    }
  }

  protected void eventEnd(IMonitorEvent event){
    IMonitor monitor = getMonitor();
    if(monitor != null){
      monitor.eventEnd(event);
    }
  }
  
  protected void eventPerformed(IMonitorEvent event){
    IMonitor monitor = getMonitor();
    if(monitor != null){
      monitor.eventPerformed(event);
    }
  }
}
