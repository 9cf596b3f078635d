/*
 * Checks a SyncML Cred against a user name and password, choosing basic, MD5 or MAC checking by
 * the credential's type string. authenticate stores "user:password" in a field first, and the
 * private checkers read that field, so they depend on being reached through it. The advertised
 * type list starts with the three handled types and grows through appendAuthType.
 */
package com.talletia.zdm.auth;

import com.talletia.zdm.util.id.Base64;
import com.talletia.zdm.util.id.SecurityUtil;
import com.talletia.zdm.syncml.model.AuthInfo;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.MacAuthInfo;
import com.talletia.zdm.util.log.Logger;

public class SyncmlAuthenticator implements Authenticator
{
	private String authTypes = "syncml:auth-basic,syncml:auth-md5,syncml:auth-MAC";
	private String extraAuthType = "syncml:auth-MAC";
	private String credentials;
	private boolean authenticateBasic(Cred cred)
	{
		// Basic passes when the decoded Cred data equals user:password exactly; the decode uses
		// the platform default charset.
		String userCredentials = new String(Base64.decode(cred.getData()));
		Logger.debug("(Username:password) = ***");
		return userCredentials.equals(this.credentials);
	}
	private boolean authenticateMd5(Cred cred)
	{
		AuthInfo authInfo = cred.getAuthInfo();
		// Expected digest is Base64(MD5(Base64(MD5(user:password)) ':' nonce)), the same layout as
		// DigestTools.computeSimpleDigest with the nonce as key; on a match the inner encoded hash
		// is saved back into the AuthInfo as the user digest.
		byte[] encondedPassord = Base64.encode(SecurityUtil.md5(this.credentials.getBytes()));
		byte[] nonce = authInfo.getNonce().getValue();
		Logger.debug(this,"userDigest: ***");
		byte[] mdBytes;
		int i = encondedPassord.length + 1 + nonce.length;
		byte[] bytes = new byte[i];
		System.arraycopy(encondedPassord, 0, bytes, 0, encondedPassord.length);
		bytes[encondedPassord.length] = ':';
		System.arraycopy(nonce, 0, bytes, encondedPassord.length + 1, nonce.length);
		mdBytes = SecurityUtil.md5(bytes);
		String serverDigestNonceB64 = new String(Base64.encode(mdBytes));
		String msgDigestNonceB64 = authInfo.getDigest();
		Logger.debug("serverDigestNonceB64: "+serverDigestNonceB64);
		Logger.debug("msgDigestNonceB64: "+msgDigestNonceB64);
		boolean valid = msgDigestNonceB64.equals(serverDigestNonceB64);
		if (valid)
			authInfo.setUserDigest(new String(encondedPassord));
		return valid;
	}
	private boolean authenticateMac(Cred cred)
	{
		String serverHmac;
		AuthInfo authInfo = cred.getAuthInfo();
		// MAC checking compares only the two HMAC strings already held by MacAuthInfo; any other
		// AuthInfo type throws, and a null server HMAC fails.
		if (!(authInfo instanceof MacAuthInfo))
			throw new IllegalStateException("Authentication not valid!");
		MacAuthInfo macInfo = (MacAuthInfo) authInfo;
		serverHmac = macInfo.getServerHmac();
		String clientHmac = macInfo.getClientHmac();
		return (serverHmac != null && serverHmac.equals(clientHmac));
	}
	public String getAuthTypes()
	{
		return authTypes;
	}
	/**
	 * Each call appends again without a duplicate check, so appending "x" twice yields
	 * "...,syncml:auth-MAC,x,x".
	 */
	public void appendAuthType(String type)
	{
		this.extraAuthType = type;
		this.authTypes = this.authTypes + "," + this.extraAuthType;
	}
	public boolean authenticate(Cred cred, String user, String password)
	{
		credentials = user + ":" + password;
		String authType = cred.getType();
		if ("syncml:auth-basic".equals(authType))
		{
			return authenticateBasic(cred);
		}
		if ("syncml:auth-md5".equals(authType))
		{
			return authenticateMd5(cred);
		}
		if ("syncml:auth-MAC".equals(authType))
		{
			return authenticateMac(cred);
		}
		// Any other type, including null, fails without touching the Cred.
		return false;
	}
}
