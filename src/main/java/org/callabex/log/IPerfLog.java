/*
 * Describes a log: an on/off switch, a name, and its transaction and event classes.
 */
package org.callabex.log;

/**
 * 基本的LOG类
 */
public interface IPerfLog {
  
  boolean isValid();
 
  void setValid(boolean valid);
  
  String getName();
  
  Class<? extends IPerfTransaction> getTransactionClass();
  
  Class<? extends IPerfEvent> getEventClass();
  
}
