package com.talletia.zdm.session;

/**
 * Listens for the events that occur during the session.
 */
public interface SessionCallback {

	/**
	 * Called when the session starts.
	 */
	public abstract void onSessionStart();

	/**
	 * Called when credentials are needed to continue the session.
	 * 
	 * @return true if the client has to continue authentication; false
	 *         otherwise.
	 */
	public boolean onCredentials(String user, String password);

	/**
	 * Called when the status of the session changes.
	 * 
	 * @param status
	 *            the new status
	 */
	public abstract void onStatusChanged(int status);

	/**
	 * Reports the progress of the session.
	 * 
	 * @param progress
	 *            the progress value
	 */
	public abstract void onProgress(long progress);

	/**
	 * Reports an error code.
	 * 
	 * @param errorCode
	 *            the error code
	 */
	public abstract void onErrorCode(int errorCode);

	/** The DM session failed with this HTTP/SyncML code (= onErrorCode). */
	public default void onSessionError(int errorCode)
	{
		onErrorCode(errorCode);
	}

	/**
	 * Reports the size of the data to be received.
	 * 
	 * @param size
	 *            the length of the data (bytes)
	 */
	public abstract void onDataSize(long size);

	/**
	 * Called when the session is cancelled.
	 */
	public abstract void onCancel(); 

	/**
	 * Called when the session completes.
	 */
	public abstract void onComplete();
	public abstract void onFinish();
	
	public abstract void onSessionEnd();
	public abstract void onProgressUpdate(long progress,long total);
}
