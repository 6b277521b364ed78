/*
 * Callbacks a live stream player can raise around preparation, first frame and completion.
 */
package com.melvevex.camera.vlc

interface LiveStreamPlayerEvent {

    fun onPlayPrepare()

    fun onFirstFrameRender()

    fun onPlayComplete(error: Boolean)
}
