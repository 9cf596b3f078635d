/*
 * Builds the client's opening session request, where there is no received message to answer.
 * buildRequest combines a header from createSessionPackageHeader with a body from createBody. The
 * header reads the session id, the queue's message id, the server URI, the pending store's LocURI
 * and the credentials from the session context. DTD, protocol version, timeouts and response flags
 * are fixed. The constructor clears and restarts the session queue, so the message id is read from
 * the restarted queue, and body ids are drawn from the session statistics.
 */
package com.talletia.zdm.sync.session;

import com.talletia.zdm.syncml.model.AuthInfo;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.MessageContext;
import com.talletia.zdm.syncml.model.Nonce;
import com.talletia.zdm.syncml.model.ProtocolConfig;
import com.talletia.zdm.syncml.model.ProtocolVersion;
import com.talletia.zdm.syncml.model.ResponseMessage;
import com.talletia.zdm.syncml.model.SessionId;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.syncml.model.Target;
import com.talletia.zdm.syncml.model.VerDtd;
import com.talletia.zdm.auth.DigestTools;
import com.talletia.zdm.session.SessionContext;
import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.util.id.IdManager;
import com.talletia.zdm.util.log.Logger;

public class SessionPackageBuilder
{
	SessionContext sessionContext = null;

	public SessionPackageBuilder(SessionContext sessionContext)
	{
		this.sessionContext = sessionContext;
		this.sessionContext.getQueue().clear();
		this.sessionContext.getQueue().start();
	}

	private ProtocolConfig createSessionPackageHeader()
	{
		// Argument order fixes the header layout: the seventh and eighth positions take no
		// response URI and noResp false, and the last takes the timeout meta from
		// createSyncSettings.
		return new ProtocolConfig(
				createVerDtd(), 
				createVerProto(), 
				createSessionId(), 
				getMsgId(), 
				createTarget(), 
				createSource(), 
				getRespUri(),
				isNoResp(), 
				createCred(), 
				createSyncSettings());
	}

	private VerDtd createVerDtd()
	{
		return new VerDtd("1.2");
	}

	private ProtocolVersion createVerProto()
	{
		return new ProtocolVersion("DM/1.2");
	}

	/**
	 * A null session id falls back to "1000".
	 */
	private SessionId createSessionId()
	{
		String sessionIdStr = this.sessionContext.getSessionId();
		
		if (sessionIdStr == null) {
			Logger.debug(this, "prepareSessionID sessionId is null");
			sessionIdStr = "1000";
		}
		return new SessionId(sessionIdStr);
	}

	private String getMsgId()
	{
		return this.sessionContext.getQueue().getMessageId();
	}

	private Target createTarget()
	{
		// The target is the server URI kept in session storage; the source is the pending store's
		// LocURI.
		return new Target(this.sessionContext.getStorage().getServerUri());
	}

	private Source createSource()
	{
		return new Source(this.sessionContext.getPendingStore().getLocUri());
	}
	
	private String getRespUri()
	{
		return null;
	}
	
	private boolean isNoResp()
	{
		return false;
	}

	private Cred createCred()
	{
		// authType must be non-null, since equalsIgnoreCase is called on it.
		String authType = this.sessionContext.getStorage().getAuthType();
		// Both auth types start from "username:password": basic sends it in AuthInfo with the
		// third argument true, and MD5 sends a digest of it computed with the stored secret.
		String nameAndPassword = this.sessionContext.getStorage().getUsername() 
				+ ":" + this.sessionContext.getStorage().getPassword();
		// Any other auth type leaves cred null, so the header is built without credentials.
		Cred cred = null;
		if (authType.equalsIgnoreCase("syncml:auth-basic"))
		{
			cred = new Cred(new AuthInfo(authType, nameAndPassword, true));
		}
		else if (authType.equalsIgnoreCase("syncml:auth-md5"))
		{
			String b64data = DigestTools.computeSimpleDigest(nameAndPassword,
					this.sessionContext.getStorage().getSecret());
			
			AuthMeta meta = new AuthMeta();
			meta.setAuthType(authType);
			// The MD5 meta carries no nonce; the cast selects the Nonce overload of setNonce.
			meta.setNonce((Nonce) null);
			cred = new Cred(new AuthInfo(meta, b64data));
		}
		// The auth type is recorded in the session on every path, including the one that yields no
		// credential.
		this.sessionContext.setAuthType(authType);
		 
		return cred;
	}

	private AuthMeta createSyncSettings()
	{
		AuthMeta authMeta =  new AuthMeta();
		// Timeouts are fixed at a minimum of 5000 and a maximum of 100000.
		authMeta.setMinTimeout(Long.valueOf(5000L));
		authMeta.setMaxTimeout(Long.valueOf(100000L));
		return authMeta;
	}
	
	private ResponseMessage createBody()
	{
		// The second ResponseMessage argument is always true here; the response handlers pass flag
		// 3 in that position instead.
		boolean noResp = true;
		
		return new ResponseMessage(buildCommands(), noResp);
	}
	
	/**
	 * With the continue flag, the body has 1201, the generic alert (1226) of a due report, and
	 * device info. Without it, the body has two: 1200 and the device info header. Ids are drawn in
	 * array order.
	 */
	private SyncCommand[] buildCommands()
	{
		if (this.sessionContext.isContinueFlag()) {
			return buildFullCommands();
		}
		return buildMinCommands();
	}
	
	private SyncCommand[] buildFullCommands()
	{
		IdManager idManager = sessionContext.getStatistics();
		// With a report due the slots are 1201, progress alert and device info, with ids n, n+1,
		// n+2. Without one they are 1201 and device info, with ids n and n+1, since device info
		// always goes into the last slot.
		SyncCommand[] commands = new SyncCommand[sessionContext.isReportDue() ? 3 : 2];
		
		SyncCommand cmd = DmCommandFactory.createCommand(idManager.nextMessageId(), 
				false, 
				null, 
				1201);
		
		commands[0] = cmd;
		
		if (sessionContext.isReportDue()) {
			commands[1] = DmCommandFactory.createProgressCommand(idManager.nextMessageId(), 
					sessionContext.getAlertType(), 
					sessionContext.getResultCode(), 
					sessionContext.getCorrelator(), 
					sessionContext.getAlertLocUri());
		}
		// Full device info once the session is initialized, only its header form before that.
		if (this.sessionContext.isInitialized()) {
			cmd = DmCommandFactory.createDevInfo(idManager.nextMessageId(), this.sessionContext.getPendingStore());
		} else {
			cmd = DmCommandFactory.createDevInfoHeader(idManager.nextMessageId(), this.sessionContext.getPendingStore());
		}
		commands[commands.length - 1] = cmd;
		
		return commands;
	}

	private SyncCommand[] buildMinCommands()
	{
		IdManager idManager = this.sessionContext.getStatistics();
		SyncCommand[] commands = new SyncCommand[2];
		
		SyncCommand cmd = DmCommandFactory.createCommand(idManager.nextMessageId(), 
				false, 
				null, 
				1200);
 
		commands[0] = cmd;
		// Without the continue flag, device info is always the header form, whatever
		// isInitialized() reports.
		cmd = DmCommandFactory.createDevInfoHeader(idManager.nextMessageId(), this.sessionContext.getPendingStore());
		commands[1] = cmd;
		return commands;
	}
	
	public MessageContext buildRequest()
	{
		return new MessageContext(createSessionPackageHeader(), createBody());
	}

}
