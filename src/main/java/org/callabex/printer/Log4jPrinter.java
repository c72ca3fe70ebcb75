/*
 * Collects performance events per thread between the start and end of a transaction, queues
 * finished transactions, and later writes each one as XStream XML to a daily-rolled log file. On a
 * thread, startTransaction must come before eventPerformed and endTransaction, because the
 * per-thread event list exists only between those calls. The first transaction and the first event
 * seen decide, for all later calls, which attribute names outputWaitList moves onto their own
 * lines.
 */
package org.callabex.printer;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.callabex.PerfExceptionLogger;
import org.callabex.log.AbstractPerfEvent;
import org.callabex.log.AbstractPerfTransaction;
import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfTransaction;
import org.callabex.log.annotation.PerfNewLine;

public class Log4jPrinter extends AbstractPerfLogPrinter {

    // logger
    private Logger logger;

    /**
     * Annotation detection lets XStreamAlias and XStreamAsAttribute on the logged classes shape
     * the XML.
     */
    private XStream xs;

    /**
     * Becomes true after the first startTransaction fills fieldNameSetT and is never reset, so the
     * first transaction class seen decides which transaction attributes get line breaks.
     */
    private boolean isInitTransaction = false;
    private Set<String> fieldNameSetT = new HashSet<String>();
    
    private boolean isInitEvent = false;
    /**
     * XML element name of events: the event class's XStreamAlias value, otherwise its fully
     * qualified name. outputWaitList splits each transaction's XML at the first element with this
     * name.
     */
    private String aliasEvent;
    private Set<String> fieldNameSetE = new HashSet<String>();
    
    /**
     * Holds the events of the transaction open on each thread. It is null outside
     * startTransaction/endTransaction, so events arriving then are dropped.
     */
    private ThreadLocal<List<IPerfEvent>> eventList = new ThreadLocal<List<IPerfEvent>>();

    public Log4jPrinter(String logName) {
        super(logName);

        try {
            // The simple class name configured for this log becomes the file name: a.b.OrderLog
            // with version V gives <log4jDir>/OrderLog.V.log, which is rolled to a dated copy each
            // day.
            String logClassName = config.getProperty(logName + ".class");
            String logFileName = logClassName.substring(logClassName.lastIndexOf(".") + 1);
            String logDir = config.getLog4jDir();
            String version = config.getVersion();

            PatternLayout layout = new PatternLayout("%m%n");
            DailyRollingFileAppender appender = new DailyRollingFileAppender(layout, logDir + "/" + logFileName + "."
                    + version + ".log", "'.'yyyy-MM-dd");
            appender.setEncoding("UTF-8");

            logger = Logger.getLogger(logName);
            logger.setLevel(Level.DEBUG);
            // With additivity off, lines reach only this file and not the appenders of parent
            // loggers.
            logger.setAdditivity(false);
            logger.addAppender(appender);
        } catch (Exception ex) {
            PerfExceptionLogger.error(ex);
        }

        // use annotations to customize the output
        xs = new XStream();
        xs.autodetectAnnotations(true);
        // NO_REFERENCES writes repeated objects out in full instead of as reference paths.
        xs.setMode(XStream.NO_REFERENCES);
    }

    public void startTransaction(IPerfTransaction transaction) {
        // Only the first transaction's class is inspected; transactions of other classes reuse its
        // field names.
        if (!isInitTransaction) {
            Class<?> tmpClass = transaction.getClass();
            initFieldNameSet(fieldNameSetT, tmpClass);
            
            isInitTransaction = true;
        }
        
        // Replaces any list left on this thread, so events from an earlier transaction that never
        // ended are discarded.
        eventList.set(new ArrayList<IPerfEvent>());
    }

    public void endTransaction(IPerfTransaction transaction) {
        List<IPerfEvent> list = eventList.get();
        eventList.remove();
        
        AbstractPerfTransaction apt = (AbstractPerfTransaction)transaction;
        // 1. not filter -> output
        // 2. filter & output -> output
        // 3. filter & not output & output simple -> output simple
        // 4. filter & not output & not output simple -> none
        if(apt.isFilter && (!apt.isFilter || !apt.isOutput)){
            // The outer test holds only when isFilter is set and isOutput is not (cases 3 and 4).
            // Here the simple form keeps the transaction but empties its own event list, and the
            // thread's collected events are not attached.
            if(apt.isFilter && !apt.isOutput && apt.isOutputSimply){
                transaction.getPerfEventList().clear();
            }else if(apt.isFilter && !apt.isOutput && !apt.isOutputSimply){
                // Case 4 returns before queueing, so the transaction is never written.
                return;
            }
        }else if (list != null && list.size() > 0) {
            // Cases 1 and 2 attach the events collected on this thread; a missing or empty list
            // adds nothing.
            transaction.addPerfEventList(list);
        }
        // The inherited queue is capped at vec_threshold. A transaction that ends while the queue
        // is full is discarded, not blocked.
        if (vecTransaction.size() < vec_threshold) {
            vecTransaction.add(apt);
        }
    }

