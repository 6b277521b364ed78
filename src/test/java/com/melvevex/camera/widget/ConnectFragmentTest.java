/*
 * Presses the connect button of CamConnectionActivity against the camera that TestCameras.ly
 * starts, with the phone's Wi-Fi address set by TestCameras.wifi. It then checks what
 * SJCamManager, the dialogs, the toasts and the shared preferences show. Each test gets a new
 * camera and activity in setUp and may change the camera (a setting, power off) before connecting.
 * The connection finishes off the test thread, so results are polled with waitUntil.
 */
package com.melvevex.camera.widget;

import static com.melvevex.camera.TestCameras.LY_HOST;
import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.melvevex.camera.App;
import com.melvevex.camera.CamConnectionActivity;
import com.melvevex.camera.CamControlActivity;
import com.melvevex.camera.R;
import com.melvevex.camera.TestCameras;
import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCamera;
import com.melvevex.camera.core.SJCameraSettingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.LYCameraServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
    private LYCameraServer camera;
    private CamConnectionActivity activity;

    @Before
    public void setUp() {
        camera = TestCameras.ly();
        activity = Robolectric.setupActivity(CamConnectionActivity.class);
    }

    /**
     * Polls because the control screen opens only when the connection finishes.
     * getNextStartedActivity consumes the intent, so the one found is kept in an array the lambda
     * can write to.
     */
    private Intent connect() {
        TestCameras.wifi(LY_HOST);
        activity.findViewById(R.id.btn_connrction).performClick();
        Intent[] started = new Intent[1];
        waitUntil("control screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void connectOnCameraWifiLoadsCameraAndOpensControlScreen() {
        assertEquals(CamControlActivity.class.getName(), connect().getComponent().getClassName());
        SJCamera cam = SJCamManager.getCamera();
        List<String> titles = new ArrayList<>();
        for (SJCameraSettingItem item : cam.getCameraParams()) titles.add(item.title);
        // The order is checked too: the later checks take index 1 as video and index 3 as audio.
        assertEquals(Arrays.asList("Photo resolution", "Video resolution", "Loop recording", "Audio recording",
                "Date stamp", "TV mode", "Wi-Fi name and password", "Format card", "Reset camera"), titles);
        assertEquals(1, cam.getCameraMode());
        assertEquals("1080P 30fps", cam.getCurrentResolutionValue());
        SJCameraSettingItem audio = cam.getCameraParams().get(3);
        // The stored value and the shown text differ in case: ON is kept, On is displayed.
        assertEquals("ON", audio.getDefaultValue());
        assertEquals("On", audio.getDefaultDisplayValue());
        // Setting the clock and reading the free space happen after the control screen opens, so
        // they are awaited on their own.
        waitUntil("clock and free space", () -> camera.time != null && App.getApp().getSDCardFreeSpaceNum() > 0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), camera.date);
        assertEquals("YKJCAM", activity.getSharedPreferences("camera_prefs", 0).getString("cameraModel", null));
    }

    @Test
    public void palCameraShowsPalFrameRates() {
        // Changed before connecting, so the video list is built from it: the default becomes 1080P
        // 25fps instead of 30fps, and index 4 reads 720P 100fps.
        camera.settings.put(3009, 1);
        connect();
        SJCameraSettingItem video = SJCamManager.getCamera().getCameraParams().get(1);
        assertEquals("1080P 25fps", video.getDefaultValue());
        assertEquals("720P 100fps", video.list.get(4).displayValue);
    }

    @Test
    public void offCameraWifiShowsCheckWifiDialog() {
        // With an address other than LY_HOST, the check-Wi-Fi dialog must already be showing right
        // after the click, and no camera is loaded.
        TestCameras.wifi("127.0.0.1");
        activity.findViewById(R.id.btn_connrction).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.check_wifi),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, SJCamManager.getCamera());
    }

    @Test
    public void cameraNotAnsweringShowsToast() {
        // The camera stops answering, so the connection ends in the conn_cam_fail toast and no
        // screen is started.
        camera.powerOff();
        TestCameras.wifi(LY_HOST);
        activity.findViewById(R.id.btn_connrction).performClick();
        String fail = activity.getString(R.string.conn_cam_fail);
        waitUntil("toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void answerAfterTheScreenIsRotatedStillShown() {
        camera.powerOff();
        TestCameras.wifi(LY_HOST);
        activity.findViewById(R.id.btn_connrction).performClick();
        // The activity is recreated while the connection is still pending; the failure toast must
        // still appear afterwards.
        activity.recreate();
        String fail = activity.getString(R.string.conn_cam_fail);
        waitUntil("toast", () -> fail.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void preferencePageShowsFreeSpaceAndFirmwareAfterConnecting() {
        connect();
        waitUntil("free space", () -> App.getApp().getSDCardFreeSpaceNum() > 0);
        ((android.view.View) activity.findViewById(R.id.tab_preference).getParent()).performClick();
        // Lets the tab switch run before the page's text views are read.
        TestCameras.idle(20);
        TextView space = activity.findViewById(R.id.sub_sddisk).findViewById(R.id.tv_desc);
        TextView firmware = activity.findViewById(R.id.sub_dvversion).findViewById(R.id.tv_desc);
        // Free space is shown in whole megabytes, truncated: for example, 3,000,000,000 bytes
        // gives 2861 MB.
        assertEquals((int) (camera.freeBytes / 1024.0 / 1024.0) + " MB", space.getText().toString());
        assertEquals("1.2.0", firmware.getText().toString());
    }
}
