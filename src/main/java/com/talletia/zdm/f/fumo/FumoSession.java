/*
 * Runs a firmware update as a phase state machine. run3 loads the tree configuration, registers
 * the listener and builds the HTTP transport, then runStateMachine dispatches on currentPhase: 0
 * setup, 1 DM session, 2 download, 4 install, 5 report and 6 destroy. execute records the
 * operation that the server's URI names in the static currentOperation, and performDmPhase2 reads
 * it after the DM session to pick the next phase. The phase and operation are also written to the
 * configuration ("fumo_phase", "fumo_Operation"), so performSetupPhase can resume a download or
 * report after a restart. pause, resume, notifyUserResponse and processFumoBroken reach the
 * running SyncSession or DownloadSession and redirect the phase through static flags that every
 * instance shares.
 */
package com.talletia.zdm.f.fumo;

import com.talletia.zdm.engine2.DmEngine;
import com.talletia.zdm.config.ConfigStore;
import com.talletia.zdm.session.AbstractSession;
import com.talletia.zdm.session.client.SyncSession;
import com.talletia.zdm.download.session.state.DownloadSession;
import com.talletia.zdm.core.tree.loader.XmlTreeLoader;
import com.talletia.zdm.tree.operation.DmTreeHandler;
import com.talletia.zdm.c.proxy.HttpAgent;
import com.talletia.zdm.c.proxy.ProxyConfig;
import com.talletia.zdm.update.FumoSessionContract;
import com.talletia.zdm.util.log.Logger;

public class FumoSession extends AbstractSession implements FumoSessionContract{
	/**
	 * Holds the FUMO node values; its prefix is the root URI, serialize writes the values into the
	 * DM tree and deserialize reads them back, for example the package URLs.
	 */
	private FumoInfo fumoData;
	/**
	 * Set to true only when processFumoBroken reports a failure of a report session as phase 5.
	 */
	static boolean abortNotified = false;
	/**
	 * Replaced in run3 by "default_FUMO_serverid" from the configuration.
	 */
	private String serverId = "zxmdmp";
	/**
	 * True while the phase 1 DM session carries a report; it stops performDmPhase2 from clearing
	 * the download, and with no operation the session ends without a no-package notice.
	 */
	boolean isReportSession = false;
	private FumoSessionListener sessionHandler;
	DatabaseCleaner cleaner = new DatabaseCleaner();
	/**
	 * Shared by every instance; processFumoBroken parses it with Integer.valueOf, so it must hold
	 * only digits at that point.
	 */
	static String reportCode = "0";
	/**
	 * The FUMO root without the operation leaf, for example "./FUMO" for "./FUMO/Download".
	 */
	private String rootUri;
	/**
	 * Selects the handler in runStateMachine; phase 3 has no case there.
	 */
	private int currentPhase = 0;
	/**
	 * Mirrored into fumoData's state by setProgress; 50 marks an accepted download, which
	 * performInstallPhase2 requires, and 20 marks a download cancelled by pause.
	 */
	private int visualProgress = 10;
    /**
     * Static, so the operation set by execute on one instance is seen by the phase handlers of any
     * other.
     */
    private static FumoOperation currentOperation = FumoOperation.FUMO_OPERATION_UNDEFINED;
    /**
     * Set by pause and processFumoBroken; the DM and download phases clear it after their
     * sub-session returns and stop without choosing a new phase.
     */
    static boolean abortRequested = false;
    /**
     * Non-null only while a DM or download sub-session runs, so pause, resume and
     * notifyUserResponse can reach it.
     */
    SyncSession dmSession = null;
    DownloadSession dlSession = null;

    /**
     * fumoData and the listener must exist before run3 or execute use them.
     */
    public FumoSession() {
        initComponents();
    }

    /**
     * Used for a delayed install: the download info is reset and the user's answer awaited before
     * the download session state is stored as 3.
     */
    private void resetDownloadSession() {
        context.getDownloadInfo().reset();
        waitForUserResponse();
        configuration.setInt("dl_session_state", 3);
    }

    /**
	* Writes the FUMO data into the DM tree and closes the tree.
    */
	private void prepareFirmwareSession() {
        // execute normally sets the prefix; if it has not, the root comes from "fumo_rooturi" with
        // a default, so a tree write still has a root.
        if (fumoData.getPrefix() == null) {
            this.rootUri = configuration.getString("fumo_rooturi", "./FUMO/FirmwareUpdate");

            fumoData.setPrefix(this.rootUri);
        }

        // The tree is closed only after the values are written, so the next reader sees them.
        fumoData.serialize(context.getTree());

        ((DmTreeHandler)context.getTree()).closeTree();
	}

