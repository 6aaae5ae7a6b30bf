/*
 * Gives platform entry points the app info methods for free. Each default forwards its arguments
 * to the CorePlatform singleton and returns that answer, so every implementer that does not
 * override them reads and writes one shared store.
 */
package com.evdavan.sdk;

import android.content.Context;

import com.evdavan.sdk.bean.AppInfo;

/**
 * App information every platform entry point offers. The defaults hand over to CorePlatform,
 * which keeps the values; CorePlatform overrides them with its own storage.
 */
public interface CoreInterface {

    /**
     * Stores nothing itself; the values live wherever CorePlatform keeps them.
     */
    default void setAppInfo(Context context, int appId, String appKey, int channelId) {
        CorePlatform.getInstance().setAppInfo(context, appId, appKey, channelId);
    }

    default AppInfo getAppInfo(Context context) {
        return CorePlatform.getInstance().getAppInfo(context);
    }

    default int getAppId(Context context) {
        return CorePlatform.getInstance().getAppId(context);
    }

    default String getAppKey(Context context) {
        return CorePlatform.getInstance().getAppKey(context);
    }

    default int getChannelId(Context context) {
        return CorePlatform.getInstance().getChannelId(context);
    }
}
