/*
 * Provides the shared machinery for a performance log. The constructor reads per-log settings for
 * name filtering, sampling, time thresholds, debug stack traces and event filtering. setValid
 * attaches the log to its monitors and builds a printer by reflection, or detaches it and closes
 * the printer. Subclasses report work either as startTransaction, eventPerformed and
 * endTransaction on one thread, or as a finished transaction through transactionPerformed. Both
 * paths apply the name filter and sampling before anything reaches the printer. The getters and
 * setters let these settings change while the log runs.
 */
package org.callabex.log;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.callabex.PerfExceptionLogger;
import org.callabex.PerfLogConfig;
import org.callabex.PerfMonitorFactory;
import org.callabex.monitor.IMonitorEvent;
import org.callabex.monitor.IMonitorListener;
import org.callabex.printer.IPerfLogPrinter;

/**
 * 一个IPerfLog实现的抽象类，实现了IPerfLog中定义的基本的方法。
 * <br/><br/>
 * <b>依赖配置：</b><br/>
 * <i>{logX}</i>.filtername: 为on时针对事务名进行过滤。<br/>
 * <i>{logX}</i>.filtername.nameset: 需要过滤掉的事务名列表，以分号分隔。<br/>
 * <i>{logX}</i>.sample: 同名事务的采样比例，每(1/x)个同名事务记录一个，向下取整。<br/>
 * <i>{logX}</i>.filtertime: 事务耗时的阈值（毫秒），超过该值的事务才被完整输出。<br/>
 * <i>{logX}</i>.filtertime.outputsimply: 为on时，未超过阈值的事务只输出自身的信息。<br/>
 * <i>{logX}</i>.debugevent: 为on时记录指定事件的stack trace。<br/>
 * <i>{logX}</i>.debugevent.nameset: 需要记录stack trace的事件名列表，以分号分隔。<br/>
 * <i>{logX}</i>.filterevent: 为on时针对事件名进行过滤。<br/>
 * <i>{logX}</i>.filterevent.nameset: 需要过滤掉的事件名列表，以分号分隔。<br/>
 * <i>{logX}</i>.printer: 所使用的printer名。<br/>
 */
public abstract class AbstractPerfLog implements IPerfLog, IMonitorListener, IPerfLogMBean {
	/**
	 * Starts false; listeners and the printer exist only while this is true.
	 */
	private boolean isValid = false;
	protected PerfLogConfig config = PerfLogConfig.getInstance();
	/**
	 * Holds at most one open transaction per thread. It is set only for transactions that pass the
	 * filters, so endTransaction does nothing for filtered ones.
	 */
	protected ThreadLocal<IPerfTransaction> transaction = new ThreadLocal<IPerfTransaction>();
	/**
	 * Null while the log is invalid or when no printer is configured.
	 */
	protected IPerfLogPrinter printer;
	
	// Let's use JMX to get CPU time and garbage collection info
	protected ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
	protected List<GarbageCollectorMXBean> gcMXList = ManagementFactory.getGarbageCollectorMXBeans();

	/**
	 * 所监听的所有MonitorClass的类名的集合,方便与移除
	 */
	private Set<String> monitorClassSet = new HashSet<String>();

	/**
	 * 决定是否针对元素名进行过滤
	 */
	private boolean isFilterName = false;
	
	/**
	 * 需要过滤的事务名的集合。当isFilterName变量为true时，
	 * 这个集合所指定的事务名的事务不会被记录。
	 */
	private Set<String> filterNameSet = new HashSet<String>();

	/**
	 * 是否对同名事务进行采样
	 */
	private boolean isSample = false;
	
	/**
	 * 对同名事务进行采样的概率配置（0.0---1.0之间）
	 */
	private double sampleThreshold = 0.1;
	
	/**
	 * 根据采样的概率，计算出每隔多少个同名事务记录一个：(int)(1/sampleThreshold);
	 */
	private int sampleNum = 10;
	
