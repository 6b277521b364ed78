// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc): keeps its state and media and, with no native
// decoding, sends the Playing event on play() and Stopped on stop() to the event listener, synchronously.
package org.videolan.libvlc;

import android.view.SurfaceView;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final LibVLC libVLC;
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private int state = Media.State.NothingSpecial;
    private boolean videoTrackEnabled;
    private int volume = 100;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void play() {
        state = Media.State.Playing;
        send(Event.Playing);
    }

    public void stop() {
        state = Media.State.Stopped;
        send(Event.Stopped);
    }

    /**
     * Only resets state and media, so the player stays usable, whereas libVLC's release frees the
     * native player.
     */
    public void release() {
        state = Media.State.NothingSpecial;
        media = null;
    }

    public int getPlayerState() {
        return state;
    }

    public void setVideoTrackEnabled(boolean enabled) {
        videoTrackEnabled = enabled;
    }

    /**
     * Always returns 0 and keeps any value, whereas libVLC returns -1 when the volume cannot be
     * set.
     */
    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Keeps the video view, window size and attached flag. */
    private static class Vout implements IVLCVout {
        private SurfaceView videoView;
        private boolean attached;
        private int width;
        private int height;

        @Override
        public void setVideoView(SurfaceView videoView) {
            this.videoView = videoView;
        }

        @Override
        public void attachViews() {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }
}
