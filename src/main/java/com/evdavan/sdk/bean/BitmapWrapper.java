/*
 * Pairs a bitmap with the time it was loaded, so a cache can tell how old each entry is.
 */
package com.evdavan.sdk.bean;

import android.graphics.Bitmap;

/**
 * A cached bitmap with the time it was loaded.
 */
public class BitmapWrapper {

    /**
     * Null until it is set.
     */
    private Bitmap bitmap;
    /**
     * Milliseconds since the epoch.
     */
    private long lastUpdateTime;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
