// Stand-in for the UMeng analytics SDK's UMConfigure (com.umeng.commonsdk): remembers the app key only.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
    }

    public static String getAppKey() {
        return appKey;
    }
}
