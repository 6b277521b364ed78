// Stand-in for libVLC's Media (org.videolan.libvlc): holds the source URI and its options; plays nothing.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    /** Player states as libVLC numbers them (MediaPlayer.getPlayerState). */
    public static class State {
        public static final int NothingSpecial = 0;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int Ended = 6;
        public static final int Error = 7;
    }

    private final LibVLC libVLC;
    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private boolean released;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
        released = true;
    }
}
