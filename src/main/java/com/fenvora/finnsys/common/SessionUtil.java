/*
 * Reads and writes one private SharedPreferences file named by Config.SESSION_PREFERENCE_NAME.
 * Writes use apply(), which updates memory at once and saves to disk in the background, so a read
 * straight after a write sees the new value.
 */
package com.fenvora.finnsys.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SessionUtil {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Config.SESSION_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    // A missing key gives ""
    public static String getValueForKey(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void saveValueForKey(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Tells a stored empty string apart from a missing key, which getValueForKey cannot do.
     */
    public static boolean hasKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static void removeKey(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    /**
     * Removes every key in the session file, not only the sign-in ones.
     */
    public static void clearSession(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    // A missing key gives null
    public static Set<String> getStringSet(Context context, String key) {
        return getPreferences(context).getStringSet(key, null);
    }

    public static void saveStringSet(Context context, String key, Set<String> value) {
        getPreferences(context).edit().putStringSet(key, value).apply();
    }
}
