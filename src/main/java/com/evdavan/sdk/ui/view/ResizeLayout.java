/*
 * Notifies one listener each time the layout's size changes after its first layout; the listener
 * gets the new and old sizes and decides what the change means. The listener is optional, and each
 * setOnResizeListener call replaces the previous one.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that reports its size changes to a listener. With adjustResize the window shrinks
 * when the soft keyboard opens and grows back when it closes, so a height change at the same width
 * tells the listener that the keyboard was shown (h < oldh) or hidden (h > oldh).
 */
public class ResizeLayout extends LinearLayout {

    private OnResizeListener mListener;

    public interface OnResizeListener {
        void onResize(int w, int h, int oldw, int oldh);
    }

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout comes from 0x0; it is not a resize and is not reported.
        if (mListener != null && (oldw != 0 || oldh != 0)) {
            // For example, old 1080x1800 and new 1080x1000 have the same width and a smaller
            // height, so the keyboard opened. Width changes, such as a rotation, are reported too.
            mListener.onResize(w, h, oldw, oldh);
        }
    }
}
