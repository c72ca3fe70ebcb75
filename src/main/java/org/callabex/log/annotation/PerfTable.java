/*
 * Type annotation kept at runtime that gives a table's primary key and an index string, both as
 * plain text.
 */
package org.callabex.log.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 基本表注释
 */
@Retention(RetentionPolicy.RUNTIME)   
@Target(ElementType.TYPE)  
public @interface PerfTable {
  
  public String pk();
  
  public String indexVec();
  
}
