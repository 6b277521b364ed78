/*
 * Robolectric tests of the media list screen against a local LY camera server reached over
 * simulated Wi-Fi. They cover photo and video tabs in a ViewPager, select mode with download and
 * delete, the preview screen and opening videos. setUp connects the camera, and each test opens
 * MediaListActivity and waits through grid() for a tab's RecyclerView to lay out the expected
 * files. It then taps views and checks the camera's files, the local media folder, the toolbar
 * title, dialogs and toasts. tearDown destroys a live activity, releases the camera manager and
 * clears FileProvider's cached roots.
 */
package com.melvevex.camera.medialib.medialist;

import static com.melvevex.camera.TestCameras.idle;
import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.melvevex.camera.CamControlActivity;
import com.melvevex.camera.R;
import com.melvevex.camera.TestCameras;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.medialib.mediadetails.MediaPreActivity;
import com.melvevex.camera.model.MediaModel;
import com.melvevex.camera.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.LYCameraServer;

@RunWith(RobolectricTestRunner.class)
public class MediaListActivityTest {
    private LYCameraServer camera;
    private ActivityController<MediaListActivity> controller;
    private MediaListActivity activity;

    @Before
    public void setUp() {
        // ButterKnife re-enables clicks by a post that is lost when an earlier test ends before it runs.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // The server is started and the simulated Wi-Fi pointed at its host before connecting, so
        // each test begins with a connected camera.
        camera = TestCameras.ly();
        TestCameras.wifi(TestCameras.LY_HOST);
        TestCameras.connect();
    }

