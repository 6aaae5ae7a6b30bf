/*
 * A RelativeLayout holding a control bar with back, forward, refresh and delete areas. The owner
 * can attach click listeners to these areas, enable or disable back and forward, and switch the
 * refresh icon between a turning and a still state. Every constructor runs initView, which
 * inflates the named layout into this view and passes it, with this object, to
 * ViewMappingUtil.mapView. The fields marked with ViewMapping ids are not assigned anywhere else
 * in this class, so every setter relies on that call.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.LayoutUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

public class WebViewControlLayout extends RelativeLayout {
    private Context mContext;

    /**
     * Click listeners and enabled state are applied to these area views; the refresh icon is
     * changed through mRefreshImageView.
     */
    @ViewMapping(str_ID = "lib_go_back_layout", type = "id")
    private View mGoBackLayout;

    @ViewMapping(str_ID = "lib_go_forward_layout", type = "id")
    private View mGoForwardLayout;
    @ViewMapping(str_ID = "lib_control_layout", type = "id")
    private View mControlBackwardOrForwardLayout;

    @ViewMapping(str_ID = "lib_refresh_layout", type = "id")
    private View mRefreshLayout;
    @ViewMapping(str_ID = "lib_refresh", type = "id")
    private ImageView mRefreshImageView;
    @ViewMapping(str_ID = "lib_top_delete_layout", type = "id")
    private View mDeleteLayout;
    @ViewMapping(str_ID = "lib_top_delete", type = "id")
    private ImageView mDeleteImageView;

    @ViewMapping(str_ID = "lib_go_back", type = "id")
    private ImageView mGoBackImageView;

    @ViewMapping(str_ID = "lib_go_forward", type = "id")
    private ImageView mGoForwardImageView;

    public WebViewControlLayout(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public WebViewControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public WebViewControlLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout, and the view
        // returned is this layout itself.
        View layout = inflater.inflate(
                Constant.getResId(mContext, "lib_webview_control_layout", "layout"), this, true);
        ViewMappingUtil.mapView(this, layout);
        setBackgroundColor(Color.parseColor("#1d1d1d"));
        
        // 15 dp is converted to pixels and applied to the left and right padding only.
        int padding = LayoutUtil.GetPixelByDIP(mContext, 15);
        setPadding(padding, 0, padding, 0);

    }

    public void setGoBackListener(OnClickListener listener) {
        mGoBackLayout.setOnClickListener(listener);
    }

    public void setGoBackEnableState(boolean enableState) {
        mGoBackLayout.setEnabled(enableState);
    }

    public void setGoForwardListener(OnClickListener listener) {
        mGoForwardLayout.setOnClickListener(listener);
    }

    public void setGoForwardEnableState(boolean enableState) {
        mGoForwardLayout.setEnabled(enableState);
    }

    /**
     * @Description: 设置刷新按钮刷新状态的图标
     * @param isRefreshing
     */
    public void setRefreshImageViewState(boolean isRefreshing) {
        // The refreshing branch sets the refreshing drawable as background and starts the named
        // animation on the icon; the other branch clears the animation and restores the normal
        // drawable.
        if (isRefreshing) {
            mRefreshImageView.setBackgroundResource(
                    Constant.getResId(mContext, "lib_refreshing", "drawable"));
            Animation loadingAnimation = AnimationUtils.loadAnimation(mContext,
                    Constant.getResId(mContext, "lib_loading_animation", "anim"));

            mRefreshImageView.startAnimation(loadingAnimation);
        } else {
            // setAnimation(null) removes the animation started in the other branch, so the icon
            // stops turning before the normal drawable is shown.
            mRefreshImageView.setAnimation(null);
            mRefreshImageView.setBackgroundResource(
                    Constant.getResId(mContext, "lib_refresh_normal", "drawable"));

        }

    }

    public void setRefreshListener(OnClickListener listener) {
        mRefreshLayout.setOnClickListener(listener);
    }

    public void setDeleteListener(OnClickListener listener) {
        mDeleteLayout.setOnClickListener(listener);
    }

}
