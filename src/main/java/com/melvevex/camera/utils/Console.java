/*
 * Writes debug messages to logcat under one tag; a null message prints as "null".
 */
package com.melvevex.camera.utils;

import android.util.Log;

public class Console {
    private static final String TAG = "Console";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
