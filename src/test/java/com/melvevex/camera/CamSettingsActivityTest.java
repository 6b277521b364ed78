/*
 * Drives the camera settings screen end to end against an LYCameraServer on the LY host. Each test
 * starts from the launcher, connects, opens the control screen and then the settings screen from
 * its menu, and clicks rows and dialog buttons. It then checks both the row widgets and the values
 * the server ends up holding. The helpers row, desc, clickRow and ok all read the settings field
 * that setUp fills, and clickRow and ok idle the looper so the camera's replies land before the
 * next check.
 */
package com.melvevex.camera;

import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.core.SJCameraSettingItem;
import com.melvevex.camera.widget.CamSettingItemWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import standin.LYCameraServer;

@RunWith(RobolectricTestRunner.class)
public class CamSettingsActivityTest {
    /**
     * Reset on every setUp through TestCameras.ly, so values a test writes into its settings map
     * do not carry over to the next test.
     */
    private LYCameraServer camera;
    /**
     * Kept as a controller rather than just the activity, so tearDown can drive its pause, stop
     * and destroy lifecycle.
     */
    private ActivityController<CamControlActivity> control;
    private CamSettingsActivity settings;

    /** Launcher -> Connect -> control screen -> its camera settings menu item. */
    @Before
    public void setUp() {
        camera = TestCameras.ly();
        // Wi-Fi reports the LY host as the DHCP gateway, the address TestCameras.wifi treats as
        // the camera's.
        TestCameras.wifi(TestCameras.LY_HOST);
        CamConnectionActivity launcher = Robolectric.setupActivity(CamConnectionActivity.class);
        launcher.findViewById(R.id.btn_connrction).performClick();
        Intent[] started = new Intent[1];
        // A one-slot array lets the lambda keep the intent it polled, since getNextStartedActivity
        // hands each intent out once and a local cannot be assigned inside a lambda.
        waitUntil("control screen", () -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        control = Robolectric.buildActivity(CamControlActivity.class, started[0]).setup();
        // Gives the control screen 20 ms of looper time and real time for its first camera replies
        // before its menu is used.
        TestCameras.idle(20);
        // The next assertion pins down what this menu item id does: it starts CamSettingsActivity.
        control.get().mToolbar.getMenu().performIdentifierAction(R.id.menu_cam_refresh, 0);
        Intent intent = shadowOf(control.get()).getNextStartedActivity();
        assertEquals(CamSettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(CamSettingsActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // The reset test makes the control screen end itself; the guard skips the lifecycle calls
        // when it is already destroyed.
        if (!control.get().isDestroyed()) control.pause().stop().destroy();
    }

    private CamSettingItemWidget row(int index) {
        // Rows are the children of ll_settings in screen order; the cast fails if some other view
        // type sits at that index.
        return (CamSettingItemWidget) ((LinearLayout) settings.findViewById(R.id.ll_settings)).getChildAt(index);
    }

    private static String desc(CamSettingItemWidget row) {
        return ((TextView) row.findViewById(R.id.tv_desc)).getText().toString();
    }

    /**
     * Returns the newest dialog, which is the row's own only if the click opened one; a toggle row
     * opens none, so this would hand back an older dialog or null.
     */
    private AlertDialog clickRow(int index) {
        row(index).performClick();
        TestCameras.idle(20);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button, then idles so the action it sends has time to reach the server.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCameras.idle(20);
    }

    @Test
    public void listItemChoiceChangesCameraSettingAndRow() throws Exception {
        // Nine rows are expected, and rows 0 and 2 show the server's starting values in their
        // descriptions.
        assertEquals(9, ((LinearLayout) settings.findViewById(R.id.ll_settings)).getChildCount());
        assertEquals("12M", desc(row(0)));
        assertEquals("Off", desc(row(2)));
        AlertDialog choice = clickRow(0);
        // Row 0's dialog lists four options; position 2 is the one the row then shows as 5M.
        assertEquals(4, choice.getListView().getCount());
        choice.getListView().performItemClick(null, 2, 2);
        waitUntil("new value", () -> "5M".equals(desc(row(0))));
        // The server stores the chosen list position, 2, under key 1002.
        assertEquals(2, (int) camera.settings.get(1002));
        // The items and their option lists can go as serializable extras.
        for (SJCameraSettingItem item : SJCamManager.getCamera().getCameraParams())
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(item);
    }

    @Test
    public void toggleItemSwitches() {
        // Row 3's switch starts checked; one click on the row itself, not the switch, turns it
        // off, and the server then holds 0 under key 2007.
        Switch audio = row(3).findViewById(R.id.sw_switch);
        assertTrue(audio.isChecked());
        row(3).performClick();
        waitUntil("switched off", () -> !audio.isChecked());
        assertEquals(0, (int) camera.settings.get(2007));
    }

    @Test
    public void wifiDialogChecksInputThenSetsCameraWifi() {
        AlertDialog dialog = clickRow(6);
        TextInputLayout name = dialog.findViewById(R.id.til_name);
        TextInputLayout password = dialog.findViewById(R.id.til_password);
        // Each pair breaks one rule: empty name, a 34-character name, empty password, a
        // 7-character password, a 27-character password, matched index by index with the errors
        // below.
        String[][] bad = {{"", "12345678"}, {"n123456789012345678901234567890123", "12345678"},
                {"MyCam", ""}, {"MyCam", "1234567"}, {"MyCam", "123456789012345678901234567"}};
        int[] errors = {R.string.camcore_wifi_tip_name_is_required, R.string.camcore_wifi_tip_wrong_format,
                R.string.camcore_wifi_tip_password_is_required, R.string.camcore_wifi_password_length_wrong,
                R.string.camcore_wifi_tip_wrong_format};
        for (int i = 0; i < bad.length; i++) {
            name.getEditText().setText(bad[i][0]);
            password.getEditText().setText(bad[i][1]);
            ok(dialog);
            // The first two cases fail on the name field and the rest on the password field, which
            // is where each error text must appear.
            TextInputLayout failed = i < 2 ? name : password;
            assertEquals(settings.getString(errors[i]), String.valueOf(failed.getError()));
            // A failed check leaves the dialog open so the input can be corrected.
            assertTrue(dialog.isShowing());
        }
        name.getEditText().setText("MyCam");
        password.getEditText().setText("secret123");
        ok(dialog);
        // Valid input closes the dialog; the toast and the server's ssid and password then confirm
        // the change reached the camera.
        assertFalse(dialog.isShowing());
        String saved = settings.getString(R.string.wifi_saved);
        waitUntil("wifi saved", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("MyCam", camera.ssid);
        assertEquals("secret123", camera.password);
    }

    @Test
    public void formatCardAsksThenFormats() {
        // The server starts with media, so an empty list afterwards proves the format ran.
        assertFalse(camera.media().isEmpty());
        // Row 7 asks before acting; pressing OK confirms, and success shows as the format_success
        // toast.
        ok(clickRow(7));
        String done = settings.getString(R.string.format_success);
        waitUntil("formatted", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera.media().isEmpty());
    }

    @Test
    public void resetAsksThenReturnsToConnectionScreen() {
        // A non-default value is planted first, so reading 0 at the end shows the reset reached
        // the server.
        camera.settings.put(1002, 3);
        ok(clickRow(8));
        Intent[] started = new Intent[1];
        // Reset leads away from both the settings and the control screen, which starts the
        // connection screen and finishes itself.
        waitUntil("connection screen", () -> (started[0] = shadowOf(control.get()).getNextStartedActivity()) != null);
        assertEquals(CamConnectionActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(control.get().isFinishing());
        waitUntil("settings closed", settings::isFinishing);
        assertEquals(0, (int) camera.settings.get(1002));
    }
}
