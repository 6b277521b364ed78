/*
 * Checks MediaScanTask against files written into the app's files/media folder. The scan helper
 * runs one task, waits on its result callback, asserts every item has the requested type and
 * returns the file names in result order. The tests cover extension filtering, newest-first order,
 * content URIs taken from AlbumTest's FakeMediaStore, and the refresh flag.
 */
package com.melvevex.camera;

import static com.melvevex.camera.AlbumTest.put;
import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvevex.camera.model.AlbumItemModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaScanTaskTest {

    private File dir;

    @Before
    public void setUp() {
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media");
        dir.mkdirs();
        // Clears files left by an earlier test, since every test writes into the same folder.
        for (File f : dir.listFiles()) f.delete();
    }

    private List<String> scan(File folder, int type, List<AlbumItemModel> items) {
        // A one-slot array carries the callback's list out of the lambda; it stays null until the
        // task reports.
        List<AlbumItemModel>[] result = new List[1];
        MediaScanTask task = new MediaScanTask(RuntimeEnvironment.getApplication(), folder.getPath(), type);
        task.setResultCallback(o -> result[0] = o);
        task.execute();
        waitUntil("scan", () -> result[0] != null);
        List<String> names = new ArrayList<>();
        for (AlbumItemModel item : result[0]) {
            assertEquals(type, item.getType());
            names.add(new File(item.getPath()).getName());
        }
        // Callers that need the items themselves, not just their names, pass a list to receive
        // them.
        if (items != null) items.addAll(result[0]);
        return names;
    }

    @Test
    public void listsOnlyFilesOfTheTypeByExtension() throws IOException {
        // The number given to put is the file's time; the expected orders below show that a larger
        // value sorts first.
        put(dir, "a.JPG", 1000);
        put(dir, "b.png", 2000);
        put(dir, "c.jpeg", 3000);
        put(dir, "d.mp4", 4000);
        put(dir, "e.MOV", 5000);
        put(dir, "f.txt", 6000);
        // A directory with an image extension must not be listed.
        new File(dir, "g.jpg").mkdir();
        // Extension matching ignores case (a.JPG, e.MOV) and .txt is skipped; times 3000, 2000 and
        // 1000 give c, b, a.
        assertEquals(Arrays.asList("c.jpeg", "b.png", "a.JPG"), scan(dir, AlbumItemModel.TYPE_IMAGE, null));
        assertEquals(Arrays.asList("e.MOV", "d.mp4"), scan(dir, AlbumItemModel.TYPE_VIDEO, null));
    }

    @Test
    public void newestFirstByModifiedTimeWhateverTheName() throws IOException {
        put(dir, "a.jpg", 5_000_000);
        put(dir, "z.jpg", 1_000_000);
        put(dir, "m.jpg", 9_000_000);
        List<AlbumItemModel> items = new ArrayList<>();
        assertEquals(Arrays.asList("m.jpg", "a.jpg", "z.jpg"), scan(dir, AlbumItemModel.TYPE_IMAGE, items));
        // getAddedDate carries the same number put was given, 9_000_000, with no unit change.
        assertEquals(9_000_000, items.get(0).getAddedDate());
    }

    @Test
    public void attachesMediaStoreUriOnlyToIndexedFiles() throws IOException {
        put(dir, "old.mp4", 1000);
        AlbumTest.FakeMediaStore.rows.clear();
        // Only new.mp4's path is a row of the fake store, so only that file should get a content
        // URI.
        AlbumTest.FakeMediaStore.rows.add(put(dir, "new.mp4", 2000).getAbsolutePath());
        Robolectric.setupContentProvider(AlbumTest.FakeMediaStore.class, "media");
        List<AlbumItemModel> items = new ArrayList<>();
        scan(dir, AlbumItemModel.TYPE_VIDEO, items);
        // new.mp4 (time 2000) sorts first and gets the URI of the store's first row, id 1; old.mp4
        // gets none.
        assertEquals("content://media/external/video/media/1", items.get(0).getFileUri().toString());
        assertNull(items.get(1).getFileUri());
    }

    @Test
    public void missingFolderListsNothingAndEndsRefresh() {
        // Sets the refresh flag, so the test can see a scan clear it even when the folder does not
        // exist.
        MediaScanTask.refresh();
        assertTrue(scan(new File(dir, "none"), AlbumItemModel.TYPE_IMAGE, null).isEmpty());
        assertFalse(MediaScanTask.isRefresh());
    }
}
