package com.melvevex.camera.amba;

/**
 * The end of a thumbnail or file transfer on the Amba camera's data port.
 */
public interface DownBitmapEvent {
    /**
     * @param md5    the camera's md5 of the data it sent
     * @param length the number of bytes it sent
     */
    void onSCEvent(String md5, long length);
}
