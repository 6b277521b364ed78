/*
 * Starts two camera servers, an LY one and an Amba one of model SJ8PRO, points Wi-Fi at the LY
 * host, and sets up the launcher activity at a fixed screen size. The decor view is drawn into an
 * ARGB_8888 bitmap of its laid-out size and written out as PNG. Then collectTexts walks the view
 * tree depth first, gathering the text of shown, non-empty TextViews. The path and the texts are
 * printed before the check, so they appear whether or not the connect string is found.
 */
package com.melvevex.camera;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.AmbaCameraServer;

/**
 * The start: the stand-in cameras on loopback with the phone on the LY one's Wi-Fi, the launcher screen
 * drawn to target/screenshot.png and its visible texts printed.
 * Run alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void launcherShows() throws Exception {
        TestCameras.ly();
        TestCameras.own("amba", () -> AmbaCameraServer.start(TestCameras.AMBA_HOST, "SJ8PRO"));
        TestCameras.wifi(TestCameras.LY_HOST);
        CamConnectionActivity activity = Robolectric.setupActivity(CamConnectionActivity.class);
        // Lets layout finish and the camera servers answer before anything is drawn.
        TestCameras.idle(100);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Launcher shows: " + texts);
        // The text list is the failure message, so a miss shows what the screen held instead.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.connect)));
    }

    private static void collectTexts(View view, List<String> texts) {
        // Buttons are TextViews too, so the connect button's label is collected; a TextView is
        // never descended into, and hidden or empty ones add nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
