/*
 * Converts density-independent sizes to pixels for the current display.
 */
package com.evdavan.sdk.util;

import android.content.Context;

/**
 * Layout size helpers.
 */
public class LayoutUtil {

    /**
     * Converts dip to pixels for the context's display, rounded to the nearest pixel.
     */
    public static int GetPixelByDIP(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the value; for example, 3 dip at density 1.5 is 4.5,
        // which becomes 5.
        return (int) (dip * density + 0.5f);
    }
}
