/*
 * Produces the client's reply to a server message while a session is being set up, from the
 * received header values held in the inherited versions field. The constructor calls the inherited
 * run() before returning. performAuth checks the received header fields. createDefaultCredential
 * binds the id generator, copies the message's isLast() into flag 3, then runs initAuth and
 * handleAuthResponse. completeAuth turns a 1223 alert or an all-OK status set into flags 7 and 11.
 * buildResponse assembles the header, body commands and package, and reads flag 3 when wrapping
 * the body, so createDefaultCredential must have run first.
 */
package com.talletia.zdm.sync.session;

import com.talletia.zdm.syncml.model.Alert;
import com.talletia.zdm.syncml.model.AuthHeader;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.syncml.model.IntValue;
import com.talletia.zdm.syncml.model.MessageContext;
import com.talletia.zdm.syncml.model.ProtocolConfig;
import com.talletia.zdm.syncml.model.ResponseMessage;
import com.talletia.zdm.syncml.model.SourceRef;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.Target;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.session.SessionContext;
import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.command.DmException;
import com.talletia.zdm.sync.auth.AbstractAuthenticator;
import com.talletia.zdm.sync.auth.SyncmlValidator;
import com.talletia.zdm.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientInitHandler extends AbstractAuthenticator
{
	private HashMap<String, Integer> statusCodes = new HashMap<>();

	public ClientInitHandler(SessionContext sessionContext,
			MessageContext messageBody) throws DmException
	{
		super(sessionContext, messageBody);
		
		run();
	}

	private ResponseMessage wrapCommands(ArrayList<SyncCommand> commandList)
	{
		ArrayList<SyncCommand> commands = commandList;
		// Flag 3 was copied from the received message's isLast() in createDefaultCredential and
		// becomes the reply's second ResponseMessage argument.
		boolean isLast = isFlagSet(3);
		ResponseMessage retBody = new ResponseMessage(commands.toArray(new SyncCommand[0]),
				isLast);
		isFlagSet(7);
		return retBody;
	}

	private ProtocolConfig createSessionPackage(String xncFlag)
	{
		Target target = null;
		// A response URI in the received header, when present, replaces the target LocURI; the
		// target LocName is the received one in both cases.
		if (versions.getRespUri() == null)
		{
			target = new Target(versions.getTarget().getLocUri(),
					versions.getTarget().getLocName());
		} else
		{
			target = new Target(versions.getRespUri(),
					versions.getTarget().getLocName());
		}
		Source source = new Source(versions.getSource().getLocUri(),
				versions.getSource().getLocName());
		
		// xncFlag fills the fourth ProtocolConfig position, and the reply reuses the received
		// session id and session nonce with the credential from resolveCredential().
		ProtocolConfig pack = new ProtocolConfig(getDtdVersion(),
				getProtocolVersion(), versions.getSessionId(), xncFlag,
				target, source, null, false, resolveCredential(),
				versions.getSessionNonce());
		return pack;
	}

	private BatchCommand createSyncHeader()
	{
		// The status header refers back to the received source and target LocURIs.
		CommandData sentCmd = new CommandData(versions.getSource().getLocUri());
		SourceRef rcvCmd = new SourceRef(versions.getTarget().getLocUri());
		AuthHeader authHeader = createAuthHeader();
		// Once the session context reports data sent, the header status is 212 whatever the auth
		// outcome; before that it is the authenticator's authStatusCode.
		int code = sessionContext.isDataSent() ? 212 : authStatusCode;
		
		return new BatchCommand(idGenerator.nextMessageId(), versions.getOwnerName(), "0", "SyncHdr",
				new CommandData[] {sentCmd}, new SourceRef[] {rcvCmd}, null, authHeader,
				new IntValue(String.valueOf(code)), new CommandItem[0]);
	}

	private AuthHeader createAuthHeader()
	{
		AuthHeader authHeader = null;
		// With flag 10 set the header carries no AuthHeader at all.
		boolean resume = isFlagSet(10);
		if (resume)
		{
			return null;
		}
		// expectedAuthType must be non-null. Matching ignores case, so "syncml:auth-mac" also
		// selects MAC; MD5 and MAC carry the current nonce, basic carries none, and any other type
		// leaves the header null.
		if (expectedAuthType.equalsIgnoreCase("syncml:auth-basic"))
		{
			authHeader = AuthHeader.createBasic();
		} 
		else if (expectedAuthType.equalsIgnoreCase("syncml:auth-md5"))
		{
			authHeader = AuthHeader.createMd5();
			authHeader.setNonce(this.nonce);
		} 
		else if (expectedAuthType.equalsIgnoreCase("syncml:auth-MAC"))
		{
			authHeader = AuthHeader.createMac();
			authHeader.setNonce(this.nonce);
		}
		return authHeader;
	}

	public MessageContext buildResponse(String respUri)
	{
		ArrayList<SyncCommand> commandList = new ArrayList<>();
		// With the header disabled the body is empty and only the package header is built.
		if (!versions.isHeaderDisabled())
		{
			BatchCommand ss = createSyncHeader();
			commandList.add(ss);
			SyncCommand devInfo;
			// Full device info is sent once the session is initialized, only its header form
			// before that.
			if (sessionContext.isInitialized()) {
				devInfo = DmCommandFactory.createDevInfo(
						idGenerator.nextMessageId(), sessionContext.getPendingStore());
			} else {
				devInfo = DmCommandFactory.createDevInfoHeader(
						idGenerator.nextMessageId(), sessionContext.getPendingStore());
			}
			commandList.add(devInfo);
			SyncCommand statusCmd;
			// Continue off gives status command 1200; continue on with no report due gives 1201;
			// continue on with a report due gives the progress command instead. That id comes from
			// the session statistics, while the header and device info ids come from idGenerator.
			if (!sessionContext.isContinueFlag() || !sessionContext.isReportDue()) {
				statusCmd = DmCommandFactory.createCommand(
						sessionContext.getStatistics().nextMessageId(), false, null,
						sessionContext.isContinueFlag() ? 1201 : 1200);
			} else {
				statusCmd = DmCommandFactory.createProgressCommand(
						sessionContext.getStatistics().nextMessageId(), sessionContext
								.getAlertType(), sessionContext.getResultCode(),
						sessionContext.getCorrelator(), sessionContext.getAlertLocUri());
			}
			commandList.add(statusCmd);
		}
		
		ResponseMessage sessionBody = wrapCommands(commandList);
		ProtocolConfig pkg = createSessionPackage(respUri);
		MessageContext sessionResp = new MessageContext(pkg, sessionBody);
		
		return sessionResp;
	}

	@Override
	public void performAuth() throws DmException
	{
		// Each validator checks one field of the received header; if one throws, the remaining
		// checks are skipped and the exception reaches the caller.
		SyncmlValidator.validateMessageId(versions.getMessageId());
		SyncmlValidator.validateSessionId(versions.getSessionId());
		SyncmlValidator.validateSource(versions.getSource());
		SyncmlValidator.validateTarget(versions.getTarget());
		SyncmlValidator.validateDtdVersion(versions.getDtdVersion());
		SyncmlValidator.validateProtocolVersion(versions.getProtocolVersion());
	}
	
	@Override
	public void completeAuth()
	{
		ArrayList<SyncCommand> body = responseMessage.getCommands();
		
		// Only Alert commands are scanned; the first with code 1223 sets flag 7 and ends the loop,
		// so further 1223 alerts change nothing.
		ArrayList<SyncCommand> alertList = DmCommandFactory.filterByType((SyncCommand[])body.toArray(new SyncCommand[0]), Alert.class);
	    
	    for (int i = 0, size = alertList.size(); i < size; i++)
	    {
	    	Alert alert = (Alert) alertList.get(i);
	    	if (alert.getAlertCode() == 1223)
	    	{
	    		enableFlag(7);
	    		break;
	    	}
	    }
	    
		// Flag 11 is set only when the factory reports every status in the body as OK, and is
		// never cleared here.
		if (DmCommandFactory.allStatusOk(responseMessage.getCommands())) {
			Logger.debug(this, "Session end required");
			enableFlag(11);
		}
	}

	public void createDefaultCredential() throws DmException
	{	
		// Runs before initAuth and handleAuthResponse, so both see the generator from the session
		// statistics and flag 3 already set for this message.
		setIdGenerator(this.sessionContext.getStatistics());
		
		// Flag 3 is set or cleared on every call, so it always matches the current message's
		// isLast().
		if (this.responseMessage.isLast())
		{
			enableFlag(3);
		}
		else
		{
			disableFlag(3);
		}
		
		initAuth();
		handleAuthResponse();
	}

}
