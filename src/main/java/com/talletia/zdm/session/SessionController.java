package com.talletia.zdm.session;

/**
 * Calls that affect a session in progress.
 */
public interface SessionController {

	/**
	 * Suspends the current session.
	 */
	public void pause();

	/**
	 * Resumes the current session.
	 */
	public void resume();

	/**
	 * Passes the user's answer to a question raised during the session.
	 * 
	 * @param value
	 *            the response value
	 */
	public void notifyUserResponse(boolean value);
	
}
