/*
 * Pulls the text between an opening and closing tag out of an XML string with a regular
 * expression.
 */
package com.talletia.zdm.protocol.dm.util.ddparser;

import com.talletia.zdm.util.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DDParserUtil {

	/**
	 * Returns null when the tag is absent; the non-greedy match stops at the first closing tag,
	 * and '.' does not cross line breaks, so multi-line content is not found.
	 */
	public static String handleKey(String start, String xml) {
		String patternStartStr = "<" + start + ">"; // 起始标签
		String patternEndStr = "</" + start + ">"; // 终止标签
		String value = null;
		Pattern pattern = Pattern.compile(patternStartStr + ".*?"
				+ patternEndStr);
		Matcher m = pattern.matcher(xml);
		// keeps the content of the last matching tag
		while (m.find()) {
			LogUtil.logDebug("find tag" + m.group(0) + ",m.start()=" + m.start()
					+ ",m.end()=" + m.end());
			value = m.group(0).replace(patternStartStr, "")
					.replace(patternEndStr, "");

		}
		return value;
	}
}
