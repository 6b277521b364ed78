package com.melvevex.camera.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtils {
    /** Folder under the shared DCIM directory where downloaded media are kept. */
    public static final String MEDIA_DIR = "CameraRemote";

    /**
     * The local media folder (DCIM/CameraRemote on shared storage), created when missing.
     */
    public static String getMediaPath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), MEDIA_DIR);
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The app's external cache folder, or its internal one when shared storage is unavailable.
     */
    public static String getExternalCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /** An existing, non-empty file. */
    public static boolean isFileValid(String path) {
        return path != null && new File(path).isFile() && new File(path).length() > 0;
    }
}
