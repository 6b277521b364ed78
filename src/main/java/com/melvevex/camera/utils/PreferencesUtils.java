/*
 * Stores strings in the app's private shared preferences file; apply() saves in the background
 * without waiting.
 */
package com.melvevex.camera.utils;

import android.content.Context;

public class PreferencesUtils {
    private static final String NAME = "camera_prefs";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
