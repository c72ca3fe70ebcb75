/*
 * Base printer that queues transactions and events in two Vectors and writes them in batches on a
 * thread of its own. The constructor starts a PrinterWorker, which every output_interval
 * milliseconds moves both queues into local lists and hands them to the subclass's outputWaitList
 * when either list has items. close stops the worker and then polls once a second until the thread
 * has written what remains and ended.
 */
package org.callabex.printer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.callabex.PerfExceptionLogger;
import org.callabex.PerfLogConfig;
import org.callabex.log.AbstractPerfEvent;
import org.callabex.log.AbstractPerfTransaction;

/**
 * 基本的打印类，打印抽象事务
 */
public abstract class AbstractPerfLogPrinter implements IPerfLogPrinter {

  protected String logName;
  protected PrinterWorker worker;

  protected Vector<AbstractPerfTransaction> vecTransaction = new Vector<AbstractPerfTransaction>();
  protected Vector<AbstractPerfEvent> vecEvent = new Vector<AbstractPerfEvent>();
  protected static int vec_threshold = 1000;
  protected static long output_interval = 5000;
  protected static PerfLogConfig config = PerfLogConfig.getInstance();

  public AbstractPerfLogPrinter(String logName) {
    this.logName = logName;
    worker = new PrinterWorker("Printer Worker For " + logName);
    worker.start();
  }

  public String getName(){
    return config.getNameByClass(this.getClass().getName());
  }

  public void close() {
    worker.stopWorker();
    while (worker.isAlive()) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
        PerfExceptionLogger.error(ex);
      }
    }
  }

  protected class PrinterWorker extends Thread {
    /**
     * Volatile, so the worker thread sees the stop that close() sets from another thread.
     */
    private volatile boolean isValid = true;

    public PrinterWorker(String threadName) {
      super(threadName);
    }

    @Override
    public void run() {
      // After stopWorker the loop keeps going while either queue still holds items, so the last
      // items are still written; since each pass ends with a sleep, close may wait about one
      // interval more.
      while (isValid || vecTransaction.size() > 0 || vecEvent.size() > 0) {
        List<AbstractPerfTransaction> listT = new ArrayList<AbstractPerfTransaction>();
        // Copying and clearing hold the queue's lock together, so nothing is added between them.
        synchronized (vecTransaction) {
          listT.addAll(vecTransaction);
          vecTransaction.clear();
        }
        List<AbstractPerfEvent> listE = new ArrayList<AbstractPerfEvent>();
        synchronized (vecEvent) {
          listE.addAll(vecEvent);
          vecEvent.clear();
        }
        
        if (listT.size() > 0 || listE.size() > 0) {
          outputWaitList(listT, listE);
        }
    
        try {
          // An interrupt is only logged, and the loop goes on.
          Thread.sleep(output_interval);
        } catch (InterruptedException ex) {
          PerfExceptionLogger.error(ex);
        }
      }
    }

    public void stopWorker() {
      isValid = false;
    }
  }

  /**
   * 输出
   * @param listT 事务列表
   * @param listE 事件列表
   */
  protected abstract void outputWaitList(List<AbstractPerfTransaction> listT, List<AbstractPerfEvent> listE);

  static {
    // Both values are read from PerfLogConfig once, when the class loads, replacing the defaults
    // above.
    vec_threshold = config.getPrinterVecThreshold();
    output_interval = config.getPrinterOutputInterval();
  }
}
