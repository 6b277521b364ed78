/*
 * Checks the preference tab of CamConnectionActivity: it shows the app version, and its
 * clear-cache item, once confirmed, empties Glide's disk cache and reports this with a toast. That
 * toast still appears when the screen is destroyed before the clearing runs. clearCache taps the
 * item and then the dialog's positive button. Both tests wait for the DONE toast because the
 * clearing finishes off the main thread.
 */
package com.melvevex.camera.widget;

import static com.melvevex.camera.TestCameras.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.melvevex.camera.CamConnectionActivity;
import com.melvevex.camera.R;
import com.melvevex.camera.TestCameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentTest {
    @Test
    public void showsVersionAndClearsGlideDiskCache() {
        // Glide's disk cache is one per process: the one Glide.get builds, or got first by an earlier test.
        DiskCache cache = DiskLruCacheWrapper.get(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()), 1 << 20);
        // A cache key whose digest is built from the bytes of "thumb".
        Key thumb = digest -> digest.update("thumb".getBytes());
        // The writer creates an empty file; returning true keeps that file as the entry.
        cache.put(thumb, file -> {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                return false;
            }
        });
        // The entry must exist first, so the null after clearing proves the clearing removed it.
        assertNotNull(cache.get(thumb));
        CamConnectionActivity activity = Robolectric.setupActivity(CamConnectionActivity.class);
        ((View) activity.findViewById(R.id.tab_preference).getParent()).performClick();
        TestCameras.idle(20);
        assertEquals("Version:1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        clearCache(activity);
        waitUntil("cache cleared", () -> DONE.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(cache.get(thumb));
    }

    private static final String DONE = "Cache cleared";

    private static void clearCache(CamConnectionActivity activity) {
        activity.findViewById(R.id.sub_use).performClick();
        TestCameras.idle(20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCameras.idle(20);
    }

    @Test
    public void clearingThatEndsAfterTheScreenIsGoneStillTells() {
        ActivityController<CamConnectionActivity> screen = Robolectric.buildActivity(CamConnectionActivity.class).setup();
        ((View) screen.get().findViewById(R.id.tab_preference).getParent()).performClick();
        TestCameras.idle(20);
        // tearDown drops Glide's instance, so the clearing must build a new one in Glide.get,
        // which locks Glide.class while building. Holding that lock here keeps the clearing
        // blocked through destroy.
        synchronized (Glide.class) { // the clearing waits in Glide.get until the screen is gone
            ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
            clearCache(screen.get());
            screen.pause().stop().destroy();
        }
        waitUntil("cache cleared", () -> DONE.equals(ShadowToast.getTextOfLatestToast()));
    }
}
