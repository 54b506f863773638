package com.zalverel.tools;

import android.content.SharedPreferences;

import com.zalverel.application.BaseApplication;

/**
 * Remembers when something was last fetched from the site.
 */
public class CacheUtils {

    /**
     * Whether the thing was fetched less than the given hours ago; a negative age means it stays
     * alive once fetched.
     */
    public static boolean isCacheAliveCall(String key, float hours) {
        long time = SettingsUtils.getSettingsPreference(BaseApplication.getInstance()).getLong(key, 0);
        if (time == 0) {
            return false;
        }
        return hours < 0 || System.currentTimeMillis() - time < hours * 3600 * 1000;
    }

    public static void refreshCacheTimer(String key) {
        SharedPreferences.Editor editor = SettingsUtils.getSettingsPreference(BaseApplication.getInstance()).edit();
        editor.putLong(key, System.currentTimeMillis());
        editor.apply();
    }
}
