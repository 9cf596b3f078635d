/*
 * Runs authentication in both directions for a message exchange, as SyncML auth types (basic, md5,
 * MAC) named in the code. Subclasses implement performAuth and completeAuth, which run calls in
 * that order, and use the protected helpers. initAuth checks the credential carried in the
 * incoming protocol config and records a server-side state and status code. handleAuthResponse
 * reads the response's header status, stores any next nonce, and either prepares a credential for
 * a 401/407 challenge or records acceptance. The session context's storage and its data-sent,
 * data-received and challenged marks are shared state that keep the done checks true in later
 * messages.
 */
package com.talletia.zdm.sync.auth;

import com.talletia.zdm.auth.Authenticator;
import com.talletia.zdm.auth.DigestTools;
import com.talletia.zdm.session.SessionContext;
import com.talletia.zdm.command.DmCommandFactory;
import com.talletia.zdm.command.DmException;
import com.talletia.zdm.util.id.Base64;
import com.talletia.zdm.util.id.IdManager;
import com.talletia.zdm.syncml.model.AuthInfo;
import com.talletia.zdm.syncml.model.AuthHeader;
import com.talletia.zdm.syncml.model.AuthMeta;
import com.talletia.zdm.syncml.model.BatchCommand;
import com.talletia.zdm.syncml.model.Cred;
import com.talletia.zdm.syncml.model.MessageContext;
import com.talletia.zdm.syncml.model.Nonce;
import com.talletia.zdm.syncml.model.ProtocolConfig;
import com.talletia.zdm.syncml.model.ProtocolVersion;
import com.talletia.zdm.syncml.model.ResponseMessage;
import com.talletia.zdm.syncml.model.VerDtd;
import com.talletia.zdm.util.log.Logger;

/**
 * Tracks two directions. serverAuthState covers credentials received and checked here: 2 means
 * none was given (407), 3 rejected (401), 4 HMAC accepted (200), 5 other type accepted (212).
 * clientAuthState follows the server's header status: 32 challenged with a new credential
 * prepared, 4 accepted (200), 5 accepted (212). Both states start at 1; clientAuthState starts at
 * 32 once a challenge was answered in this session, so a second one is refused.
 */
public abstract class AbstractAuthenticator
{
  /**
   * Supplies the incoming credential and the DTD and protocol versions; it stays null when the
   * constructor gets no message context, so initAuth and the version getters need one.
   */
  protected ProtocolConfig versions = null;
  /**
   * Response whose header status handleResponseStatus and handleAuthResponse inspect; null without
   * a message context.
   */
  protected ResponseMessage responseMessage = null;
  protected SessionContext sessionContext = null;

  /**
   * Auth type the session expects incoming credentials to use; authenticateWith answers 401 when a
   * credential's type differs from it, compared ignoring case.
   */
  protected String expectedAuthType = null;
  /**
   * Auth type this side is configured to send; handleAuthResponse compares the server's challenge
   * type against it.
   */
  protected String configuredAuthType = null;
  protected Nonce nonce = null;
  /**
   * Stays -1 until initAuth or authenticateWith decides on 407, 401, 200 or 212.
   */
  protected int authStatusCode = -1;
  /**
   * Credential built from a 401/407 challenge; resolveCredential returns it, or makes a default
   * one while it is null.
   */
  protected Cred credential = null;
  protected IdManager idGenerator = null;


  private Authenticator authenticator = null;
  /**
   * Thirteen flags, indices 0 to 12, read through isFlagSet and hasCommand; setFlag also accepts
   * -2 and -1 as group selectors.
   */
  private boolean[] flags = new boolean[13];
  private long elapsedTime = 0L;

  /** 收到服务器发出的认证请求的状态,1为开始 */
  private int serverAuthState;

  /** 发送给服务器的认证请求的状态,1为开始 */
  private int clientAuthState;

  public AbstractAuthenticator(SessionContext sessionContext, MessageContext paramMessageContext)
  {
    if (paramMessageContext != null)
    {
      versions = paramMessageContext.getProtocolConfig();
      responseMessage = paramMessageContext.getResponseMessage();
    }

    if (sessionContext == null) {
      throw new NullPointerException("sessionContext cannot be null");
      }


    this.sessionContext = sessionContext;
    this.authenticator = sessionContext.getAuthenticator();
    this.expectedAuthType = sessionContext.getStorage().getServerAuthType();
    this.configuredAuthType = sessionContext.getStorage().getClientAuthType();

    this.serverAuthState = 1;
    // A session that already answered a challenge starts at 32, so handleAuthResponse throws on a
    // further challenge of the configured type.
    this.clientAuthState = sessionContext.isChallenged() ? 32 : 1;

    // Registering the expected type with the authenticator lets isAuthTypeAllowed accept
    // credentials of that type.
    this.authenticator.appendAuthType(this.expectedAuthType);
  }

