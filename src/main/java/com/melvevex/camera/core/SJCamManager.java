package com.melvevex.camera.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melvevex.camera.CamControlActivity;
import com.melvevex.camera.amba.AmbaCamera;
import com.melvevex.camera.ly.LYCamera;

/**
 * Holds the one camera the app talks to.
 */
public class SJCamManager {
    private static SJCamera sCamera;

    /**
     * Creates the camera for the Wi-Fi the phone is on, releasing any earlier one; none when the
     * phone is on no camera's Wi-Fi.
     */
    public static void initCamera(Context context) {
        release();
        if (SJCamera.isLYCamera(context)) {
            sCamera = new LYCamera();
        } else if (SJCamera.isAMbACamera(context)) {
            sCamera = new AmbaCamera();
        }
    }

    public static boolean hasCamera() {
        return sCamera != null;
    }

    public static SJCamera getCamera() {
        return sCamera;
    }

    public static void release() {
        if (sCamera != null) {
            sCamera.release();
            sCamera = null;
        }
    }

    public static void jumpToControlActivity(Context context) {
        Intent intent = new Intent(context, CamControlActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
