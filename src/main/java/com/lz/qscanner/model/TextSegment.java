package com.lz.qscanner.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The Class TextSegment defines basic properties of a text segment.
 * </p>
 * 
 */
public final class TextSegment implements Serializable {
	
	/** The index of the segment. */
	public int index;
	
	/** The vertical flag. */
	public boolean vertical;
	
	/** The items of the segment. */
	public List<StringPair> items;

	/**
	 * Instantiates a new TextSegment.
	 */
	public TextSegment() {
		// items starts as an empty list, so callers can add to it without a null check.
		this.items = new ArrayList<StringPair>();
	}

	private static final long serialVersionUID = 1L;
}
