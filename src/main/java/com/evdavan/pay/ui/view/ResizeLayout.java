/*
 * Lets pay layouts name a pay module class while keeping the sdk layout's resize behaviour.
 */
package com.evdavan.pay.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pay module's name for the sdk's ResizeLayout; pay layouts use this class as their root.
 * OnResizeListener is inherited, so ResizeLayout.OnResizeListener works through this name too.
 */
public class ResizeLayout extends com.evdavan.sdk.ui.view.ResizeLayout {

    /**
     * Used when the layout is created in code.
     */
    public ResizeLayout(Context context) {
        super(context);
    }

    /**
     * Used when the layout is inflated from XML, which supplies the attribute set.
     */
    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