	/**
    * Retrieves node value from tree and writes them
    * to fumoData
    */
	private void prepareFumoData() {
        // Same fallback as prepareFirmwareSession, because deserialize reads nodes relative to the
        // prefix.
        if (fumoData.getPrefix() == null) {
            this.rootUri = configuration.getString("fumo_rooturi", "./FUMO/FirmwareUpdate");

            fumoData.setPrefix(this.rootUri);
        }

        fumoData.deserialize(context.getTree());
	}

	/**
	* @return fumo session phase if valid
	*         -1 if invalid
	*/
	private int getFumoPhase() {
        // A phase of 0 is stored by default; for example a stored 7 fails the 0..6 check, returns
        // -1, and performSetupPhase then starts at phase 1.
        int phase = configuration.getInt("fumo_phase",
                0);

        if (FumoPhaseChecker.isValidPhase(phase)) {
            return phase;
        }

        return -1;
	}

    /**
     * @return 202
     */
    private int setOperationDownload() {
        // Each of the three setters only changes the shared operation and logs; all return 202 to
        // execute's caller.
        currentOperation = FumoOperation.FUMO_OPERATION_DOWNLOAD;

        return 200 + 2;
    }

    /**
     * @return 202
     */
    private int setOperationDownloadAndUpdate() {
        Logger.debug(this, "performDownloadAndUpdate()");
        currentOperation = FumoOperation.FUMO_OPERATION_DOWNLOAD_AND_UPDATE;

        return 200 + 2;
    }

    /**
     * @return 202
     */
    private int setOperationUpdate() {
        Logger.info(this, "performUpdate");
        currentOperation = FumoOperation.FUMO_OPERATION_UPDATE;

        return 200 + 2;
    }

    /**
	* Runs a DM session with the server.
	*/
	private void runDmSession() {
        Logger.debug(this, "requireDMSession()");

        // After run3 returns the field is cleared, so the next DM phase builds a fresh SyncSession
        // and pause no longer reaches the finished one.
        if (dmSession == null) {
        	Logger.info("dmSession = null,so new DmSession(sessionContext)");
            dmSession = new SyncSession(context);
        }
        dmSession.run3();
        dmSession = null;
	}

	/**
	* Writes the FUMO data to the tree and hands over to the session listener.
	*/    
	private void requireUpdate2() {
        // The tree write must come first, so the listener is handed a tree that holds the current
        // FUMO values.
        Logger.info(this, "requireUpdate()");

        prepareFirmwareSession();

        sessionHandler.notifyDownloadAborted();
	}

	/**
	* Fills the session context with the data for the FUMO report.
	*/    
	private void requireFumoSessionReport2() {
        Logger.info(this, "requireFumoSessionReport() thread ID is " +
            Thread.currentThread().getName());

        // The report's server address, alert type, result code, correlator and LocURI go into the
        // context, and the DM session of the next phase 1 carries them.
        String url = configuration.getString("server_addr", null);
        Logger.error(this, "requireFumoSessionReport url = " + url);
        transport.setUrl(url);
        context.setAlertType(getFumoAlertType());

        Logger.debug(this, "requireFumoSessionReport reportCode:" + reportCode);
        context.setResultCode(reportCode);

        String correlator = configuration.getString("correlator", null);
        context.setCorrelator(correlator);
        Logger.debug(this, "requireFumoSessionReport correlator:" + correlator);
        context.setAlertLocUri(getFumoAlertLocURI());
	}


    /**
        Stores the alert type that belongs to the given operation.
     */
    private void setFumoAlertType(FumoOperation fumoOperation) {
        // An undefined operation matches no case and stores null as the alert type, so
        // getFumoAlertType then returns its default.
        Logger.debug(this, "setFumoAlertType:fumoOperation->" + fumoOperation);
		String fumoAlertType = null;

		switch (fumoOperation) {
		 case FUMO_OPERATION_DOWNLOAD:
			 fumoAlertType = "org.openmobilealliance.dm.firmwareupdate.download";
			 break;
		case FUMO_OPERATION_DOWNLOAD_AND_UPDATE:
		    fumoAlertType = "org.openmobilealliance.dm.firmwareupdate.downloadandupdate";
			break;
		case FUMO_OPERATION_UPDATE:
		    fumoAlertType = "org.openmobilealliance.dm.firmwareupdate.update";
			break;			
		default:
			break;
		}
		configuration.setString("fumo_alert_type", fumoAlertType);
    }

