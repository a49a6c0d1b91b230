/*
 * Sends debug lines, and error lines with their throwable, to android.util.Log, all under the one
 * tag.
 */
package com.valrator;

import android.util.Log;

/**
 * Writes the game's lines to android.util.Log under one tag.
 */
class Logger {
    private static final String TAG = "valrator";

    static void log(String message) {
        Log.d(TAG, message);
    }

    static void logError(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
