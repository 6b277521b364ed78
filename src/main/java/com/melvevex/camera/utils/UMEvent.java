/*
 * init sets up UMeng with the app key, the channel "default" and the phone device type.
 * eventConnCameraSuccess reports a camera connection, with the camera's model as its one
 * attribute.
 */
package com.melvevex.camera.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events, sent through UMeng.
 */
public class UMEvent {
    public static final String EVENT_CONN_CAMERA_SUCCESS = "conn_camera_success";
    public static final String KEY_CAMERA_MODEL = "camera_model";

    public static void init(Context context, String appKey) {
        // The last argument, UMeng's push secret, is passed as null.
        UMConfigure.init(context, appKey, "default", UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    public static void eventConnCameraSuccess(Context context, String cameraModel) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(KEY_CAMERA_MODEL, cameraModel);
        MobclickAgent.onEvent(context, EVENT_CONN_CAMERA_SUCCESS, attributes);
    }
}
