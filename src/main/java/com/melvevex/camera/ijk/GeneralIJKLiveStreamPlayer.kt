/*
 * Adapts the LiveStreamPlayer interface to a single IjkPlayerView. The first attach builds the
 * view and adds it to the container, and play, stop and isPlaying are then forwarded to it. Later
 * attaches add a white placeholder text instead, until release clears the reference.
 */
package com.melvevex.camera.ijk

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.melvevex.camera.vlc.LiveStreamPlayer
import com.melvevex.camera.vlc.LiveStreamPlayerEvent

import java.lang.ref.WeakReference

/**
 * 播放器封装
 * @param tcpMode 是否使用tcp传输rtsp流
 */
class GeneralIJKLiveStreamPlayer(private val tcpMode: Boolean = true) : LiveStreamPlayer {
    /**
     * Weak, so the container's view hierarchy owns the view; once it is collected, play and stop
     * do nothing and isPlaying returns false.
     */
    private var playerView : WeakReference<IjkPlayerView>? = null

    override fun attach(viewGroup: ViewGroup, mute: Boolean, event: LiveStreamPlayerEvent) {
        val view = getView(viewGroup.context, mute, event) ?: TextView(viewGroup.context).apply {
            text = "player view = null"
            setTextColor(Color.WHITE)
        }
        viewGroup.addView(view)
    }

    override fun attach(viewGroup: ViewGroup, event: LiveStreamPlayerEvent) {
        val view = getView(viewGroup.context, false, event) ?: TextView(viewGroup.context).apply {
            text = "player view = null"
            setTextColor(Color.WHITE)
        }
        viewGroup.addView(view)
    }

    override fun play(url: String) {
        println("===========liveStreamPlay")
        playerView?.get()?.play(url)
    }

    override fun isPlaying(): Boolean = playerView?.get()?.isPlaying() ?: false

    override fun release() {
        // Only drops the reference, so the next attach builds a new view; the native player is
        // released when that view leaves its window.
        playerView = null
    }

    override fun stop() {
        println("===========liveStreamStop")
        playerView?.get()?.stop()
    }

    // 只在第一次调用时创建播放器视图, 之后返回null
    private fun getView(context: Context, mute: Boolean, event: LiveStreamPlayerEvent): View? {
        if (playerView == null) {
            return IjkPlayerView(context, tcpMode, mute, event).also { view -> playerView = WeakReference(view) }
        }
        return null
    }
}
