/*
 * Exercises the camera control screen against the camera server object from TestCameras. setUp
 * connects, opens the activity and waits for its event socket. Each test then drives buttons,
 * tabs, keys or camera events and polls until the server's state and the UI agree. Where timing
 * matters, the main looper is advanced explicitly, as for the blinking record point and the
 * battery refresh. tearDown destroys the activity unless a test already did.
 */
package com.melvevex.camera;

import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvevex.camera.core.CameraHandler;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.vlc.VLCPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.LYCameraServer;

@RunWith(RobolectricTestRunner.class)
public class CamControlActivityTest {
    private LYCameraServer camera;
    private ActivityController<CamControlActivity> controller;
    private CamControlActivity activity;

    /** Connects as ConnectFragment does, then opens the control screen. */
    @Before
    public void setUp() {
        camera = TestCameras.ly();
        TestCameras.wifi(TestCameras.LY_HOST);
        TestCameras.connect();
        controller = Robolectric.buildActivity(CamControlActivity.class).setup();
        activity = controller.get();
        // Tests that depend on camera events, such as power off, need the screen's event
        // connection registered with the server first.
        waitUntil("event socket", () -> camera.eventClients() == 1);
    }

    @After
    public void tearDown() {
        // Skipped once a test has destroyed the activity itself, as the blinking test does, so it
        // is not destroyed twice.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private boolean playing(int containerId) {
        ViewGroup container = view(containerId);
        return container.getChildCount() == 1 && container.getChildAt(0) instanceof VLCPlayerView
                && ((VLCPlayerView) container.getChildAt(0)).isPlaying();
    }

    private void selectTab(int tabId) {
        ((View) view(tabId).getParent()).performClick();
    }

    private void toCaptureMode() {
        selectTab(R.id.iv_cam_mode_capture);
        // Waits for the camera mode and for the shutter to be enabled again, so the switch has
        // finished before the test acts.
        waitUntil("capture mode", () -> SJCamManager.getCamera().getCameraMode() == 0 && view(R.id.iv_take).isEnabled());
    }

    private boolean toast(int resId) {
        return activity.getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewFollowsTheModeTabs() {
        waitUntil("rtsp preview in the first container", () -> playing(R.id.viewPlayerContainer));
        assertEquals(0, ((ViewGroup) view(R.id.viewPlayerContainer2)).getChildCount());
        selectTab(R.id.iv_cam_mode_capture);
        waitUntil("http preview in the second container", () -> camera.mode == 0 && playing(R.id.viewPlayerContainer2));
        assertEquals(0, ((ViewGroup) view(R.id.viewPlayerContainer)).getChildCount());
        assertEquals("12M", ((TextView) view(R.id.tv_size)).getText().toString());
        selectTab(R.id.iv_cam_mode_record);
        waitUntil("record mode", () -> camera.mode == 1 && playing(R.id.viewPlayerContainer));
        assertEquals("1080P 30fps", ((TextView) view(R.id.tv_size)).getText().toString());
    }

    @Test
    public void shutterTakesAPhotoInCaptureMode() {
        toCaptureMode();
        int files = camera.media().size();
        view(R.id.iv_take).performClick();
        // Checked right after the click, so the media button must already be disabled while the
        // photo is still being taken.
        assertFalse(view(R.id.iv_medialib).isEnabled());
        waitUntil("photo", () -> camera.media().size() == files + 1 && view(R.id.iv_medialib).isEnabled());
        assertFalse(view(R.id.iv_take).isSelected());
    }

    @Test
    public void shutterButtonStartsAndVolumeKeyStopsRecording() {
        view(R.id.iv_take).performClick();
        TextView time = view(R.id.tv_recordtime);
        // Checking only the 00:00:0 prefix, meaning under ten seconds, keeps the assertion true
        // without controlling the clock.
        waitUntil("record time", () -> camera.isRecording() && time.getText().toString().startsWith("00:00:0"));
        assertEquals(View.VISIBLE, view(R.id.red_point_layout).getVisibility());
        assertTrue(view(R.id.iv_take).isSelected() && view(R.id.iv_take).isEnabled());
        assertFalse(view(R.id.iv_medialib).isEnabled());

        // Calls onKeyDown directly. Volume down while recording must stop the recording.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitUntil("stopped", () -> !camera.isRecording() && view(R.id.iv_medialib).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.red_point_layout).getVisibility());
        assertEquals("", time.getText().toString());
        assertFalse(view(R.id.iv_take).isSelected());
    }

    /** Whether the record point both shows and hides within the next second of the main looper's clock. */
    private boolean blinks(View point) {
        int shown = 0;
        // Ten 100 ms steps cover the second. A count strictly between 0 and 10 means the point was
        // both shown and hidden. For example, 4 gives true, while a steady 0 or 10 gives false.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (point.getVisibility() == View.VISIBLE) shown++;
        }
        return shown > 0 && shown < 10;
    }

