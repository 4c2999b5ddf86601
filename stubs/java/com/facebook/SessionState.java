/*
 * Stand-in for the Facebook SDK 3 SessionState: the states the Session stand-in uses. It never
 * closes a session.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	/**
	 * Always false here; in the SDK the CLOSED states give true.
	 */
	public boolean isClosed() {
		return false;
	}
}
