/*
 * Adapts a VLCPlayerView to the LiveStreamPlayer contract. The first attach creates the view,
 * keeps only a weak reference to it and adds it to the given group. play, stop, release and
 * isPlaying forward to that view while it is still reachable. Otherwise they do nothing or report
 * false. The reference is never cleared, so any later attach adds a white text placeholder instead
 * of a player.
 */
package com.melvevex.camera.vlc

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.ref.WeakReference

class GeneralVLCLiveStreamPlayer : LiveStreamPlayer {

    /**
     * Weak, so this object does not keep the view alive once its parent drops it; after collection
     * every call becomes a no-op.
     */
    private var playerView: WeakReference<VLCPlayerView>? = null

    override fun attach(viewGroup: ViewGroup, event: LiveStreamPlayerEvent) {
        // A null from getView means a view was already made, and a placeholder text view is added
        // in its place.
        val playerView = getView(viewGroup.context, false, event) ?: TextView(viewGroup.context).apply {
            text = "player view = null"
            setTextColor(Color.WHITE)
        }
        viewGroup.addView(playerView)
    }

    // Only the first call creates a player view; later calls return null
    private fun getView(
        context: Context,
        mute: Boolean,
        event: LiveStreamPlayerEvent
    ): View? {
        var view: View? = null
        if (playerView == null) {
            val newView = VLCPlayerView(context)
            newView.mute = mute
            view = newView
            // Storing the reference is what makes every later getView return null, even after the
            // view is collected.
            this.playerView = WeakReference(newView)
        }
        return view
    }

    /**
     * Same path as the other attach, except the new view starts muted when mute is true.
     */
    override fun attach(viewGroup: ViewGroup, mute: Boolean, event: LiveStreamPlayerEvent) {
        val playerView = getView(viewGroup.context, mute, event) ?: TextView(viewGroup.context).apply {
            text = "player view = null"
            setTextColor(Color.WHITE)
        }
        viewGroup.addView(playerView)
    }

    override fun play(url: String) {
        println("===========liveStreamPlay")
        playerView?.get()?.play(url)
    }

    override fun stop() {
        println("===========liveStreamStop")
        playerView?.get()?.stop()
    }

    override fun release() {
        playerView?.get()?.release()
    }

    override fun isPlaying(): Boolean {
        // A view that was never created or has been collected counts as not playing.
        return playerView?.get()?.isPlaying() ?: false
    }
}