  /**
   * 尝试去得到一个nonce值以保证安全性
   * 从头部状态命令里来。
   * @param paramAuthHeader 头部状态命令
   */
  private void applyAuthHeader(AuthHeader paramAuthHeader) {
    if (paramAuthHeader == null) {
      return;
    }

    // Only md5 and MAC headers are read for a nonce; this type match is exact and case-sensitive,
    // unlike the ignore-case checks elsewhere.
    if ((!"syncml:auth-md5".equals(paramAuthHeader.getType())) && (!"syncml:auth-MAC".equals(paramAuthHeader.getType())))
    {
      return;
    }

    Nonce nonce = paramAuthHeader.getNextNonce();
    if (nonce != null)
    {
      // The next nonce arrives Base64-encoded; the decoded value becomes the client nonce that
      // createDefaultCredential feeds into the md5 digest.
      this.sessionContext.getStorage().setClientNonce(Base64.decode(nonce.getValue()));
    }
  }

  private boolean isAuthTypeAllowed(Cred cred) {
    String str = this.authenticator.getAuthTypes();

    if (cred == null) {
      return false;
    }

    // Substring match against the authenticator's registered types string, so any type text
    // contained in it counts as allowed.
    return str.indexOf(cred.getType()) != -1;
  }

  /**
   * 使用session合约给出的认证细节以创建一个默认凭证
   *
   * @return 凭证
   */
  private Cred createDefaultCredential() {
    String configuredAuthType = this.sessionContext.getStorage().getClientAuthType();
    // User name and password are joined with a colon, for example "u" and "p" give "u:p"; basic
    // sends this text, md5 digests it.
    String str2 = this.sessionContext.getStorage().getUsername() + ":" + this.sessionContext.getStorage().getPassword();
    Cred local = null;
    if (configuredAuthType.equalsIgnoreCase("syncml:auth-basic")) {
      local = new Cred(new AuthInfo(configuredAuthType, str2, true));
    }else if (configuredAuthType.equalsIgnoreCase("syncml:auth-md5")) {
      // Digest of the name:password text combined with the client nonce last received in a
      // header's next nonce.
      String str3 = DigestTools.computeSimpleDigest(str2, this.sessionContext.getStorage().getClientNonce());
      AuthMeta authMeta = new AuthMeta();
      authMeta.setType(configuredAuthType);
      authMeta.setNonce((Nonce) null);
      local = new Cred(new AuthInfo(authMeta, str3));
    }
    // Any configured type other than basic or md5 yields null.
    return local;
  }

  private boolean authenticateWith(Cred cred)
  {
      String realm = this.sessionContext.getStorage().getRealm();
      String contact =this.sessionContext.getStorage().getContact();


    // A fresh nonce is issued before the credential is checked, so it is replaced even when
    // authentication fails; initAuth has already copied the previous server nonce into the
    // credential's meta.
    generateNonce(cred);
    if (cred == null) {
      this.serverAuthState = 2;
      this.authStatusCode = 407;
      return false;
    }

    // A type that differs from the expected one is rejected as 401 without asking the
    // authenticator.
    if (!cred.getType().equalsIgnoreCase(this.expectedAuthType)) {
      this.serverAuthState = 3;
      this.authStatusCode = 401;
      return false;
    }

    if (this.authenticator.authenticate(cred, realm, contact)) {
      Logger.debug(this, "security.authenticate success");
      // MAC success gives 200 and state 4; any other accepted type gives 212 and state 5 and marks
      // data sent, which keeps isServerAuthDone true afterwards through isSessionReady.
      if (cred.getType().equalsIgnoreCase("syncml:auth-MAC")) {
        Logger.debug(this, "authenticate hmac");
        this.serverAuthState = 4;
        this.authStatusCode = 200;
      } else {
        Logger.debug(this, "authenticate not hmac");
        this.serverAuthState = 5;
        this.authStatusCode = 212;

        this.sessionContext.setDataSent(true);
      }
      Logger.debug(this, "authorizedStatusCode = " + this.authStatusCode);
      return true;
    }

    Logger.debug(this, "security.authenticate fail");
    this.serverAuthState = 3;
    this.authStatusCode = 401;

    return false;
  }


