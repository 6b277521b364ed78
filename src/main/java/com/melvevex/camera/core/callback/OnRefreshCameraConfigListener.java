/*
 * One no-argument callback method; having only one, it can be a lambda.
 */
package com.melvevex.camera.core.callback;

public interface OnRefreshCameraConfigListener {
    void onRefreshCameraConfig();
}
