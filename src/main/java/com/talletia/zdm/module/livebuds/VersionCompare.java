/*
 * Compares two "major.minor" version strings numerically and reports how the first stands against
 * the second.
 */
package com.talletia.zdm.module.livebuds;

import com.talletia.zdm.util.LogUtil;

public class VersionCompare {

	static final int VERSION_HIGH = 2;
	static final int VERSION_LOW = 1;
	static final int VERSION_SAME = 0;

	/**
	 * Splits each string at its first dot and parses both parts as integers, so "1.10" against
	 * "1.9" gives VERSION_HIGH. A string without a dot, or with more than one integer after the
	 * dot such as "1.2.3", throws.
	 */
	public static int compareVersion(String dst, String target) {
		LogUtil.logDebug("firstVersion: " + dst + ", secondVersion: " + target);
		int dstVerMajor = Integer.parseInt(dst.substring(0, dst.indexOf(".")));
		int dstVerMinor = Integer.parseInt(dst.substring(dst.indexOf(".") + 1));
		int targetVerMajor = Integer.parseInt(target.substring(0, target.indexOf(".")));
		int targetVerMinor = Integer.parseInt(target.substring(target.indexOf(".") + 1));
		
		// The major part decides first and the minor part breaks ties, e.g. "2.0" against "1.9" is
		// VERSION_HIGH and "1.3" against "1.3" is VERSION_SAME.
		if (dstVerMajor < targetVerMajor) {
			return VERSION_LOW;
		} else if (dstVerMajor == targetVerMajor) {
			if (dstVerMinor < targetVerMinor) {
				return VERSION_LOW;
			} else if (dstVerMinor == targetVerMinor) {
				return VERSION_SAME;
			} else if (dstVerMinor > targetVerMinor) {
				return VERSION_HIGH;
			}
		} else if (dstVerMajor > targetVerMajor) {
			return VERSION_HIGH;
		}
		
		return VERSION_HIGH;
	}
}
