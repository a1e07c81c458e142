/*
 * Typed getters over the default shared preferences, one for each setting. Each key is a string
 * resource resolved through the given context, and each getter passes its own default, which
 * applies until the key is first written.
 */
package io.github.fensalio.ninja.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.github.fensalio.Ninja.R;

/**
 * Reads and writes the settings in the default shared preferences.
 */
public class AppSettings {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Resolves the key's resource id to its string before the lookup; defaultValue is returned
     * while nothing is stored under that key.
     */
    private static boolean getBoolean(Context context, int keyResId, boolean defaultValue) {
        return getPreferences(context).getBoolean(context.getString(keyResId), defaultValue);
    }

    public static boolean isSlowWholeDocumentDrawEnabled(Context context) {
        return getBoolean(context, R.string.preference_key_slow_whole_document_draw, false);
    }

    public static boolean isHomepageReversed(Context context) {
        return getBoolean(context, R.string.preference_key_homepage_reverse, false);
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch until setFirstLaunch(false)
     * has been stored.
     */
    public static boolean isFirstLaunch(Context context) {
        return getBoolean(context, R.string.preference_key_first_launch, true);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so an
     * isFirstLaunch call right after already sees the new value.
     */
    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        getPreferences(context)
                .edit()
                .putBoolean(context.getString(R.string.preference_key_first_launch), firstLaunch)
                .apply();
    }

    public static boolean shouldShowKeyboardOnStart(Context context) {
        return getBoolean(context, R.string.preference_key_show_keyboard, false);
    }

    public static boolean isOpenInBackground(Context context) {
        return getBoolean(context, R.string.preference_key_open_in_background, false);
    }

    /**
     * The list preference stores the engine's index as a string: "0" Google, "1" DuckDuckGo,
     * "2" Bing, "3" Baidu.
     */
    public static int getSearchEngine(Context context) {
        // When nothing is stored the default "0" applies, which picks the first engine in the
        // list.
        String value = getPreferences(context)
                .getString(context.getString(R.string.preference_key_search_engine), "0");
        return Integer.parseInt(value);
    }

    /**
     * Ad blocking defaults to on; the other switches here default to off, apart from the
     * first-launch flag.
     */
    public static boolean isAdBlockEnabled(Context context) {
        return getBoolean(context, R.string.preference_key_ad_block, true);
    }
}
