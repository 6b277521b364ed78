/*
 * A Robolectric shadow that replaces YuvImage.compressToJpeg. It converts the NV21 pixels inside
 * the requested rectangle to RGB one pixel at a time, then hands the picture to ImageIO's JPEG
 * writer on the given stream.
 */
package com.melvevex.camera.amba;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** The platform's NV21 JPEG encoder, which Robolectric lacks (its YuvImage writes nothing). */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        // Only NV21 is converted; any other format reports failure without writing anything.
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        int w = real.getWidth(), h = real.getHeight();
        byte[] yuv = real.getYuvData();
        BufferedImage img = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++)
            for (int x = rect.left; x < rect.right; x++) {
                // NV21 stores the whole Y plane first, then one V,U byte pair for each 2x2 block,
                // in rows of w bytes. For example, with w=4 and h=2, pixel (3,1) reads its pair at
                // 8+0+2=10.
                int c = w * h + y / 2 * w + x / 2 * 2;
                double l = yuv[y * w + x] & 255, v = (yuv[c] & 255) - 128, u = (yuv[c + 1] & 255) - 128;
                img.setRGB(x - rect.left, y - rect.top, clamp(l + 1.402 * v) << 16 | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u));
            }
        try {
            return ImageIO.write(img, "jpg", stream);
        } catch (Exception e) {
            return false;
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
