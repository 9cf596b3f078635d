/*
 * Handles a server message once a session is running: it checks the message, runs each command
 * through a matching processor and collects the reply commands. Construction runs the inherited
 * run(). createDefaultCredential calls handleResponseStatus, and isServerAuthDone calls initAuth,
 * handleAuthResponse and processActions in turn. processActions binds the id generator, sets flag
 * 3 and queues a 1222 alert when more messages follow. Only if authentication completed does it
 * dispatch every command, appending each processor's results to pendingCommands. buildResponse
 * then puts a SyncHdr status first, followed by either per-command statuses or the renumbered
 * pending commands.
 */
package com.talletia.zdm.sync.session;

import com.talletia.zdm.syncml.model.Alert;
import com.talletia.zdm.syncml.model.ItemListCommand;
import com.talletia.zdm.syncml.model.AtomicCommand;
import com.talletia.zdm.syncml.model.AuthHeader;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.Command;
import com.talletia.zdm.syncml.model.CommandException;
import com.talletia.zdm.syncml.model.CommandSource;
import com.talletia.zdm.syncml.model.ItemProcessCommand;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.DevInfoCommand;
import com.talletia.zdm.syncml.model.IntValue;
import com.talletia.zdm.syncml.model.MessageContext;
import com.talletia.zdm.syncml.model.ProtocolConfig;
import com.talletia.zdm.syncml.model.Results;
import com.talletia.zdm.syncml.model.SourceRef;
import com.talletia.zdm.syncml.model.ResponseMessage;
import com.talletia.zdm.syncml.model.Target;
import com.talletia.zdm.syncml.model.Source;
import com.talletia.zdm.syncml.model.SyncCommand;
import com.talletia.zdm.syncml.model.CommandData;
import com.talletia.zdm.syncml.model.TreeSourceA;
import com.talletia.zdm.syncml.model.TreeSourceB;
import com.talletia.zdm.syncml.model.TreeSourceC;
import com.talletia.zdm.syncml.model.CommandItem;
import com.talletia.zdm.engine.handler.AlertHandler;
import com.talletia.zdm.engine.handler.AtomicHandler;
import com.talletia.zdm.engine.handler.CommandChainTask;
import com.talletia.zdm.engine.handler.CommandProcessor;
import com.talletia.zdm.engine.handler.ExecuteItemsTask;
import com.talletia.zdm.engine.handler.CxItemsTask;
import com.talletia.zdm.engine.handler.ItemListHandler;
import com.talletia.zdm.engine.handler.ItemProcessHandler;
import com.talletia.zdm.engine.handler.PlainItemsTask;
import com.talletia.zdm.engine.handler.TreePerformTask;
import com.talletia.zdm.session.SessionContext;
import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.command.DmException;
import com.talletia.zdm.sync.auth.AbstractAuthenticator;
import com.talletia.zdm.sync.auth.ChunkedItemBuffer;
import com.talletia.zdm.sync.auth.SyncmlValidator;
import com.talletia.zdm.util.id.ArrayUtil;
import com.talletia.zdm.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles incoming SyncML server responses. Dispatches each command type
 * to its dedicated handler and assembles the client reply message.
 *
 */
public class SyncResponseHandler extends AbstractAuthenticator
{
    /**
     * Queue of reply commands. It starts empty and grows only through addCommands; buildResponse
     * sends it once authentication is complete.
     */
    private SyncCommand[] pendingCommands = new SyncCommand[0];

    public SyncResponseHandler(SessionContext sessionContext, MessageContext messageBody) throws DmException {
		super(sessionContext, messageBody);
		run();
		if (sessionContext == null) {
			throw new NullPointerException("sessionContext cannot be null");
		}
		this.sessionContext = sessionContext;
	}
	private ResponseMessage wrapCommands(ArrayList<SyncCommand> commandList)
	{
		ArrayList<SyncCommand> commands = commandList;
		// Flag 3 is set from the received message's isLast() in prepareInitAlert and becomes the
		// reply's second ResponseMessage argument.
		boolean isLast = isFlagSet(3);
		ResponseMessage retBody = new ResponseMessage(commands.toArray(new SyncCommand[0]),
				isLast);
		isFlagSet(7);
		return retBody;
	}
	
