/*
 * Extends the log contract with getter and setter pairs for settings that a management interface
 * can read and change. They cover a monitor set, name and event filters with their name sets,
 * debug events with their set, sampling with a double threshold, a time filter with a long
 * threshold, simple output and the printer. Only declarations are given here, so what each setting
 * does is up to the implementing class.
 */
package org.callabex.log;

/**
 * 基本的LOG类MBEAN
 */
public interface IPerfLogMBean extends IPerfLog {

  public String getMonitorSet();
  
  public void setMonitorSet(String monitorSet);

  public boolean isFilterName();
  
  public void setFilterName(boolean filterName);
  
  public String getFilterNameSet();

  public void setFilterNameSet(String filterNameSet);
  
  public boolean isSample();

  public void setSample(boolean sample);
  
  public double getSampleThreshold();

  public void setSampleThreshold(double sampleThreshold);
  
  public boolean isFilterTime();

  public void setFilterTime(boolean filterTime);
  
  public long getFilterTimeThreshold();

  public void setFilterTimeThreshold(long filterTimeThreshold);
  
  public boolean isOutputSimply();

  public void setOutputSimply(boolean outputSimply);
  
  public boolean isDebugEvent();
  
  public void setDebugEvent(boolean debugEvent);
  
  public String getDebugEventSet();

  public void setDebugEventSet(String debugEventSet);
  
  public boolean isFilterEvent();

  public void setFilterEvent(boolean filterEvent);
  
  public String getFilterEventSet();

  public void setFilterEventSet(String filterEventSet);

  public String getPrinter();

  public void setPrinter(String printer);
  
}
