package com.obvetro.util;

/**
 * Checked exception carrying a message and, optionally, the cause.
 */
public final class CancelledException extends Exception{

	public CancelledException(String detailMessage) {
		super(detailMessage);
	}
	
	public CancelledException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