    /* Maps the error code to a FUMO report code and forwards it
     to the session listener */
	private boolean processErrorCode(int errorCode, String sessionInfo) {
		// Maps the error to a report code and tells the listener. For example 404 gives "400" and
		// true, 905 gives "401", 119 gives "411" and 120 gives "550". 110 gives "503" but returns
		// false. An unmatched code keeps the previous reportCode and returns false; the listener
		// is told in every case.
		boolean ret = true;

		Logger.error(this, "processErrorCode : errorCode = " + errorCode);

		if (110 == errorCode) {
			ret = false;
			reportCode = "503";
		} else if (200 == errorCode) {
			reportCode = "409";
		} else if ((errorCode >= 400) && (errorCode < 500)) {
			reportCode = "400";
		} else if ((errorCode >= 500) && (errorCode <= 503)) {
			reportCode = "503";
		} else if (errorCode == 900 + 1) {
			reportCode = "501";
		} else if ((errorCode > 900 + 1) && (errorCode <= 900 + 54)) {
			reportCode = "401";
		} else if (errorCode == 110 + 9) {
			reportCode = "411";
		} else if (errorCode == 110 + 10) {
			reportCode = "550";
		} else {
			ret = false;
		}

		// Integer.valueOf throws on a non-numeric reportCode, such as one taken from
		// getSessionInfo.
		sessionHandler.handlePhase(currentPhase, Integer.valueOf(reportCode)
                .intValue());

		return ret;
	}

	/**
	* Cuts the operation node and the preceding '/' off the URI.
	*
	* ./FUMO/DownloadAndUpdate -> ./FUMO
	*/
	private String extractFumoRootUri(String input, String updateType) {
		// For "./FUMO/DownloadAndUpdate" the index is 7 and substring(0, 6) gives "./FUMO". The
		// leaf must be present and preceded by one separator, which execute ensures by checking
		// indexOf first.
		int index = input.lastIndexOf(updateType);

		Logger.debug(this, "extractFumoRootUri index:" + index);

		return input.substring(0, index -1);
	}

	private void setCurrentPhase(int currentState) {
		this.currentPhase = currentState;
	}

	/**
	* Sets the visual progress and stores it as the FUMO state.
    */
	private void setProgress(int visualProgress) {
		// The state is stored as text, so 50 becomes "50", which performInstallPhase2 compares.
		this.visualProgress = visualProgress;

		fumoData.setState(("" + visualProgress));
	}

	/**
	* Writes the fumo's session phase information
	* for forward recovery
    */
	private void setFumoPhase2(int state) {
		// getFumoPhase reads this value on the next setup phase to resume where the session
		// stopped.
		Logger.debug(this, "setFumoPhase(int state) state = " + state);
		configuration.setInt("fumo_phase", state);
	}

	private void initComponents() {
		fumoData = new FumoInfo();
		sessionHandler = new FumoSessionListener(this);
	}

	/* Handles the user's choice after the download phase. */
	private void handleDownloadUserChoice() {
		// Decides the phase after the download. If the user rejected, the phase is 5 when a report
		// is required, else 6. If the user accepted, the phase is 4 for download-and-update and 6
		// otherwise. Progress 20 means pause already cancelled the download and chose the phase.
		Logger.error(this, "fumo state current : " + getCurrentPhase());

		if ((false == userAcceptContinue)) {
			Logger.info(this, "performDlPhase:user reject");

			// Only an accepted download (50) is moved to 70, so a later install check cannot pass.
			if (50 == getProgress()) {
				setProgress(70);
			}

			currentOperation = FumoOperation.FUMO_OPERATION_UNDEFINED;

			if (context.isReportRequired() == true) {
				Logger.info(this, "need to report");
				
				reportCode = sessionHandler.getSessionInfo();						
				setCurrentPhase(5);
			} else {
				Logger.info(this, "no need to report");
                context.setReportSkipped(true);
                setCurrentPhase(6);
			}
		} else {
			// Progress 20 is set by pause, so the phase it chose is kept here.
			if(getProgress() == 20) {
				Logger.debug(this, "performDlPhase:user cancel downloading");
				currentOperation = FumoOperation.FUMO_OPERATION_UNDEFINED;
				return;
			}
			
			Logger.info(this, "performDlPhase:UT interface user accept");
			// Progress 50 is the state that performInstallPhase2 needs before it installs, and
			// prepareFirmwareSession writes it to the tree.
			setProgress(50);
			prepareFirmwareSession();

			Logger.info(this, "performDlPhase:fumoOperation :"
                            + currentOperation);

			switch (currentOperation) {
			case FUMO_OPERATION_DOWNLOAD_AND_UPDATE:
                setCurrentPhase(4);

				break;
				
			default:
                setCurrentPhase(6);

				break;
			}
		}
	}

