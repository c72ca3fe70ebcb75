package org.callabex.log;

/**
 * 基本事件，相当于方法名
 */
public interface IPerfEvent {

}
