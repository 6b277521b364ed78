package com.melvevex.camera.core;

/**
 * A camera's reply to one command, as every command listener receives it.
 */
public interface SJCamResponse {
    boolean isSuccess();

    String getValue();

    /**
     * @return the raw reply text.
     */
    String getSource();
}