	/**
	 * 进行采样的同名事务的计数缓存。
	 */
	private ConcurrentHashMap<String, Integer> sampleMap;
	
	/**
	 * 是否根据事务耗时进行过滤
	 * 当为true时，只有超过threshold的事务才被完整输出
	 */
	private boolean isFilterTime = false;
	/**
	 * 被选中记录所有信息的事务的阈值，单位为毫秒
	 */
	private long filterTimeThreshold = 1000;
	/**
	 * 没有被选中记录所有信息的事务，是否要记录其自身的信息
	 */
	private boolean isOutputSimply = false;
	
	/**
	 * 是否记录事件的stack trace
	 */
	private boolean isDebugEvent = false;
	
	/**
	 * 需要记录stack trace的事件名。只有在此集合中的事件才会被跟踪。
	 */
	private Set<String> debugEventSet = new HashSet<String>();

    /**
     * 决定是否需要对事件进行过滤
     */
    private boolean isFilterEvent = false;

    /**
     * 是否对事件进行过滤，此集合指定需要过滤的事件名。只有该集合中所指定的事件名才会被过滤。
     */
    private Set<String> filterEventSet = new HashSet<String>();

	/**
	 * Settings are read in the order below. A bad number for .sample or .filtertime throws, and
	 * the catch logs it, leaving every later setting at its default.
	 */
	public AbstractPerfLog() {
		try {
			monitorClassSet = config.getMonitorClassSet(getName());
			/**
			 * IPerfLog针对元素名过滤的配置
			 */
			String tmpStr = config.getProperty(getName() + ".filtername");
			// Matches on in any case, but surrounding spaces are not trimmed here.
			if ((tmpStr != null) && tmpStr.toLowerCase().equals("on")) {
				isFilterName = true;
				/*获取配置文件中过滤集合的配置内容*/
				tmpStr = config.getProperty(getName() + ".filtername.nameset");
				if ((tmpStr != null) && (!tmpStr.trim().equals(""))) {
					// StringTokenizer skips empty tokens and does not trim them, so a;;b; gives a
					// and b, and a; b gives a and " b".
					StringTokenizer token = new StringTokenizer(tmpStr, ";");
					while (token.hasMoreTokens()) {
						filterNameSet.add(token.nextToken());
					}
				}
			}
			else {
				isFilterName = false;
			}

			/**
			 * IPerfLog对于同名事务采样的配置
			 */			
			tmpStr = config.getProperty(getName() + ".sample");
			if (tmpStr != null) {
				this.sampleThreshold = Double.parseDouble(tmpStr);
				// For example, 0.1 gives 10, 0.3 gives 3, and any value above 0.5 gives 1 or 0,
				// both of which record every transaction.
				this.sampleNum = (int)(1.0 / this.sampleThreshold);
				this.sampleMap = new ConcurrentHashMap<String, Integer>();
				// 采样比例能够解析时才开启采样
				isSample = true;
			}
			
			/**
			 * IPerfLog按耗时过滤的配置
			 */
			tmpStr = config.getProperty(getName() + ".filtertime");
			// Any value present turns time filtering on; the value is a whole number of
			// milliseconds.
			if (tmpStr != null) {
				isFilterTime = true;
				filterTimeThreshold = Long.parseLong(tmpStr);
				tmpStr = config.getProperty(getName() + ".filtertime.outputsimply");
				if ((tmpStr != null) && tmpStr.trim().toLowerCase().equals("on")) {
					isOutputSimply = true;
				}
			}
			
			/**
			 * IPerfLog debug跟踪事件配置
			 */
			tmpStr = config.getProperty(getName() + ".debugevent");
			if ((tmpStr != null) && tmpStr.toLowerCase().equals("on")) {
				isDebugEvent = true;
				/*获取配置文件中指定的debug跟踪的事件集合*/
				tmpStr = config.getProperty(getName() + ".debugevent.nameset");
				if ((tmpStr != null) && !tmpStr.trim().equals("")) {
					StringTokenizer token = new StringTokenizer(tmpStr, ";");
					while (token.hasMoreTokens()) {
						debugEventSet.add(token.nextToken());
					}
				}
			}
			else {
				isDebugEvent = false;
			}

			/**
			 * IPerfLog事件过滤
			 */
			tmpStr = config.getProperty(getName() + ".filterevent");
			if ((tmpStr != null) && tmpStr.toLowerCase().equals("on")) {
                isFilterEvent = true;
				/*获取配置文件中过滤集合的配置内容*/
				tmpStr = config.getProperty(getName() + ".filterevent.nameset");
				if ((tmpStr != null) && !tmpStr.trim().equals("")) {
					StringTokenizer token = new StringTokenizer(tmpStr, ";");
					while (token.hasMoreTokens()) {
					    filterEventSet.add(token.nextToken());
					}
				}
			}
			else {
                isFilterEvent = false;
			}
		}
		catch (Exception ex) {
			// 记录异常
			PerfExceptionLogger.error(ex);
		}
	}

