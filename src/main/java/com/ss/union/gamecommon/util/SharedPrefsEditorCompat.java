package com.ss.union.gamecommon.util;

import android.content.SharedPreferences;

/**
 * Saves SharedPreferences changes in the background.
 */
public class SharedPrefsEditorCompat {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
