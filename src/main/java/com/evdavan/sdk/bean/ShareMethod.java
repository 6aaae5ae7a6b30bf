/*
 * Describes one choice in the share picker: a drawable id, a label and the listener that runs when
 * the entry is tapped. Icon and label are fixed by the constructor, while the listener is set
 * afterwards and stays null until then.
 */
package com.evdavan.sdk.bean;

import android.view.View;

/**
 * An entry of the share picker: icon, label and what a tap does.
 */
public class ShareMethod {

    /**
     * Drawable resource id.
     */
    private int icon;
    private String description;
    private View.OnClickListener onClickListener;

    public ShareMethod(int icon, String description) {
        this.icon = icon;
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
