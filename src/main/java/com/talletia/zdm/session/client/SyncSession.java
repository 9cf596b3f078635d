/*
 * Runs the client side of a SyncML device-management session over the inherited transport, as a
 * loop of numbered states in runStateMachine. The init state builds the first package, encodes it
 * as XML or WBXML according to the encode_wbxml_msg setting, and posts it. The send state then
 * parses the reply, handles authentication and posts the answer. The management state handles each
 * further server message and posts replies until an abort or end is seen, and the terminate state
 * clears the nonce and flags, persists the session and notifies the listener. requestData and
 * responseData carry the bytes between steps: each post fills responseData and responseMac, and
 * handlers that build a reply overwrite requestData for the next post.
 */
package com.talletia.zdm.session.client;

import com.talletia.zdm.util.log.Logger;
import com.talletia.zdm.auth.DigestTools;
import com.talletia.zdm.command.DmException;
import com.talletia.zdm.sync.session.ClientInitHandler;
import com.talletia.zdm.sync.session.SessionPackageBuilder;
import com.talletia.zdm.sync.session.SyncResponseHandler;
import com.talletia.zdm.session.AbstractSession;
import com.talletia.zdm.session.SessionContext;
import com.talletia.zdm.util.ByteUtil;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.MacAuthInfo;
import com.talletia.zdm.syncml.model.MessageContext;
import com.talletia.zdm.protocol.syncml.parser.MessageParser;
import com.talletia.zdm.c.c.syncml.SyncMLWriter;
import com.talletia.zdm.c.proxy.HttpException;
import com.talletia.zdm.protocol.wbxml.WbxmlDecoder;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;

public class SyncSession extends AbstractSession
{

    /**
     * The last encoded outgoing message; sendPostMessage posts it and computes its MAC.
     */
    private byte[] requestData;
    /**
     * The body returned by the last post; it is parsed at the start of the next send or management
     * step.
     */
    private byte[] responseData;
    /**
     * Taken from the last parsed header that carried a nonce, passed to the transport before each
     * post, and cleared when the session is destroyed.
     */
    private String serverNonce;
    /**
     * The x-syncml-hmac header of the last response, or null when the response had none.
     */
    private String responseMac;
    private int state;
    private boolean authenticated;
    /**
     * volatile, so a write from pause() made on another thread is visible to the state loop.
     */
    private volatile boolean sessionAborted;
    private boolean sessionEnded;
    /**
     * Selects WBXML or XML for encoding, parsing, logging and content type.
     */
    private boolean useWbxml;

    public SyncSession(SessionContext sessionContext)
    {
        super(sessionContext);
    }

    /**
     * There are three outcomes. If the client is authorized, the session is marked authenticated
     * and either ends on command 11 or runs the server's actions and encodes a reply. If
     * authentication failed and command 11 is present, the session ends. Otherwise it aborts on
     * command 7, or encodes the init handler's reply.
     */
    private void processAuthMessage(MessageContext syncmlMessageContext) throws DmException, IOException
    {
        ClientInitHandler clientInitHandler = new ClientInitHandler(context, syncmlMessageContext);
        clientInitHandler.createDefaultCredential();
        SyncResponseHandler syncActionHandler = new SyncResponseHandler(context, syncmlMessageContext);
        if (clientInitHandler.isAuthorized())
        {
            setAuthenticated(true);
            Logger.debug(this, "auth data is ok,process action message");

            if (clientInitHandler.hasCommand(11))
            {
                setSessionEnded(true);
            }
            else
            {
                syncActionHandler.processActions();
                // The reply is built for the queue's current entry.
                MessageContext request = syncActionHandler.buildResponse(context.getQueue().current());
                requestData = SyncMLWriter.toBytes(request, useWbxml);

                Logger.debug(this, "request:\n");
                traceXml(requestData, request);
            }
        }
        else if (clientInitHandler.isAuthFailed() && clientInitHandler.hasCommand(11))
        {
            setSessionEnded(true);
        }
        else
        {
            if (syncActionHandler.hasCommand(7))
            {
                Logger.debug(this, "action setSessionAborted ");
                syncActionHandler.createDefaultCredential();
                // requestData is left unchanged here, and handleSendState moves to terminate
                // without posting.
                setSessionAborted(true);
                return;
            }

            MessageContext request = clientInitHandler.buildResponse(context.getQueue().current());
            requestData = SyncMLWriter.toBytes(request, useWbxml);

            Logger.debug(this, "request:\n");
            traceXml(requestData, request);
        }
    }

