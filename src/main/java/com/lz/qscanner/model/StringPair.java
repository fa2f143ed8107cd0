package com.lz.qscanner.model;

import java.io.Serializable;

/**
 * <p>
 * The Class StringPair contains a pair of strings.
 * </p>
 * 
 */
public final class StringPair implements Serializable {
	
	/** The key. */
	public String key;
	
	/** The value. */
	public String value;

	/**
	 * Sets the key value.
	 * 
	 * @param key the key
	 * @param value the value
	 */
	public void setKeyValue(final String key, final String value) {
		// Replaces both fields together; either may be null.
		this.key = key;
		this.value = value;
	}
	
	private static final long serialVersionUID = 1L;
}
