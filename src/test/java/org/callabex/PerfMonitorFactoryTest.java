/*
 * Eight threads ask PerfMonitorFactory for the same monitor class at once, and all of them must
 * receive one and the same instance.
 */
package org.callabex;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.callabex.example.ExampleMonitor;
import org.callabex.monitor.IMonitor;
import org.junit.Test;

public class PerfMonitorFactoryTest {

	@Test
	public void threadsAskingAtOnceShareOneMonitor() throws Exception {
		// The set compares by identity, so two distinct monitor objects count as two even if they
		// are equal.
		final Set<IMonitor> monitors = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<IMonitor, Boolean>()));
		final CountDownLatch start = new CountDownLatch(1);
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					try {
						start.await();
					} catch (InterruptedException ex) {
						return;
					}
					monitors.add(PerfMonitorFactory.getMonitorInstance(ExampleMonitor.class.getName()));
				}
			};
			threads[i].start();
		}
		// Every thread waits on this latch, so releasing it starts their requests as close
		// together as possible.
		start.countDown();
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(1, monitors.size());
	}
}
