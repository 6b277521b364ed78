/*
 * Six camera callbacks; only battery level, record time text and the generic event with its Bundle
 * carry data.
 */
package com.melvevex.camera.core.callback;

import android.os.Bundle;

public interface OnCameraListener {
    void onCameraModeChange();

    void onCameraBatteryChange(int levelValue);

    void onCameraResolutionChange();

    void onCameraLostConnection();

    void onCameraRecordTime(String recordTime);

    void onCameraEvent(int eventType, Bundle msgBundle);
}
