/*
 * Static helpers that build Base64-encoded hash digests over credentials joined to a server key by
 * colon bytes. computeSimpleDigest always uses MD5 through SecurityUtil, while computeDigest takes
 * any MessageDigest algorithm name. computeDigestWithCredentials first turns a user name and
 * password into Base64(MD5("user:password")) and then hands that to computeDigest as the
 * credential string.
 */
package com.talletia.zdm.auth;

import com.talletia.zdm.util.id.Base64;
import com.talletia.zdm.util.id.SecurityUtil;
import com.talletia.zdm.util.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class DigestTools {
	private static SecureRandom random;
	static {
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Result is Base64(MD5(Base64(MD5(userCredentials)) + ':' + serverMacKey)); a null argument
	 * throws NullPointerException here rather than being treated as empty.
	 */
	public static String computeSimpleDigest(String userCredentials,byte[] serverMacKey) {
		 byte[] encondedPassord = Base64.encode(SecurityUtil.md5(userCredentials.getBytes()));
		
		 // Sized for the encoded hash, one colon byte and the key: a 24-byte encoded hash with an
		 // 8-byte key gives 33 bytes, with the colon at index 24.
		 int i = encondedPassord.length + 1 +  serverMacKey.length;
		 byte[] bytes = new byte[i];
		 System.arraycopy(encondedPassord, 0, bytes, 0,encondedPassord.length);
		 bytes[encondedPassord.length] = ':';
		 System.arraycopy(serverMacKey, 0, bytes, encondedPassord.length + 1,serverMacKey.length);
		 byte[] mdBytes = SecurityUtil.md5(bytes);
		 String toReturn = new String(Base64.encode(mdBytes));
		 Logger.debug("[SecurityTools:computeMd5Value(Line 83)]to server data = " + toReturn);
		return toReturn;
	}

	/**
	 * Unlike computeSimpleDigest, a null key is treated as empty and null userCredBytes yields
	 * null before any hashing; NoSuchAlgorithmException comes from computeDigest for an unknown
	 * algorithm name.
	 */
	public static String computeDigestWithCredentials(String algorithm,byte[] userCredBytes, String userName, String password,byte[] serverMacKey)throws NoSuchAlgorithmException {
		if (serverMacKey == null)
			serverMacKey = new byte[0];
		if (userCredBytes == null)
			return null;
		String receivedCredentials = null;
			byte[] userCredentials =Base64.encode(SecurityUtil.md5((userName + ":"+ password).getBytes()));
			 receivedCredentials = new String(userCredentials);
		return computeDigest(algorithm, userCredBytes, receivedCredentials,serverMacKey);
	}

	public static String computeDigest(String algorithm, byte[] userCredBytes,
			String userCredentials, byte[] serverMacKey)throws NoSuchAlgorithmException {
		if (userCredBytes == null)
			return null;
		// userCredBytes are hashed on their own first, and reset prepares the same instance for
		// the second pass.
		MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
		byte[] clearBasicCredentials = userCredBytes;
		byte[] encodedBasicCredentials = Base64.encode(messageDigest.digest(clearBasicCredentials));
		messageDigest.reset();
		if (serverMacKey == null)
			serverMacKey = new byte[0];
		byte userNameBytes[];
		// String bytes here and in the returned String use the platform default charset.
		if (userCredentials != null)
			userNameBytes = userCredentials.getBytes();
		else
			userNameBytes = new byte[0];
		// Layout is userCredentials ':' serverMacKey ':' encodedHash; with a 10-byte name, an
		// empty key and a 24-byte encoded hash, the array is 36 bytes with colons at 10 and 11, so
		// an empty key still leaves two adjacent colons.
		byte[] clearCredentials = new byte[userNameBytes.length
				+ serverMacKey.length + 2 + encodedBasicCredentials.length];
		System.arraycopy(userNameBytes, 0, clearCredentials, 0,
				userNameBytes.length);
		clearCredentials[userNameBytes.length] = ':';
		System.arraycopy(serverMacKey, 0, clearCredentials,
				userNameBytes.length + 1, serverMacKey.length);
		clearCredentials[userNameBytes.length + serverMacKey.length + 1] = ':';
		System.arraycopy(encodedBasicCredentials, 0, clearCredentials,
				userNameBytes.length + serverMacKey.length + 2,
				encodedBasicCredentials.length);
		byte[] encodedCredentialsBytes = messageDigest.digest(clearCredentials);
		return new String(Base64.encode(encodedCredentialsBytes));
	}

}