    public void eventPerformed(IPerfEvent event) {
        if (!isInitEvent) {
            Class<?> tmpClass = event.getClass();
            
            aliasEvent = tmpClass.getName();
            XStreamAlias xmlAlias = tmpClass.getAnnotation(XStreamAlias.class);
            if (xmlAlias != null) {
                aliasEvent = xmlAlias.value();
            }
            
            initFieldNameSet(fieldNameSetE, tmpClass);
            
            isInitEvent = true;
        }
        
        List<IPerfEvent> list = eventList.get();
        if (list != null) {
            list.add(event);
        }
    }

    /**
     * Collects the names of public fields marked both as new-line and as XML attribute.
     */
    private void initFieldNameSet(Set<String> nameSet, Class<?> tmpClass) {
        // getFields returns public fields only, including inherited ones. Both annotations are
        // needed, and the alias is kept because it is the attribute name XStream writes.
        Field[] fieldVec = tmpClass.getFields();
        for (int i = 0; i < fieldVec.length; i++) {
            PerfNewLine newLine = fieldVec[i].getAnnotation(PerfNewLine.class);
            XStreamAsAttribute asAttr = fieldVec[i].getAnnotation(XStreamAsAttribute.class);
            if (newLine != null && asAttr != null) {
                String name = fieldVec[i].getName();
                XStreamAlias alias = fieldVec[i].getAnnotation(XStreamAlias.class);
                if (alias != null) {
                    name = alias.value();
                }
                
                nameSet.add(name);
            }
        }
    }

    @Override
    protected void outputWaitList(List<AbstractPerfTransaction> listT, List<AbstractPerfEvent> listE) {
        // Without the logger that the constructor failed to make there is no file to write to.
        if (logger == null) {
            return;
        }
        // When neither set holds a name, the XML is logged exactly as XStream produced it.
        boolean isNewLine = (fieldNameSetT.size() > 0 || fieldNameSetE.size() > 0);
        
        String xml = null;
        int size = listT.size();
        for (int i = 0; i < size; i++) {
            AbstractPerfTransaction item = listT.get(i);

            xml = xs.toXML(item);
            if (isNewLine) {
                // The part before the first event element is the transaction's own start tag. For
                // example, <tx a="1"><ev b="2"/></tx> with aliasEvent ev splits into <tx a="1">
                // and <ev b="2"/></tx>.
                int index = xml.indexOf("<" + aliasEvent);
                String head = null;
                String entry = null;
                if (index > -1) {
                    head = xml.substring(0, index);
                    entry = xml.substring(index);
                } else {
                    head = xml;
                }

                Iterator<String> iterT = fieldNameSetT.iterator();
                while (iterT.hasNext()) {
                    String fieldName = iterT.next();
                    // Puts each named transaction attribute on its own line, indented two spaces,
                    // with event attributes below getting four. The name is used as a regular
                    // expression and also matches where it ends a longer attribute name.
                    head = head.replaceAll(fieldName + "=\"", "\n  " + fieldName + "=\"");
                }
                
                xml = head;
                if (entry != null) {
                    Iterator<String> iterE = fieldNameSetE.iterator();
                    while (iterE.hasNext()) {
                        String fieldName = iterE.next();
                        entry = entry.replaceAll(fieldName + "=\"", "\n    " + fieldName + "=\"");
                    }
                    xml = xml + entry;
                }
            }

            logger.debug(xml);
            // The empty message leaves a blank line between transactions.
            logger.debug("");
        }
    }

    @Override
    public void close() {
        // The worker writes what is still queued before the appender goes.
        super.close();
        if (logger != null) {
            // With the appender detached, later calls on this logger have no file to write to.
            logger.removeAllAppenders();
        }
    }

    /**
     * Standalone check that a DailyRollingFileAppender can write to a fixed path; it does not use
     * the printer.
     */
    public static void main(String[] args) {
        try {
            PatternLayout layout = new PatternLayout("%m%n");
            DailyRollingFileAppender appender = new DailyRollingFileAppender(layout, "F:/perflog/log/CommonLog.log",
                    "'.'yyyy-MM-dd");
            appender.setName("a1");
            appender.setEncoding("UTF-8");
            Logger log = Logger.getLogger("temp");
            log.setAdditivity(false);
            log.addAppender(appender);

            log.debug("hello world");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
