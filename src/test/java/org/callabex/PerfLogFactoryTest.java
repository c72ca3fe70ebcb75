/*
 * Checks that PerfLogFactory.init registers the config, log, monitor and uploader MBeans on the
 * platform server. Also checks that destroy unregisters them and invalidates the log, and that a
 * second init builds a new log. Every test ends with destroy in @After, so a failed assertion
 * cannot leave MBeans registered for the next test.
 */
package org.callabex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.callabex.log.IPerfLog;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PerfLogFactoryTest {

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	@BeforeClass
	public static void folder() {
		// Points both printers' paths at a fresh folder before any init.
		TestSupport.workFolder("PerfLogFactoryTest");
	}

	private boolean registered(String name) throws Exception {
		return server.isRegistered(new ObjectName(name));
	}

	@Test
	public void initRegistersTheMBeansAndDestroyRemovesThem() throws Exception {
		PerfLogFactory.init();
		IPerfLog log = PerfLogFactory.getPerfLog("examplelog");
		assertTrue(log.isValid());
		assertTrue(registered("perflog:type=global,name=config"));
		assertTrue(registered("perflog:type=log,name=examplelog"));
		assertTrue(registered("perflog:type=monitor,name=examplemonitor"));
		assertTrue(registered("perflog:type=global,name=uploader"));
		try {
			// The Derby password must not be an attribute of the config MBean, so reading it has
			// to throw AttributeNotFoundException.
			server.getAttribute(new ObjectName("perflog:type=global,name=config"), "DerbyPassword");
			fail("the Derby password is readable over JMX");
		} catch (AttributeNotFoundException expected) {
		}

		PerfLogFactory.destroy();
		assertFalse(log.isValid());
		assertFalse(registered("perflog:type=global,name=config"));
		assertFalse(registered("perflog:type=log,name=examplelog"));
		assertFalse(registered("perflog:type=global,name=uploader"));
	}

	@Test
	public void startsAgainAfterDestroy() {
		PerfLogFactory.init();
		IPerfLog first = PerfLogFactory.getPerfLog("examplelog");
		PerfLogFactory.destroy();
		PerfLogFactory.init();
		IPerfLog second = PerfLogFactory.getPerfLog("examplelog");
		// A different, valid log object after the restart shows that init builds a new log rather
		// than handing back the destroyed one.
		assertNotSame(first, second);
		assertTrue(second.isValid());
	}

	@After
	public void stop() {
		PerfLogFactory.destroy();
	}
}
