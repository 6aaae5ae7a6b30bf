/*
 * Shows a drop-down menu of text rows in a PopupWindow anchored under a view, toggled open and
 * shut by the showAndHide methods. By default it has one return row, and clicking it finishes the
 * hosting Activity with RESULT_OK. The setters only store values. popupWindowSetting applies them
 * just before each showAsDropDown, creating the ListView, adapter and PopupWindow once and reusing
 * them afterwards. So a setting changed while the menu is open takes effect the next time it is
 * shown.
 */
package com.evdavan.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.LayoutUtil;

import java.lang.reflect.Field;

public class HiddenPopUp {

    final public static String RETURNGAME_TEXT = "返回游戏";

    final public static int RETURNGAME_ID = 0;

    final public static int[] POPUP_ITEM_IDS = {RETURNGAME_ID};

    /**
     * Row texts read by the default adapter on every call, so their positions are the click
     * positions; index 0 lines up with RETURNGAME_ID in the default click listener.
     */
    public String[] POPUP_ITEM_TEXTS = {RETURNGAME_TEXT};

    private PopupWindow mUserPopWindow;

    private ListView mListView;

    private int mBackgroundDrawableId;

    private BaseAdapter mAdapter;

    private Context mContext;

    private int mPopupWindowWidth;

    private int mPopupWindowHeight;

    private DisplayMetrics mDisplayMetrics;

    private OnDismissListener mOnDismissListener;

