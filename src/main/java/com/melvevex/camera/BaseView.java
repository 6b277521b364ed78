/*
 * Views implement this to be handed their presenter of type T.
 */
package com.melvevex.camera;

public interface BaseView<T> {

    void setPresenter(T presenter);

}
