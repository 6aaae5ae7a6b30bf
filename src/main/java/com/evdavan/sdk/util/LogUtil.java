/*
 * Sends messages to android.util.Log under one switch shared by the whole process: errors are
 * always written, and the other levels only while setLOG(true) is in effect.
 */
package com.evdavan.sdk.util;

import android.util.Log;

/**
 * Log wrapper. Debug, verbose and test output appear only after setLOG(true) (the game's
 * setDebugMode); errors are always logged.
 */
public class LogUtil {

    private static final String TEST_TAG = "test";

    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean sLog = false;

    public static void setLOG(boolean isLog) {
        sLog = isLog;
    }

    public static void d(String tag, String msg) {
        if (sLog) {
            // String.valueOf turns a null message into the text "null", so Log never receives
            // null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (sLog) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Temporary debug output under the tag "test".
     */
    public static void test(String msg) {
        if (sLog) {
            Log.d(TEST_TAG, String.valueOf(msg));
        }
    }
}
