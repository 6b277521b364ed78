/*
 * Plays a stream with LibVLC onto a SurfaceView that fills this frame. Each play call tears down
 * and rebuilds the LibVLC instance and media player, then loads the URL with short caching. The
 * player's listener tracks whether it is playing and raises onLoading only when the loading state
 * flips. Layout passes push the view size to the video output so the picture fills the view. stop
 * frees the media player only, release also frees LibVLC, and detaching from the window releases
 * both.
 */
package com.melvevex.camera.vlc

import android.content.Context
import android.graphics.PixelFormat
import android.net.Uri
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.FrameLayout
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class VLCPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    interface Event {

        fun onLoading(loading: Boolean)
    }

    /**
     * Caching for both network and file sources, in milliseconds as VLC reads these options.
     */
    private val delay = 500

    private var isPlaying = false

    private var isLoading = false
    /**
     * Value last sent to onLoading, so the callback fires only when isLoading changes.
     */
    private var lastLoading = false

    private val surfaceView = SurfaceView(context)

    private var vlcObj: LibVLC? = null
    private var vlcMediaPlayer: MediaPlayer? = null

    private var sourceUrl = ""

    var event: Event? = null

    /**
     * When set, play() turns the volume down to 0.
     */
    var mute = false

    init {
        surfaceView.holder.setFormat(PixelFormat.RGB_888)
        // Keeps the screen awake while this surface is shown.
        surfaceView.holder.setKeepScreenOn(true)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private var viewWidth = 0
    private var viewHeight = 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The size is stored so a player created after this layout can be sized without waiting
        // for the next pass.
        viewWidth = right - left
        viewHeight = bottom - top
        updateSurfaceViewSize()
    }

    private fun createVlcObj() {
        // Releasing first ensures at most one LibVLC instance and one player exist at a time.
        releaseVlcObj()
        val safeApplicationContext = context.applicationContext
        val newVlcObj = LibVLC(safeApplicationContext)
        val newVlcMediaPlayer = MediaPlayer(newVlcObj)
        vlcObj = newVlcObj
        vlcMediaPlayer = newVlcMediaPlayer
        newVlcMediaPlayer.setEventListener(mediaPlayerEvent)
        newVlcMediaPlayer.vlcVout.setVideoView(surfaceView)
        // Output views are bound on every rebuild, since the previous player's views were detached
        // on release.
        newVlcMediaPlayer.vlcVout.attachViews()
        // Applies the last layout size, which is 0×0 if no layout has run yet.
        updateSurfaceViewSize()
    }

    private fun releaseVlcObj() {
        vlcObj?.release()
        vlcObj = null
        vlcMediaPlayer?.apply {
            setVideoTrackEnabled(false)
            vlcVout.detachViews()
            stop()
            release()
            setEventListener(null)
            // The flag is cleared here because the listener is removed and will not report this
            // stop.
            this@VLCPlayerView.isPlaying = false
        }
        vlcMediaPlayer = null
    }

    private fun updateSurfaceViewSize() {
        vlcMediaPlayer?.vlcVout?.setWindowSize(viewWidth, viewHeight)
        // The aspect ratio is forced to the view's own shape, for example "1080:608", and scale 0
        // makes VLC fit the video to the window, so the picture stretches to fill the view.
        vlcMediaPlayer?.setAspectRatio("$viewWidth:$viewHeight")
        vlcMediaPlayer?.setScale(0.0f)
    }

    private val mediaPlayerEvent = MediaPlayer.EventListener { event ->
        val state = try {
            vlcMediaPlayer?.playerState
        } catch (ex: Exception) {
            null
        }
        // States not listed here, and null, leave isPlaying as it was.
        when (state) {
            Media.State.Playing -> {
                isPlaying = true
            }
            Media.State.Paused,
            Media.State.Stopped,
            Media.State.Error,
            Media.State.Ended -> {
                isPlaying = false
            }
        }
        // Any event other than time/position updates counts as loading, unless the stream has
        // stopped, ended or failed
        isLoading = event.type != MediaPlayer.Event.TimeChanged && event.type != MediaPlayer.Event.PositionChanged &&
            state != Media.State.Stopped && state != Media.State.Ended && state != Media.State.Error
        // Example: while playing, a TimeChanged event gives false; if the last report was true,
        // onLoading(false) fires once, and later time updates fire nothing.
        if (isLoading != lastLoading) {
            this@VLCPlayerView.event?.onLoading(isLoading)
        }
        lastLoading = isLoading
    }

    fun play(url: String) {
        sourceUrl = url
        // A fresh LibVLC and player are built on every play, so a new URL drops the old stream
        // entirely.
        createVlcObj()
        vlcMediaPlayer?.let { mediaPlayer ->
            isPlaying = false
            isLoading = true
            lastLoading = false
            event?.onLoading(true)
            // Built on vlcObj, which createVlcObj has just set.
            val media = Media(vlcObj, Uri.parse(url))
            media.addOption(":network-caching=$delay")
            media.addOption(":file-caching=$delay")
            // Prefers Android MediaCodec decoding and falls back to any other decoder.
            media.addOption(":codec=mediacodec,all")
            mediaPlayer.media = media
            // The player keeps its own reference to the media, so the local one is dropped right
            // away.
            media.release()
            // Full volume of 100 unless mute is set.
            mediaPlayer.setVolume(if (mute) 0 else 100)
            mediaPlayer.setVideoTrackEnabled(true)
            mediaPlayer.play()
        }
    }

    /**
     * Frees only the media player; vlcObj stays until release or the next play.
     */
    fun stop() {
        vlcMediaPlayer?.apply {
            setVideoTrackEnabled(false)
            vlcVout.detachViews()
            stop()
            release()
            setEventListener(null)
            this@VLCPlayerView.isPlaying = false
        }
        // Nothing can resume after this; only a new play call rebuilds the player.
        vlcMediaPlayer = null
    }

    fun release() {
        // stop nulls the player first, so releaseVlcObj then frees only the LibVLC instance.
        stop()
        releaseVlcObj()
    }

    fun isPlaying(): Boolean {
        return isPlaying
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching, such as when the parent removes this view, frees all native resources; a
        // reattached view needs play again.
        release()
    }
}