    /**
     * Decodes WBXML to text for logging only; every exception is caught, and the raw bytes are
     * then logged as hex and as text, so callers never see a failure.
     */
    private void traceXml(byte[] xmlData, MessageContext mgntMsg)
    {
        try
        {
            String sendDataStr = null;
            if (useWbxml)
            {
                sendDataStr = WbxmlDecoder.decode(xmlData, "UTF-8");
            }
            else
            {
                // Uses the platform default charset.
                sendDataStr = new String(xmlData);
            }

            Logger.debug(this, "xml data:\n" + sendDataStr);
        }
        catch (Exception ex)
        {
            Logger.errorWithThrowable(this, "traceSession:Exceptionn", ex);
            Logger.error(this, "send data hex:\n" + ByteUtil.bytesToHex(xmlData));
            Logger.error(this, "send data bin:\n" + new String(xmlData));
        }
    }

    private void setState(int i)
    {
        state = i;
    }

    /**
     * Does nothing when the response had no MAC header; any algorithm other than MD5 raises
     * IllegalArgumentException, which the state handlers do not catch because they handle only
     * parse, I/O and DmException.
     */
    private void verifyResponseMac(MessageContext mgmtMsgContext)
    {
        if (responseMac == null)
        {
            return;
        }
        Logger.debug(this, "response hmac value: " + responseMac);
        MacAuthInfo macAuthInfo = new MacAuthInfo(responseMac);
        String macAlg = macAuthInfo.getAlgorithm();
        if (!"MD5".equals(macAlg))
        {
            throw new IllegalArgumentException("Algorithm '" + macAlg + "' isn't supported using hmac");
        }

        String mac = null;
        try
        {
            // Computes an MD5 digest over the raw response bytes with the server username,
            // password and nonce from storage, and places it as a Cred in the parsed header so
            // that later handlers see it.
            mac = DigestTools.computeDigestWithCredentials("MD5", responseData, context.getStorage().getServerUsername(), context.getStorage()
                .getServerPassword(), context.getStorage().getServerNonce());
        }
        catch (NoSuchAlgorithmException ex)
        {
            Logger.errorWithThrowable(this, "calculateMac", ex);
        }

        macAuthInfo.setMac(mac == null ? "" : mac);
        Cred cred = new Cred(macAuthInfo);
        mgmtMsgContext.getHeader().setCred(cred);
    }

    private void storeNonce(MessageContext mgmtMsgContext)
    {
        if (mgmtMsgContext == null)
        {
            return;
        }

        // An empty nonce keeps the previously stored one.
        if (!mgmtMsgContext.getHeader().isNonceEmpty())
        {
            serverNonce = mgmtMsgContext.getHeader().getNonce();
        }
    }

    private void setAuthenticated(boolean flag)
    {
        authenticated = flag;
    }

    private void setSessionAborted(boolean flag)
    {
        sessionAborted = flag;
    }

    private void setSessionEnded(boolean flag)
    {
        sessionEnded = flag;
    }

    /**
     * Clears the nonce and the context flags before persisting, so the saved session starts fresh,
     * and tells the listener last.
     */
    private void processDestroySession()
    {
        Logger.debug(this, "processDestroySessioning");
        serverNonce = null;
        context.setDataReceived(false);
        context.setDataSent(false);
        context.setChallenged(false);
        context.persistSession();
        sessionListener.onSessionEnd();
    }

    private void tickSession()
    {
        // Runs at the top of every loop iteration, before the state is dispatched.
        context.reset();
    }

    private String getContentType()
    {
        return !useWbxml ? "application/vnd.syncml.dm+xml" : "application/vnd.syncml.dm+wbxml";
    }

    /**
     * Computes an MD5 digest over requestData with the client username, password and nonce; for
     * example, username "dev1" and digest "abc" give algorithm=MD5, username="dev1", mac=abc.
     */
    private String buildMacHeader()
    {
        String macHeader = null;
        try
        {
            macHeader = DigestTools.computeDigestWithCredentials("MD5", requestData, context.getStorage().getUsername(), context.getStorage()
                .getPassword(), context.getStorage().getNonce());
        }
        catch (NoSuchAlgorithmException ex)
        {
            Logger.errorWithThrowable(this, "calculateMac", ex);
        }

        // A failed digest still yields a header, with an empty mac value.
        if (macHeader == null)
            macHeader = "";
        StringBuffer mac = new StringBuffer("algorithm=");
        mac.append("MD5").append(", username=\"").append(context.getStorage().getUsername()).append("\", mac=").append(macHeader);
        return mac.toString();
    }