    @Test
    public void recordPointBlinksUntilTheCardIsFullOrTheScreenCloses() {
        View point = view(R.id.tv_recordtime_point);
        view(R.id.iv_take).performClick();
        waitUntil("recording", () -> camera.isRecording() && view(R.id.iv_take).isEnabled());
        assertTrue(blinks(point));
        // Sends camera events straight into a handler for the current camera, without going
        // through the server, to play a full card and then a restarted recording.
        CameraHandler events = new CameraHandler(SJCamManager.getCamera());
        events.sendCamEvent(SJCamera.CamEvent.STORAGE_RUNOUT, null);
        assertFalse(blinks(point));
        events.sendCamEvent(SJCamera.CamEvent.RECORD_START, null);
        assertTrue(blinks(point));
        // Once the screen is destroyed, the point must stop blinking, which shows its timer ends
        // with the screen.
        controller.pause().stop().destroy();
        assertFalse(blinks(point));
    }

    @Test
    public void resolutionDialogChangesTheCameraSetting() {
        view(R.id.iv_resulotion_menu).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Five entries, with index 3 checked as current. Choosing index 2 must write 2 to the
        // server's setting 2002 and update the size label.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("1080P 60fps", list.getAdapter().getItem(2));
        assertEquals(3, list.getCheckedItemPosition());
        list.performItemClick(null, 2, 2);
        TextView size = view(R.id.tv_size);
        waitUntil("new resolution", () -> camera.settings.get(2002) == 2 && size.getText().toString().equals("1080P 60fps"));
    }

    @Test
    public void batteryIconFollowsTheCameraEveryRefresh() {
        ImageView battery = view(R.id.iv_battery);
        waitUntil("level 3", () -> sameIcon(battery, R.mipmap.ic_battery_3));
        camera.battery = 1;
        // The server's level drops to 1, but after 500 ms the icon must still show 3. The icon
        // changes only on the periodic refresh.
        TestCameras.idle(500);
        assertTrue(sameIcon(battery, R.mipmap.ic_battery_3));
        // Advancing the main looper by a full BATTERY_STATE_TIME lets the next scheduled refresh
        // run and read the new level.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SJCamera.BATTERY_STATE_TIME));
        waitUntil("level 1", () -> sameIcon(battery, R.mipmap.ic_battery_1));
    }

    private boolean sameIcon(ImageView view, int resId) {
        // Drawables loaded from the same resource share a ConstantState, so comparing it
        // identifies the icon without comparing pixels.
        return view.getDrawable().getConstantState() == activity.getResources().getDrawable(resId).getConstantState();
    }

    @Test
    public void shutdownAsksSendsAndCloses() {
        view(R.id.iv_shutdown).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // powered is the server's flag. The screen must both send the shutdown and finish.
        waitUntil("camera off", () -> !camera.powered);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void droppedEventSocketClosesTheScreen() {
        // Powering off drops the event socket. The screen must toast check_wifi and finish.
        camera.powerOff();
        waitUntil("check_wifi toast", () -> toast(R.string.check_wifi));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullCardFailsTheShutterWithAToast() {
        toCaptureMode();
        // Zero free bytes makes the shutter fail. Both buttons must be enabled again afterwards.
        camera.freeBytes = 0;
        view(R.id.iv_take).performClick();
        waitUntil("shutter error toast", () -> toast(R.string.camcore_tip_check_sdcard));
        assertTrue(view(R.id.iv_take).isEnabled() && view(R.id.iv_medialib).isEnabled());

        // A separate storage runout event shows its own toast.
        new CameraHandler(SJCamManager.getCamera()).sendCamEvent(SJCamera.CamEvent.STORAGE_RUNOUT, null);
        TestCameras.idle(20);
        assertTrue(toast(R.string.storage_runout));
    }
}
