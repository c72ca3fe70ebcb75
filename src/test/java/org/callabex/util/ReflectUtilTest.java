/*
 * Tests ReflectUtil: getValueByPath walks dotted field names, including private ones, and the
 * "super" step; countBytes measures serialized size.
 */
package org.callabex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ReflectUtilTest {

	/**
	 * Base's private field is reachable from Child only through the "super" path step.
	 */
	static class Base {
		private String secret = "base";
	}

	static class Child extends Base {
		private Inner inner = new Inner();
	}

	static class Inner {
		String name = "inner";
		Inner next;
	}

	@Test
	public void valueByPathFollowsFieldsAndSuper() {
		Child child = new Child();
		assertEquals("inner", ReflectUtil.getValueByPath(child, "inner.name"));
		assertEquals("base", ReflectUtil.getValueByPath(child, "super.secret"));
		// A null field in the middle of the path makes the whole result null.
		assertNull(ReflectUtil.getValueByPath(child, "inner.next.name"));
		// An unknown name returns the last object resolved, here child.inner.
		assertSame(child.inner, ReflectUtil.getValueByPath(child, "inner.missing.name"));
	}

	@Test
	public void countBytesOfSerializableObjectsOnly() {
		// stream header 4 bytes, string tag 1, length 2, "abc" 3
		assertEquals(10, ReflectUtil.countBytes("abc"));
		// Object is not Serializable, so the count is 0.
		assertEquals(0, ReflectUtil.countBytes(new Object()));
	}
}
