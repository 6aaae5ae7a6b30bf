package com.evdavan.pay.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast管理器
 *
 */
public class ToastManager {
    private static Toast TOAST;// Toast窗口

    /**
     * 弹出Toast框
     *
     * @param context 应用上下文
     * @param text    弹出Toast框中显示的文字
     */
    public static void makeToast(Context context, String text) {
        // The first caller's application context builds the single Toast, so it keeps no Activity.
        // Later calls only swap its text, so a new message replaces the one on screen instead of queuing.
        if (TOAST == null) {
            TOAST = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
        }
        TOAST.setText(text);
        TOAST.show();
    }
}
