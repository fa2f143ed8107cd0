/*
 * Serializable record of an ID photo. It holds the original image path, the path of the version
 * with a mask and recolored background, the chosen size and color indexes, and a creation time.
 */
package com.lz.qscanner.model;

import java.io.Serializable;

public class IdPhoto implements Serializable {
	private static final long serialVersionUID = 1L;

	private String originPath; // 原图
	private String maskPath; // 做了蒙版，背景换色的图
	private long createTime;

	private int type; // 证件照的类型，组合的index
	private int colorIndex; // 颜色的index

	public void init(int type, int colorIndex, String originPath, String maskPath) {
		this.originPath = originPath;
		this.maskPath = maskPath;

		// Taken from the clock at init time rather than passed in, so it is 0 before init.
		createTime = System.currentTimeMillis();

		this.type = type;
		this.colorIndex = colorIndex;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getOriginPath() {
		return originPath;
	}

	public String getMaskPath() {
		return maskPath;
	}

	public int getType() {
		return type;
	}

	public int getColorIndex() {
		return colorIndex;
	}
}
