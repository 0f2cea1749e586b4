/*
 * Gives this install a stable random id, kept in a private preferences file named gpid.
 */
package com.android.gs.sdk.ad.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GpidUtils {

    /**
     * A random id, made on the first call and kept in the app's preferences after that.
     */
    public static String getGpid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gpid", Context.MODE_PRIVATE);
        String gpid = preferences.getString("gpid", null);
        if (gpid == null) {
            gpid = UUID.randomUUID().toString();
            // commit writes to disk before returning, so the id is saved by the time the caller
            // has it. Clearing the app's data removes it, and the next call makes a new one.
            preferences.edit().putString("gpid", gpid).commit();
        }
        return gpid;
    }
}
