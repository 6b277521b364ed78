/*
 * Outcome of a connection attempt: the learned CameraInfoModel on success, nothing on error.
 */
package com.melvevex.camera.core.callback;

import com.melvevex.camera.core.CameraInfoModel;

public interface OnConnectionCameraListener {
    void onConnectionToCameraSuccess(CameraInfoModel model);

    void onCannectionToCameraError();
}
