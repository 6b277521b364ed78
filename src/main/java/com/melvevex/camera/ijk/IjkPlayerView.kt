/*
 * Wraps an IjkMediaPlayer in a SurfaceView and relays the player's events to the
 * LiveStreamPlayerEvent. The surface is handed to the player when it is created. Options for low
 * latency, muting and RTSP over TCP are set at construction and again after each reset. A call to
 * play prepares the URL asynchronously, and playback starts on its own once the player is
 * prepared. Stop, completion and error set isStop, so the next play resets the player first, and
 * the player is released when the view is detached from its window.
 */
package com.melvevex.camera.ijk

import android.annotation.SuppressLint
import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.melvevex.camera.vlc.LiveStreamPlayerEvent

import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_CODEC
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_FORMAT
import tv.danmaku.ijk.media.player.IjkMediaPlayer.OPT_CATEGORY_PLAYER

/**
 * 播放器统一对象
 */
@SuppressLint("ViewConstructor")
internal class IjkPlayerView(
    context: Context?,
    private val tcpMode: Boolean = false,
    private val mute: Boolean = false,
    private val event: LiveStreamPlayerEvent
) : SurfaceView(context) {
    private var isStop = false
    private val ijkMediaPlayer = IjkMediaPlayer()

    init {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                ijkMediaPlayer.setSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        lowDelayConf()
        // An ended or failed player is not idle, so both ends mark it for reset in the next play.
        ijkMediaPlayer.setOnCompletionListener { println("==========ijkMediaPlayer Completion"); isStop = true; event.onPlayComplete(false) }
        ijkMediaPlayer.setOnErrorListener {mp, what, extra -> println("==========ijkMediaPlayer Error"); isStop = true; event.onPlayComplete(true); false }
        // No start call exists in this class: the start-on-prepared option makes the player start
        // by itself once prepared, so this is where playback begins.
        ijkMediaPlayer.setOnPreparedListener { println("==========ijkMediaPlayer Prepared"); event.onFirstFrameRender(); }
    }

    /**
     * Runs before setDataSource, both at construction and after a reset in play; mute and tcpMode
     * are fixed for the view's lifetime, so every run applies the same settings.
     */
    private fun lowDelayConf() {
        ijkMediaPlayer.setOption(OPT_CATEGORY_PLAYER, "opensles", 0)
        ijkMediaPlayer.setOption(
            OPT_CATEGORY_PLAYER,
            "overlay-format",
            IjkMediaPlayer.SDL_FCC_RV32.toLong()
        )
        ijkMediaPlayer.setOption(OPT_CATEGORY_PLAYER, "framedrop", 1)
        ijkMediaPlayer.setOption(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0)
        ijkMediaPlayer.setOption(OPT_CATEGORY_CODEC, "skip_loop_filter", 48)
        ijkMediaPlayer.setOption(
            OPT_CATEGORY_PLAYER,
            "fast",
            1
        ) //一些可以开启的优化参数
        ijkMediaPlayer.setOption(
            OPT_CATEGORY_FORMAT,
            "probesize",
            200
        )
        ijkMediaPlayer.setOption(OPT_CATEGORY_FORMAT, "flush_packets", 1)
        ijkMediaPlayer.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 0)
        ijkMediaPlayer.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 1) //开启自动播放
        ijkMediaPlayer.setOption(
            OPT_CATEGORY_PLAYER,
            "mediacodec",
            0
        ) //关闭硬解码
        ijkMediaPlayer.setOption(
            OPT_CATEGORY_PLAYER,
            "mediacodec-auto-rotate",
            0
        ) //旋转
        ijkMediaPlayer.setOption(
            OPT_CATEGORY_PLAYER,
            "mediacodec-handle-resolution-change",
            0
        )
        ijkMediaPlayer.setOption(OPT_CATEGORY_PLAYER, "max-buffer-size", 0)
        ijkMediaPlayer.setOption(OPT_CATEGORY_PLAYER, "min-frames", 2) // 设置缓存量
        ijkMediaPlayer.setOption(
            OPT_CATEGORY_PLAYER,
            "max_cached_duration",
            30
        )
        ijkMediaPlayer.setOption(OPT_CATEGORY_PLAYER, "infbuf", 1)

        ijkMediaPlayer.setOption(OPT_CATEGORY_FORMAT, "fflags", "nobuffer")
        ijkMediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzedmaxduration", 100)

        ijkMediaPlayer.setOption(OPT_CATEGORY_FORMAT, "dns_cache_clear", 1)
        if (mute) {
            // 关闭音频
            ijkMediaPlayer.setOption(OPT_CATEGORY_PLAYER, "an", 1)
        }
        if (tcpMode) {
            ijkMediaPlayer.setOption(OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp")
        }
    }

    fun play(url: String) {
        // A play call made while already playing is ignored, even for a different URL; stop has to
        // come first to switch streams.
        if (ijkMediaPlayer.isPlaying) {
            return
        }
        println("==play $url")
        // Fired before preparation starts; any exception from reset, setDataSource or prepareAsync
        // then sends onPlayComplete(true), the same signal as a player error.
        event.onPlayPrepare()
        try {
            // A stopped, ended or failed player cannot take a new data source, so reset returns it
            // to idle. Then the surface and all options are applied again before setDataSource.
            if (isStop) {
                ijkMediaPlayer.reset()
                ijkMediaPlayer.setSurface(holder.surface)
                lowDelayConf()
            }
            ijkMediaPlayer.setDataSource(url)
            ijkMediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            event.onPlayComplete(true)
        }
        // Cleared after every attempt, so the next play skips the reset unless stop, completion or
        // error sets the flag again.
        isStop = false
    }

    fun stop() {
        // Stopping fires no listener, so the event gets no onPlayComplete here; only this flag
        // tells the next play to reset.
        isStop = true
        ijkMediaPlayer.stop()
    }

    fun isPlaying() = ijkMediaPlayer.isPlaying

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The native player is freed only here; GeneralIJKLiveStreamPlayer.release does not reach
        // it.
        ijkMediaPlayer.release()
    }
}
