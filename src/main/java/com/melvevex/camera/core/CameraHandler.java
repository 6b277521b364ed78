package com.melvevex.camera.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings a camera's events and callbacks onto the main thread, and refreshes its battery level
 * every {@link SJCamera#BATTERY_STATE_TIME} ms while started.
 */
public class CameraHandler extends Handler {
    private final SJCamera mCamera;
    private boolean mReleased;
    private final Runnable mBatteryRefresh = new Runnable() {
        @Override
        public void run() {
            mCamera.refreshBatteryStatus();
            postDelayed(this, SJCamera.BATTERY_STATE_TIME);
        }
    };

    public CameraHandler(SJCamera camera) {
        super(Looper.getMainLooper());
        mCamera = camera;
    }

    @Override
    public void handleMessage(Message msg) {
        mCamera.sendCamEvent(msg.what, (Bundle) msg.obj);
    }

    public void sendCamEvent(int event, Bundle bundle) {
        sendCamEvent(event, bundle, 0);
    }

    public void sendCamEvent(int event, Bundle bundle, long delayMs) {
        sendMessageDelayed(obtainMessage(event, bundle), delayMs);
    }

    public void syncCameraRecordTime(final String recordTime) {
        post(new Runnable() {
            @Override
            public void run() {
                mCamera.syncCameraRecordTime(recordTime);
            }
        });
    }

    public void syncCameraLostConnection() {
        post(new Runnable() {
            @Override
            public void run() {
                mCamera.syncCameraLostConnection();
            }
        });
    }

    /** Refreshes at once, then every BATTERY_STATE_TIME ms. */
    public void startRefreshBatteryStatus() {
        removeCallbacks(mBatteryRefresh);
        post(mBatteryRefresh);
    }

    public void stopRefreshBatteryStatus() {
        removeCallbacks(mBatteryRefresh);
    }

    /** Drops everything pending; later posts and events are ignored. */
    public void release() {
        mReleased = true;
        removeCallbacksAndMessages(null);
    }

    /** Every post and send passes here; nothing is queued after release. */
    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return !mReleased && super.sendMessageAtTime(msg, uptimeMillis);
    }
}