	private void dispatchCommand(SyncCommand cmd)
	{
		if (cmd == null)
	    {
			return;
	    }
		// A command that fails the chunk check is skipped; authenticate has already queued the
		// alert that reports it.
		if (isAuthFailure(cmd)) return;
		
		// The first matching instanceof test picks the processor, and a command of none of these
		// types adds nothing to the reply.
		if(cmd instanceof BatchCommand)							{processHeader((BatchCommand) cmd);}
		else if (cmd instanceof Alert)							{processAlert((Alert) cmd);}
		else if (cmd instanceof ItemListCommand)						{processAdd((ItemListCommand) cmd);}
		else if (cmd instanceof AtomicCommand)					{processAtomic((AtomicCommand) cmd);}
		else if (cmd instanceof ItemProcessCommand)					{processCopy((ItemProcessCommand) cmd);}
		else if (cmd instanceof TreeSourceA)					{processDelete((TreeSourceA) cmd);}
		else if (cmd instanceof TreeSourceB)					{processExec((TreeSourceB) cmd);}
		else if (cmd instanceof TreeSourceC)						{processGet((TreeSourceC) cmd);}
		else if (cmd instanceof DevInfoCommand)					{processReplace((DevInfoCommand) cmd);}
		else if (cmd instanceof Results)						{processNoop((Results) cmd);}
		else if (cmd instanceof CommandSource)					{	processSequence((CommandSource) cmd);}
		
	}
	
	private void processReplace(DevInfoCommand command)
	{
		Logger.debug(this, "processReplace");
		// Each processor gets the owner name from the received header, the storage serializer and
		// the command, and its results are queued in the order it returns them.
		CommandProcessor commandProcessor = new CxItemsTask(versions.getOwnerName(), sessionContext.getStorage().getSerializer(), command);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
	}

	/**
	 * Results commands add no reply command.
	 */
	private void processNoop(Results command)
	{
	}

	private void processSequence(CommandSource command)
	{
		Logger.debug(this, "processSequence");
		CommandProcessor commandProcessor = new CommandChainTask(versions.getOwnerName(), sessionContext.getStorage().getSerializer(), command);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
	}

	/**
	 * Header commands add no reply command here; the reply's header status comes from
	 * createSyncHeader.
	 */
	private void processHeader(BatchCommand command)
	{
	}

	private void processAdd(ItemListCommand command)
	{
		Logger.debug(this, "processAdd");
		CommandProcessor commandProcessor = new ItemListHandler(versions.getOwnerName(), sessionContext.getStorage().getSerializer(),command);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
	}

	private void processAlert(Alert alert)
	{
		Logger.debug(this, "processAlert");
		// Code 1222 gets a status 200 reply, 1223 sets flag 7, and any other code is handed to
		// AlertHandler.
		switch (alert.getAlertCode())
		{
		case 1222:
			processMoreDataAlert(alert);
			break;
		case 1223:
			processSessionAbortAlert(alert);
			break;
		default:
			processUiAlert(alert);
		}
	}

	private void processAtomic(AtomicCommand command)
	{
		Logger.debug(this, "processAtomic");
		CommandProcessor commandProcessor = new AtomicHandler(versions.getOwnerName(), sessionContext.getStorage().getSerializer(),command);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
	}

	private void processCopy(ItemProcessCommand command)
	{
		Logger.debug(this, "processCopy");
		CommandProcessor commandProcessor = new ItemProcessHandler(versions.getOwnerName(), sessionContext.getStorage().getSerializer(),command);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
	}

	private void processDelete(TreeSourceA command)
	{
		Logger.debug(this, "processDelete");
		CommandProcessor commandProcessor = new PlainItemsTask(versions.getOwnerName(), sessionContext.getStorage().getSerializer(),command);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
	}

