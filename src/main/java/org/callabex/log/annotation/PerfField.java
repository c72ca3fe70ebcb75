/*
 * Field annotation kept at runtime, so reflection can read its column type string, such as
 * VARCHAR(200) or BIGINT.
 */
package org.callabex.log.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 基本字段类型
 */
@Retention(RetentionPolicy.RUNTIME)   
@Target(ElementType.FIELD)  
public @interface PerfField {
  
  public String type();
  
}
