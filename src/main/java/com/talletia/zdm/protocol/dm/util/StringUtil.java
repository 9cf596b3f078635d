/*
 * Converts text to and from a gzip-then-Base64 string using the platform default charset, and
 * tests whether text is a plain decimal integer. Text round-trips only when compress and
 * uncompress use the same default charset.
 */
package com.talletia.zdm.protocol.dm.util;

import android.util.Base64;

import com.talletia.zdm.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringUtil {

	/**
	 * Prints the original and compressed lengths and the round-tripped text for a sample string.
	 */
	public static void main() throws IOException {
		String text = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
		System.out.println("original length" + text.length());
		System.out.println("final length" + StringUtil.compress(text).length());
		System.out.println("decompression" + StringUtil.uncompress(StringUtil.compress(text)));
		compress(text);

	}

	/**
	 * 压缩（gzip后Base64编码）
	 */
	public static String compress(String result) throws IOException {
		if (result == null || result.length() == 0) {
			return result;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(result.getBytes(Charset.defaultCharset()));
		// Closing the gzip stream flushes the last compressed data and the trailer into bos, so it
		// must come before toByteArray.
		gzip.close();
		byte[] bytes = bos.toByteArray();

		bos.close();
		LogUtil.logDebug("compress len=" + bytes.length);
		// Base64.DEFAULT breaks the output into lines of 76 characters, so the result contains
		// newlines.
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * 解压（Base64解码后gunzip）
	 */
	public static String uncompress(String result) throws IOException {
		if (result == null || result.length() == 0) {
			return result;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteArrayInputStream bis = new ByteArrayInputStream(
				Base64.decode(result, Base64.DEFAULT));
		GZIPInputStream gzip = new GZIPInputStream(bis);
		byte[] buf = new byte[256];
		int num = -1;
		while ((num = gzip.read(buf)) >= 0) {
			bos.write(buf, 0, num);
		}
		gzip.close();
		return bos.toString(Charset.defaultCharset().name());
	}

	// 判断是否为整数（允许负号）
	public static boolean isNum(String str) {
        // A leading '-' is dropped. Surrounding spaces are trimmed, and a null str throws.
        String tmp = str;
        if (str.startsWith("-")) {
            tmp = str.substring(1);
        }
        // Requires one or more ASCII digits and nothing else. The sign is checked before trimming,
        // so " -5" fails while "- 5" passes. Length is not limited either.
        Pattern pattern = Pattern.compile("^\\d*[0-9]\\d*$");
        return pattern.matcher(tmp.trim()).matches();
    }

}