	private void processExec(TreeSourceB command)
	{
		Logger.debug(this, "processExec");
		CommandProcessor commandProcessor = new ExecuteItemsTask(versions.getOwnerName(), sessionContext.getStorage().getSerializer(),command);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
		// Flag 12 is set after the results are queued, for every command routed here, whatever
		// those results are.
		enableFlag(12);
	}

	private void processGet(TreeSourceC command)
	{
		Logger.debug(this, "processGet");
		CommandProcessor commandProcessor = new TreePerformTask(versions.getOwnerName(), sessionContext.getStorage().getSerializer(),command);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
	}

	private boolean authenticate(Command cmd)
	{
		// receive returns 0 when the command can be processed at once; any other code stops it,
		// unless the code is 213 and the buffered object is complete.
		ChunkedItemBuffer metrics = sessionContext.getMetrics();
		int ec = metrics.receive(cmd);
		
		if (ec == 0)
		{
			return true;
		}
		
		boolean statusReady = false;
		// Example: receive returns 213 and isComplete() is true, so the buffer is reset and the
		// command proceeds. A 213 with an incomplete buffer, or any other nonzero code, queues an
		// Alert carrying that code and the command is skipped.
		switch (ec)
		{
			case 213:
				statusReady = metrics.isComplete();
				if (statusReady) {
					// the object is whole: the next chunked command starts a new one
					metrics.reset();
				}
				break;
			default:
				statusReady = false;
		}
		
		if (!statusReady)
		{
			Alert alert = new Alert(idGenerator.nextMessageId(),
					false, null, ec, null);
			addCommands(new Alert[] { alert });
		}
		
		return statusReady;
	}
	
	private ProtocolConfig createSessionPackage(String xncFlag)
	{
		Target target = null;
		// A response URI in the received header, when present, replaces the target LocURI; the
		// LocName stays the received target's.
		if (versions.getRespUri() == null)
		{
			target = new Target(versions.getTarget().getLocUri(),
					versions.getTarget().getLocName());
		}
		else
		{
			target = new Target(versions.getRespUri(),
					versions.getTarget().getLocName());
		}
		Source source = new Source(versions.getSource().getLocUri(),
				versions.getSource().getLocName());
		
		// xncFlag fills the fourth ProtocolConfig position; the session id and session nonce are
		// taken from the received header.
		ProtocolConfig pack = new ProtocolConfig(getDtdVersion(),
				getProtocolVersion(), versions.getSessionId(), xncFlag,
				target, source, null, false, resolveCredential(),
				versions.getSessionNonce());
		return pack;
	}
	
	private void processSessionAbortAlert(Alert alert)
	{
		Logger.debug(this, "processSessionAbortAlert");
		// completeAuth also sets flag 7 when the body holds a 1223 alert.
		enableFlag(7);
	}
	
	private boolean isAuthFailure(SyncCommand cmd)
	{
		// Commands that are not Command instances, and sessions with no chunk buffer, count as not
		// failed and go straight on to dispatch.
		if (!(cmd instanceof Command))
	    {
			return false;
	    }
	    if (sessionContext.getMetrics() == null)
	    {
	      return false;
	    }
	    
	    return !authenticate((Command) cmd);
	}
	
	/**
	 * The reply is a status 200 that refers to the alert's CmdID and name.
	 */
	private void processMoreDataAlert(Alert command)
	{
		Logger.debug(this, "processMoreDataAlert");
		// The null first argument draws no id here; buildResponse gives every queued command a
		// value through setMsgId.
		BatchCommand alResp = DmCommandFactory.createAlCommand(null,
				versions.getOwnerName(), command.getCmdId().getValue(),
				command.getName(), null, 200);

		addCommands(new BatchCommand[] { alResp });
	}
	
	private void processUiAlert(Alert cmd)
	{
		Logger.debug(this, "processUiAlert");
		CommandProcessor commandProcessor = new AlertHandler(versions.getOwnerName(), sessionContext.getStorage().getSerializer(),cmd);
		commandProcessor.process();
		SyncCommand[] results = commandProcessor.getResults().toArray(new SyncCommand[0]);
		addCommands(results);
	}
	
