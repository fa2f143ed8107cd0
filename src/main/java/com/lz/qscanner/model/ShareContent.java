/*
 * Serializable value object for one share: the title and its URLs, body text, site name and URL,
 * an image path or URL, and extra info.
 */
package com.lz.qscanner.model;

import java.io.Serializable;

public final class ShareContent implements Serializable {
	/** 分享标题 */
	public String title;
	
	/** 分享标题URL */
	public String titleUrl;
	
	/** 原始分享标题URL */
	public String originTitleUrl;
	
	/** 分享内容 */
	public String text;
	
	/** 站点名称 */
	private String site;

	/** 站点URL */
	public String siteUrl;
	
	/** 图片路径 */
	public String imagePath;
	
	/** 图片URL */
	public String imageUrl;
	
	public String extraInfo;

	@Override
	public String toString() {
		// The summary leaves out imageUrl and extraInfo.
		return "ShareContent [title=" + title + ", titleUrl=" + titleUrl
				+ ", originTitleUrl=" + originTitleUrl + ", text=" + text
				+ ", site=" + site + ", siteUrl=" + siteUrl + ", imagePath="
				+ imagePath + "]";
	}

	
}
