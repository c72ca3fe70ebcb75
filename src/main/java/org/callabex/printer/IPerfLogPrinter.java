/*
 * Lets a log hand transactions and events to an output: starting and ending transactions,
 * reporting events, naming it and closing.
 */
package org.callabex.printer;

import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfTransaction;

public interface IPerfLogPrinter {

  public void close();

  public void startTransaction(IPerfTransaction transaction);

  public void endTransaction(IPerfTransaction transaction);

  public void eventPerformed(IPerfEvent event);

  public String getName();

}
