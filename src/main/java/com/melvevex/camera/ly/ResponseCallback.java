package com.melvevex.camera.ly;

/**
 * Receives every reply of the LY camera, on the main thread, after the command's own listener.
 */
public interface ResponseCallback {
    void onResponseCallback(LYCamResponse response);
}
