/*
 * Reads screen facts from the resources' current configuration and display metrics, so every value
 * follows rotation and window size at the moment of the call.
 */
package com.android.gs.sdk.ad.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public final class ScreenUtil {

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits, and LARGE or XLARGE counts as a tablet; BannerTest's
        // "large" qualifier relies on this to get a 728x90 banner.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * {width, height} of the screen in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width and height swap on rotation: a 1080x1920 portrait screen reads 1920x1080 in
        // landscape, so DensityUtil.scaleSize fits against the current orientation.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static float getDensity(Context context) {
        // The scale from dip to pixels: a 160 dpi screen gives 1.0 and a 480 dpi screen gives 3.0.
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getPpi(Context context) {
        // densityDpi is the screen's density bucket, such as 480, and not the panel's measured
        // pixels per inch.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