  /**
   * 为md5或HMAC认证类型生成一个新的nonce值
   * @param cred 凭证
   */
  private void generateNonce(Cred cred) {
    if (cred == null) {
      return;
    }
    String str = cred.getType();

    if ((str.equalsIgnoreCase("syncml:auth-md5")) || (str.equalsIgnoreCase("syncml:auth-MAC"))) {
      // The new nonce is kept both in this object and as the storage's server nonce, which
      // initAuth later puts into the next md5 or MAC credential.
      Nonce newNonce = DmCommandFactory.createBlankCommand();
      setNonce(newNonce);
      this.sessionContext.getStorage().setServerNonce(newNonce.getValue());
    }
  }

  private boolean isServerAuthDone()
  {
    // Done once a credential was accepted here, or once an earlier 212 acceptance marked the
    // session's data as sent.
    return (this.serverAuthState == 4) || (this.serverAuthState == 5) ||  isSessionReady();
  }


  public abstract void performAuth() throws DmException;

  public void enableFlag(int index)
{
  setFlag(index, true);
}


    public void setFlag(int index, boolean value)
    {
        // -2 sets indices 0, 1 and 2 together; -1 sets all 13; any other value sets that single
        // index and must lie in 0 to 12.
        switch (index)
        {
            case -2:
                boolean[] flagsA = this.flags;
                boolean[] flagsB = this.flags;

                this.flags[2] = value;
                flagsB[1] = value;
                flagsA[0] = value;
            break;
            case -1:
            for (int i = 0; i < 13; i++)
                this.flags[i] = value;
            break;
            default:
            this.flags[index] = value;
        }
    }

  public void setIdGenerator(IdManager idGenerator)
  {
    if (idGenerator == null)
    {
      throw new NullPointerException("idGenerator cannot be null");
    }
    this.idGenerator = idGenerator;
  }

  public void setNonce(Nonce nonce) {
    this.nonce = nonce;
  }

  public void setCredential(Cred cred) {
    this.credential = cred;
  }

  public abstract void completeAuth();

  public void disableFlag(int index)
{
  setFlag(index, false);
}


  public boolean isFlagSet(int index) {
    return this.flags[index];
  }

  public VerDtd getDtdVersion() {
    return this.versions.getDtdVersion();
  }

  public ProtocolVersion getProtocolVersion() {
    return this.versions.getProtocolVersion();
  }

  /**
   * performAuth must run before completeAuth; an exception from performAuth skips completeAuth.
   */
  public void run() throws DmException {
    performAuth();
    completeAuth();
  }

  /**
   * Requires both directions: the incoming credential accepted here and the server's acceptance of
   * ours.
   */
  public boolean isAuthComplete() { return isServerAuthDone() && isClientAuthDone();
  }

  public boolean hasCommand(int index) {
    return isFlagSet(index);
  }

  public boolean isAuthorized() {
    return isAuthComplete();
  }

  /** The server's credentials were missing or rejected (a challenge of ours is answered). */
  public boolean isAuthFailed() {
    // States 2 and 3 come only from a missing or rejected incoming credential; the starting state
    // 1 does not count as failed.
    return this.serverAuthState == 2 || this.serverAuthState == 3;
  }

  /**
   * 处理response message里头部状态中的认证信息
   * @throws DmException 当头部状态或其状态码缺失时
   */
  protected void handleResponseStatus() throws DmException {
    int i;
    // Unlike handleAuthResponse, this only validates the header status and stores any next nonce,
    // leaving clientAuthState unchanged.
    BatchCommand batchCommand = DmCommandFactory.findBatchCommand(this.responseMessage);
    if (batchCommand == null) {
      Logger.error(this, "the header status is missing");
      throw new DmException("Unable to authenticate to the server");
    }

    i = batchCommand.getStatusCode();
    if (i == -1) {
      Logger.error(this, "the header status code is missing");
      throw new DmException("Unable to authenticate to the server");
    }
    applyAuthHeader(batchCommand.getChallenge());
  }

