/*
 * Declares authentication against SyncML credentials and the advertised, extendable list of
 * supported auth types.
 */
package com.talletia.zdm.auth;

import com.talletia.zdm.syncml.model.Cred;

public interface Authenticator
{
	
	public String getAuthTypes();
	
	public void appendAuthType(String type);
	public boolean authenticate(Cred cred,String user,String password);
}
