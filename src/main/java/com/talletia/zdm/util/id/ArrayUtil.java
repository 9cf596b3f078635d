/*
 * Joins two object arrays into a new array of the given component type, treating a null input as
 * empty.
 */
package com.talletia.zdm.util.id;

import java.lang.reflect.Array;

public class ArrayUtil {
	
	public static Object concat(Object[] a1, Object[] a2, Class<?> compType) {
		int l1 = 0;
		int l2 = 0;
		
		if (a1 != null) {
			l1 = a1.length;
		}
		if (a2 != null) {
			l2 = a2.length;
		}
		
		// For example, a1 of length 2 with a2 null gives a result of length 2 that holds a1's
		// elements.
		Object result = Array.newInstance(compType, l1 + l2);
		
		int pos = 0;
		if (a1 != null) {
			System.arraycopy(a1, 0, result, pos, l1);
			pos = l1;
		}
		if (a2 != null) {
			System.arraycopy(a2, 0, result, pos, l2);
		}
		
		return result;
	}
}
