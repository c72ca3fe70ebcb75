/*
 * Base monitor that passes each event on to its listeners: eventStart, eventEnd and eventPerformed
 * each walk the listener set and call the matching method on every listener in turn. The set is a
 * HashSet, so one listener instance is held once and the call order is not fixed. The validity
 * flag starts false and only changes through setValid; names are looked up in PerfLogConfig by
 * class name.
 */
package org.callabex.monitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.callabex.PerfLogConfig;

/**
 * 基本的切面类，用于定义启动、跟踪和完成方法
 */
public abstract class AbstractMonitor implements IMonitor, IMonitorMBean {
  
  private boolean isValid = false;
  protected Set<IMonitorListener> listenerSet = new HashSet<IMonitorListener>();
  protected PerfLogConfig config = PerfLogConfig.getInstance();
  
  public void addListener(IMonitorListener listener) {
    listenerSet.add(listener);
  }

  public void removeListener(IMonitorListener listener) {
    listenerSet.remove(listener);
  }
  
  public String getListenerNames() {
    StringBuffer sb = new StringBuffer();
    Iterator<IMonitorListener> iter = listenerSet.iterator();
    while(iter.hasNext()){
      IMonitorListener listener = iter.next();
      String logClass = listener.getClass().getName();
      String logName = config.getNameByClass(logClass);
      // Listeners whose class has no name, or a blank one, are skipped; two named ones give text
      // like a;b; with a trailing semicolon.
      if(logName != null && logName.trim().length() > 0){
        sb.append(logName);
        sb.append(";");
      }
    }
    return sb.toString();
  }

  public void eventStart(IMonitorEvent event) {
    Iterator<IMonitorListener> iter = listenerSet.iterator();
    while(iter.hasNext()){
      IMonitorListener listener = iter.next();
      listener.monitorEventStart(event);
    }
  }

  public void eventEnd(IMonitorEvent event) {
    Iterator<IMonitorListener> iter = listenerSet.iterator();
    while(iter.hasNext()){
      IMonitorListener listener = iter.next();
      listener.monitorEventEnd(event);
    }
  }

  public void eventPerformed(IMonitorEvent event) {
    Iterator<IMonitorListener> iter = listenerSet.iterator();
    while(iter.hasNext()){
      IMonitorListener listener = iter.next();
      listener.monitorEventPerformed(event);
    }
  }

  public boolean isValid() {
    return isValid;
  }

  public void setValid(boolean valid) {
    this.isValid = valid;
  }
  
  protected final String getName(){
    return config.getNameByClass(getClass().getName());
  }
}
