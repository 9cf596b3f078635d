package com.talletia.zdm.c.proxy;

import java.io.IOException;

/**
 * Connection exception. To be generated when a connection cannot be opened, is
 * not openable or has a network problem
 */
public class ConnectionException extends IOException {

	/**
	 * With no description, getMessage returns null.
	 */
	public ConnectionException() {
		super();
	}

	public ConnectionException(String description) {
		super(description);
	}
}
