/*
 * Serializable record holding a type, a path, a video path and a name, plus a creation time.
 */
package com.lz.qscanner.model;

import java.io.Serializable;

public class Gif implements Serializable {
	private static final long serialVersionUID = 1L;

	private int type;
	private String path;
	private String videoPath;
	private String name;
	private long createTime;

	public void init(int type, String path, String videoPath, String name) {
		this.type = type;
		this.path = path;
		this.videoPath = videoPath;
		this.name = name;

		// Stamped with wall-clock milliseconds on each init call, so calling init again resets it;
		// it stays 0 until init runs.
		createTime = System.currentTimeMillis();
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public String getName() {
		return name;
	}
}
