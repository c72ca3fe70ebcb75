package org.callabex.log.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在执行PRINT时，添加换行符，用于区分字段用途
 */
@Retention(RetentionPolicy.RUNTIME)   
@Target(ElementType.FIELD)  
public @interface PerfNewLine {
  
}
