/*
 * Base event that gets a random UUID id when created and prints itself as one name=value line per
 * public field.
 */
package org.callabex.monitor;

import java.lang.reflect.Field;
import java.util.UUID;

import org.callabex.PerfExceptionLogger;

/**
 * 基本的切面事件
 */
public abstract class AbstractMonitorEvent implements IMonitorEvent {
  
  public String id = UUID.randomUUID().toString();
  
  @Override
  public String toString(){
    StringBuffer sb = new StringBuffer();
    
    Field [] fieldVec = this.getClass().getFields();
    
    try {
      for(int i=0; i<fieldVec.length; i++){
        sb.append(fieldVec[i].getName());
        sb.append("=");
        sb.append(fieldVec[i].get(this));
        sb.append(" \n");
      }
    }catch(Exception ex){
      // If reading a field throws, the error is logged and the text built so far is returned.
      PerfExceptionLogger.error(ex);
    }
    return sb.toString();
  }    
}
