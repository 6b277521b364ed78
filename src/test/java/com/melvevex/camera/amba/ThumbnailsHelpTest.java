/*
 * Robolectric tests that drive ThumbnailsHelp against a local AmbaCameraServer holding two photos.
 * They check how many requests each file costs, using the server's transfer log, and which
 * thumbnails arrive, using the callback record. Each queue test connects, lists the photos, sets a
 * failure counter on the server, starts the queue past its delay and waits for "finish". One test
 * drives ThumbnailsReceive directly through reflection and a proxy callback. tearDown stops the
 * queue and releases the camera manager, so the next test connects afresh.
 */
package com.melvevex.camera.amba;

import static com.melvevex.camera.amba.AmbaCameraTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvevex.camera.TestCameras;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.medialib.ThumbnailsHelp;
import com.melvevex.camera.medialib.ThumbnailsReceive;
import com.melvevex.camera.model.MediaModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.AmbaCameraServer;

/** The thumbnail queue's retry, pause and md5-failure paths, on the camera's two photos; its data receiver. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsHelpTest {
    /**
     * Camera-side paths of the two photos; the newer one is queued and requested first.
     */
    private static final String NEWER = "/tmp/SD0/DCIM/100MEDIA/IMG_0002.JPG", OLDER = "/tmp/SD0/DCIM/100MEDIA/IMG_0001.JPG";
    private AmbaCameraServer camera;
    private ThumbnailsHelp help;
    /** "name has-a-thumbnail" (a non-empty file at its path) per thumbnail, then "finish". */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        if (help != null) help.stop();
        SJCamManager.release();
    }

    /** Connects to that model and queues its photos, newest first, as MediaListFragment does. */
    private void queuePhotos(String model) {
        camera = AmbaCameraTest.connect(model);
        for (File file : camera.media()) AmbaCameraTest.cached(file).delete(); // left by an earlier test
        List<MediaModel> photos = new ArrayList<>();
        SJCamManager.getCamera().getMediaList(SJCamera.MediaType.PHOTO, new SJCamResponseListener<List<MediaModel>>() {
            public void onResponseSuccess(List<MediaModel> list) {
                photos.addAll(list);
            }

            public void onResponseError() {
            }
        });
        // getMediaList answers asynchronously, so the queue is built only once both photos are
        // listed.
        TestCameras.waitUntil("photo list", () -> photos.size() == 2);
        help = new ThumbnailsHelp(RuntimeEnvironment.getApplication(), ThumbnailsHelp.Category.PHOTO, new ThumbnailsHelp.ThumbCallBack() {
            public void onThumbCallBack(MediaModel media, String filePath) {
                calls.add(media.getName() + " " + (new File(filePath).length() > 0));
            }

            public void onThumbFinish() {
                calls.add("finish");
            }
        });
        help.addThumbTask(photos);
    }

    /** start(), past its 4 s delay on a camera that is not an SJ8Pro. */
    private void start() {
        help.start();
        // idleFor moves the main looper's clock ahead, so the delayed start runs without waiting
        // four real seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Picks out the transfer-log entries containing the text: "261 " matches the client-info
     * requests, and a full path matches the thumb requests for that file.
     */
    private List<String> requests(String path) {
        List<String> list = new ArrayList<>();
        for (String t : camera.transfers) if (t.contains(path)) list.add(t);
        return list;
    }

    @Test
    public void refusedRequestsAreRetriedForTheSameFile() {
        queuePhotos(AmbaCameraServer.A12);
        // The next two requests are refused. The newer file is still asked for only once, so the
        // refusals fall on client-info requests that are sent again: two refused plus one per
        // photo make the four counted.
        camera.refuse = 2;
        start();
        await("thumbnails", () -> calls.contains("finish"));
        assertEquals(4, requests("261 ").size());
        assertEquals(1, requests(NEWER).size());
        assertEquals(Arrays.asList("IMG_0002.JPG true", "IMG_0001.JPG true", "finish"), calls);
    }

    @Test
    public void md5FailureIsRetriedThreeTimesThenTheFileIsSkipped() {
        queuePhotos(AmbaCameraServer.A12);
        // Four thumbnails in a row come with a wrong md5. The newer file is requested four times
        // (the first try and three retries) and is then skipped with no data, so the older one
        // still gets a good thumbnail.
        camera.badMd5 = 4;
        start();
        await("thumbnails", () -> calls.contains("finish"));
        assertEquals(4, requests(NEWER).size());
        assertEquals(Arrays.asList("IMG_0002.JPG false", "IMG_0001.JPG true", "finish"), calls);
    }

    @Test
    public void requestsThatKeepFailingAreRetriedThreeTimesThenTheFileIsSkipped() {
        queuePhotos(AmbaCameraServer.A12);
        camera.media().get(1).delete(); // NEWER, gone from the card: each thumb request is refused
        start();
        // Waits for the newer file's fourth and last request before refusing more, so the four
        // refusals land on the older file's client-info requests.
        await("last retry", () -> requests(NEWER).size() == 4);
        camera.refuse = 4; // OLDER's client-info requests
        await("thumbnails", () -> calls.contains("finish"));
        // Eight client-info requests: four per file, each file tried once and retried three times.
        assertEquals(8, requests("261 ").size());
        assertEquals(4, requests(NEWER).size());
        assertEquals(Arrays.asList("IMG_0002.JPG false", "IMG_0001.JPG false", "finish"), calls);
    }

    @Test
    public void sj8ProFailedRequestsSkipTheFile() {
        queuePhotos(AmbaCameraServer.SJ8PRO);
        // On an SJ8Pro a single failure skips a file. The refusal takes the newer file's request,
        // and media().get(0) is the older photo, whose deletion makes its one request fail as
        // well.
        camera.refuse = 1;
        camera.media().get(0).delete();
        start();
        await("thumbnails", () -> calls.contains("finish"));
        assertEquals(1, requests(OLDER).size());
        assertEquals(Arrays.asList("IMG_0002.JPG false", "IMG_0001.JPG false", "finish"), calls);
    }

    /** A receive the camera sends nothing to ends after 20 s and says so; a receive started after it goes on. */
    @Test
    public void stalledReceiveIsReportedAndLeavesALaterOneRunning() throws Exception {
        camera = AmbaCameraTest.connect(AmbaCameraServer.A12);
        AtomicInteger ends = new AtomicInteger();
        // The callback type is looked up by name and answered by a dynamic proxy; every call on
        // the proxy counts as one receive ending.
        Class<?> type = Class.forName(ThumbnailsReceive.class.getName() + "$ReceiveCallBack");
        Object callBack = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            ends.incrementAndGet();
            return null;
        });
        ThumbnailsReceive receive = new ThumbnailsReceive();
        File first = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first"), second = new File(first.getParent(), "second");
        ThumbnailsReceive.class.getMethod("startReceive", String.class, type).invoke(receive, first.getPath(), callBack);
        TestCameras.idle(2000);
        ThumbnailsReceive.class.getMethod("startReceive", String.class, type).invoke(receive, second.getPath(), callBack);
        await("first receive's end", () -> ends.get() > 0);
        ((AmbaCamera) SJCamManager.getCamera()).getThumb(NEWER, "thumb", null);
        // The thumb sent after the first receive ended must land in the second file, and the count
        // staying at 1 shows the second receive was not ended along with the first.
        TestCameras.waitUntil("thumbnail on the second receive", () -> second.length() > 0);
        assertEquals(1, ends.get());
        receive.stopReceive();
    }

    @Test
    public void sj8ProMd5FailureSkipsTheFileWithoutRetry() {
        queuePhotos(AmbaCameraServer.SJ8PRO);
        // On an SJ8Pro one bad md5 skips the file: the newer photo is requested once, with no
        // retry.
        camera.badMd5 = 1;
        start();
        await("thumbnails", () -> calls.contains("finish"));
        assertEquals(1, requests(NEWER).size());
        assertEquals(Arrays.asList("IMG_0002.JPG false", "IMG_0001.JPG true", "finish"), calls);
    }

    @Test
    public void pauseDropsTheFetchUnderWayAndStartFetchesItAgain() {
        queuePhotos(AmbaCameraServer.A12);
        help.start();
        help.pause(); // before start()'s delay is over: it does not start later
        start();
        // Pausing while the first thumb request is outstanding drops it. After 1.5 s nothing has
        // been reported, and the log holds just one client-info and one thumb request.
        await("first request", () -> requests(NEWER).size() == 1);
        help.pause();
        TestCameras.idle(1500);
        assertEquals(Collections.emptyList(), calls);
        assertEquals(Arrays.asList("261 127.0.0.1", "1025 " + NEWER + " thumb"), camera.transfers);
        // Starting again requests the newer photo anew, and both thumbnails then arrive in order.
        start();
        await("thumbnails", () -> calls.contains("finish"));
        assertEquals(Arrays.asList("IMG_0002.JPG true", "IMG_0001.JPG true", "finish"), calls);
    }
}
