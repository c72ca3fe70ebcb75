/*
 * Management interface of ExampleLog, adding nothing to IPerfLogMBean.
 */
package org.callabex.example;

import org.callabex.log.IPerfLogMBean;

public interface ExampleLogMBean extends IPerfLogMBean {
}
