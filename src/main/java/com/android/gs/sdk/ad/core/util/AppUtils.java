/*
 * Reads facts about the host app from its package manager and resources, and gives "" or 0 instead
 * of failing.
 */
package com.android.gs.sdk.ad.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppUtils {

    /**
     * The host app's versionName, or "" when it has none.
     */
    public static String getVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details, because only versionName is read.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found; this branch exists because the
            // exception is checked.
            return "";
        }
    }

    /**
     * The id of a resource of the host app by its name and type, 0 when there is none.
     */
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
