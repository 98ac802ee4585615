package com.drabenia.driver.Utilities;

import android.util.Log;

public class Utilities {
    /**
     * Writes a debug log line.
     */
    public void print(String tag, String message) {
        Log.d(tag, message);
    }
}
