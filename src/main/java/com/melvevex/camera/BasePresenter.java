/*
 * A presenter implements two no-argument calls, subscribe and unsubscribe.
 */
package com.melvevex.camera;

public interface BasePresenter {

    void subscribe();

    void unsubscribe();
}
