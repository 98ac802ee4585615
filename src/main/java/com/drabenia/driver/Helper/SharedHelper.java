package com.drabenia.driver.Helper;

import android.content.Context;

/**
 * The app's stored keys, such as the sign-in token (token_type, access_token).
 */
public class SharedHelper {
    public static final String PREFERENCES = "Cache";

    /**
     * Gives the string stored under key, or "" where none is stored.
     */
    public static String getKey(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }
}