    /**
     * Default row handler, which setOnItemClickListener can replace. popupWindowSetting reattaches
     * whichever listener is current on every show. Any position other than 0 only dismisses the
     * menu.
     */
    private OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (position) {
                // The "return to game" row. The context must be an Activity, or this cast throws.
                case RETURNGAME_ID:
                    hide();
                    ((Activity) mContext).setResult(Activity.RESULT_OK);
                    ((Activity) mContext).finish();
                    break;
                default:
                    hide();
                    break;
            }
        }
    };

    /**
     * The width is a third of the screen edge that runs across in that orientation, e.g. a
     * 1920x1080 landscape screen gives 1080 / 3 = 360 px. For any other orientation value it stays
     * 0 until setPopupWindowWidth is called.
     */
    public HiddenPopUp(Context ctx) {
        this.mContext = ctx;
        this.mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        switch (mContext.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mPopupWindowWidth = mDisplayMetrics.heightPixels / 3;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mPopupWindowWidth = mDisplayMetrics.widthPixels / 3;
                break;
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package.
     */
    private int getResId(String name, String type) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    private void popupWindowSetting() {
        if (mListView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent, and its root must be a ListView or the cast
            // throws.
            mListView = (ListView) layoutInflater.inflate(getResId("lib_menu_hiddenpop_list", "layout"), null);
            // Menu or back on key-down closes the menu and consumes the event; every other key
            // passes through unhandled.
            mListView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean isConsume = false;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
                            hide();
                            isConsume = true;
                        }
                    }
                    return isConsume;
                }
            });
        }
        // A value of 0 means setBackground was never given an id, so the library's own background
        // drawable is used.
        if (mBackgroundDrawableId == 0) {
            mListView.setBackgroundResource(Constant.getResId(mContext, "lib_menu_hiddenpop_bg", "drawable"));
        } else {
            mListView.setBackgroundResource(mBackgroundDrawableId);
        }
        mListView.setOnItemClickListener(mItemClickListener);

        if (mAdapter == null) {
            mAdapter = new PopUpItemAdapter();
            mListView.setAdapter(mAdapter);
        } else {
            mListView.setAdapter(mAdapter);
        }
        // Forces the rows to rebuild so items passed to setItems since the last show appear.
        mAdapter.notifyDataSetChanged();

        if (mUserPopWindow == null) {
            // The final true makes the window focusable, which lets the list receive the key
            // events handled above.
            mUserPopWindow = new PopupWindow(mListView, mPopupWindowWidth, LayoutParams.WRAP_CONTENT, true);
            fixPopupWindowSystemBug(mUserPopWindow);
            mUserPopWindow.setBackgroundDrawable(new BitmapDrawable());
            mUserPopWindow.setOutsideTouchable(false);
            mUserPopWindow.setAnimationStyle(getResId("lib_pop_to_left_top", "anim"));
        } else {
            // The width may have changed through setPopupWindowWidth since the window was created.
            mUserPopWindow.setWidth(mPopupWindowWidth);
        }
        // A height of 0 means none was set, so the window wraps its rows.
        if (mPopupWindowHeight != 0) {
            mUserPopWindow.setHeight(mPopupWindowHeight);
        } else {
            mUserPopWindow.setHeight(LayoutParams.WRAP_CONTENT);
        }
        // A null listener is skipped, so a listener applied on an earlier show stays attached.
        if (mOnDismissListener != null) {
            mUserPopWindow.setOnDismissListener(mOnDismissListener);
        }
    }

    /**
     * popupWindowSetting reuses this list. Once the PopupWindow exists, though, it keeps the list
     * it was created with.
     */
    public void setListView(int viewID) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = (ListView) layoutInflater.inflate(viewID, null);
    }

    /**
     * A custom adapter replaces the one that reads POPUP_ITEM_TEXTS, so setItems only affects rows
     * if this adapter uses that array.
     */
    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public void setBackground(int bgId) {
        mBackgroundDrawableId = bgId;
    }

    private void show(View view) {
        popupWindowSetting();
        mUserPopWindow.showAsDropDown(view);
    }

    private void showAtRight(View view) {
        showAtRight(view, 0);
    }

    /**
     * Right-aligns the menu with the anchor and places it 5 dip below. With a width of 360, an
     * anchor of 100 and padding 0, left is 260, so the menu starts 260 px left of the anchor and
     * both right edges meet. A leftPadding of 20 pushes the menu's right edge 20 px past the
     * anchor's.
     */
    private void showAtRight(View view, int leftPadding) {
        popupWindowSetting();
        int left = getPopWindowWidth() - view.getWidth() - leftPadding;
        mUserPopWindow.showAsDropDown(view, -left, LayoutUtil.GetPixelByDIP(mContext, 5));
    }

    private void showInMiddle(View view) {
        popupWindowSetting();
        // Centres the menu on the anchor: (360 - 100) / 2 = 130 shifts it so both centres match.
        // Integer division drops half a pixel when the difference is odd.
        int left = (getPopWindowWidth() - view.getWidth()) / 2;
        mUserPopWindow.showAsDropDown(view, -left, LayoutUtil.GetPixelByDIP(mContext, 5));
    }

    public void setItems(String[] titles) {
        POPUP_ITEM_TEXTS = titles;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public void hidePopupWindow() {
        if (mUserPopWindow != null && mUserPopWindow.isShowing()) {
            hide();
        }
    }

    private int getPopWindowWidth() {
        return mPopupWindowWidth;
    }

    public void setPopupWindowWidth(int popupWindowWidth) {
        mPopupWindowWidth = popupWindowWidth;
    }

    public int getPopupWindowHeight() {
        return mPopupWindowHeight;
    }

    public void setPopupWindowHeight(int popupWindowHeight) {
        mPopupWindowHeight = popupWindowHeight;
    }

    /**
     * Assumes the window already exists. The listeners only run after it is built, and the public
     * callers check isShowing first.
     */
    private void hide() {
        mUserPopWindow.dismiss();
    }

    /**
     * Toggles the menu: it closes if open, otherwise it is configured and dropped directly below
     * the anchor's left edge.
     */
    public void showAndHide(View view) {
        if (isShowing()) {
            hide();
        } else {
            show(view);
        }
    }

    public void showAndHideInMiddle(View view) {
        if (isShowing()) {
            hide();
        } else {
            showInMiddle(view);
        }
    }

    public void showAndHideAtRight(View view) {
        showAndHideAtRight(view, 0);
    }

    public void showAndHideAtRight(View view, int leftPadding) {
        if (isShowing()) {
            hide();
        } else {
            showAtRight(view, leftPadding);
        }
    }

    public boolean isShowing() {
        // Reports false until the first show has created the window.
        return mUserPopWindow != null ? mUserPopWindow.isShowing() : false;
    }

    private class PopUpItemAdapter extends BaseAdapter {
        /**
         * setTextSize with a bare float treats this value as sp.
         */
        int textSize = 16;

        @Override
        public int getCount() {
            return POPUP_ITEM_TEXTS.length;
        }

        @Override
        public Object getItem(int position) {
            return POPUP_ITEM_TEXTS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every row and convertView is never reused.
            TextView tv = new TextView(mContext);
            tv.setText(POPUP_ITEM_TEXTS[position]);
            tv.setTextColor(mContext.getResources().getColor(getResId("lib_white", "color")));
            tv.setTextSize(textSize);
            tv.setGravity(Gravity.CENTER);
            tv.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(8)
            });
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setSingleLine(true);

            // These paddings are raw pixels, so rows get shorter on denser screens.
            tv.setPadding(0, 20, 0, 20);
            tv.setBackgroundResource(getResId("lib_select_dialog_item_selector", "drawable"));
            return tv;
        }
    }

    // Before API 14, wrap the window's scroll listener so it only runs while an anchor is set.
    private void fixPopupWindowSystemBug(final PopupWindow popupWindow) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                final Field anchorField = PopupWindow.class.getDeclaredField("mAnchor");
                anchorField.setAccessible(true);
                Field listener = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
                listener.setAccessible(true);
                // Captures the window's own scroll listener through reflection so the wrapper can
                // delegate to it.
                final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) listener.get(popupWindow);
                ViewTreeObserver.OnScrollChangedListener newListener = new ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() {
                        try {
                            // The anchor is read on every scroll event, so the original listener
                            // runs only while the window is anchored.
                            View anchor = (View) anchorField.get(popupWindow);
                            if (anchor != null)
                                originalListener.onScrollChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Swaps the wrapper into the private field. The window keeps calling that field,
                // now reaching the wrapper.
                listener.set(popupWindow, newListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
