/*
 * Describes one share target by its name, icon resource id and sort priority.
 */
package com.lz.qscanner.model;

public final class SharePlatform implements Comparable {
	/** 平台名称 */
	public String name = "";
	/** 平台图标id  */
	public int iconResId = 0;
	/** 平台排序优先级  */
	public int priority = 0;

	public SharePlatform() {
	}

	@Override
	public int compareTo(Object object) {
		// Sorts by ascending priority, so 1 against 3 gives -1 and equal priorities give 0; an
		// argument of any other type fails this cast.
		SharePlatform compared = ((SharePlatform) object);
		if (this.priority < compared.priority) {
			return -1;
		} else if (this.priority > compared.priority) {
			return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "SharePlatform [name=" + name + ", priority=" + priority + "]";
	}
}