	private String getFumoAlertType() {
		// The default matches the operation that getFumoAlertLocURI falls back to.
		String type = configuration.getString("fumo_alert_type",
                                                    "org.openmobilealliance.dm.firmwareupdate.downloadandupdate");
        Logger.debug(this, "getFumoAlertType:fumoAlertType->" + type);

		return type;
	}

	private String getFumoAlertLocURI() {
		String locuri = "";
		
          // The key "fumo_Operation" is written by requireDlSession and cleared by the install and
          // report phases.
          String fumoOperation = configuration.getString("fumo_Operation", 
                                  "FUMO_OPERATION_DOWNLOAD_AND_UPDATE");
          if (fumoOperation.isEmpty()) {
              // cleared by the install phase: the report is for the default operation
              fumoOperation = "FUMO_OPERATION_DOWNLOAD_AND_UPDATE";
          }
          String rootURI = configuration.getString("fumo_rooturi", "");
          
          Logger.debug(this, "getFumoAlertLocURI->fumoOperation:" + fumoOperation + "; "
			+ "rootURI:" + rootURI);

		// With rootURI "./FUMO" the download-and-update LocURI is "./FUMO/DownloadAndUpdate"; any
		// other stored operation gives an empty LocURI.
		if (fumoOperation.equals("FUMO_OPERATION_DOWNLOAD_AND_UPDATE")) {
			locuri = rootURI + '/' + "DownloadAndUpdate";
		} else if (fumoOperation.equals("FUMO_OPERATION_DOWNLOAD")) {
			locuri = rootURI + '/' + "Download";
		} else if (fumoOperation.equals("FUMO_OPERATION_UPDATE")) {
			locuri = rootURI + '/' + "Update";
		} else {
            Logger.debug(this,
                         "getFumoAlertLocURI->the fumoOperation is invalid");
		}

		return locuri;
	}

	@Override
	public int execute(String rootURI, String correlator) {
		// Stays 0 when the URI names no operation leaf; rootUri then keeps its previous value,
		// which is still stored below.
		int retCode = 0;
		
		Logger.debug(this, "execute->" + rootURI + ",correlator->" + correlator);

		//Download And Update
		if (rootURI.indexOf("DownloadAndUpdate") != -1) {
			this.rootUri = extractFumoRootUri(rootURI, "DownloadAndUpdate");
			retCode = this.setOperationDownloadAndUpdate();
		} else if (rootURI.indexOf("Download") != -1) {
            this.rootUri = extractFumoRootUri(rootURI, "Download");
            retCode = this.setOperationDownload();
		} else if (rootURI.indexOf("Update") != -1) {
            this.rootUri = extractFumoRootUri(rootURI, "Update");
            retCode = this.setOperationUpdate();
		}

		// The correlator is kept in the configuration so the report can still send it after a
		// restart.
		if (correlator != null) {
			Logger.debug(this, "execute save coorelator");
            configuration.setString("correlator", correlator);
		}

        // "fumo_rooturi" is the fallback that prepareFirmwareSession, prepareFumoData and
        // getFumoAlertLocURI read.
        this.fumoData.setPrefix(this.rootUri);
        configuration.setString("fumo_rooturi", this.rootUri);
        Logger.debug(this, "execute->fumoOperation->" + currentOperation);
        Logger.debug(this, "execute->rootUri->" + this.rootUri);
		
		return retCode;
	}

	public void setSessionListener2(FumoController sessionListener) {
		sessionHandler.setCallback(sessionListener);
	}

