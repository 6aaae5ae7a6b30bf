/*
 * Gives SDK fragments a shared frame: a root layout with a title bar and a content slot that
 * receives the view returned by onInitView. Order matters: onCreate captures the activity,
 * platform singleton, input service and orientation and then calls onInitData; onCreateView
 * inflates the frame and wires the title, hidden by default; onActivityCreated calls
 * onInitRequest. Back, finish and fragment switches go to the host BaseActivity. On rotation it
 * closes popups, re-shows the alert, hides the keyboard and can rebuild the content. Resource ids
 * are looked up by name at run time.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.LogUtil;

/**
 * As a CorePlatform.ITempDataOperator, onSaveTempData is called from onDestroy on every destroy;
 * both temp-data hooks do nothing here.
 */
public abstract class BaseFragment extends Fragment implements CorePlatform.ITempDataOperator {

    private static final String TAG = "BaseFragment";

    protected static final int SOFT_KEYBOARD_SHOW = 0;
    protected static final int SOFT_KEYBOARD_HIDDEN = 1;

    /**
     * 屏幕方向
     */
    protected int mOrientation;

    /**
     * Platform singleton, set in onCreate.
     */
    protected CorePlatform mCorePlatform;

    /**
     * Last dialog built by showAlertDialog, kept so onConfigurationChanged can show it again.
     */
    protected AlertDialog mAlertDialog;

    /**
     * 隐藏的弹窗（Section）
     */
    protected HiddenPopUp mHiddenSectionPopUp;

    /**
     * 隐藏的弹窗（More）
     */
    protected HiddenPopUp mHiddenMorePopUp;

    /**
     * 键盘输入
     */
    protected InputMethodManager mInputMethodManager;

    /**
     * Root inflated in initView and returned from onCreateView; null until then.
     */
    protected ResizeLayout mFragmentRootView;

    /**
     * Content slot inside the root whose children are replaced by a non-null onInitView result.
     */
    protected FrameLayout mContentView;

    /**
     * 标题栏布局
     */
    protected LinearLayout mTitleLayout;

    /**
     * 标题栏：返回
     */
    protected TextView mTitleReturnTextView;

    /**
     * 标题栏：左侧文字
     */
    protected TextView mTitleLeftTextView;
    /**
     * 标题栏：右侧布局
     */
    protected View mTitleRightLayout;
    /**
     * 标题栏：右侧图片
     */
    protected ImageView mTitleRightImageView;

    /**
     * Same object as mContext, typed as Activity; both are set in onCreate.
     */
    protected Activity mActivity;

    /**
     * 上下文
     */
    protected Context mContext;

    private TextView mTitleSeperateView;

    /**
     * 横/竖屏是否是同样布局，默认是同一份布局
     */
    private boolean mIsSameLayoutBetweenLandAndPort = true;

