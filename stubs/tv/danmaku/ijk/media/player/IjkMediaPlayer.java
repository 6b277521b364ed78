// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player): keeps options, data source and
// playing state; no native decoding. prepareAsync() reports prepared at once and, with the player option
// "start-on-prepared" set, counts as playing.
package tv.danmaku.ijk.media.player;

import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private final Map<String, Object> options = new HashMap<>();
    private Surface surface;
    private String dataSource;
    private boolean playing;
    private OnPreparedListener onPreparedListener;
    /**
     * These listeners are never called in this stub, unlike ijkplayer, which reports end of
     * playback and errors through them.
     */
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setDataSource(String path) {
        dataSource = path;
    }

    /**
     * Reports prepared at once on the caller's thread, unlike ijkplayer, which prepares in native
     * code and calls onPrepared later.
     */
    public void prepareAsync() {
        playing = Long.valueOf(1).equals(options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared"));
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
    }

    public void reset() {
        playing = false;
        dataSource = null;
        options.clear();
    }

    public void release() {
        reset();
        surface = null;
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
