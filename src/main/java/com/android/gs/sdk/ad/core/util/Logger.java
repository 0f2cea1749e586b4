/*
 * Static wrappers that send all SDK logging through one class; each level maps straight to the
 * matching Log call, with no filtering.
 */
package com.android.gs.sdk.ad.core.util;

import android.util.Log;

/**
 * The SDK's log lines, written through android.util.Log.
 */
public final class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
