package com.melvevex.camera.widget;

import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.melvevex.camera.CamConnectionActivity;
import com.melvevex.camera.R;
import com.melvevex.camera.TestCameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest {
    @Test
    public void showsVersionAndClearsGlideDiskCache() throws Exception {
        File cached = new File(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(),
                "image_manager_disk_cache"), "thumb.0");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        CamConnectionActivity activity = Robolectric.setupActivity(CamConnectionActivity.class);
        ((View) activity.findViewById(R.id.tab_preference).getParent()).performClick();
        TestCameras.idle(20);
        assertEquals("Version:1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        activity.findViewById(R.id.sub_use).performClick();
        TestCameras.idle(20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String done = activity.getString(R.string.success_clean_cache);
        waitUntil("cache cleared", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
    }
}
