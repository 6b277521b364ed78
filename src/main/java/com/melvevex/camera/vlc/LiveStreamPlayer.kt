/*
 * Contract for a live stream player: attach it to a view group, then drive it by URL with play,
 * stop, release and a playing check.
 */
package com.melvevex.camera.vlc

import android.view.ViewGroup

interface LiveStreamPlayer {

    fun attach(viewGroup: ViewGroup, event: LiveStreamPlayerEvent)

    fun attach(viewGroup: ViewGroup, mute: Boolean, event: LiveStreamPlayerEvent)

    fun play(url: String)

    fun stop()

    fun release()

    fun isPlaying(): Boolean
}
