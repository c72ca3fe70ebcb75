/*
 * Four threads each run 100,000 empty transactions through a printer that only queues them. After
 * destroy, exactly 400,000 must have been output, so no queued transaction is lost between threads
 * or at shutdown.
 */
package org.callabex.printer;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.callabex.PerfLogFactory;
import org.callabex.TestSupport;
import org.callabex.example.ExampleProbe;
import org.callabex.log.AbstractPerfEvent;
import org.callabex.log.AbstractPerfTransaction;
import org.callabex.log.IPerfEvent;
import org.callabex.log.IPerfTransaction;
import org.junit.Test;

public class AbstractPerfLogPrinterTest {

	/**
	 * Queues every transaction and counts what its worker outputs.
	 */
	public static class CountingPrinter extends AbstractPerfLogPrinter {
		/**
		 * Static, so the test can read the total without holding the printer instance the factory
		 * creates.
		 */
		static final AtomicInteger output = new AtomicInteger();

		public CountingPrinter(String logName) {
			super(logName);
		}

		public void startTransaction(IPerfTransaction transaction) {
		}

		public void endTransaction(IPerfTransaction transaction) {
			// Adding to vecTransaction is what hands the transaction to the worker, which later
			// passes it to outputWaitList.
			vecTransaction.add((AbstractPerfTransaction) transaction);
		}

		public void eventPerformed(IPerfEvent event) {
		}

		protected void outputWaitList(List<AbstractPerfTransaction> listT, List<AbstractPerfEvent> listE) {
			output.addAndGet(listT.size());
		}
	}

	@Test
	public void outputsAllThatSeveralThreadsQueue() throws Exception {
		TestSupport.workFolder("AbstractPerfLogPrinterTest");
		TestSupport.config.setProperty("examplelog.printer", "countingprinter");
		PerfLogFactory.init();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					ExampleProbe probe = new ExampleProbe();
					for (int j = 0; j < 100000; j++) {
						probe.begin("t");
						probe.end("t");
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		PerfLogFactory.destroy();
		// 4 threads times 100,000 begin and end pairs.
		assertEquals(400000, CountingPrinter.output.get());
	}
}
