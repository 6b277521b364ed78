/*
 * Robolectric tests for the LY camera. They cover how LYCamResponse parses XML replies, and how
 * LYCamera turns the notifications it reads and the replies it gets into OnCameraListener calls,
 * recorded as strings. Most tests feed text straight to onReadData or onResponseCallback and then
 * idle the main looper so that posted calls run. One test connects twice to a local
 * LYCameraServer, and one replaces the protocol so every command gets an empty reply.
 */
package com.melvevex.camera.ly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.melvevex.camera.TestCameras;
import com.melvevex.camera.core.CameraInfoModel;
import com.melvevex.camera.core.SJCamResponse;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.callback.OnCameraListener;
import com.melvevex.camera.core.callback.OnConnectionCameraListener;
import com.melvevex.camera.core.callback.SJCamResponseListener;
import com.melvevex.camera.model.MediaModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LYCameraServer;

/** LY reply parsing and the rules LYCamera applies to the camera's notifications and replies. */
@RunWith(RobolectricTestRunner.class)
public class LYCameraTest {
    private final LYCamera camera = new LYCamera();
    /**
     * Listener calls in order, written as "mode", "battery 2", "time 01:02:05" or "event 1".
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        camera.release();
    }

    /**
     * Builds a reply in the camera's layout: Cmd and Status tags, then any extra tags, all inside
     * one Function element.
     */
    private static String xml(int cmd, int status, String extra) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status
                + "</Status>\n" + extra + "</Function>\n";
    }

    private void listen() {
        camera.setCameraListener(new OnCameraListener() {
            public void onCameraModeChange() { calls.add("mode"); }
            public void onCameraBatteryChange(int level) { calls.add("battery " + level); }
            public void onCameraResolutionChange() { calls.add("resolution"); }
            public void onCameraLostConnection() { calls.add("lost"); }
            public void onCameraRecordTime(String time) { calls.add("time " + time); }
            public void onCameraEvent(int event, Bundle bundle) { calls.add("event " + event); }
        });
    }

    @Test
    public void replyFieldsComeFromTheFirstCmdStatusAndValue() {
        // The second Cmd, Status and Value tags are ignored, so the reply reads as command 3014,
        // status 0, value 7; getData gives the same text as getSource.
        LYCamResponse r = new LYCamResponse(xml(3014, 0, "<Cmd>1002</Cmd>\n<Status>3</Status>\n<Value>7</Value>\n<Value>8</Value>\n"));
        assertEquals(3014, r.getCmd());
        assertTrue(r.isSuccess());
        assertEquals("7", r.getValue());
        assertEquals(r.getSource(), r.getData());
        // A status of -1 is no success.
        assertFalse(new LYCamResponse(xml(1001, -1, "")).isSuccess());
    }

    @Test
    public void versionStringsAndTheirFallback() {
        LYCamResponse r = new LYCamResponse(xml(3012, 0, "<String>FW1</String>\n<String>SN9</String>\n"));
        assertEquals("FW1", r.getString());
        assertArrayEquals(new String[]{"FW1", "SN9"}, r.getStrings());
        // Without String tags, getString falls back to the first Value, while getStrings gives
        // null.
        LYCamResponse v = new LYCamResponse(xml(3012, 0, "<Value>FW2</Value>\n"));
        assertEquals("FW2", v.getString());
        assertNull(v.getStrings());
    }

    @Test
    public void brokenOrMissingReplyIsNoSuccess() {
        // XML cut off mid-tag still yields the Cmd read before the break, but no success; empty
        // text is no success either.
        LYCamResponse broken = new LYCamResponse("<Function><Cmd>3020</Cmd><Status>");
        assertEquals(3020, broken.getCmd());
        assertFalse(broken.isSuccess());
        assertFalse(new LYCamResponse("").isSuccess());
    }

    @Test
    public void twoNotificationsInOneReadCountAsTheFirst() {
        listen();
        // Two notifications arrive in one read, and only the first (status 8) counts: one event 1,
        // and recording on.
        camera.onReadData(xml(3020, 8, "") + xml(3020, 9, ""));
        TestCameras.idle(20);
        assertEquals(Arrays.asList("event 1"), calls);
        assertTrue(camera.isRecording());
    }

    @Test
    public void actionNotificationsSetRecordingAndRefreshThePreviewASecondLater() {
        listen();
        camera.onReadData(xml(3020, 8, ""));
        TestCameras.idle(20);
        assertTrue(camera.isRecording());
        assertEquals(Arrays.asList("event 1"), calls);
        // One second after the action notification, event 9 follows, refreshing the preview.
        TestCameras.idle(1000);
        assertEquals(Arrays.asList("event 1", "event 9"), calls);
        calls.clear();
        // Status 9 gives event 2 and ends recording, status 3 gives event -1, and each schedules
        // its own event 9 a second later.
        camera.onReadData(xml(3020, 9, ""));
        camera.onReadData(xml(3020, 3, ""));
        TestCameras.idle(1000);
        assertFalse(camera.isRecording());
        assertEquals(Arrays.asList("event 2", "event -1", "event 9", "event 9"), calls);
    }

    @Test
    public void recordTimeNotificationIsFormatted() {
        listen();
        // The status is a count of seconds shown as hours, minutes and seconds: 3725 = 1 h 2 min 5
        // s.
        camera.onReadData(xml(8008, 3725, ""));
        TestCameras.idle(20);
        assertEquals(Arrays.asList("time 01:02:05"), calls);
    }

    @Test
    public void notificationsWithoutListenerAreDropped() {
        // With no listener set, the notification is not applied, so recording stays off.
        camera.onReadData(xml(3020, 8, ""));
        TestCameras.idle(1000);
        assertFalse(camera.isRecording());
    }

    @Test
    public void repliesDriveModeResolutionResetAndBattery() {
        listen();
        // Five replies produce seven calls in this order; the failed 3011 reply is included, and
        // the battery level 2 is the Value of the 3019 reply.
        camera.onResponseCallback(new LYCamResponse(xml(3001, 0, "")));
        camera.onResponseCallback(new LYCamResponse(xml(3011, 0, "")));
        camera.onResponseCallback(new LYCamResponse(xml(3011, -1, "")));
        camera.onResponseCallback(new LYCamResponse(xml(3019, 0, "<Value>2</Value>\n")));
        camera.onResponseCallback(new LYCamResponse(xml(2002, 0, "")));
        assertEquals(Arrays.asList("mode", "resolution", "event 15", "event 18", "battery 2", "resolution", "event 15"), calls);
    }

    @Test
    public void notificationsStillComeAfterASecondConnection() {
        LYCameraServer server = TestCameras.ly();
        TestCameras.wifi(TestCameras.LY_HOST);
        listen();
        // Connects twice, starting the event listener after each connection; notifications must
        // still reach the listener after the second one.
        for (int i = 0; i < 2; i++) {
            boolean[] connected = new boolean[1];
            camera.connection(RuntimeEnvironment.getApplication(), new OnConnectionCameraListener() {
                public void onConnectionToCameraSuccess(CameraInfoModel model) { connected[0] = true; }
                public void onCannectionToCameraError() { }
            });
            TestCameras.waitUntil("connection " + i, () -> connected[0]);
            camera.startCameraEventlistener();
        }
        // Recording is started on the server, which then sends record-time notifications; any
        // "time " call passes.
        server.command(LYCamera.Cmd.RECORD, "1", null);
        TestCameras.waitUntil("record time", () -> calls.stream().anyMatch(c -> c.startsWith("time ")));
    }

    @Test
    public void emptyMediaListReplyListsNothing() {
        // The protocol is swapped through reflection so every command answers at once with an
        // empty reply.
        ReflectionHelpers.setField(camera, "mProtocol", new LYCameraProtocol() {
            @Override
            public void sendCmd(int cmd, SJCamResponseListener<SJCamResponse> listener) {
                listener.onResponseSuccess(new LYCamResponse(""));
            }
        });
        List<List<MediaModel>> lists = new ArrayList<>();
        camera.getMediaList(SJCamera.MediaType.PHOTO, new SJCamResponseListener<List<MediaModel>>() {
            public void onResponseSuccess(List<MediaModel> list) { lists.add(list); }
            public void onResponseError() { }
        });
        // Even an empty reply reaches onResponseSuccess exactly once.
        assertEquals(1, lists.size());
    }
}
