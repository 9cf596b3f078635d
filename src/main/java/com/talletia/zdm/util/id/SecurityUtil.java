/*
 * Holds one shared SecureRandom and one shared MD5 MessageDigest, both created in the static
 * initializer.
 */
package com.talletia.zdm.util.id;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecurityUtil {
	private static SecureRandom random;
	private static MessageDigest digest;

	static {
		try {
			initRandom();
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			// A failure is only printed, which leaves the field null so later calls fail.
			e.printStackTrace();
		}
	}

	public static byte[] randomPrintableBytes() {

		byte[] data = new byte[16];
		random.nextBytes(data);

		int v;
		for (int i = 0; i < data.length; i++) {
			v = data[i];
			v = 0xff & v;
			// map bytes outside 32..128 into the printable range
			if (v < 32 || v > 128) {
				// For example, 200 becomes 32 + 8 = 40, and 255 becomes 95. Bytes from 32 to 128
				// stay as they are.
				data[i] = (byte) (32 + v % 64);
			}
		}

		return data;
	}

	public static byte[] md5(byte[] data) {
		// The shared digest is reset before each use, so hashing can start from a clean state.
		digest.reset();
		byte[] retValue = digest.digest(data);
		return retValue;
	}

	private static void initRandom() throws NoSuchAlgorithmException {
		random = SecureRandom.getInstance("SHA1PRNG");
	}

}
