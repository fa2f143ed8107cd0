/*
 * Serializable record of three int option flags, a new and an old image path, and a creation time
 * stamped by init.
 */
package com.lz.qscanner.model;

import java.io.Serializable;

public class OldRestore implements Serializable {
	private static final long serialVersionUID = 1L;

	private int withRestore;
	private int withScratch;
	private int withColor;
	private String newPath;
	private String oldPath;
	private long createTime;

	public void init(int withRestore, int withScratch, int withColor, String newPath, String oldPath) {
		this.withRestore = withRestore;
		this.withScratch = withScratch;
		this.withColor = withColor;
		this.newPath = newPath;
		this.oldPath = oldPath;

		// Read from the clock on every init call, so calling init again moves the creation time
		// forward; before init it is 0.
		createTime = System.currentTimeMillis();
	}

	public int getWithRestore() {
		return withRestore;
	}

	public int getWithScratch() {
		return withScratch;
	}

	public int getWithColor() {
		return withColor;
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getNewPath() {
		return newPath;
	}

	public long getCreateTime() {
		return createTime;
	}
}