    private boolean isSessionAborted()
    {
        return sessionAborted;
    }

    private boolean isSessionEnded()
    {
        return sessionEnded;
    }

    /**
     * Reports the transport's response code to the listener and moves to state 3; it returns false
     * so that the loop continues into terminate.
     */
    protected boolean handleSessionException(Exception ex)
    {
        Logger.errorWithThrowable(this, "handleSessionException:", ex);
        int responseCode = transport.getResponseCode();
        Logger.error(this, "responseCode : " + responseCode);
        try
        {
            // responseData can be null here, for example when the first post fails; the resulting
            // exception is swallowed.
            Logger.debug(this, "response: \n" + new String(responseData));
        }
        catch (Exception ee)
        {
        }

        sessionListener.onSessionError(responseCode);
        setState(3);
        return false;
    }

    @Override
    public void notifyUserResponse(boolean z)
    {
        // The argument is ignored.
        markBlocked();
    }

    public void setWbxmlEnabled(boolean useWbxml)
    {
        this.useWbxml = useWbxml;
        // The context's server-initiated flag is set to the same value as the WBXML flag.
        context.setServerInitiated(useWbxml);
    }

    @Override
    public void run3()
    {
        runStateMachine();
    }

    @Override
    public void resume()
    {
        unblock();
    }

    @Override
    public void pause()
    {
        // Only sets the abort flag, which is acted on after the current response has been
        // processed.
        setSessionAborted(true);
    }

    /**
     * Repeats until a handler returns true, which happens only in terminate or for an unknown
     * state, or until isBlocked reports true; the error paths return false so that terminate still
     * runs.
     */
    protected void runStateMachine()
    {
        boolean flag = false;
        do
        {
            tickSession();

            Logger.debug(this, "currentState(" + state + ")");
            // states: 0 init, 1 send, 2 management, 3 terminate
            switch (state)
            {
            // An unknown state is reset to init, and the loop stops.
            default:
                setState(0);
                flag = true;
                break;
            case 0:
                flag = handleInitState();
                break;
            case 1:
                flag = handleSendState();
                break;
            case 2:
                flag = handleManagementState();
                break;
            case 3:
                flag = handleTerminateState();
                break;
            }
        }
        while (!flag && !isBlocked());
    }

    /**
     * Posts the first package and moves to state 1; an IOException goes to handleSessionException.
     */
    protected boolean handleInitState()
    {
        boolean flag;
        try
        {
            prepareRequest();
            sendPostMessage();
            flag = false;
            setState(1);
        }
        catch (IOException ex)
        {
            flag = handleSessionException(ex);
        }
        return flag;
    }

    protected boolean handleSendState()
    {
        boolean flag;
        try
        {
            processResponse();
            // If the session was aborted or ended during authentication, it goes straight to
            // terminate without posting; otherwise the reply is posted and the session moves to
            // state 2.
            if (isSessionAborted() || isSessionEnded())
            {
                Logger.debug(this, "moveTo DmSessionState.DM_SESSION_STATE_TERM ");
                setState(3);
            }
            else
            {
                Logger.debug(this, "performPostMessage ");
                sendPostMessage();
                setState(2);
            }
            flag = false;
        }
        catch (XmlPullParserException ex)
        {
            flag = handleSessionException(ex);
        }
        catch (IOException ex)
        {
            flag = handleSessionException(ex);
        }
        catch (DmException ex)
        {
            flag = handleSessionException(ex);
        }
        return flag;
    }

