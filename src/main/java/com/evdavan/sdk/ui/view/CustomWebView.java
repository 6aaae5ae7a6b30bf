/*
 * A WebView that also watches for a wide rightward swipe and, when it sees one, calls an
 * IGoBackListener; every touch event still goes on to WebView.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    private int startX, startY;
    private IGoBackListener mGoBackListener;
    private int mWidth;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) event.getX();
                startY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int endX = (int) event.getX();
                int endY = (int) event.getY();
                // Positive only when the swipe is more horizontal than vertical. E.g. width 200,
                // from (10,100) to (250,140): dx 240 > 200 and 240 - 40 = 200 > 0, so finish is
                // called. The default width of 0 disables the check.
                int xyOffset = Math.abs(endX - startX) - Math.abs(endY - startY);
                if (mWidth > 0 && endX - startX > mWidth && xyOffset > 0 && mGoBackListener != null) {
                    mGoBackListener.finish();
                }
                startX = startY = 0;
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setGobackWidth(int width) {
        this.mWidth = width;
    }

    public void setGoBackListener(IGoBackListener goBackListener) {
        this.mGoBackListener = goBackListener;
    }

    public interface IGoBackListener {
        void finish();
    }
}