	/**
	 * Uses the runtime class, so each subclass reads settings under its own configured name.
	 */
	public final String getName() {
		return config.getNameByClass(getClass().getName());
	}

	/**
	 * Left empty here; a subclass that needs monitor callbacks overrides them.
	 */
	public void monitorEventEnd(IMonitorEvent event) {
		// do nothing
	}

	public void monitorEventPerformed(IMonitorEvent event) {
		// do nothing
	}

	public void monitorEventStart(IMonitorEvent event) {
		// do nothing
	}
	
	/**
	 * 设置当前IPerfLog有效，就监听所有的Monitor事件和打开相应的Printer，设置为无效就关闭printer
	 */
	public void setValid(boolean valid) {
		// Repeating the current state returns early, so listeners are never added twice and the
		// printer is not rebuilt.
		if (this.isValid == valid) {
			return;
		}
		// The flag is set before the work below. If printer creation fails, the log stays valid
		// with no printer, and the listeners already added remain.
		this.isValid = valid;
		
		if (!valid) {
			/* 移除IMonitor的监听 */
			Iterator<String> iter = monitorClassSet.iterator();
			while (iter.hasNext()) {
				PerfMonitorFactory.removeListener(iter.next(), this);
			}
			/** 
			 * 针对同名事务进行采样的计数清0，以便于重新开始是从开始处进行记录，
			 * 而不是紧接着上次停止的地方。
			 */
			clearSampleMap();
			/* 关闭printer */
			if (printer != null) {
				printer.close();
				printer = null;
			}
		}
		else {
			try {
				/*添加IMonitor的监听*/
				Iterator<String> iter = monitorClassSet.iterator();
				while (iter.hasNext()) {
					PerfMonitorFactory.addListener(iter.next(), this);
				}
				
				/* 创建printer实例 */
				String printerName = config.getProperty(getName() + ".printer");
				if ((printerName != null) && (printerName.trim().length() > 0)) {
					String printerClass = config.getClassByName(printerName);
					if ((printerClass != null) && (printerClass.trim().length() > 0)) {
						// 创建实例
						Class<IPerfLogPrinter> tmpClass = (Class<IPerfLogPrinter>)Class.forName(printerClass);
						Constructor<IPerfLogPrinter> tmpConstruct = tmpClass.getConstructor(new Class[] {String.class});
						// The printer class must have a public constructor taking the log name.
						printer = tmpConstruct.newInstance(new Object[] {getName()});
					}
				}
			}
			catch (Exception ex) {
				// 记录异常
				PerfExceptionLogger.error(ex);
			}
		}
	}
	
	/**
	 * 进行数据库统计的采样计数做清除
	 */
	private void clearSampleMap() {
		if (this.sampleMap != null) {
			this.sampleMap.clear();
		}
	}

	public boolean isValid() {
		return isValid;
	}

