/*
 * Robolectric tests for SDownloadManager against a local JDK HttpServer with four routes. One
 * serves a 300 KB file in 8 KB pieces and one a 3-byte file. A third serves a slow video that
 * stops after its first piece until the release latch opens, and a fourth announces 1000 bytes but
 * sends 500. Each test resets the manager, queues tasks, waits for the batch end or the first
 * progress, and then checks the saved files and the recorded finish events, progress tuples and
 * batch counts.
 */
package com.melvevex.camera.medialib.download;

import static com.melvevex.camera.TestCameras.idle;
import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SDownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * setUp fills this with i*31 cut to a byte, so a copy that loses or reorders data fails the
     * byte comparison.
     */
    private final byte[] big = new byte[300 * 1024];
    /**
     * Holds /slow.mp4 back after its first 8 KB; tearDown opens it so no handler thread stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();
    private final List<int[]> progress = new ArrayList<>();
    /**
     * Success, error and total counts from onAllDownloadFinish; null until a batch ends.
     */
    private int[] all;
    private final SDownloadManager manager = new SDownloadManager();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 31);
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big.jpg", ex -> {
            ex.sendResponseHeaders(200, big.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int off = 0; off < big.length; off += 8192) out.write(big, off, Math.min(8192, big.length - off));
            }
        });
        server.createContext("/small.jpg", ex -> {
            ex.sendResponseHeaders(200, 3);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[]{1, 2, 3});
            }
        });
        server.createContext("/slow.mp4", ex -> {
            ex.sendResponseHeaders(200, big.length);
            OutputStream out = ex.getResponseBody();
            out.write(big, 0, 8192);
            out.flush();
            try {
                // Waits up to 10 s for the latch, then sends the rest; an exception here, such as
                // the client having gone, is ignored.
                release.await(10, TimeUnit.SECONDS);
                out.write(big, 8192, big.length - 8192);
                out.close();
            } catch (Exception ignored) {
            }
        });
        server.createContext("/short.jpg", ex -> {
            // Announces 1000 bytes but closes after 500, so the body ends short.
            ex.sendResponseHeaders(200, 1000);
            ex.getResponseBody().write(new byte[500]);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        manager.setDownloadListener(new SDownloadManager.OnSDownloadListener() {
            @Override
            public void onSDownload(int current, int total, int p) {
                // Progress must be delivered on the main looper's thread.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                progress.add(new int[]{current, total, p});
            }

            @Override
            public void onSDownloadFinish(String fileName) {
                events.add(fileName);
            }

            @Override
            public void onAllDownloadFinish(int successCount, int errorCount, int totalCount) {
                all = new int[]{successCount, errorCount, totalCount};
            }
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String local(String name) {
        // Target paths sit in a media folder under the temporary root; the folder is not made
        // here, so the manager creates it.
        return new File(tmp.getRoot(), "media/" + name).getPath();
    }

    @Test
    public void downloadsBatchReportingProgressOnMainThread() throws Exception {
        manager.reSet();
        manager.addTask(base + "/big.jpg", local("big.jpg"));
        manager.addTask(base + "/small.jpg", local("small.jpg"));
        waitUntil("batch end", () -> all != null);

        // Both files succeed, and their finish events come in the order they were queued.
        assertArrayEquals(new int[]{2, 0, 2}, all);
        assertEquals(List.of(local("big.jpg"), local("small.jpg")), events);
        assertArrayEquals(big, Files.readAllBytes(new File(local("big.jpg")).toPath()));
        // Each progress tuple is (current file, total files, percent). While file 1 runs the
        // percent strictly rises, and the total stays 2 throughout.
        int last = -1;
        for (int[] p : progress) {
            if (p[0] == 1) {
                assertTrue(p[2] > last);
                last = p[2];
            }
            assertEquals(2, p[1]);
        }
        assertTrue(progress.size() > 2);
        // The last tuple is file 2 of 2 at 100.
        assertArrayEquals(new int[]{2, 2, 100}, progress.get(progress.size() - 1));
    }

    @Test
    public void cancelStopsBatchAndLeavesNoFile() {
        manager.reSet();
        manager.addTask(base + "/slow.mp4", local("slow.mp4"));
        manager.addTask(base + "/small.jpg", local("small.jpg"));
        waitUntil("first progress", () -> !progress.isEmpty());

        // Cancelling while the slow file is held back. Even after release lets the rest arrive,
        // there is no finish event and no batch end, and neither the file, its .part nor the
        // queued small file exists.
        manager.cancelAllTask();
        release.countDown();
        idle(500);

        assertTrue(events.isEmpty());
        assertEquals(null, all);
        assertFalse(new File(local("slow.mp4")).exists());
        assertFalse(new File(local("slow.mp4") + ".part").exists());
        assertFalse(new File(local("small.jpg")).exists());
    }

    @Test
    public void failedFilesAreCountedAndNotSaved() {
        manager.reSet();
        manager.addTask(base + "/missing.jpg", local("missing.jpg"));
        manager.addTask(base + "/short.jpg", local("short.jpg"));
        // Nothing is expected to listen on port 1, so this connection fails.
        manager.addTask("http://127.0.0.1:1/none.jpg", local("none.jpg"));
        manager.addTask(base + "/small.jpg", local("small.jpg"));
        waitUntil("batch end", () -> all != null);

        // missing.jpg (no route, so 404), short.jpg and none.jpg fail and only small.jpg succeeds:
        // 1 success, 3 errors, 4 in total.
        assertArrayEquals(new int[]{1, 3, 4}, all);
        assertEquals(List.of(local("small.jpg")), events);
        assertFalse(new File(local("missing.jpg")).exists());
        assertFalse(new File(local("short.jpg")).exists());
        assertFalse(new File(local("short.jpg") + ".part").exists());
    }

    @Test
    public void reSetDropsThePreviousBatch() {
        manager.reSet();
        manager.addTask(base + "/slow.mp4", local("slow.mp4"));
        waitUntil("first progress", () -> !progress.isEmpty());

        // reSet while the slow file is held drops it: the new batch counts only small.jpg, and
        // slow.mp4 is not saved even after release.
        manager.reSet();
        manager.addTask(base + "/small.jpg", local("small.jpg"));
        release.countDown();
        waitUntil("batch end", () -> all != null);
        // Extra idle time lets any late event from the dropped task show up before the checks.
        idle(300);

        assertArrayEquals(new int[]{1, 0, 1}, all);
        assertEquals(List.of(local("small.jpg")), events);
        assertFalse(new File(local("slow.mp4")).exists());
    }
}
