/*
 * Exercises the app against an AmbaCameraServer of model A12 or SJ8PRO. connect starts the server
 * on AMBA_HOST, aims Wi-Fi at it and connects through TestCameras. Each test then builds either
 * the control screen or the media list, and polls until the server's settings, media, transfer log
 * and the screen agree. Thumbnails and downloads are checked on disk through cached and local,
 * which rebuild the paths the app writes to, and await repeats waitUntil because thumbnail
 * requests are spaced out. tearDown destroys the activity a test built and releases the camera
 * manager.
 */
package com.melvevex.camera.amba;

import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvevex.camera.CamControlActivity;
import com.melvevex.camera.R;
import com.melvevex.camera.TestCameras;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.medialib.medialist.MediaListActivity;
import com.melvevex.camera.utils.EncryptUtils;
import com.melvevex.camera.utils.FileUtils;
import com.melvevex.camera.vlc.VLCPlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import butterknife.internal.DebouncingOnClickListener;

import standin.AmbaCameraServer;

/** The jobs that differ from the LY camera's, against the stand-in Amba camera. */
@RunWith(RobolectricTestRunner.class)
public class AmbaCameraTest {
    /**
     * Whichever activity the test built; it stays null when a test builds none, which tearDown
     * checks.
     */
    private ActivityController<? extends Activity> controller;

    /** The stand-in of that model on AMBA_HOST, Wi-Fi on it, and the app connected as ConnectFragment does. */
    static AmbaCameraServer connect(String model) {
        // own first closes any server an earlier sandbox left under the key amba, then starts this
        // model.
        AmbaCameraServer camera = TestCameras.own("amba", () -> AmbaCameraServer.start(TestCameras.AMBA_HOST, model));
        TestCameras.wifi(TestCameras.AMBA_HOST);
        // The model the app reads back must be the requested one, confirming it talks to this
        // server.
        assertEquals(model, TestCameras.connect());
        return camera;
    }

