package com.peltera.watchface.diamondroyale.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the weather values in the private SharedPreferences file given by name. Callers pass
 * different keys, and all must read what the weather service wrote, so the key changes neither
 * where nor how a value is kept.
 */
public class PelteraData {

    private final SharedPreferences prefs;

    public PelteraData(Context context, String name, String key) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String name, int defaultValue) {
        return prefs.getInt(name, defaultValue);
    }

    public long getLong(String name, long defaultValue) {
        return prefs.getLong(name, defaultValue);
    }

    public void putInt(String name, int value) {
        prefs.edit().putInt(name, value).commit();
    }

    public void putLong(String name, long value) {
        prefs.edit().putLong(name, value).commit();
    }
}