	private BatchCommand createSyncHeader()
	  {
	    CommandData sentCmd = new CommandData(versions.getSource().getLocUri());
	    SourceRef rcvCmd = new SourceRef(versions.getTarget().getLocUri());
	    AuthHeader authHeader = createAuthHeader();
	    // Once the session context reports data sent the status is 212; before that it is the
	    // authenticator's authStatusCode.
	    int code = sessionContext.isDataSent() ? 212 : authStatusCode;
	    CommandItem[] items = (new CommandItem[0]);
	    
	    BatchCommand header = new BatchCommand(idGenerator.nextMessageId(), versions.getOwnerName(), "0", "SyncHdr", 
	    		new CommandData[] {sentCmd}, new SourceRef[] {rcvCmd}, null, authHeader,
	        new IntValue(String.valueOf(code)), items);
	    return header;
	  }
	
	private List<BatchCommand> createStatusList()
	{
		ArrayList<BatchCommand> result = new ArrayList<>();
		// Each non-header command in the received body gets one status carrying authStatusCode,
		// its CmdID and its name; header commands get none. Example: a header plus two other
		// commands yields two statuses, drawing ids n and n+1.
		for (SyncCommand bodyCmdt : this.responseMessage.getCommands())
		{
			if (!(bodyCmdt instanceof BatchCommand))
			{
				BatchCommand cmd = new BatchCommand(idGenerator.nextMessageId(),
						versions.getOwnerName(), bodyCmdt.getCmdId().getValue(),
						bodyCmdt.getName(), (CommandData) null, (SourceRef) null,
						(Cred) null, (AuthHeader) null, new IntValue(String.valueOf(authStatusCode)),
						new CommandItem[0]);
				result.add(cmd);
			}
		}
	    
		return result;
	}
	
	private AuthHeader createAuthHeader()
	{
		AuthHeader authHeader = null;
		// With flag 10 set the reply header has no AuthHeader. Otherwise the type is matched
		// ignoring case: MD5 and MAC take the current nonce, and an unknown type gives null.
		boolean resume = isFlagSet(10);
	    if (resume)
	    {
	    	return null;
	    }
	    if (this.expectedAuthType.equalsIgnoreCase("syncml:auth-basic"))
	    {
	    	authHeader = AuthHeader.createBasic();
	    }
	    else if (this.expectedAuthType.equalsIgnoreCase("syncml:auth-md5"))
	    {
	    	authHeader = AuthHeader.createMd5();
	    	authHeader.setNonce(this.nonce);
	    }
	    else if (this.expectedAuthType.equalsIgnoreCase("syncml:auth-MAC"))
	    {
	    	authHeader = AuthHeader.createMac();
	    	authHeader.setNonce(this.nonce);
	    }
	    return authHeader;
	}
	
	/**
	 * Flag 3 mirrors isLast(). When more messages follow, a 1222 Alert is queued first in
	 * pendingCommands.
	 */
	private void prepareInitAlert()
	{
		if (this.responseMessage.isLast())
	    {
			enableFlag(3);
	    }
		else
		{
			disableFlag(3);
		}

	    if (this.responseMessage.isLast())
	    {
	    	return;
	    }
	    Alert msg = new Alert(idGenerator.nextMessageId(), false, null, 1222,
	    		null);
	    addCommands(new SyncCommand[] { msg });
	}

