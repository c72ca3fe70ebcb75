/*
 * Reflection helpers: getValueByPath follows a dot-separated chain of declared fields starting
 * from an object, and countBytes measures an object's Java serialization size. Both report
 * exceptions to PerfExceptionLogger and return a fallback value instead of throwing.
 */
package org.callabex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

import org.callabex.PerfExceptionLogger;

/**
 * 反射工具类
 * <p>在java.lang.Class的基础上，提供了更多的反射相关的功能
 */
public class ReflectUtil {

	/**
	 * 通过路径返回对象
	 * <p> 通过路径返回一个对象，路径中使用"."分隔域属性的名字，如path="a.b.c",返回object.a.b.c
	 * @param object 对象
	 * @param path 路径
	 * @return 成功返回属性的值，中途失败或遇到null时返回最后取到的对象
	 */
	public static Object getValueByPath(Object object, String path) {
		Object tmpObject = object;
		// object must not be null, because its runtime class is read before the try block.
		Class<?> tmpClass = object.getClass();
		Field tmpField = null;
		StringTokenizer token = new StringTokenizer(path, ".");
		try {
			while (token.hasMoreTokens()) {
				String fieldName = token.nextToken();
				if ("super".equals(fieldName)) { //是否superClass
					// super moves the lookup class up one level without changing the current
					// object, so the path super.name reads the field name declared in the
					// superclass, from that same object.
					tmpClass = tmpClass.getSuperclass();
					if (tmpClass == null) {
						break;
					}
				} else {//field
					// getDeclaredField sees only fields declared on tmpClass itself and throws
					// when none matches; the catch then returns the last object reached.
					tmpField = tmpClass.getDeclaredField(fieldName);
					if (tmpField == null) {
						break;
					}
					tmpField.setAccessible(true); //以便在类外能访问
					tmpObject = tmpField.get(tmpObject);
					if (tmpObject == null) {
						break;
					}
					// Later lookups use the runtime class of the value just read, not the field's
					// declared type.
					tmpClass = tmpObject.getClass();
				}//field value
			}
		} catch (Exception ex) {
			PerfExceptionLogger.error(ex);
		}
		return tmpObject;
	}//getValueByPath

	/**
	 * 计算传递参数的序列化字节长度
	 * @param object 要计算长度的对象
	 * @return 对象经过序列化后的字节长度
	 */
	public static int countBytes(Object object) {
		int bytes = 0;

		// null and non-Serializable objects count as 0 bytes.
		if (object != null && object instanceof Serializable) {
			ByteArrayOutputStream bos;
			ObjectOutputStream oos;

			try {
				bos = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(bos);
				oos.writeObject(object);
				oos.flush();
				oos.close();
				byte[] buffer = bos.toByteArray();
				// The count includes the serialization stream header. A nested value that cannot
				// be serialized raises an IOException, which is logged and leaves the result at 0.
				bytes = buffer.length;
			} catch (IOException ioe) {
				PerfExceptionLogger.error(ioe);
			}
		}//case:: obj -> byte

		return bytes;
	}
}
