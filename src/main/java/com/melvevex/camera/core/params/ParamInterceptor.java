package com.melvevex.camera.core.params;

/**
 * Adjusts a camera's loaded setting items before they are parsed.
 */
public interface ParamInterceptor {
    void intercept(CameraParamModel model);
}
