/*
 * Converts between dip and pixels using the screen density, and fits a material size into part of
 * the screen.
 */
package com.android.gs.sdk.ad.core.util;

import android.content.Context;

public final class DensityUtil {

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the int cast rounds a positive value to the nearest whole number; for
        // example 50 dip at density 2.75 is 137.5, plus 0.5 gives 138.
        return (int) (dip * ScreenUtil.getDensity(context) + 0.5f);
    }

    public static int pxToDip(Context context, float px) {
        return (int) (px / ScreenUtil.getDensity(context) + 0.5f);
    }

    /**
     * The largest size with the aspect ratio of width x height that fits in ratio times the screen,
     * as {width, height} in pixels.
     */
    public static int[] scaleSize(Context context, int width, int height, float ratio) {
        int[] screen = ScreenUtil.getScreenSize(context);
        // Example: a 1080x1920 screen with ratio 0.9 and a 320x480 material gives min(972/320,
        // 1728/480), which is min(3.0375, 3.6) = 3.0375, so the result is 972x1458.
        float scale = Math.min(screen[0] * ratio / width, screen[1] * ratio / height);
        return new int[]{(int) (width * scale), (int) (height * scale)};
    }
}
