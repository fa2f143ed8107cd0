/*
 * Stand-in for the WeChat OpenSDK (its AAR is built for Dalvik and fails class verification on this JVM, and the
 * WeChat app it talks to is not installed here): the command types of requests and responses.
 */
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {

    public static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
