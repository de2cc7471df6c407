package com.wellaren.common;

import android.util.Log;

/** Logs errors that the app catches and goes on from. */
public final class ErrorLogger {
    private static final String TAG = "WellaRen";

    private ErrorLogger() {
    }

    public static void log(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
