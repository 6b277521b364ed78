/*
 * Generic reply callback: success gets the typed reply, error gets nothing.
 */
package com.melvevex.camera.core.callback;

public interface SJCamResponseListener<T> {
    void onResponseSuccess(T response);

    void onResponseError();
}
