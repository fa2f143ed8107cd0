/*
 * Stand-in for Huawei HMS push's com.huawei.hms.aaid.HmsInstanceId (not served by the package registry here;
 * it needs HMS Core on a Huawei phone): HMS Core is not available, so getToken fails with an ApiException
 * and no token is ever produced.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {

    private static final int SERVICE_MISSING = 1;

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException(SERVICE_MISSING, "HMS Core is not available");
    }
}
