package com.cyrolix.imageoptimizer.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags the app keeps between runs, in its SharedPreferences.
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("image_optimizer", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }
}