    /** Waits longer than waitUntil: the thumbnail queue spaces its requests. */
    static void await(String what, BooleanSupplier cond) {
        // Up to three rounds of waitUntil, so about 24 seconds at most; the loop stops as soon as
        // cond holds, and only the third timeout is rethrown.
        for (int i = 0; i < 3 && !cond.getAsBoolean(); i++) {
            try {
                waitUntil(what, cond);
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        // Releases the manager so the next test's connect does not find this camera still held.
        SJCamManager.release();
    }

    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    @Test
    public void controlScreenDrivesTheAmbaCamera() {
        AmbaCameraServer camera = connect(AmbaCameraServer.A12);
        controller = Robolectric.buildActivity(CamControlActivity.class).setup();
        ViewGroup player = view(R.id.viewPlayerContainer);
        TextView size = view(R.id.tv_size);
        // The preview counts as up once the container holds exactly one VLCPlayerView that reports
        // playing.
        waitUntil("rtsp preview", () -> player.getChildCount() == 1 && ((VLCPlayerView) player.getChildAt(0)).isPlaying());
        assertEquals("1080P 30fps", size.getText().toString());
        ImageView battery = view(R.id.iv_battery);
        // Drawables are compared by constant state, since getDrawable and the resource lookup
        // return different instances.
        waitUntil("battery level 4", () -> battery.getDrawable().getConstantState()
                == controller.get().getResources().getDrawable(R.mipmap.ic_battery_4).getConstantState());

        ((View) view(R.id.iv_cam_mode_capture).getParent()).performClick();
        // Each mode change is checked on both sides: the server's system_mode setting and the size
        // label.
        waitUntil("capture mode", () -> "capture".equals(camera.settings.get("system_mode")) && size.getText().toString().equals("12M"));
        view(R.id.iv_take).performClick();
        // The photo raises the server's file count to 5, and the media button must be enabled
        // again afterwards.
        waitUntil("photo", () -> camera.media().size() == 5 && view(R.id.iv_medialib).isEnabled());

        ((View) view(R.id.iv_cam_mode_record).getParent()).performClick();
        waitUntil("record mode", () -> "record".equals(camera.settings.get("system_mode")) && size.getText().toString().equals("1080P 30fps"));
        view(R.id.iv_resulotion_menu).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitUntil("resolution", () -> "1920x1080 60P 16:9".equals(camera.settings.get("video_resolution"))
                && size.getText().toString().equals("1080P 60fps") && view(R.id.iv_take).isEnabled());
        view(R.id.iv_take).performClick();
        TextView time = view(R.id.tv_recordtime);
        // A record time beginning 00:00:0 means the counter is running and still under ten
        // seconds.
        waitUntil("record time", () -> camera.isRecording() && time.getText().toString().startsWith("00:00:0"));
        assertTrue(view(R.id.iv_take).isSelected());
        assertFalse(view(R.id.iv_medialib).isEnabled());
        // The volume-up key stops recording, as the next wait on the server proves.
        controller.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitUntil("stopped", () -> !camera.isRecording() && camera.media().size() == 6 && view(R.id.iv_medialib).isEnabled());
        // The recording indicator must be hidden again once recording stops.
        assertEquals(View.INVISIBLE, view(R.id.red_point_layout).getVisibility());
    }

    private MediaListActivity openMediaList() {
        controller = Robolectric.buildActivity(MediaListActivity.class).setup();
        return (MediaListActivity) controller.get();
    }

    static File cached(File file) {
        String url = "http://" + TestCameras.AMBA_HOST + "/SD/DCIM/100MEDIA/" + file.getName();
        // Thumbnail cache files are named by EncryptUtils.enBase64 of the file's HTTP URL on
        // AMBA_HOST, inside the app's external cache directory.
        return new File(FileUtils.getExternalCacheDirectory(RuntimeEnvironment.getApplication()), EncryptUtils.enBase64(url));
    }

    private static BufferedImage image(File file) {
        try {
            // Returns null for empty or unreadable files, so a thumbnail still being written
            // counts as missing and the wait goes on.
            return file.length() > 0 ? ImageIO.read(file) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Waits until each camera file of that kind has a cached thumbnail of that size. */
    private static void awaitThumbs(AmbaCameraServer camera, String ext, int width, int height) {
        // allMatch over no files is true, so a kind of file the camera lacks passes at once.
        await(ext + " thumbnails", () -> camera.media().stream().filter(f -> f.getName().endsWith(ext)).allMatch(f -> {
            BufferedImage img = image(cached(f));
            return img != null && img.getWidth() == width && img.getHeight() == height;
        }));
    }

    @Test
    public void sj8ProThumbnailsComeByGetThumbAndGetFile() {
        AmbaCameraServer camera = connect(AmbaCameraServer.SJ8PRO);
        openMediaList();
        awaitThumbs(camera, ".JPG", 160, 120);
        ((ViewPager) view(R.id.vpager)).setCurrentItem(1);
        // Tab 1 holds the videos; switching to it brings up their thumbnails.
        awaitThumbs(camera, ".MP4", 160, 120);
        // The transfer log keeps each request in the server's own wording; these two entries must
        // appear, one for a photo's thumbnail and one for a video's .THM file.
        assertTrue(camera.transfers.contains("1025 /tmp/SD0/DCIM/100MEDIA/IMG_0002.JPG thumb"));
        assertTrue(camera.transfers.contains("1285 /tmp/SD0/DCIM/100MEDIA/VID_0004.THM"));
    }

    @Test
    @Config(shadows = ShadowYuvImage.class)
    public void amba12VideoThumbnailsAreDecodedFrames() {
        AmbaCameraServer camera = connect(AmbaCameraServer.A12);
        openMediaList();
        // Advances the looper clock by 4 seconds without sleeping, so the spaced thumbnail queue
        // gets to its requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        awaitThumbs(camera, ".JPG", 160, 120);
        ((ViewPager) view(R.id.vpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Video thumbnails here are 320 by 240 frames taken from the video, unlike the 160 by 120
        // photo ones.
        awaitThumbs(camera, ".MP4", 320, 240);
        assertTrue(camera.transfers.contains("1025 /tmp/SD0/DCIM/100MEDIA/VID_0004.MP4 idr"));
        // Positions 2 and 3 of the server's media are the MP4 files, each with a .THM beside it.
        for (File video : camera.media().subList(2, 4)) {
            BufferedImage frame = image(cached(video));
            BufferedImage thm = image(new File(video.getPath().replace(".MP4", ".THM")));
            // The frame's centre pixel, (160, 120) of 320 by 240, must be close to white.
            assertTrue(close(frame.getRGB(160, 120), 0xffffff));
            // A pixel near the frame's corner must match the .THM's colour at half its
            // coordinates.
            assertTrue(close(frame.getRGB(8, 8), thm.getRGB(4, 4)));
            // The app must close the thumbnail it wrote; isOpen checks this through the process's
            // open descriptors.
            waitUntil("written thumbnail closed", () -> !isOpen(cached(video)));
        }
    }

    /** Whether this process still has that file open. */
    private static boolean isOpen(File file) {
        // Each entry under /proc/self/fd links to a file the process has open, and canonicalising
        // it follows the link; this relies on a Linux /proc.
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                if (fd.getCanonicalFile().equals(file.getCanonicalFile())) return true;
            } catch (IOException e) { // closed meanwhile
            }
        return false;
    }

    /**
     * Compares blue, green and red (shifts 0, 8, 16) and ignores alpha; 0xf0f0f0 against 0xffffff
     * differs by 15 per channel and is close, while a gap of 25 in any channel is not.
     */
    private static boolean close(int rgb1, int rgb2) {
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((rgb1 >> shift & 255) - (rgb2 >> shift & 255)) > 24) return false;
        return true;
    }

    /** Where a camera file is downloaded to. */
    private static File local(File cameraFile) {
        // Names are lower-cased, so VID_0004.MP4 lands as vid_0004.mp4 in
        // FileUtils.getMediaPath().
        return new File(FileUtils.getMediaPath(), cameraFile.getName().toLowerCase());
    }

    /** Waits for the tab's list, selects its first count files in select mode, and returns the tab's page. */
    private View select(MediaListActivity activity, int tab, int count) {
        // The tag is the one FragmentPagerAdapter gives each page: android:switcher: plus the
        // pager id and the position.
        View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpager + ":" + tab).getView();
        RecyclerView list = page.findViewById(R.id.recyclerview);
        // Waits until at least count rows exist, so getChildAt below has views to click.
        waitUntil("list", () -> list.getChildCount() >= count);
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_media_select, 0);
        // Lets select mode take effect before any row is clicked.
        TestCameras.idle(50);
        for (int i = 0; i < count; i++) {
            list.getChildAt(i).performClick();
            // ButterKnife's debouncing listener blocks further clicks until a posted reset runs;
            // setting its static flag back to true lets the next row's click through at once.
            ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        }
        return page;
    }

    @Test
    public void sj8ProDownloadGoesThroughTheCamerasTransfer() throws Exception {
        AmbaCameraServer camera = connect(AmbaCameraServer.SJ8PRO);
        File video = camera.media().get(3);
        File local = local(video);
        // Removes any earlier copy, so isFile below only turns true for this download.
        local.delete();
        MediaListActivity activity = openMediaList();
        ((ViewPager) view(R.id.vpager)).setCurrentItem(1);
        awaitThumbs(camera, ".MP4", 160, 120);
        TestCameras.idle(1000); // the last thumbnail's transfer ends
        // Selects the first video on tab 1 and presses that page's download button.
        select(activity, 1, 1).findViewById(R.id.ib_download).performClick();
        await("download", () -> local.isFile());
        // The download must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(local.toPath()));
        assertTrue(camera.transfers.contains("1285 /tmp/SD0/DCIM/100MEDIA/VID_0004.MP4"));
        // No .part file may be left beside the finished file.
        assertFalse(new File(local.getPath() + ".part").exists());
    }

    @Test
    public void sj8ProDownloadStartedWhileThumbnailsLoadGetsEveryFile() throws Exception {
        AmbaCameraServer camera = connect(AmbaCameraServer.SJ8PRO);
        File[] photos = {camera.media().get(0), camera.media().get(1)};
        for (File photo : photos) {
            local(photo).delete();
            // Deleting the cached thumbnails forces them to be fetched again, so the download
            // overlaps thumbnail traffic.
            cached(photo).delete();
        }
        MediaListActivity activity = openMediaList();
        View page = select(activity, 0, 2);
        // Size of the log before the download, so only newer entries are searched.
        int sent = camera.transfers.size();
        // the download starts as soon as a thumbnail is sent, before the camera's end notice is read
        await("a thumbnail under way", () -> camera.transfers.subList(sent, camera.transfers.size()).stream().anyMatch(t -> t.startsWith("1025 ")));
        page.findViewById(R.id.ib_download).performClick();

        // The toolbar title returning to media_title marks the end of the download.
        await("download end", () -> activity.getString(R.string.media_title).equals(((Toolbar) view(R.id.toolbar)).getTitle().toString()));
        // The latest dialog must no longer be showing once the download has ended.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (File photo : photos)
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(local(photo).toPath()));
        // The thumbnails the download cut across must still all arrive at full size.
        awaitThumbs(camera, ".JPG", 160, 120);
    }
}
