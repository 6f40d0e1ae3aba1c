/*
 * Reads string settings from one private SharedPreferences file through a single shared instance;
 * each read fetches the preferences from the application Context again.
 */
package com.example.myq59.util.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.myq59.MyApplication;

/** The app's saved settings, such as the signed-in member's id under "userID". */
public class SystemParams {
    private static final String PREFS_NAME = "system_params";
    private static final SystemParams INSTANCE = new SystemParams();

    public static SystemParams getInstance() {
        return INSTANCE;
    }

    public String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    private SharedPreferences preferences() {
        // Needs MyApplication.onCreate to have run first, since getContext is null before it.
        return MyApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
