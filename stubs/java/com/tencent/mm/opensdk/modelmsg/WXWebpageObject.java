/*
 * Stand-in for the WeChat OpenSDK (its AAR is built for Dalvik and fails class verification on this JVM, and the
 * WeChat app it talks to is not installed here): a web page message's content, its link.
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
