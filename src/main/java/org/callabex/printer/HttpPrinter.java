/*
 * Collects each thread's events between startTransaction and endTransaction and attaches them to
 * the transaction. Queued transactions are sent in batches as one gzip-compressed, Java-serialized
 * HTTP POST to a URL read from config under the printer's name. The transaction's filter flags
 * decide whether its events are kept, cleared or the whole transaction dropped. Only transactions
 * are posted; events travel inside them.
 */
package org.callabex.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.callabex.PerfExceptionLogger;
import org.callabex.log.AbstractPerfEvent;
import org.callabex.log.AbstractPerfTransaction;
import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfTransaction;

/**
 * <p>Title: callabex</p>
 * <p>Description: callabex</p>
 */

public class HttpPrinter
    extends AbstractPerfLogPrinter {
  private DefaultHttpClient httpclient = null;
  private String url = null;
  /**
   * Per-thread buffer, so concurrent transactions on different threads never mix their events.
   */
  private ThreadLocal<List<IPerfEvent>> eventList = new ThreadLocal<List<IPerfEvent>> ();

  public HttpPrinter(String logName) {
    super(logName);
    try {
      url = config.getProperty(getName() + ".url");
      httpclient = new DefaultHttpClient();
    }
    catch (Exception ex) {
      PerfExceptionLogger.error(ex);
    }
  }

  public void startTransaction(IPerfTransaction transaction) {
    eventList.set(new ArrayList<IPerfEvent> ());
  }

  public void endTransaction(IPerfTransaction transaction) {
    List<IPerfEvent> list = eventList.get();
    // The buffer is removed right after reading it so the thread holds no list until its next
    // startTransaction.
    eventList.remove();
    /*조건문처리*/
    AbstractPerfTransaction apt = (AbstractPerfTransaction) transaction;
    if (apt.isFilter == false ||
        (apt.isFilter == true && apt.isOutput == true)) {
      if (list != null && list.size() > 0) {
        transaction.addPerfEventList(list);
      }
    }
    else if (apt.isFilter == true && apt.isOutput == false &&
             apt.isOutputSimply == true) {
      // Simple output keeps the transaction but sends it without any events.
      transaction.getPerfEventList().clear();
    }
    else if (apt.isFilter == true && apt.isOutput == false &&
             apt.isOutputSimply == false) {
      // Filtered transactions with neither output flag are dropped and never queued.
      return;
    }

    // Transactions beyond vec_threshold are discarded rather than queued.
    if (this.vecTransaction.size() < vec_threshold) {
      this.vecTransaction.add(apt);
    }
  }

  public void eventPerformed(IPerfEvent event) {
    List<IPerfEvent> list = eventList.get();
    // Events that arrive on a thread with no open transaction have no buffer and are ignored.
    if (list != null) {
      list.add(event);
    }
  }

  protected void outputWaitList(List<AbstractPerfTransaction> listT,
                                List<AbstractPerfEvent> listE) {
    int size = listT.size();
    // An empty batch sends no request.
    if (size == 0) {
      return;
    }

    InputStream is = null;
    try {
      HttpPost httppost = new HttpPost(url);

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      GZIPOutputStream gos = new GZIPOutputStream(bos);
      ObjectOutputStream oos = new ObjectOutputStream(gos);
      // The payload is a two-element array of the log name and the transaction list, serialized
      // into a GZIP stream over a byte buffer and posted as the raw request body.
      oos.writeObject(new Object[] {
          logName, listT});
      gos.finish();
      byte[] data = bos.toByteArray();
      oos.close();

      ByteArrayEntity entity = new ByteArrayEntity(data);
      httppost.setEntity(entity);

      HttpResponse res = httpclient.execute(httppost);
      if (res != null) {
        HttpEntity he = res.getEntity();
        if (he != null) {
          is = he.getContent();
        }
      }
    }
    catch (Exception ex) {
      PerfExceptionLogger.error(ex);
    }
    finally {
      try {
        if (is != null) {
          // The response body is only closed, not read.
          is.close();
        }
      }
      catch (IOException ioe) {
        PerfExceptionLogger.error(ioe);
      }
    }
  }

  public void close() {
    // The worker sends what is still queued before the client shuts down.
    super.close();
    if (httpclient != null) {
      httpclient.getConnectionManager().shutdown();
    }
  }

}