    protected boolean handleManagementState()
    {
        boolean flag;
        try
        {
            Logger.debug(this, "=================== processManagementMessage start  ===================");
            Logger.debug(this, "isSessionEnded is " + sessionEnded);
            processManagementResponse();
            Logger.debug(this, "=================== processManagementMessage end    ===================");
            // The session stays in state 2, posting once per server message, until an abort or end
            // flag is set.
            if (isSessionAborted() || isSessionEnded())
            {
                Logger.debug(this, "moveTo DmSessionState.DM_SESSION_STATE_TERM ");
                setState(3);
            }
            else
            {
                Logger.debug(this, "performPostMessage ");
                sendPostMessage();
            }
            flag = false;
        }
        catch (XmlPullParserException ex)
        {
            flag = handleSessionException(ex);
        }
        catch (IOException ex)
        {
            flag = handleSessionException(ex);
        }
        catch (DmException ex)
        {
            flag = handleSessionException(ex);
        }
        return flag;
    }

    protected boolean handleTerminateState()
    {
        processDestroySession();
        // Resetting to init means the next run starts from a fresh package.
        setState(0);
        return true;
    }

    protected void sendPostMessage() throws HttpException
    {
        Hashtable headers = new Hashtable();
        // A MAC header is added only for auth type syncml:auth-MAC (compared ignoring case);
        // getAuthType must not return null.
        if (context.getAuthType().equalsIgnoreCase("syncml:auth-MAC"))
        {
            headers.put("x-syncml-hmac", buildMacHeader());
        }
        // Accept lists the active content type and then the wildcard.
        headers.put("Accept", getContentType() + ", */*");
        if (serverNonce != null)
        {
            transport.setServerNonce(serverNonce);
        }
        transport.setHeaders(headers);
        transport.setContentType(getContentType());
        responseData = transport.post(requestData);
        // Overwritten on every post, so it always belongs to the current responseData.
        responseMac = transport.getHeader("x-syncml-hmac");
    }

    protected void prepareRequest()
            throws IOException
    {
        // The WBXML setting is read again each time a session starts, with false as the default.
        setWbxmlEnabled(configuration.getBoolean("encode_wbxml_msg", false));

        SessionPackageBuilder packageBuilder = new SessionPackageBuilder(context);
        Logger.debug(this, "+++++++++++++++++++ prepare Request SyncML ++++++++++++++++++++");
        MessageContext syncmlRequestMessage = packageBuilder.buildRequest();
        Logger.debug(this, "------------------- prepare Request SyncML --------------------");
        requestData = SyncMLWriter.toBytes(syncmlRequestMessage, useWbxml);

        Logger.debug(this, "request:\n");
        traceXml(requestData, syncmlRequestMessage);
    }

    protected void processResponse() throws DmException, IOException, XmlPullParserException
    {
        MessageContext mgmtMsgContext = MessageParser.parse(responseData, useWbxml);
        Logger.debug(this, "response:\n");
        traceXml(responseData, mgmtMsgContext);
        // The nonce is stored before the MAC step; verifyResponseMac reads its nonce from storage,
        // not from serverNonce.
        storeNonce(mgmtMsgContext);
        verifyResponseMac(mgmtMsgContext);
        processAuthMessage(mgmtMsgContext);
    }

    protected void processManagementResponse() throws DmException, IOException, XmlPullParserException
    {

        MessageContext mgmtMsgContext = MessageParser.parse(responseData, useWbxml);
        Logger.debug(this, "response:\n");
        traceXml(responseData, mgmtMsgContext);
        storeNonce(mgmtMsgContext);
        verifyResponseMac(mgmtMsgContext);
        SyncResponseHandler syncActionHandler = new SyncResponseHandler(context, mgmtMsgContext);
        // Command 7 takes precedence over command 11; in both cases no reply is built and
        // requestData stays as it was.
        if (syncActionHandler.hasCommand(7))
        {
            Logger.debug(this, "setSessionAborted ");
            syncActionHandler.createDefaultCredential();
            setSessionAborted(true);
        }
        else if (syncActionHandler.hasCommand(11))
        {
            Logger.debug(this, "setSessionEnded ");
            syncActionHandler.createDefaultCredential();
            setSessionEnded(true);
        }
        else
        {
            syncActionHandler.isServerAuthDone();

            MessageContext request = syncActionHandler.buildResponse(context.getQueue().current());
            requestData = SyncMLWriter.toBytes(request, useWbxml);
            Logger.debug(this, "request:\n");
            traceXml(requestData, request);
            // Command 12 sets the inherited finished flag, but the reply built above is still
            // posted by handleManagementState.
            if (syncActionHandler.hasCommand(12))
            {
                finished = true;
            }
        }
    }
}
