package org.callabex.monitor;

/**
 * 检测事件，用于产生触发事件
 */
public interface IMonitorEvent {
  
}
