/*
 * Plays and stops the two libVLC players as their callers do and checks what reached libVLC by
 * reading private fields through reflection. The first test attaches a GeneralVLCLiveStreamPlayer
 * to a FrameLayout, takes the VLCPlayerView it adds and watches the loading flags that view
 * reports. The second plays SStreamPlayer twice: once stopped normally, once after its MediaPlayer
 * stopped by itself.
 */
package com.melvevex.camera.vlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.melvevex.camera.widget.SStreamPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The libVLC player views, driven as their callers do, read through what they hand the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks only at fields declared on the object's own runtime class, so an inherited field
     * throws NoSuchFieldException; nested calls walk from a view to its player.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void unmutedStreamIsHeardAndStoppedStreamIsNotLoading() throws Exception {
        GeneralVLCLiveStreamPlayer player = new GeneralVLCLiveStreamPlayer();
        FrameLayout box = new FrameLayout(context);
        player.attach(box, false, new LiveStreamPlayerEvent() {
            public void onPlayPrepare() {
            }

            public void onFirstFrameRender() {
            }

            public void onPlayComplete(boolean error) {
            }
        });
        VLCPlayerView view = (VLCPlayerView) box.getChildAt(0);
        List<Boolean> loading = new ArrayList<>();
        // Keeps every loading flag the view reports; only the last one is checked after stop.
        view.setEvent(loading::add);
        player.play("rtsp://camera/live");
        assertEquals(100, field(field(view, "vlcMediaPlayer"), "volume"));
        player.stop();
        assertEquals(false, loading.get(loading.size() - 1));
    }

    @Test
    public void streamPlayerCachesHalfASecondAndReleasesOnEveryStop() throws Exception {
        SStreamPlayer player = new SStreamPlayer(context, null);
        player.onStart();
        player.play("rtsp://camera/live");
        assertTrue(((List<?>) field(field(player, "media"), "options")).contains(":network-caching=500"));
        // Read before stop, which may drop the player's reference to it.
        Object libVLC = field(player, "mLibVLC");
        player.stop();
        assertEquals(true, field(libVLC, "released"));

        player.play("rtsp://camera/live");
        ((MediaPlayer) field(player, "mediaPlayer")).stop(); // the stream ends on the player's side
        player.stop();
        // Even when the MediaPlayer had already stopped, stop must still let go of it.
        assertNull(field(player, "mediaPlayer"));
    }
}
