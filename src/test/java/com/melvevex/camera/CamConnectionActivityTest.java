/*
 * Drives the main activity under Robolectric. One test clicks through the three bottom tabs. It
 * checks that exactly one section fragment is visible each time, that the right tab is selected,
 * and that the second title view shows only on the album tab. The other test connects to a test
 * camera and checks the analytics event recorded for a successful connection. Both tests click a
 * tab's parent view rather than the tab view.
 */
package com.melvevex.camera;

import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.melvevex.camera.core.SJCamManager;
import com.melvevex.camera.widget.ConnectFragment;
import com.melvevex.camera.widget.PreferenceFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CamConnectionActivityTest {

    /**
     * Clicks the tab view's parent, then idles through TestCameras so the fragment switch runs
     * before the caller inspects the screen.
     */
    static void selectTab(CamConnectionActivity activity, int tabId) {
        ((View) activity.findViewById(tabId).getParent()).performClick();
        TestCameras.idle(20);
    }

    private static Fragment shown(CamConnectionActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                // Fails as soon as a second visible fragment turns up. The method returns null if
                // none is visible.
                assertNull("one section at a time", visible);
                visible = f;
            }
        }
        return visible;
    }

    @Test
    public void startShowsTheThreeSectionsOneAtATime() {
        assertTrue(App.getApp() != null);
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.getAppKey());
        CamConnectionActivity activity = Robolectric.setupActivity(CamConnectionActivity.class);
        ViewGroup titles = activity.findViewById(R.id.vs_title);
        assertTrue(shown(activity) instanceof ConnectFragment);
        assertTrue(activity.findViewById(R.id.tab_connect).isSelected());

        selectTab(activity, R.id.tab_album);
        assertTrue(shown(activity) instanceof AlbumFragment);
        assertTrue(activity.findViewById(R.id.tab_album).isSelected());
        assertEquals(View.VISIBLE, titles.getChildAt(1).getVisibility());

        selectTab(activity, R.id.tab_preference);
        assertTrue(shown(activity) instanceof PreferenceFragment);
        assertEquals(View.GONE, titles.getChildAt(1).getVisibility());

        // Captured before switching back, so the equality check proves the same connect fragment
        // is shown again rather than a new one.
        Fragment connect = activity.getSupportFragmentManager().findFragmentByTag("connect");
        selectTab(activity, R.id.tab_connect);
        assertEquals(connect, shown(activity));
        assertFalse(activity.findViewById(R.id.tab_preference).isSelected());
    }

    @Test
    public void connectionReportsAnalyticsEvent() {
        TestCameras.ly();
        TestCameras.wifi(TestCameras.LY_HOST);
        MobclickAgent.onEvent(null, null, null);
        CamConnectionActivity activity = Robolectric.setupActivity(CamConnectionActivity.class);
        activity.findViewById(R.id.btn_connrction).performClick();
        Intent[] started = new Intent[1];
        // Polls until the activity starts its next screen, which marks the connection as done. The
        // started intent itself is not inspected.
        waitUntil("control screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("conn_camera_success", MobclickAgent.getLastEventId());
        assertEquals("YKJCAM", MobclickAgent.getLastEventAttributes().get("camera_model"));
        // Releases the shared camera manager's connection before the test ends.
        SJCamManager.release();
    }
}