	/**
	 * 设置事件在当前事务中的序号，并立即打印事件
	 */
	protected void eventPerformed(IPerfEvent event) {
		AbstractPerfEvent ape = (AbstractPerfEvent)event;
		IPerfTransaction head = transaction.get();

		// Without an open transaction on this thread, seq keeps whatever value the caller gave it.
		if (head != null) {
			ape.seq = head.getPerfEventSeq();
		}
		
		// 针对事件的stackTrace跟踪如果需要记录这个事件，则调出当前的stack trace并记入到事件当中
		if (isDebugEvent) {
			if (debugEventSet.contains(ape.name)) {
				ape.stackTrace = getStackTrace();
			}
		}
		// Prints the event unless event filtering is on and its name is in the set. Events are not
		// sampled and are printed even with no open transaction.
		if ((!isFilterEvent) || (isFilterEvent && (!filterEventSet.contains(ape.name)))) {
			// 取一次printer, 以免其间被JMX关闭的日志置为null
			IPerfLogPrinter printer = this.printer;
			if (printer != null) {
				printer.eventPerformed(event);
			}
		}
	}
	
	/**
	 * 得到当前线程的stack trace，并串成String输出
	 * @return <String>当前线程的stack trace的字符串
	 */
	protected String getStackTrace() {
		// Puts each frame on its own line after a newline and a space, and ends with one more; the
		// frames include this method and its callers in this class.
		StringBuffer sb = new StringBuffer();
		/*取得当前线程的stack trace*/
		StackTraceElement[] stackTraceVec = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stackTraceVec.length; i++) {
			sb.append("\n ");
			sb.append(stackTraceVec[i]);
		}
		sb.append("\n ");
		