    @After
    public void tearDown() {
        // Skipped when the test already destroyed the activity itself.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        SJCamManager.release();
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the storage roots of the test that first used it; each test has its own. */
    private static void forgetFileProviderRoots() {
        // Clearing the static cache makes the next FileProvider use build its roots from the
        // current storage paths.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the pager's
        // fragments exist when this returns.
        controller = Robolectric.buildActivity(MediaListActivity.class, intent).setup();
        activity = controller.get();
    }

    private View page(int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position; the
        // view is null until that page has been created.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpager + ":" + position).getView();
    }

    /** Waits until the tab lists n files and its grid has laid them out. */
    private RecyclerView grid(int position, int n) {
        waitUntil("tab " + position, () -> page(position) != null
                && ((RecyclerView) page(position).findViewById(R.id.recyclerview)).getChildCount() == n);
        return page(position).findViewById(R.id.recyclerview);
    }

    /** The camera's files of one kind, newest first, as the list shows them. */
    private List<File> files(String ext) {
        List<File> list = new ArrayList<>();
        for (File f : camera.media()) if (f.getName().endsWith(ext)) list.add(f);
        // Names are sorted in reverse, so IMG_0003 comes before IMG_0001; this is newest first as
        // long as names grow with age.
        list.sort(Comparator.comparing(File::getName).reversed());
        return list;
    }

    private File local(File cameraFile) {
        // Downloads are saved under the media folder with the camera name in lower case, for
        // example IMG_0001.JPG as img_0001.jpg.
        return new File(FileUtils.getMediaPath(), cameraFile.getName().toLowerCase());
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    private void selectMode() {
        // Invokes the toolbar's select menu item directly, then idles so the select toolbar
        // appears.
        toolbar().getMenu().performIdentifierAction(R.id.menu_media_select, 0);
        idle(50);
    }

    /** A tap, then a frame for the screen to follow. */
    private static void click(View view) {
        view.performClick();
        idle(50);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void mediaButtonListsPhotosAndVideosInTabsWithThumbnails() {
        // The media button on the control screen must start MediaListActivity; the captured intent
        // then opens it.
        ActivityController<CamControlActivity> control = Robolectric.buildActivity(CamControlActivity.class).setup();
        click(control.get().findViewById(R.id.iv_medialib));
        Intent started = shadowOf(control.get()).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), started.getComponent().getClassName());
        // The camera's videos are deleted first, so the video tab should come up empty.
        for (File video : files(".MP4")) video.delete();
        open(started);

        // Three photos, laid out in a three-column grid.
        RecyclerView photos = grid(0, 3);
        assertEquals(3, ((GridLayoutManager) photos.getLayoutManager()).getSpanCount());
        waitUntil("thumbnails", () -> {
            for (int i = 0; i < 3; i++) {
                Drawable thumb = ((ImageView) photos.getChildAt(i).findViewById(R.id.iv_thumb)).getDrawable();
                // Glide may show a crossfade, whose second layer is the loaded thumbnail.
                if (thumb instanceof TransitionDrawable) thumb = ((TransitionDrawable) thumb).getDrawable(1);
                if (!(thumb instanceof GlideDrawable)) return false;
            }
            return true;
        });
        assertEquals(View.GONE, page(0).findViewById(R.id.empty_view).getVisibility());

        ((ViewPager) activity.findViewById(R.id.vpager)).setCurrentItem(1);
        waitUntil("empty video tab", () -> page(1) != null && page(1).findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        control.pause().stop().destroy();
    }

    @Test
    public void selectedFilesDownloadAndAreMarkedDownloaded() throws Exception {
        open(null);
        RecyclerView photos = grid(0, 3);
        selectMode();
        click(photos.getChildAt(0));
        click(photos.getChildAt(2));
        // Two rows picked, so the title shows a selected count of 2.
        assertEquals(activity.getString(R.string.media_selected_count, 2), toolbar().getTitle().toString());

        click(page(0).findViewById(R.id.ib_download));
        // The title returns to the plain media title when the download ends.
        waitUntil("download end", () -> activity.getString(R.string.media_title).equals(toolbar().getTitle().toString()));
        idle(100);

        List<File> files = files(".JPG");
        // Files are newest first, so rows 0 and 2 are downloaded, the first byte for byte, and row
        // 1 is not.
        assertArrayEquals(Files.readAllBytes(files.get(0).toPath()), Files.readAllBytes(local(files.get(0)).toPath()));
        assertTrue(local(files.get(2)).exists());
        assertFalse(local(files.get(1)).exists());
        // The progress dialog was the last one shown, and it has been dismissed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        int[] marks = new int[3];
        for (int i = 0; i < 3; i++) marks[i] = photos.getChildAt(i).findViewById(R.id.iv_downloaded).getVisibility();
        // Only the two downloaded rows show the downloaded mark, and the select toolbar is hidden
        // again.
        assertArrayEquals(new int[]{View.VISIBLE, View.GONE, View.VISIBLE}, marks);
        assertEquals(View.GONE, page(0).findViewById(R.id.fl_toolbar).getVisibility());
    }

    @Test
    public void selectedFilesAreDeletedFromCameraAndList() {
        open(null);
        RecyclerView photos = grid(0, 3);
        List<File> files = files(".JPG");
        selectMode();
        click(photos.getChildAt(0));
        click(photos.getChildAt(1));
        click(page(0).findViewById(R.id.ib_delete));
        confirm();

        // The grid shrinks to one row once both deletes are done, and the two files are gone from
        // the camera.
        grid(0, 1);
        assertFalse(files.get(0).exists());
        assertFalse(files.get(1).exists());
        assertTrue(files.get(2).exists());
        assertEquals(activity.getString(R.string.media_title), toolbar().getTitle().toString());

        // A file the camera does not delete (it is off) stays listed.
        selectMode();
        click(photos.getChildAt(0));
        click(page(0).findViewById(R.id.ib_delete));
        camera.powerOff();
        confirm();
        waitUntil("delete end", () -> activity.getString(R.string.media_title).equals(toolbar().getTitle().toString()));
        idle(50);
        assertEquals(1, photos.getChildCount());
    }

    @Test
    public void photoOpensPreviewWhoseDeleteLeavesTheList() {
        open(null);
        RecyclerView photos = grid(0, 3);
        List<File> files = files(".JPG");
        // Tapping the second photo starts the preview for a result, with index 1.
        click(photos.getChildAt(1));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra(MediaPreActivity.EXTRA_INDEX, -1));

        ActivityController<MediaPreActivity> pre = Robolectric.buildActivity(MediaPreActivity.class, intent).setup();
        Toolbar preToolbar = pre.get().findViewById(R.id.toolbar);
        // The title is position/count counted from 1, so index 1 of 3 shows "2/3".
        assertEquals("2/3", preToolbar.getTitle().toString());
        click(pre.get().findViewById(R.id.ib_delete));
        confirm();
        // After the delete, two files remain and the preview stays at position 2.
        waitUntil("deleted in preview", () -> "2/2".equals(preToolbar.getTitle().toString()));
        assertFalse(files.get(1).exists());

        // The preview returns result code 1 with the deleted models; passing that result to the
        // list activity takes the file out of the grid, three rows to two.
        assertEquals(1, shadowOf(pre.get()).getResultCode());
        Intent result = shadowOf(pre.get()).getResultIntent();
        List<MediaModel> deleted = result.getParcelableArrayListExtra(MediaPreActivity.EXTRA_DELETE);
        assertEquals(1, deleted.size());
        shadowOf(activity).receiveResult(intent, 1, result);
        grid(0, 2);
        pre.pause().stop().destroy();
    }

    @Test
    public void downloadedVideoOpensInSystemPlayer() throws Exception {
        // As on a phone, shared storage is one folder (Robolectric gives DCIM another).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Cleared again so FileProvider picks up the storage directory just set.
        forgetFileProviderRoots();
        File video = files(".MP4").get(0);
        // The newest video is put in the media folder as if it had been downloaded.
        Files.copy(video.toPath(), local(video).toPath());
        open(null);
        ((ViewPager) activity.findViewById(R.id.vpager)).setCurrentItem(1);
        // Row 0 of the video tab is that newest video.
        click(grid(1, 2).getChildAt(0));

        // The player intent is read from the application, not from the list activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // The video goes out as a content URI under the app's FileProvider authority, not as a
        // file path.
        assertEquals("com.imback.camera.fileProvider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith(local(video).getName()));
    }

    @Test
    public void videoNotDownloadedShowsTip() {
        open(null);
        ((ViewPager) activity.findViewById(R.id.vpager)).setCurrentItem(1);
        // Row 1, the older video, was never downloaded, so a toast appears and no activity starts.
        click(grid(1, 2).getChildAt(1));

        assertEquals(activity.getString(R.string.not_downloaded_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void downloadWithNothingSelectedShowsTip() {
        open(null);
        grid(0, 3);
        selectMode();
        // Download with nothing picked: a toast appears, and select mode stays on.
        click(page(0).findViewById(R.id.ib_download));

        assertEquals(activity.getString(R.string.please_select_the_file), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.fl_toolbar).getVisibility());
    }

    @Test
    public void deletingGoesOnAfterTheScreenIsLeft() {
        open(null);
        RecyclerView photos = grid(0, 3);
        List<File> files = files(".JPG");
        selectMode();
        for (int i = 0; i < 3; i++) click(photos.getChildAt(i));
        click(page(0).findViewById(R.id.ib_delete));
        synchronized (camera) { // the camera answers the first delete only after the screen is gone
            confirm();
            idle(0);
            controller.pause().stop().destroy();
        }
        // All three files must still be deleted on the camera after the activity has been
        // destroyed.
        waitUntil("all deleted", () -> files.stream().noneMatch(File::exists));
    }

    @Test
    public void downloadGoesOnAfterTheScreenIsLeft() {
        open(null);
        File photo = files(".JPG").get(0);
        RecyclerView photos = grid(0, 3);
        selectMode();
        click(photos.getChildAt(0));
        // Clicked without the usual idle, so the screen is destroyed right after the download
        // starts.
        page(0).findViewById(R.id.ib_download).performClick();
        controller.pause().stop().destroy();
        // The photo must still be saved after the activity is gone; the idle then lets pending
        // main-thread posts run.
        waitUntil("downloaded", () -> local(photo).exists());
        idle(100);
    }
}