	/**
	 * Moves a failed session to phase 6 and always returns 0. In phase 1 a download-and-update
	 * marks the engine session as continuing, and the listener hears the current phase, or phase 5
	 * if a report was being sent. In phase 2 the error is mapped by processErrorCode. In other
	 * phases only abortRequested is set.
	 */
	public int processFumoBroken(int errorCode) {
		abortRequested = true;
		Logger.debug(this, "processFumoBroken enter in:currentPhase:" + currentPhase);
		
		if(1 == currentPhase)
		{
			Logger.debug(this, "processFumoBroken DM Session");
			
			if(currentOperation == FumoOperation.FUMO_OPERATION_DOWNLOAD_AND_UPDATE)
			{
			    Logger.debug("already execute, need report");
			    DmEngine.getInstance().setSessionContinuing(true);
			}
			
			if(isReportSession == false) {
				sessionHandler.handlePhase(currentPhase, errorCode);
			} else {
				sessionHandler.handlePhase(5, errorCode);
				abortNotified = true;
			}
			
			setCurrentPhase(6);
		}
		else if(2 == currentPhase)
		{
			Logger.debug(this, "processFumoBroken DL Session");
			processErrorCode(errorCode, reportCode);
			
			setCurrentPhase(6);
			Logger.error(this, "Fumo state current: " + getCurrentPhase());
		}
		
		return 0;
	}

    @Override
    public void notifyUserResponse(boolean userAccept) {
        // Only the sub-session that is running at the time receives the answer.
        Logger.info(this, "fumoSession notifyPauseSession()");

        if (dmSession != null) {
           dmSession.notifyUserResponse(userAccept);
        }

        if (dlSession != null) {
           dlSession.notifyUserResponse(userAccept);
        }
    }

    /**
     * Sets up the session and runs the FUMO state machine.
     */
    @Override
    public void run3() {
        Logger.info(this, "doFumoSession");

        // The tree configuration is loaded first, because the server id and tree path are read
        // from it.
        XmlTreeLoader.load(this.configuration);
        this.serverId = configuration.getString("default_FUMO_serverid",
            "zxmdmp");
        Logger.info(this, "server id = " + this.serverId);

        // The context's controller must be a FumoController, or the cast throws.
        setSessionListener2((FumoController)this.context.getController());
        this.context.setServerInfo(serverId,
            configuration.getTreePath());
        this.context.setSessionListener(sessionHandler);

        sessionHandler.notifyUpdateDone();
        this.setupTransport();

        DmEngine.getInstance().getConnMgr().setActiveAgent(null);
        // Resets the flag that processFumoBroken may set when a download-and-update session
        // breaks.
        DmEngine.getInstance().setSessionContinuing(false);
        runStateMachine();
    }

    @Override
    public void resume() {
        // Clears any earlier acceptance before the sub-sessions resume, so an answer given before
        // the pause is not reused.
        this.userAcceptContinue = false;

        if (dmSession != null) {
            dmSession.resume();
        }

        if (dlSession != null) {
            dlSession.resume();
        }
    }
    