  protected void initAuth() {
    // The credential checked here is the one carried in the incoming message.
    Cred cred = this.versions.getCredential();

    if (cred == null) {
      Logger.error(this, "INVALID CREDENTIALS - Invalid credential error");
      this.serverAuthState = 2;
      this.authStatusCode = 407;
      return;
    }

    // An unregistered type returns without touching serverAuthState or authStatusCode, so both
    // keep their previous values.
    if (!isAuthTypeAllowed(cred)) {
      Logger.error(this, "the server uses an unsupported authentication typek " + cred.getType());
      return;
    }

    // For md5 and MAC the credential must be checked against the server nonce issued earlier by
    // generateNonce, so that nonce is set into its meta before authenticating.
    if ((cred.getType().equalsIgnoreCase("syncml:auth-md5")) || (cred.getType().equalsIgnoreCase("syncml:auth-MAC")))

    {
      Logger.info(this, "AUTH_TYPE_MD5 || AUTH_TYPE_HMAC ,so get Nonce from server");
      Nonce nonce = new Nonce(this.sessionContext.getStorage().getServerNonce());
      cred.getMeta().setNonce(nonce);
    }

    authenticateWith(cred);
    Logger.debug("serverAuthenticationState = " + this.serverAuthState);
  }

  /**
   * 处理从server发过来的response message 包括header中status和credential
   * @throws DmException 无法向服务器认证时
   */
  protected void handleAuthResponse() throws DmException {
    BatchCommand batchCommand = DmCommandFactory.findBatchCommand(this.responseMessage);

    if (batchCommand == null) {
      Logger.error(this, "the header status is missing");
      throw new DmException("Unable to authenticate to the server");
    }

    int i = batchCommand.getStatusCode();
    if (i == -1) {
      Logger.error(this, "the header status code is missing");
      throw new DmException("Unable to authenticate to the server");
    }

    AuthHeader authHeader =  batchCommand.getChallenge();
    applyAuthHeader(authHeader);
    // 401 and 407 are challenges, 212 and 200 are acceptances, and any other code aborts.
    switch (i) {
      //认证请求
      case 401:
      case 407:

          // A challenge without an auth header marks the state as challenged but prepares no
          // credential.
          if(authHeader==null){
              Logger.error("the server required credential is null");
              this.clientAuthState=32;
              return;
          }
          String str=authHeader.getType();
          Logger.debug(this, "Authenticate from server is " + str);
          // The challenge type is stored on the context. resolveCredential reads it back to
          // choose a credential.
          this.sessionContext.setAuthType(str);
          // A basic challenge while basic is the configured type is not answered again but aborts.
          if((this.configuredAuthType.equalsIgnoreCase("syncml:auth-basic"))&&(str.equalsIgnoreCase("syncml:auth-basic"))){
              throw new DmException("Unable to authenticate to the server");
          }

          // A challenge of the configured type is answered only while clientAuthState is still 1,
          // that is, not already challenged in this session; otherwise it throws.
          if (str.equalsIgnoreCase(this.configuredAuthType))
          {
              if((!str.equalsIgnoreCase(this.configuredAuthType))||(this.clientAuthState!=1)){
                  throw new DmException("Unable to authenticate to the server");
              }


          }

          // The new credential follows the challenge header and the stored user name and password;
          // marking the session challenged makes the next authenticator start at 32.
          setCredential(DmCommandFactory.createAuthCredentials(authHeader, this.sessionContext.getStorage().getUsername(), this.sessionContext.getStorage().getPassword()));
          this.clientAuthState = 32;
          this.sessionContext.setChallenged(true);
        break;
        case 212:
            //认证成功
            Logger.debug("Server logged the client(code 212)");
            this.clientAuthState=5;
            // Marking data received keeps isClientAuthDone true in later messages through
            // isSessionEnded.
            this.sessionContext.setDataReceived(true);
        break;
        case 200:    //已经认证成功
            Logger.debug("Server auhenticated the client (code 200)");
            this.clientAuthState = 4;
        break;
        default:
            Logger.error(this, "unexpected header status code " + i);
            throw new DmException("Unable to authenticate to the server");
      }

      Logger.debug("clientAuthenticationState = " + this.clientAuthState);
    }

  protected Cred resolveCredential()
  {
    String str = this.sessionContext.getAuthType();
    // The type read here is the challenge type stored by handleAuthResponse; a MAC challenge
    // yields no credential from this method.
    if (str.equalsIgnoreCase("syncml:auth-MAC")) {
      Logger.error(this, "Cred is null");
      return null;
    }

    // Without a credential built from a challenge, one is made from the configured type, user
    // name, password and client nonce.
    if (this.credential == null) {
      return createDefaultCredential();
    }

    return this.credential;
  }

  protected boolean isSessionReady()
  {
    return this.sessionContext.isDataSent();
  }

  protected boolean isSessionEnded()
  {
    return this.sessionContext.isDataReceived();
  }

  public boolean isClientAuthDone()
  {
    // Done once the server answered 200 or 212, or once an earlier 212 marked the session's data
    // as received.
    return (this.clientAuthState == 4) ||(this.clientAuthState == 5) ||  isSessionEnded();
  }
}
