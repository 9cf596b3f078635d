/*
 * Maps the node property names used in URI queries to bit flags and back. One table gives the
 * flags for '?prop=' queries, from ACL at 1 up to TNDS at 1024. A second table, with different bit
 * positions, gives the seven flags that a '?list=TNDS' query can add or remove, all within 0x7F.
 * Unknown names map to 0, which callers treat as no property.
 */
package com.talletia.zdm.tree.property;

import java.util.Hashtable;
import java.util.Iterator;

public class NodeProperties {
	private static final Hashtable<Integer, String> propertyNames = new Hashtable<Integer, String>();
	/**
	 * The same names map to other bits here than in propertyNames; for example, Title is 32 here
	 * and 16 there, so the two sets of flags must not be mixed.
	 */
	private static final Hashtable<Integer, String> shortPropertyNames;

	static {
		propertyNames.put(new Integer(1), "ACL");
		propertyNames.put(new Integer(2), "Format");
		propertyNames.put(new Integer(4), "Name");
		propertyNames.put(new Integer(8), "Size");
		propertyNames.put(new Integer(16), "Title");
		propertyNames.put(new Integer(32), "TStamp");
		propertyNames.put(new Integer(64), "Type");
		propertyNames.put(new Integer(128), "VerNo");
		propertyNames.put(new Integer(256), "Struct");
		propertyNames.put(new Integer(512), "StructData");
		propertyNames.put(new Integer(1024), "TNDS");
	}

	static {
		shortPropertyNames = new Hashtable<Integer, String>();
		shortPropertyNames.put(new Integer(1), "ACL");
		shortPropertyNames.put(new Integer(2), "Format");
		shortPropertyNames.put(new Integer(4), "TStamp");
		shortPropertyNames.put(new Integer(8), "Type");
		shortPropertyNames.put(new Integer(16), "VerNO");
		shortPropertyNames.put(new Integer(32), "Title");
		shortPropertyNames.put(new Integer(64), "Value");

	}

	/**
	 * Looks for '?prop=' first, then '?list='. Both markers are six characters long, so one offset
	 * serves either, and everything after the marker is taken as the name. Example: 'x?prop=Size'
	 * gives 8, and 'x?list=TNDS+ACL' gives 1024 because any name containing TNDS maps there. An
	 * unknown name gives 0, the same as a URI with no query.
	 */
	public static int parseQueryProps(String locUri) {
		int start = locUri.indexOf("?prop=");

		if (start == -1) {
			start = locUri.indexOf("?list=");

			if (start == -1) {
				return 0;
			}
		}

		String propertyName = locUri.substring(start + "?prop=".length());
		int property = findFlagByName(propertyName);
		return property;
	}

	// "+" lists add flags to none, "-" lists remove flags from all seven
	private static int combineFlags(String[] flags, boolean plus) {
		int flag = 0;

		if (!plus) {
			flag = 0x7F;
		}

		for (int i = 1; i < flags.length; i++) {
			int f = findShortFlagByName(flags[i]);

			if (plus) {
				flag = flag | f;
			} else {
				flag = flag & ~f;
			}
		}

		return flag;
	}

	/**
	 * Returns null for any value that is not a single known flag, such as a combined mask.
	 */
	public static String nameOf(int flag) {
		return (String) propertyNames.get(flag);
	}

	/**
	 * True only when every bit of flag is set in props; a flag of 0 always gives true.
	 */
	public static boolean hasFlag(int props, int flag) {
		return (flag & props) == flag;
	}

	/**
	 * Mixing '+' and '-' yields 0, and a list with neither sign yields all seven flags (0x7F).
	 */
	public static int parseListFlags(String locUri) {
		if (locUri.indexOf("TNDS") == -1) {
			return 0;
		}

		String listString = locUri.substring(locUri.indexOf("?list=")
				+ "?list=".length());
		boolean hasPlusSign = listString.indexOf("+") != -1;
		boolean hasMinusSign = listString.indexOf("-") != -1;

		if (!hasPlusSign && !hasMinusSign) {
			return 0x7F;
		}

		if (hasPlusSign && hasMinusSign) {
			return 0;
		}

		int flags = 0;

		if (hasPlusSign) {
			flags = combineFlags(listString.split("\\+"), true);
		} else if (hasMinusSign) {
			flags = combineFlags(listString.split("\\-"), false);
		}

		return flags;
	}

	/**
	 * True for any nonzero flag except ACL (1) and the range 256 to 1024 inclusive, which holds
	 * Struct, StructData and TNDS. Example: Size (8) gives true, and StructData (512) gives false.
	 */
	public static boolean isNonStructural(int property) {
		return (property != 0) && (property != 1) && (property < 256 || property > 1024);
	}

	/**
	 * Any name containing TNDS maps to 1024 before the table is searched. Otherwise the match
	 * ignores case, so 'title' gives 16.
	 */
	private static int findFlagByName(String name) {
		int flag = 0;

		if (name.indexOf("TNDS") != -1) {
			flag = 1024;
		} else {
			Iterator iter = propertyNames.keySet().iterator();

			while (iter.hasNext()) {
				Integer key = (Integer) iter.next();

				if (((String) propertyNames.get(key)).equalsIgnoreCase(name)) {
					flag = key.intValue();

					break;
				}
			}
		}

		return flag;
	}

	private static int findShortFlagByName(String name) {
		int flag = 0;
		Iterator iter = shortPropertyNames.keySet().iterator();

		while (iter.hasNext()) {
			Integer key = (Integer) iter.next();

			if (((String) shortPropertyNames.get(key)).equalsIgnoreCase(name)) {
				flag = key.intValue();

				break;
			}
		}

		return flag;
	}
}