    @Override
    public void pause(){
             
		// With a report required the phase is 5, the code comes from the listener and progress 20
		// marks the cancel for handleDownloadUserChoice; otherwise the phase is 6.
		boolean isReport = context.isReportRequired();
		Logger.info(this, "FUMO DL cancelSession,isReport = " + isReport);
		
		int currentState = (isReport == true) ? 
				5 : 6;
		if(isReport == true) {
			reportCode = sessionHandler.getSessionInfo();
			setProgress(20);
		}
		setCurrentPhase(currentState);
		
		if(null != dlSession) {
			dlSession.pause();
		}
		
		// abortRequested is raised only for a DM session; a paused download still reaches
		// handleDownloadUserChoice, where progress 20 stops it.
		if(null != dmSession) {
			abortRequested = true;
		    dmSession.pause();
		}
		
		Logger.info(this, "clear update.zip and database");
		try {
			// Exceptions are printed and swallowed, so a failed delete does not stop the pause.
			cleaner.clearDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public String getReportCode()
    {
    	return reportCode;
    }
    
    public boolean isReport()
    {
    	return isReportSession;
    }

    /**
     * Handlers move currentPhase; only a successful install and the destroy phase return true and
     * end the loop, which also stops when isBlocked reports true.
     */
    protected void runStateMachine() {
        boolean exit = false;

        do {
            Logger.info(this, "currentState(" + currentPhase + ")");

            switch (currentPhase) {
            case 0:
                performSetupPhase();
                break;

            case 1:
                performDmPhase2();
                break;

            case 2:
                performDlPhase2();
                break;

            case 4:
                exit = performInstallPhase2();
                break;

            case 5:
                performReportPhase2();
                break;

            case 6:
                exit = performDestroyPhase();
                break;
            default:
                break;
            }
        } while (!exit && !isBlocked());
    }

    /**
     * Restores the saved FUMO phase, or starts with the DM phase
     */
    void performSetupPhase() {
        // Saved phases 2 to 5 are resumed; 0, 1, 6 and the invalid -1 restart at phase 1, which is
        // saved. A download resumed in phase 2 restores its operation, because the static field
        // starts as undefined after a restart.
        int phase = getFumoPhase();
        Logger.info(this, "performSetupPhase FumoPhase:" + phase);     
        if ((2 == phase) &&
                configuration.getString("fumo_Operation", "").
                equals("FUMO_OPERATION_DOWNLOAD_AND_UPDATE")) {
            Logger.debug(this, "DL resume: fumoOperation = FUMO_OPERATION_DOWNLOAD_AND_UPDATE");
            currentOperation = FumoOperation.FUMO_OPERATION_DOWNLOAD_AND_UPDATE;
        }
        
        if ((phase >= 2) &&
                (phase <= 5)) {
            if (5 == phase) {
                // A report resumed after a restart has no code in memory, so it is taken from the
                // listener again.
                reportCode = sessionHandler.getSessionInfo();
                Logger.debug(this, "performSetupPhase reportCode:" + reportCode);
            }
            
            setCurrentPhase(phase);
        } else {
            setCurrentPhase(1);
            setFumoPhase2(1);
        }
    }

    /**
     * Handles device management sessions
     *
     * On success, brings the session to the appropriate phase
     * depending on the method of firmware delivery
     */
    void performDmPhase2() {
        Logger.info(this, "performDmPhase()");

        // Outside a report, a new check starts by telling the listener and deleting any earlier
        // download.
        if (isReportSession == false) {
            sessionHandler.notifyUpdateStarted();
            Logger.info(this, "clear update.zip and database");
            try {
                    cleaner.clearDatabase();
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }
        
        if (this.sessionListener == null) {
            this.context.setSessionListener(sessionHandler);

            setSessionListener2(
                (FumoController)this.context.getController());
        }

        // Reset so that only an operation recorded by execute during this DM session picks the
        // next phase.
        currentOperation = FumoOperation.FUMO_OPERATION_UNDEFINED;

        runDmSession();

        Logger.debug(this, "performDmPhase:fumoOperation :" + currentOperation);
        boolean isInstalling = false;

        // An aborted session returns with the phase already chosen by pause or processFumoBroken.
        if (true == abortRequested) {
            abortRequested = false;
            Logger.debug(this, "performDmPhase:abort notify user");
            return;
        }
        
        // Download and download-and-update go to phase 2 and update goes to phase 4; no operation
        // ends at phase 6, clearing the report flag or telling the user there is no package.
        switch (currentOperation) {
        case FUMO_OPERATION_DOWNLOAD_AND_UPDATE:
        	setCurrentPhase(2);
            isInstalling = true;

            break;

        case FUMO_OPERATION_DOWNLOAD:
        	setCurrentPhase(2);
            isInstalling = true;

            break;

        default:

        	Logger.debug(this,
                    "performDmPhase: isReportSession:" + isReportSession);
        	
            if (true == isReportSession) {
                isReportSession = false;
                sessionHandler.setDeliveryFlag(isReportSession);
            } else {
                Logger.debug(this, "performDmPhase: notify user No Update Package");
                sessionHandler.notifyNoUpdatePackage();
            }
            
            setCurrentPhase(6);
            break;

        case FUMO_OPERATION_UPDATE:
        	setCurrentPhase(4);
            isInstalling = true;

            break;
        }

        // The alert type and tree values are kept for the download, install and report phases that
        // follow.
        if (isInstalling == true) {
            setFumoAlertType(currentOperation);
            prepareFumoData();
        }
    }

    /**
     * Firmware download phase
     *
     * Calls out to download the firmware package to the device
     */
    void performDlPhase2() {
    	Logger.info(this, "performDlPhase()");
    	
    	// Saving phase 2 first lets a restart resume the download.
    	setFumoPhase2(2);
    	setProgress(10);
    	
    	if (sessionListener == null) {
            Logger.debug(this, "sessionListener == null ,setSessionListener()");

            this.context.setSessionListener(sessionHandler);
            setSessionListener2((FumoController)this.context.getController());
        }
        
        int resultCode = 0;
        // With a delayed install the download session is not run; the session is reset, and after
        // the abort check the user's choice is handled as for a download-and-update.
        boolean isDelay = configuration.getBoolean2("delay_install", false);
        
        if(isDelay == true) {
        	currentOperation = FumoOperation.FUMO_OPERATION_DOWNLOAD_AND_UPDATE;
        	
        	resetDownloadSession();
        } else {
        	resultCode = requireDlSession();
        	
        	Logger.info(this, "Dl Session exit");
        	
        	Logger.info(this, "Dl Session exit:" + getFumoOperation());
        	
        	// A download-only operation ends in a report without asking the user: code 200, or 401
        	// when the download session returned 902. The check compares the stored string with
        	// the enum's string form.
        	if(getFumoOperation().equals("" + FumoOperation.FUMO_OPERATION_DOWNLOAD) && abortRequested == false) {
        		Logger.info(this, "Dl Session download operation.");
        		reportCode = 200 + "";
        		
        		if(resultCode == 900 + 2) {
        			reportCode = 401 + "";
        		}
        		
        		setCurrentPhase(5);
        		return;
        	}
        }
        
        if (true == abortRequested) {
            abortRequested = false;
            Logger.debug(this, "performDlPhase:abort notify user");
        	return;
        }
                
		handleDownloadUserChoice();
    }
    
    /**
     * Update phase
     *
     * Calls out to update the device with the downloaded
     * firmware package
     */
    boolean performInstallPhase2() {
        boolean bRet = false;
        Logger.info(this, "performInstallPhase()");
        // Clears the stored operation, so a resumed download does not start again.
        configuration.setString("fumo_Operation", "");
        
        // Phase 5 is saved even on success, so the next start sends the report.
        setFumoPhase2(5);
        Logger.debug(this, "fumo.getState() = " + fumoData.getState());
        
        // Only an accepted download (state "50") is installed; otherwise the report code becomes
        // 409 and the loop goes on to phase 5.
        if((fumoData.getState() == null) || !fumoData.getState().equals("50")) {
        	setProgress(80);
            reportCode = "409";
            setCurrentPhase(5);        	
        } else {
        	setProgress(60);
        	
        	requireUpdate2();
        	
        	bRet = true;
        	
        	// Returning true ends the loop, and phase 0 makes the next run start with setup, which
        	// reads the saved phase 5.
        	setCurrentPhase(0);
        }

        // The delay flag is cleared on both paths, so a later download is not handled as delayed
        // again.
        configuration.setBoolean(ConfigStore.DELAY_INSTALL_FLAG, false);

        return bRet;
    }

    /**
     * For sending DM reports after the update operation
     *
     * Prepares the report and returns to the DM phase,
     * which sends it.
     */
    void performReportPhase2() {
    	Logger.info(this, "performReportPhase() thread ID is " +
    			Thread.currentThread().getName());    	
    	requireFumoSessionReport2();
        // The report has its LocURI: the operation is done, so the report session's end is no
        // "download done".
        configuration.setString("fumo_Operation", "");
        // The flag and the listener's delivery flag tell phase 1 that this DM session sends the
        // report.
        isReportSession = true;
        sessionHandler.setDeliveryFlag(isReportSession);
        setCurrentPhase(1);
        // Saving phase 1 makes a restart repeat the DM session with the report instead of resuming
        // phase 5.
        setFumoPhase2(1);
    }

    /**
     * Destructor phase
     *
     * Resets the saved phase and the report (correlator, result code) and ends the state machine.
     */
    boolean performDestroyPhase() {
        Logger.info(this, "performDestoryPhase()");
        sessionHandler.notifyRebootRequired();

        // Saving phase 0 makes the next start a fresh check rather than a resume.
        setFumoPhase2(0);
        Logger.info(this, "performDestoryPhase() set fumo phase to idle");

        // Clearing the correlator and result code keeps the next DM session from sending this
        // report again.
        context.setCorrelator(null);
        context.setResultCode(null);
        setCurrentPhase(0);

        return true;
    }

    public String getFumoOperation() {
    	// With nothing stored, the string form of the undefined operation is returned, which
    	// equals none of the values requireDlSession writes.
    	String fumoOperation = configuration.getString("fumo_Operation",
                "" + FumoOperation.FUMO_OPERATION_UNDEFINED);
    	
    	Logger.debug(this, "getFumoOperation->" + fumoOperation);
    	
    	return fumoOperation;
    }
    
    int getProgress() {
        return visualProgress;
    }

    /**
     * Reads the tree values, stores the operation and copies the chosen URL into the
     * download-and-update field, which the DownloadSession reads. A download-only operation uses
     * the download URL; the others use the download-and-update URL. It returns the download
     * session's result code, such as 902, which performDlPhase2 checks.
     */
    int requireDlSession() {
        int nRet = 0;
        Logger.info(this, "performDlPhase:requireDlSession:" + currentOperation);
        prepareFumoData();
        String pkurl = null;
        
        if (currentOperation == FumoOperation.FUMO_OPERATION_DOWNLOAD_AND_UPDATE) {
            configuration.setString("fumo_Operation", "FUMO_OPERATION_DOWNLOAD_AND_UPDATE");
            pkurl = fumoData.getDownloadAndUpdatePkgUrl();
        } else if(currentOperation == FumoOperation.FUMO_OPERATION_DOWNLOAD) {
        	configuration.setString("fumo_Operation", "FUMO_OPERATION_DOWNLOAD");
            pkurl = fumoData.getDownloadPkgUrl();
        } else {
            configuration.setString("fumo_Operation", "FUMO_OPERATION_UPDATE");
        	pkurl = fumoData.getDownloadAndUpdatePkgUrl();
        }

        fumoData.setDownloadAndUpdatePkgUrl(pkurl);

        Logger.info("setDuPkgurl pkgurl is " + pkurl);

        if (dlSession == null) {
            Logger.info("dlSession = null,so new dlSession(sessionContext,pkgurl)");
            dlSession = new DownloadSession(context, 
                fumoData.getDownloadAndUpdatePkgUrl());

            Logger.info("pkgurl is " + fumoData.getDownloadAndUpdatePkgUrl());
        }
        
        dlSession.run3();

        nRet = dlSession.getResultCode();
        
        dlSession = null;
        
        return nRet;
    }


    int getCurrentPhase() {
        return currentPhase;
    }

    void setupTransport() {
        // Without a configuration the transport is left as it was.
        if(null == this.configuration) {
           return; 
        }
        String url = configuration.getString("server_addr", "");
        // A proxy is used only when "dm_proxy" is true; its port defaults to 80.
        boolean isProxyUsed = configuration.getBoolean2("dm_proxy", false);
        ProxyConfig proxy = null;
        
        if(isProxyUsed)
        {
        	String proxyAdr = configuration.getString("dm_proxy_addr", null);
        	int proxyPort = configuration.getInt("dm_proxy_port", 80);
        	
        	Logger.debug(this, "FumoSession's transportAgent's parameter: proxy addr:" + proxyAdr +" port:" + proxyPort);
        	proxy =  new ProxyConfig(2);
        	proxy.setUrl(proxyAdr);
        	proxy.setPort(proxyPort);
        }
        
        HttpAgent transportAgent = DmEngine.getInstance().getConnMgr().createAgent(url, proxy);
        // Three retries by default, with a delay from "retry_millionseconds" that defaults to
        // 300000.
        transportAgent.setNumRetry(configuration.getInt("retry_times", 3));
        transportAgent.setDelay((long) configuration.getInt("retry_millionseconds", 300000));
        
        // The field and the context share one agent, so requireFumoSessionReport2 can later point
        // it at the server address.
        transport = transportAgent;
        context.setTransport(transport);        
 
        Logger.debug(this, "httpAgent.getNumRetry : " + transportAgent.getNumRetry());
        Logger.debug(this, "httpAgent.getDelay : " + transportAgent.getDelay());
        Logger.debug(this, "httpAgent.url : " + url);
    }
    
    /**
     * Deletes only the downloaded file; pause and performDmPhase2 call it.
     */
    public static class DatabaseCleaner
    {
    	public void clearDatabase()
    	{
            DownloadSession.deleteDownloadFile();
    	}
    }

    /**
     * Volatile, so a thread reading getPercent sees the last value that any thread reported.
     */
    private static volatile int sPercent;

    /** Progress of the check (30 = DM session running, 50 = download descriptor asked). */
    public static void reportPercent(int percent) {
        sPercent = percent;
        Logger.debug("fumo progress " + percent + "%");
    }

    public static int getPercent() {
        return sPercent;
    }
}
