/*
 * Stand-in for xUtils 2's com.lidroid.xutils.bitmap.BitmapDisplayConfig (xUtils 2 is not served by the
 * package registry here): the display settings handed to onLoadCompleted; the app reads none of them.
 */
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
