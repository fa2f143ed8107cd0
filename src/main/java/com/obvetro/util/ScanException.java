/*
 * Checked exception that carries a message and, optionally, the throwable that caused it.
 */
package com.obvetro.util;

public final class ScanException extends Exception{

	public ScanException(String detailMessage) {
		super(detailMessage);
	}
	
	public ScanException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