    /**
     * Both context fields come from getActivity, so the fragment must be attached when this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.v(TAG, "onCreate");
        mContext = getActivity();
        mActivity = getActivity();
        mCorePlatform = CorePlatform.getInstance();
        // 获取输入服务
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 获取当前屏幕方向
        mOrientation = getResources().getConfiguration().orientation;

        // Called last so subclasses can already use the context, input service and orientation
        // fields.
        onInitData();
    }

    /**
     * onCreate中需要做的初始化事件（除了获取context、输入法服务、横竖屏模式）
     */
    protected void onInitData() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogUtil.v(TAG, "onCreateView");
        // initView must run first because initTitle looks its views up in the root inflated there.
        initView(inflater, container);
        initTitle(mFragmentRootView);
        return mFragmentRootView;
    }

    private void initView(LayoutInflater inflater, ViewGroup container) {
        // 获取根布局
        mFragmentRootView = (ResizeLayout) inflater.inflate(Constant.getResId(mContext, "lib_fragment_base", "layout"),
                container, false);
        // 获取根布局中的内容布局
        mContentView = (FrameLayout) mFragmentRootView.findViewById(Constant.getResId(mContext, "content_layout", "id"));
        // 获取根布局上方的标题栏
        mTitleLayout =
                (LinearLayout) mFragmentRootView.findViewById(Constant.getResId(mContext, "lib_top_layout_id", "id"));

        // onInitView receives the whole root, not the content slot; a null return keeps whatever
        // the slot already holds.
        View view = onInitView(mFragmentRootView);
        if (view != null) {
            mContentView.removeAllViews();
            mContentView.addView(view);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.v(TAG, "onActivityCreated");
        // Requests start here, once the host activity exists and the view has been built.
        onInitRequest();
    }

    /**
     * 初始化本地View和控件
     *
     * @param view ：根布局
     */
    protected abstract View onInitView(View view);

    /**
     * 初始化标题栏
     * 
     * @param view : 根布局
     */
    private void initTitle(View view) {
        // 标题栏分隔
        mTitleSeperateView = (TextView) view.findViewById(getResViewId("title_seperator"));
        // 标题栏返回
        mTitleReturnTextView = (TextView) view.findViewById(Constant.getResId(mContext, "lib_goback", "id"));
        // 标题栏标题
        mTitleLeftTextView = (TextView) view.findViewById(Constant.getResId(mContext, "lib_title", "id"));
        // 标题栏右侧图标布局
        mTitleRightLayout = view.findViewById(Constant.getResId(mContext, "lib_right_layout", "id"));
        // 标题栏右侧图标
        mTitleRightImageView =
                (ImageView) view.findViewById(Constant.getResId(mContext, "lib_right_image_view", "id"));

        // The back view and the title text both call onBackPressed, so overriding it changes both.
        mTitleReturnTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTitleLeftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The title starts hidden; an override of onInitTitle can pass true to super to show it.
        onInitTitle(false);
    }

    /**
     * 初始化标题栏显示
     * 
     * @param isShowTitle : 是否初始标题栏显示
     */
    protected void onInitTitle(boolean isShowTitle) {
        // The title layout and its separator are always shown or hidden together.
        mTitleLayout.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
        mTitleSeperateView.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
    }

    /**
     * 初始化网络请求
     */
    protected void onInitRequest() {

    }

    /**
     * 屏幕旋转之前保存UI中各种状态
     * 
     * case 1 ：如果横竖屏同样布局，不需要重写该方法；<br/>
     * case 2 ：如果横竖屏有明显布局区别，会重新调用一次onInitView(UI初始化方法)；<br/>
     */
    protected void saveDataBeforeConfigurationChanged() {

    }

    /**
     * 屏幕旋转之后通过之前UI状态恢复UI<br/>
     * 
     * case 1 ：如果横竖屏同样布局，不需要重写该方法；<br/>
     * case 2 ：如果横竖屏有明显布局区别，会重新调用一次onInitView(UI初始化方法)；<br/>
     */
    protected void restoreDataFromLastConfiguration() {

    }

    @Override
    public void onSaveTempData() {
    }

    @Override
    public boolean onRestoreTempData() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Temp data is saved whenever the fragment is destroyed; the base onRestoreTempData
        // returns false.
        onSaveTempData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps mOrientation current for subclasses.
        mOrientation = newConfig.orientation;

        // 弹窗的关闭
        if (mHiddenSectionPopUp != null && mHiddenSectionPopUp.isShowing()) {
            // Popups are closed rather than moved to the new layout.
            mHiddenSectionPopUp.hidePopupWindow();
        }

        if (mHiddenMorePopUp != null && mHiddenMorePopUp.isShowing()) {
            mHiddenMorePopUp.hidePopupWindow();
        }

        // 提示窗用新方向显示
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            // Dismiss followed by show lays the dialog out again in the new orientation.
            mAlertDialog.dismiss();
            mAlertDialog.show();
        }

        hiddenInputKeyboard();

        // 横竖屏不同一套布局的时候，重新绘制布局
        if (!mIsSameLayoutBetweenLandAndPort) {
            // Runs only after setIsSameLayoutBetweenLandAndPort(false): state is saved, onInitView
            // is called again on the same root, and state is restored.
            saveDataBeforeConfigurationChanged();
            View view = onInitView(mFragmentRootView);
            if (view != null) {
                mContentView.removeAllViews();
                mContentView.addView(view);
            }
            restoreDataFromLastConfiguration();
        }

    }

    protected void showAlertDialog(String msg) {
        // The positive button goes back; the cancel listener does nothing.
        showAlertDialog(msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    protected void showAlertDialog(String msg, View.OnClickListener listener) {
        // The style is found by name; getIdentifier returns 0 when it is missing.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage(msg);
        builder.setPositiveButton("确定", listener);
        builder.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Each call replaces the stored reference without dismissing an earlier dialog.
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    protected void showAlertDialog(final String msg, final String leftBtnText, final View.OnClickListener leftListener,
                                   final String rightBtnText, final View.OnClickListener rightListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage(msg);
        // The left text and listener go to the positive button, the right ones to the negative.
        builder.setPositiveButton(leftBtnText, leftListener);
        builder.setNegativeButton(rightBtnText, rightListener);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * 后退事件最底层全局处理方法
     */
    public void onBackPressed() {
        // Shared back entry point for the title bar views.
        goBack();
    }

    /**
     * 返回处理
     */
    protected void goBack() {
        goBack(null);
    }

    /**
     * 返回处理(带返回数据，管理返回栈）
     */
    protected void goBack(Bundle data) {
        // Back does nothing when the host is not a BaseActivity.
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).goBack(data);
        }
    }

    /**
     * 退出
     */
    protected void finishSelf() {
        // Likewise a no-op when the host is not a BaseActivity.
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).finishSelf();
        }
    }

    /**
     * 结束Activity
     */
    protected void finishActivity() {
        // getActivity is null once the fragment is detached, so finishing is skipped then.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * 添加Fragment切换结束后动作
     */
    protected void onFragmentResult(Bundle data) {

    }

    /**
     * 弹窗显示管理：切换Section和More弹窗的显示状态
     */
    protected void showMenuPopUp(View v) {
        // Both popups are created lazily with the same Context on first use.
        if (mHiddenSectionPopUp == null) {
            mHiddenSectionPopUp = new HiddenPopUp(mContext);
        }

        if (mHiddenMorePopUp == null) {
            mHiddenMorePopUp = new HiddenPopUp(mContext);
        }

        // Both popups are toggled against the same anchor view.
        mHiddenSectionPopUp.showAndHide(v);
        mHiddenMorePopUp.showAndHide(v);
    }

    /**
     * 内层Fragment跳转
     */
    protected void switchFragment(String tag, Bundle data) {
        ((BaseActivity) mActivity).switchFragment(tag, data);
    }

    /**
     * 隐藏软件盘
     */
    protected void hiddenInputKeyboard() {
        // The decor view's token hides the keyboard whichever view has focus; HIDE_NOT_ALWAYS
        // leaves it open if it was shown with SHOW_FORCED.
        if (getActivity() != null && mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 获取资源ID（例如：id，string，drawable，layout ...）
     */
    protected int getResId(String name, String type) {
        // getIdentifier searches the host app's package and returns 0 when nothing matches; every
        // typed getRes helper below uses the same lookup.
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }

    /**
     * 获取Style资源ID
     */
    protected int getResStyleId(String name) {
        return mContext.getResources().getIdentifier(name, "style", mContext.getPackageName());
    }

    /**
     * 获取Dimen资源ID
     */
    protected int getResDimenId(String name) {
        return mContext.getResources().getIdentifier(name, "dimen", mContext.getPackageName());
    }

    /**
     * 获取Layout资源ID
     */
    protected int getResLayoutId(String name) {
        return mContext.getResources().getIdentifier(name, "layout", mContext.getPackageName());
    }

    /**
     * 获取drawable资源ID
     */
    protected int getResDrawableId(String name) {
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }

    /**
     * 获取View资源ID
     */
    protected int getResViewId(String name) {
        return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
    }

    /**
     * 获取color资源ID
     */
    protected int getResColorId(String name) {
        return mContext.getResources().getIdentifier(name, "color", mContext.getPackageName());
    }

    /**
     * 获取anim资源ID
     */
    protected int getResAnimId(String name) {
        return mContext.getResources().getIdentifier(name, "anim", mContext.getPackageName());
    }

    /**
     * 获取string资源值
     */
    protected String getResString(String name) {
        // An id of 0 makes getString throw Resources.NotFoundException, so the string must exist.
        return mContext.getResources().getString(getResId(name, "string"));
    }

    /**
     * 滚动到ScrollView顶端
     */
    protected void scrollToTop(final ScrollView scrollView) {
        // The post with a 500 ms delay runs the smooth scroll to (0, 0) later instead of at once.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        }, 500);
    }

    /**
     * Call with false before any rotation, e.g. in onInitData, to have onConfigurationChanged
     * rebuild the content.
     */
    protected void setIsSameLayoutBetweenLandAndPort(boolean isSameLayout) {
        mIsSameLayoutBetweenLandAndPort = isSameLayout;
    }

    /**
     * 背景半透明
     */
    protected void setBackgroundTransparent() {
        // Black at partial alpha in #AARRGGBB form; the host activity must be a BaseActivity for
        // the cast below.
        mFragmentRootView.setBackgroundColor(Color.parseColor("#AA000000"));
        ((BaseActivity) getActivity()).setBackgroundTransparent();
    }

}
