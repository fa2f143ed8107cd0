package com.lz.qscanner.model;

/**
 * <p>
 * The Class Counters holds a total, an offset and a count.
 * </p>
 * 
 */
public final class Counters {
	
	/** The total. */
	public Long total;
	
	/** The offset. */
	public Integer offset;
	
	/** The count. */
	public Integer count;

	/**
	 * Instantiates a new counters.
	 */
	public Counters() {
		// offset and count start at 0; total is left null.
		this.offset = this.count = 0;
	}
}