	public MessageContext buildResponse(String respUri) throws DmException
	{
		ArrayList<SyncCommand> commandList = new ArrayList<>();
		// construct syncheader.
		BatchCommand syncHdr = createSyncHeader();
		commandList.add(syncHdr);
	    List<? extends SyncCommand> statusList = null;
	    
	    // Until authentication completes, only statuses are sent and pendingCommands is left out,
	    // including any 1222 alert that prepareInitAlert queued.
	    if (!isAuthComplete())
	    {
	    	statusList = createStatusList();
	    }
	    else 
	    {
	    	// Pending commands are renumbered in queue order, each taking the next generator value
	    	// after the one the header drew.
	    	for (int i = 0; i < this.pendingCommands.length; i++)
	    	{
	    		this.pendingCommands[i].setMsgId(idGenerator.nextMessageId());
	    	}
	    	// Arrays.asList wraps the array rather than copying it.
	    	statusList = Arrays.asList(this.pendingCommands);
	    }
	    commandList.addAll(statusList);
	    Logger.debug(this, "responseCommandList size:" + commandList.size());
	    
	    ArrayList<SyncCommand> responseCommandList = commandList;
	    ResponseMessage sessionBody = wrapCommands(responseCommandList);
		
	    ProtocolConfig pkg = createSessionPackage(respUri);
		// A CommandException from building the message is rethrown as a DmException, with the
		// original kept as cause.
		try
		{
			MessageContext sessionResp = new MessageContext(pkg, sessionBody);
			
			return sessionResp;
		}
		catch (CommandException e)
		{
			throw new DmException("Unexpected error", e);
		}
	}
	
	@Override
	public void performAuth() throws DmException
	{
		// Each validator checks one received header field; if one throws, the later checks are
		// skipped and the exception reaches the caller.
		SyncmlValidator.validateMessageId(versions.getMessageId());
		SyncmlValidator.validateSessionId(versions.getSessionId());
		SyncmlValidator.validateSource(versions.getSource());
		SyncmlValidator.validateTarget(versions.getTarget());
		SyncmlValidator.validateDtdVersion(versions.getDtdVersion());
		SyncmlValidator.validateProtocolVersion(versions.getProtocolVersion());
	}
	
	public void addCommands(SyncCommand[] addCommands)
	{
		// Replaces the queue with its concatenation with the new commands; buildResponse later
		// renumbers and sends the result.
		this.pendingCommands =  (SyncCommand[]) ArrayUtil.concat(this.pendingCommands, addCommands, SyncCommand.class);
	}
	
	@Override
	public void completeAuth()
	{
		ArrayList<SyncCommand> body = responseMessage.getCommands();
		
		// Only Alerts are scanned; the first with code 1223 sets flag 7 and stops the loop.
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
	    
		// Flag 11 is set when every status in the body is OK, and is not cleared here.
		if (DmCommandFactory.allStatusOk(responseMessage.getCommands())) {
			Logger.debug(this, "Session end required");
			enableFlag(11);
		}

	}

	public void createDefaultCredential() throws DmException
	{
		// Only handles the status of the received message; the auth steps and command processing
		// run in isServerAuthDone.
		handleResponseStatus();
	}
	
	/**
	 * initAuth and handleAuthResponse run before processActions, because processActions acts only
	 * when isAuthComplete() holds by then.
	 */
	public void isServerAuthDone() throws DmException
	{
		initAuth();
		handleAuthResponse();
		processActions();
	}
	
	public void processActions() 
	{
		// Binding the generator first lets prepareInitAlert and authenticate draw ids from the
		// session statistics.
		setIdGenerator(this.sessionContext.getStatistics());
		// prepareInitAlert runs even when authentication failed, so flag 3 is still set before
		// buildResponse reads it.
		prepareInitAlert();
		
        if (this.isAuthComplete() == false) {
            Logger.error(this, "processActions: authenticate failed");
            return;
        }
        Logger.debug(this, "===============processActions start===============");
        ArrayList<SyncCommand> body = responseMessage.getCommands();
        SyncCommand[] commands = (SyncCommand[])(body.toArray(new SyncCommand[0]));
        
        Logger.info(this, "Server response contains " + commands.length + " commands");

        // Commands are dispatched in message order, so their results reach pendingCommands in that
        // order.
        for (int i = 0; i < commands.length; i++)
        {
            dispatchCommand(commands[i]);
        }
        Logger.debug(this, "===============processActions end  ===============");
        
	}
}
