/*
 * Static shortcuts over the default SharedPreferences, reached through
 * MainApplication.getInstance, so they only work after the application's onCreate.
 */
package net.dradato.news.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.dradato.news.MainApplication;

/** The app's saved values, in the default SharedPreferences. */
public class PrefUtils {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep its own reference or the
     * callback can stop.
     */
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void put(String key, String value) {
        // apply makes the value readable at once and writes it to disk later.
        prefs().edit().putString(key, value).apply();
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
