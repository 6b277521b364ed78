/*
 * Tests the album tabs, the full-screen preview, sharing and deletion under Robolectric. Files are
 * written into the app's media folder, and a test content provider is registered under the media
 * authority. A test sets each file's modification time, opens the album from the main activity and
 * waits for one type's grid to list the files. It then taps a cell and builds the preview from the
 * intent the tap started. Deletion goes through the provider's call method, which records the row
 * URIs. The deleteShown helper then plays the user's answer by deleting files and calling
 * onActivityResult.
 */
package com.melvevex.camera;

import static com.melvevex.camera.TestCameras.idle;
import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.app.PendingIntent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.melvevex.camera.model.AlbumItemModel;
import com.melvevex.camera.utils.FileUtils;
import com.melvevex.camera.widget.AlbumSubFragment;
import com.melvevex.camera.widget.AttacherImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /** Stands in for the system's media store: rows for the media folder's files, delete requests. */
    public static class FakeMediaStore extends ContentProvider {
        static final List<String> rows = new ArrayList<>(); // row id = index + 1
        /**
         * The URIs of every delete request, in call order. approve and deleteShown read them, and
         * setUp clears them.
         */
        static final List<Uri> requested = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            // The second path segment picks the table. 'file' keeps every row, 'images' keeps rows
            // that MediaScanTask.typeOf reports as 1, and any other segment keeps rows reported as
            // 2.
            String seg = uri.getPathSegments().get(1);
            for (int i = 0; i < rows.size(); i++) {
                String path = rows.get(i);
                // Only the first selection argument is used. A trailing % turns it into a prefix
                // match, as with SQL LIKE, and otherwise the path must be equal. For example, /m/%
                // matches /m/a.jpg, but /m/a.jpg matches only itself.
                String arg = args[0];
                boolean match = arg.endsWith("%") ? path.startsWith(arg.substring(0, arg.length() - 1)) : path.equals(arg);
                int type = MediaScanTask.typeOf(path);
                boolean kind = seg.equals("file") || (seg.equals("images") ? type == 1 : type == 2);
                if (match && kind) cursor.addRow(new Object[]{i + 1, path});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Collects the request's URIs from clip_data and answers with a PendingIntent under
            // result. deleteShown later reads back the request code the preview used to launch it,
            // through getLastIntentSenderRequest.
            ClipData clip = extras.getParcelable("clip_data");
            for (int i = 0; i < clip.getItemCount(); i++) requested.add(clip.getItemAt(i).getUri());
            Bundle result = new Bundle();
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent("delete"),
                    PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        /** The user allows the delete request: the rows' files go. */
        static void approve() {
            // Maps each URI's last segment back to its row. For example, id 2 is index 1, the
            // second path that was indexed.
            for (Uri uri : requested) new File(rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1)).delete();
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File dir;

    @Before
    public void setUp() {
        // as on a device: the public DCIM folder lies in external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Emptying the media folder and the provider's static lists keeps one test's files and
        // requests out of the next.
        dir = new File(FileUtils.getMediaPath());
        for (File f : dir.listFiles()) f.delete();
        FakeMediaStore.rows.clear();
        FakeMediaStore.requested.clear();
        // Resets the scan task's static refresh flag, which the refresh and delete tests assert
        // on.
        ReflectionHelpers.setStaticField(MediaScanTask.class, "sRefresh", false);
    }

    static File put(File dir, String name, long modified) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is arbitrary. The modification time set next is what orders the files,
            // newest first.
            out.write(new byte[]{1, 2, 3});
        }
        file.setLastModified(modified);
        return file;
    }

    private void index(File... files) {
        for (File f : files) FakeMediaStore.rows.add(f.getAbsolutePath());
        // Registers the provider only after the rows are added, so the album's first query already
        // sees them.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    private static ActivityController<CamConnectionActivity> openAlbum() {
        ActivityController<CamConnectionActivity> controller = Robolectric.buildActivity(CamConnectionActivity.class).setup();
        ((View) controller.get().findViewById(R.id.tab_album).getParent()).performClick();
        // The click lands on the tab view's parent. The idle then gives the album fragment time to
        // come up before grid() looks for it.
        idle(20);
        return controller;
    }

    /** The grid of the tab of that type, once it lists count files. */
    private static RecyclerView grid(Activity activity, int type, int count) {
        Fragment album = ((CamConnectionActivity) activity).getSupportFragmentManager().findFragmentByTag("album");
        RecyclerView[] grid = new RecyclerView[1];
        waitUntil(count + " files listed", () -> {
            for (Fragment f : album.getChildFragmentManager().getFragments()) {
                // Rescans the child fragments on every poll, since the pager may create the wanted
                // sub-fragment after the first check. The fragment's root view is the grid itself.
                if (f instanceof AlbumSubFragment && f.getArguments().getInt("type") == type) grid[0] = (RecyclerView) f.getView();
            }
            // Both the adapter count and the laid-out children must equal count. That way the
            // cells exist to be tapped and measured.
            return grid[0] != null && grid[0].getAdapter().getItemCount() == count && grid[0].getChildCount() == count;
        });
        return grid[0];
    }

    /** Taps a cell of the grid and opens the preview it starts. */
    private static AlbumPreviewActivity tap(Activity host, RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The cell's click starts the preview through the host, but Robolectric does not launch
        // it. The test builds that activity itself from the recorded intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AlbumPreviewActivity.class.getName(), intent.getComponent().getClassName());
        AlbumPreviewActivity preview = Robolectric.buildActivity(AlbumPreviewActivity.class, intent).setup().get();
        idle(20);
        return preview;
    }

    /** Whether Glide has put the file's picture in the view (its placeholder is no bitmap). */
    private static boolean loaded(ImageView view) {
        Drawable picture = view.getDrawable();
        // After a crossfade, the loaded picture sits in layer 1 of a TransitionDrawable, so that
        // layer is the one checked.
        if (picture instanceof TransitionDrawable) picture = ((TransitionDrawable) picture).getDrawable(1);
        return picture instanceof GlideBitmapDrawable;
    }

    private static List<AlbumItemModel> opened(AlbumPreviewActivity preview) {
        // The preview gets the listed items under the data extra, so this list shows the album's
        // order.
        return preview.getIntent().getParcelableArrayListExtra("data");
    }

    @Test
    public void albumTabsListFilesNewestFirstInTwoColumns() throws IOException {
        // The times make b.jpg newest, then c.mp4, then a.jpg. So the photos tab must list b
        // before a, and the videos tab holds only c.
        put(dir, "a.jpg", 1_000_000);
        put(dir, "b.jpg", 3_000_000);
        put(dir, "c.mp4", 2_000_000);
        Activity activity = openAlbum().get();
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals("Photos", tabs.getTabAt(0).getText().toString());
        assertEquals("Videos", tabs.getTabAt(1).getText().toString());

        RecyclerView photos = grid(activity, AlbumItemModel.TYPE_IMAGE, 2);
        assertEquals(2, ((GridLayoutManager) photos.getLayoutManager()).getSpanCount());
        // Two cells sharing a top edge shows they sit side by side in one row.
        assertEquals(photos.getChildAt(0).getTop(), photos.getChildAt(1).getTop());
        ImageView cell = photos.getChildAt(0).findViewById(R.id.iv_thumb);
        waitUntil("cell picture", () -> loaded(cell));
        List<AlbumItemModel> listed = opened(tap(activity, photos, 0));
        assertEquals(new File(dir, "b.jpg").getPath(), listed.get(0).getPath());
        assertEquals(new File(dir, "a.jpg").getPath(), listed.get(1).getPath());

        RecyclerView videos = grid(activity, AlbumItemModel.TYPE_VIDEO, 1);
        assertEquals(new File(dir, "c.mp4").getPath(), opened(tap(activity, videos, 0)).get(0).getPath());
    }

    @Test
    public void pageListsAgainOnStartAfterRefresh() throws IOException {
        put(dir, "a.jpg", 1_000_000);
        ActivityController<CamConnectionActivity> controller = openAlbum();
        grid(controller.get(), AlbumItemModel.TYPE_IMAGE, 1);
        // b.jpg is added after the first listing. A plain restart keeps the old list of one. Only
        // after MediaScanTask.refresh does the next start list two and clear the flag.
        put(dir, "b.jpg", 2_000_000);
        controller.pause().stop().restart().resume();
        idle(200);
        assertEquals(1, grid(controller.get(), AlbumItemModel.TYPE_IMAGE, 1).getAdapter().getItemCount());

        MediaScanTask.refresh();
        controller.pause().stop().restart().resume();
        grid(controller.get(), AlbumItemModel.TYPE_IMAGE, 2);
        assertFalse(MediaScanTask.isRefresh());
    }

    @Test
    public void previewOpensAtTappedFileWithTitleAndSwipes() throws IOException {
        put(dir, "a.jpg", 1_000_000);
        put(dir, "b.jpg", 2_000_000);
        put(dir, "c.jpg", 3_000_000);
        Activity activity = openAlbum().get();
        AlbumPreviewActivity preview = tap(activity, grid(activity, AlbumItemModel.TYPE_IMAGE, 3), 1);
        ViewPager pager = preview.findViewById(R.id.vpager);
        // Tapping position 1 opens the pager at index 1. The title is index plus one over the
        // total, here 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", preview.getTitle().toString());
        assertTrue(pager.getChildAt(0) instanceof AttacherImageView);
        waitUntil("preview picture", () -> loaded((ImageView) pager.getChildAt(0)));

        pager.setCurrentItem(2, true);
        // The smooth scroll needs the looper to run before the title changes. The title is read
        // from the toolbar here and from the activity below.
        idle(500);
        assertEquals("3/3", ((Toolbar) preview.findViewById(R.id.toolbar)).getTitle().toString());
        pager.setCurrentItem(0, true);
        idle(500);
        assertEquals("1/3", preview.getTitle().toString());
    }

    @Test
    public void tappingVideoOpensSystemPlayer() throws IOException {
        put(dir, "c.mp4", 1_000_000);
        Activity activity = openAlbum().get();
        AlbumPreviewActivity preview = tap(activity, grid(activity, AlbumItemModel.TYPE_VIDEO, 1), 0);
        View page = ((ViewPager) preview.findViewById(R.id.vpager)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        // A down and an up 50 ms apart at the page's centre make a tap. Idling past the double-tap
        // timeout lets it be delivered as a single tap.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);

        Intent play = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // The video goes to the player as a FileProvider content URI under the media path, with
        // read permission granted.
        assertEquals("content://com.imback.camera.fileProvider/media/c.mp4", play.getData().toString());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareMenuSendsTheFile() throws IOException {
        index(put(dir, "a.jpg", 1_000_000));
        Activity activity = openAlbum().get();
        AlbumPreviewActivity preview = tap(activity, grid(activity, AlbumItemModel.TYPE_IMAGE, 1), 0);
        Toolbar toolbar = preview.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0));

        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // Sharing sends the file's media-store row rather than a file path. Here that is row 1 of
        // the file table, since a.jpg was the only path indexed.
        assertEquals("content://media/external/file/1", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** Taps delete, checks the question, says OK, and plays the user allowing the system's delete request. */
    private static void deleteShown(AlbumPreviewActivity preview, int requests) {
        deleteShown(preview, requests, Activity.RESULT_OK, () -> preview);
    }

    /** The same, with the user's answer to the request (OK allows it) going to the screen then shown. */
    private static void deleteShown(AlbumPreviewActivity preview, int requests, int answer, Supplier<Activity> shown) {
        preview.findViewById(R.id.iv_delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(preview.getString(R.string.delete_file_tips),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowActivity shadow = shadowOf(preview);
        // The request may arrive after the click returns, so it is polled. requests is the running
        // total, so the newest entry sits at index requests - 1.
        waitUntil("delete request", () -> FakeMediaStore.requested.size() == requests);
        String asked = FakeMediaStore.rows.get(Integer.parseInt(FakeMediaStore.requested.get(requests - 1).getLastPathSegment()) - 1);
        assertTrue("kept until the user allows it", new File(asked).exists());
        if (answer == Activity.RESULT_OK) FakeMediaStore.approve();
        // The request code comes from the intent sender the preview launched. So the answer
        // reaches shown.get(), which may be a recreated screen, just as a real result would.
        int code = shadow.getLastIntentSenderRequest().requestCode;
        ReflectionHelpers.callInstanceMethod(shown.get(), "onActivityResult", ClassParameter.from(int.class, code),
                ClassParameter.from(int.class, answer), ClassParameter.from(Intent.class, null));
        idle(50);
    }

    @Test
    public void deleteAsksRemovesTheFileAndClosesWhenNoneLeft() throws IOException {
        File a = put(dir, "a.jpg", 1_000_000);
        File b = put(dir, "b.jpg", 2_000_000);
        index(a, b);
        Activity activity = openAlbum().get();
        AlbumPreviewActivity preview = tap(activity, grid(activity, AlbumItemModel.TYPE_IMAGE, 2), 0);

        deleteShown(preview, 1);
        // The preview opened at position 0, the newest file b.jpg. It is row 2 because it was
        // indexed second, and it is requested through the images table.
        assertEquals("content://media/external/images/media/2", FakeMediaStore.requested.get(0).toString());
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(preview.isFinishing());
        // One file is left, so the screen stays open as 1/1. The scan flag is also set.
        assertEquals("1/1", preview.getTitle().toString());
        assertTrue(MediaScanTask.isRefresh());

        deleteShown(preview, 2);
        assertFalse(a.exists());
        // Deleting the last remaining file closes the preview.
        waitUntil("preview closed", preview::isFinishing);
    }

    @Test
    public void declinedDeleteOfTheLastFileKeepsItAndCloses() throws IOException {
        File a = put(dir, "a.jpg", 1_000_000);
        index(a);
        Activity activity = openAlbum().get();
        AlbumPreviewActivity preview = tap(activity, grid(activity, AlbumItemModel.TYPE_IMAGE, 1), 0);
        // The request is cancelled, so approve is skipped and the file stays. The test still
        // expects the screen to finish.
        deleteShown(preview, 1, Activity.RESULT_CANCELED, () -> preview);
        assertTrue(a.exists());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void deleteAllowedAfterTheScreenIsRecreatedEnds() throws IOException {
        File a = put(dir, "a.jpg", 1_000_000);
        index(a, put(dir, "b.jpg", 2_000_000));
        Activity activity = openAlbum().get();
        // Position 1 is a.jpg, the older file. The preview is built from a controller so that it
        // can be recreated.
        grid(activity, AlbumItemModel.TYPE_IMAGE, 2).findViewHolderForAdapterPosition(1).itemView.performClick();
        ActivityController<AlbumPreviewActivity> screen =
                Robolectric.buildActivity(AlbumPreviewActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The answer goes to a freshly recreated preview. It must still remove a.jpg and set the
        // scan flag.
        deleteShown(screen.get(), 1, Activity.RESULT_OK, () -> screen.recreate().get());
        assertFalse(a.exists());
        assertTrue(MediaScanTask.isRefresh());
    }
}