		return sb.toString();
	}

	/**
	 * 保存当前事务开始时的时间，并立即打印事务
	 */
	protected void startTransaction(IPerfTransaction transact) {
		AbstractPerfTransaction apt = (AbstractPerfTransaction)transact;
		// 检查如果是过滤的事务不进行统计
		if (isFilterName) {
			if (filterNameSet.contains(apt.name)) {
				return;
			}
		}
		if (!isOutputBySample(apt.name)) {
			return;
		}
		
		// These are running totals at the start, which endTransaction turns into differences.
		apt.cpuTime = getCPUTime();
		apt.gcNum = getGCNumber();
		apt.gcTime = getGCTime();
		apt.startTime = new Timestamp(System.currentTimeMillis());
		apt.thread = Thread.currentThread().getName();
		
		// If configured, capture how much time this thread is blocked or waiting
		if (config.isTransactionThreadContention()) {
			long threadId = Thread.currentThread().getId();
			ThreadInfo threadInfo = threadMX.getThreadInfo(threadId);
			if (threadInfo != null) {
				apt.blockedTime = threadInfo.getBlockedTime();
				apt.waitedTime = threadInfo.getWaitedTime();
			}
		}
		
		// Replaces any transaction still open on this thread.
		transaction.set(apt);

		IPerfLogPrinter printer = this.printer;
		if (printer != null) {
			printer.startTransaction(apt);
		}
	}

	/**
	 * 更新事务结束时间，并立即打印事务结果
	 */
	protected void endTransaction() {
		AbstractPerfTransaction apt = (AbstractPerfTransaction)transaction.get();
		if (apt == null) {
			return;
		}
		// Removed first, so the thread has no open transaction once this call begins.
		transaction.remove();

		// Converts CPU time from nanoseconds to whole milliseconds; for example, 2,500,000 ns
		// gives 2.
		apt.cpuTime = (getCPUTime() - apt.cpuTime) / 1000000;
		apt.endTime = new Timestamp(System.currentTimeMillis());
		apt.gcNum = getGCNumber() - apt.gcNum;
		apt.gcTime = getGCTime() - apt.gcTime;
		// Timespan is wall-clock milliseconds between the two timestamps.
		apt.timespan = apt.endTime.getTime() - apt.startTime.getTime();
		
		// If configured, capture how much time this thread was blocked or waiting during this transaction
		if (config.isTransactionThreadContention()) {
			long threadId = Thread.currentThread().getId();
			ThreadInfo threadInfo = threadMX.getThreadInfo(threadId);
			if (threadInfo != null) {
				apt.blockedTime = threadInfo.getBlockedTime() - apt.blockedTime;
				apt.waitedTime = threadInfo.getWaitedTime() - apt.waitedTime;
			}
		}
		
		markOutputByTimespan(apt);
		
		IPerfLogPrinter printer = this.printer;
		if (printer != null) {
			printer.endTransaction(apt);
		}
	}

	/**
	 * 打印事务及其中的所有事件
	 */
	@SuppressWarnings("unchecked")
	protected void transactionPerformed(IPerfTransaction transact) {
		// Handles a transaction that arrives complete: no thread-local is used and its timespan
		// must already be set.
		AbstractPerfTransaction apt = (AbstractPerfTransaction)transact;
		if (isFilterName) {
			if (filterNameSet.contains(apt.name)) {
				return;
			}
		}
		if (!isOutputBySample(apt.name)) {
			return;
		}
		
		markOutputByTimespan(apt);
		
		IPerfLogPrinter printer = this.printer;
		if (printer != null) {
			printer.startTransaction(apt);

			if ((apt.eventList != null) && (apt.eventList.size() > 0)) {
                /*输出事务当中的所有事件*/
				int size = apt.eventList.size();
				for (int i = 0; i < size; i++) {
					printer.eventPerformed(apt.eventList.get(i));
				}
				// Events are cleared only after printing; when there is no printer, the list is
				// left as it was.
				apt.eventList.clear();
			}

			printer.endTransaction(apt);
		}
	}

	/**
	 * 根据事务耗时来决定事务是否需要输出
	 * @param apt <AbstractPerfTransaction>
	 */
	private void markOutputByTimespan(AbstractPerfTransaction apt) {
		// isFilter is sticky; once set by this or an earlier call, it stays true.
		apt.isFilter = apt.isFilter || isFilterTime;
		// A transaction already marked for output keeps that mark. For example, with a threshold
		// of 1000, a timespan of 1500 is output, while 800 is output simply only if output simply
		// is on.
		if ((!apt.isOutput) && isFilterTime) {
			// 耗时超过阈值而被选中的事务
			if (apt.timespan > filterTimeThreshold) {
				apt.isOutput = true;
			}
			else if ((apt.timespan <= filterTimeThreshold) && (isOutputSimply)) {
				// 没有被选中的事务，只输出自身的信息
				apt.isOutput = false;
				apt.isOutputSimply = true;
				apt.outputSimply = 1;
			}
			else if ((apt.timespan <= filterTimeThreshold) && (!isOutputSimply)) {
				// 没有被选中的事务，自身及其中的事务与事件都不输出
				apt.isOutput = false;
				apt.isOutputSimply = false;
				apt.outputSimply = 0;
			}
		}
	}
	
	/**
	 * 判断是否需要记录此事务
	 * @param name <String>判断的事务名
	 * @return true：需要记录；false：不需要记录
	 */
	private synchronized boolean isOutputBySample(String name) {
		boolean isOutput = true;
		if (this.isSample) {
			Integer counter = sampleMap.get(name);
			if (counter == null) {
				// With sampleNum 10, the first call for a name prints. Calls 2 to 10 count the
				// stored value down from 9 to 1 and are skipped, and call 11 reaches 0, prints and
				// resets it to 10.
				counter = this.sampleNum;
				sampleMap.put(name, counter);
				return true;
			}

			counter--;
			if (counter > 0) {
				isOutput = false;
			}
			else {
				isOutput = true;
				counter = sampleNum;
			}
			sampleMap.put(name, counter);
		}
		
		return isOutput;
	}

	/**
	 * Get the total CPU time for the current thread so far.
	 * @return The total CPU time in nanoseconds or -1 if the platform does not support thread CPU time measurement
	 */
	protected long getCPUTime() {
		return threadMX.getCurrentThreadCpuTime();
	}
	
	/**
	 * Get the total time spent in Garbage Collection so far
	 * @return The total GC time in milliseconds
	 */
	protected long getGCTime() {
		// Sums the collection time of every collector.
		long time = 0;
		int size = gcMXList.size();
		for (int i = 0; i < size; i++) {
			GarbageCollectorMXBean gcMX = gcMXList.get(i);
			time = time + gcMX.getCollectionTime();
		}
		return time;
	}

	/**
	 * Get the total times that Garbage Collection occurred so far
	 * @return The total number of times Garbage Collection occurred
	 */
	protected int getGCNumber() {
		int number = 0;
		int size = gcMXList.size();
		for (int i = 0; i < size; i++) {
			GarbageCollectorMXBean gcMX = gcMXList.get(i);
			// Each collector's count is added and cast back to int at every step.
			number = (int)(number + gcMX.getCollectionCount());
		}
		return number;
	}
	
	public boolean isFilterName() {
		return isFilterName;
	}

	public void setFilterName(boolean filterName) {
		this.isFilterName = filterName;
	}

	/**
	 * Joins the names with a trailing separator, such as a;b;, in HashSet order; setFilterNameSet
	 * accepts the same form back.
	 */
	public String getFilterNameSet() {
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = this.filterNameSet.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next());
			sb.append(";");
		}
		return sb.toString();
	}

	public void setFilterNameSet(String nameSet) {
		// Replaces the whole set; an empty string leaves it empty.
		this.filterNameSet.clear();
		StringTokenizer token = new StringTokenizer(nameSet, ";");
		while (token.hasMoreTokens()) {
			this.filterNameSet.add(token.nextToken());
		}
	}

	public boolean isSample() {
		return isSample;
	}

	public void setSample(boolean isSample) {
		// Every name restarts its count, so the next transaction of each name is printed. The map
		// is created the first time sampling is enabled.
		clearSampleMap();
		if (isSample && this.sampleMap == null) {
			this.sampleMap = new ConcurrentHashMap<String, Integer>();
		}
		this.isSample = isSample;
	}

	public double getSampleThreshold() {
		return sampleThreshold;
	}

	public void setSampleThreshold(double sampleThreshold) {
		// Recomputes sampleNum exactly as the constructor does, but does not switch sampling on.
		clearSampleMap();
		this.sampleThreshold = sampleThreshold;
		this.sampleNum = (int)(1.0 / this.sampleThreshold);
	}

	public boolean isFilterTime() {
		return isFilterTime;
	}

	public void setFilterTime(boolean isFilterTime) {
		this.isFilterTime = isFilterTime;
	}

	public long getFilterTimeThreshold() {
		return filterTimeThreshold;
	}

	public void setFilterTimeThreshold(long filterTimeThreshold) {
		this.filterTimeThreshold = filterTimeThreshold;
	}

	public boolean isOutputSimply() {
		return isOutputSimply;
	}

	public void setOutputSimply(boolean isOutputSimply) {
		this.isOutputSimply = isOutputSimply;
	}

	public boolean isDebugEvent() {
		return isDebugEvent;
	}

	public void setDebugEvent(boolean debugEvent) {
		this.isDebugEvent = debugEvent;
	}

	public String getDebugEventSet() {
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = this.debugEventSet.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next());
			sb.append(";");
		}
		return sb.toString();
	}

	public void setDebugEventSet(String eventSet) {
		this.debugEventSet.clear();
		StringTokenizer token = new StringTokenizer(eventSet, ";");
		while (token.hasMoreTokens()) {
			this.debugEventSet.add(token.nextToken());
		}
	}

	public boolean isFilterEvent() {
		return isFilterEvent;
	}

	public void setFilterEvent(boolean filterEvent) {
		this.isFilterEvent = filterEvent;
	}

	public String getFilterEventSet() {
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = this.filterEventSet.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next());
			sb.append(";");
		}
		return sb.toString();
	}

	public void setFilterEventSet(String eventSet) {
		this.filterEventSet.clear();
		StringTokenizer token = new StringTokenizer(eventSet, ";");
		while (token.hasMoreTokens()) {
			this.filterEventSet.add(token.nextToken());
		}
	}
	
	/**
	 * printer的相关配置
	 */
	public String getPrinter() {
		// Returns the configured printer name, which the else branch of setPrinter updates even
		// while the log is invalid.
		return config.getProperty(getName() + ".printer");
	}

	@SuppressWarnings("unchecked")
	public void setPrinter(String printerName) {
		String printerClass = config.getClassByName(printerName);
		if (printerClass != null) {
			// Choosing the class already in use changes nothing, not even the stored
			// configuration.
			if ((printer != null) && (printer.getClass().getName().equals(printerClass))) {
				return;
			}
		}

		if (isValid) {
			try {
				// 创建实例
				Class<IPerfLogPrinter> tmpClass = (Class<IPerfLogPrinter>)Class.forName(printerClass);
				// The new class and constructor are resolved before the old printer is closed, so
				// a name that cannot be loaded leaves the current printer running and the
				// configuration unchanged.
				Constructor<IPerfLogPrinter> tmpConstruct = tmpClass.getConstructor(new Class[] {String.class});
				if (printer != null) {
					printer.close();
				}
				printer = tmpConstruct.newInstance(new Object[] {getName()});
				config.setProperty(getName() + ".printer", printerName);
			}
			catch (Exception ex) {
				// 记录异常
				PerfExceptionLogger.error(ex);
			}
		}
		else {
			// 日志无效时只保存配置, 重新开启时按此创建printer
			config.setProperty(getName() + ".printer", printerName);
		}
	}

	/**
	 * 获取该perfLog所监听的monitor集合的配置内容
	 */
	public String getMonitorSet() {
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = this.monitorClassSet.iterator();
		while (iter.hasNext()) {
			String monitorClass = iter.next();
			// Maps class names back to configured names and drops any that have none.
			String monitorName = config.getNameByClass(monitorClass);
			if ((monitorName != null) && (monitorName.trim().length() > 0)) {
				sb.append(monitorName);
				sb.append(";");
			}
		}

		return sb.toString();
	}
	
	/**
	 * 根据monitor的集合配置内容设置IPerfLog监听的monitor集合
	 */
	public void setMonitorSet(String nameSet) {
		Set<String> tmpSet = new HashSet<String>();
		StringTokenizer token = new StringTokenizer(nameSet, ";");
		while (token.hasMoreTokens()) {
			String monitorName = token.nextToken();
			// Names with no configured class are dropped.
			String monitorClass = config.getClassByName(monitorName);
			if ((monitorClass != null) && (monitorClass.trim().length() > 0)) {
				tmpSet.add(monitorClass);
			}
		}

		// 将不需要监听的已监听的monitor移除
		Iterator<String> iter = this.monitorClassSet.iterator();
		// Listener changes take effect here immediately, whether or not the log is valid. Only
		// classes that left the set are removed and only new ones are added.
		while (iter.hasNext()) {
			String monitorClass = iter.next();
			if (!tmpSet.contains(monitorClass)) {
				PerfMonitorFactory.removeListener(monitorClass, this);
			}
		}
		
		// 从新增的监听集合中找到在原来的监听集合中不存在的，进行新监听
		iter = tmpSet.iterator();
		while (iter.hasNext()) {
			String monitorClass = iter.next();
			if (!this.monitorClassSet.contains(monitorClass)) {
				PerfMonitorFactory.addListener(monitorClass, this);
			}
		}
		// setValid uses this set from now on.
		monitorClassSet = tmpSet;
	}
}
