package com.evdavan.pay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.ui.view.ResizeLayout;
import com.evdavan.pay.util.LogUtil;

/**
 * Fragment with a shared title row and a content frame from pay_fragment_base_layout. Subclasses
 * supply the content through onInitView.
 */
public abstract class BaseFragment extends Fragment {
	private static final String TAG = "BaseFragment";
	protected Context mContext;
	protected Activity mActivity;
	private TextView mTitleSeperateView;
	/**
	 * 根布局，底层为标题行+中间填充布局组成
	 */
	protected ResizeLayout mRootView;

	/** 底层标题行布局 */
	protected LinearLayout mTitleLayout;

	protected TextView mTitleReturnBtn;

	protected TextView mTitleMiddleTextView;

	/**
	 * 底层填充布局,用于填充
	 */
	protected FrameLayout mContentView;

	protected InputMethodManager mInputMethodManager;

	private boolean mIsSameLayoutBetweenLandAndPort = true;

	private int mOrientation;

	protected void setIsSameLayoutBetweenLandAndPort(boolean isSameLayout) {
		mIsSameLayoutBetweenLandAndPort = isSameLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.v(TAG, "onCreate");
		mContext = getActivity();
		mActivity = getActivity();

		mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mOrientation = getResources().getConfiguration().orientation;

		onInitData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LogUtil.v(TAG, "onCreateView");
		// initView must run first, because initTitle finds its views inside mRootView.
		initView(inflater, container);
		initTitle(mRootView);
		return mRootView;
	}

	/**
	 * 
	 * 功能简述: 初始化控件<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 */
	private void initView(LayoutInflater inflater, ViewGroup container) {
		mRootView = (ResizeLayout) inflater.inflate(getResLayoutId("pay_fragment_base_layout"), container, false);

		// 中间内容布局
		mContentView = (FrameLayout) mRootView.findViewById(getResViewId("content_layout"));
		// 标题行部分
		mTitleLayout = (LinearLayout) mRootView.findViewById(getResViewId("top_layout_id"));

		// The subclass gets the root so it can find its own views. A null return keeps whatever
		// content_layout already holds.
		View contentView = onInitView(mRootView);
		if (contentView != null) {
			mContentView.removeAllViews();
			mContentView.addView(contentView);
		}
	}

	private void initTitle(View rootView) {

		mTitleSeperateView = (TextView) rootView.findViewById(getResViewId("title_seperator"));

		mTitleReturnBtn = (TextView) rootView.findViewById(getResViewId("goback"));
		mTitleMiddleTextView = (TextView) rootView.findViewById(getResViewId("title"));

		mTitleReturnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// The title row starts hidden. Subclasses call onInitTitle(true) to show it.
		onInitTitle(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.v(TAG, "onActivityCreated");
	}

	protected void onInitData() {
	}

	protected void onInitTitle(boolean isShowTitle) {
		// The title row and its separator are always shown or hidden together.
		mTitleLayout.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
		mTitleSeperateView.setVisibility(isShowTitle ? View.VISIBLE : View.GONE);
	}

	protected abstract View onInitView(View view);

	protected void saveDataBeforeConfigurationChanged() {
	}

	protected void restoreDataFromLastConfiguration() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;
		// When the layouts differ, onInitView is called again on the same root, and its view
		// replaces the current content.
		if (!mIsSameLayoutBetweenLandAndPort) {
			// 如果横竖屏显示效果不同时执行
			saveDataBeforeConfigurationChanged();
			View contentView = onInitView(mRootView);
			if (contentView != null) {
				mContentView.removeAllViews();
				mContentView.addView(contentView);
			}
			restoreDataFromLastConfiguration();
		}
	}

	protected void showAlertDialog(String title, String msg) {
		// With this form, the confirm button goes back one page and cancel only dismisses.
		showAlertDialog(title, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goBack();
			}
		});
	}

	protected void showAlertDialog(String title, String msg, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", listener);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		// Touching outside does not close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void onBackPressed() {
		// By default Back pops one fragment. Override this to intercept it.
		goBack();
	}

	protected void goBack() {
		// A null bundle means the previous fragment's onFragmentResult is not called.
		goBack(null);
	}

	/**
	 * <br>
	 * 功能简述: 返回上一页<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param bundle 上个界面使用的数据
	 */
	protected void goBack(Bundle bundle) {
		// Does nothing when the host is not a BaseActivity.
		if (mActivity instanceof BaseActivity) {
			((BaseActivity) mActivity).goBack(bundle);
		}
	}

	/**
	 * <br>
	 * 功能简述: 通过所在的BaseActivity关闭自身<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 */
	protected void finishSelf() {
		if (mActivity instanceof BaseActivity) {
			((BaseActivity) mActivity).finishSelf();
		}
	}

	/**
	 * <br>
	 * 功能简述: 直接关闭Activity<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 */
	protected void finishActivity() {
		if (getActivity() != null) {
			// Unlike finishSelf, this skips BaseActivity.finishSelf, so overrides such as
			// PayActivity's callback do not run.
			getActivity().finish();
		}
	}

	/**
	 * <br>
	 * 功能简述: Fragment回调接口<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param bundle
	 */
	protected void onFragmentResult(Bundle bundle) {
	}

	/**
	 * @param tag Fragment标识
	 * @param bundle 传递给即将要显示的Fragment的bundel包
	 * 
	 *            <br>
	 *            功能简述: 切换Fragment<br>
	 *            功能详细描述: <br>
	 *            注意: <br>
	 */
	protected void switchFragment(String tag, Bundle bundle) {
		((BaseActivity) mActivity).switchFragment(tag, bundle);
	}

	/**
	 * <br>
	 * 功能简述: 通过名称和类型返回相对应的ID值<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param name 名称
	 * @param type 类型如 id ,string,layout等
	 * @return 返回对应的ID值<br>
	 */
	protected int getResId(String name, String type) {
		// Returns 0 when no resource matches the name and type.
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}

	/**
	 * <br>
	 * 功能简述: 通过名称返回对应的Style的ID值<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param resStyleName
	 * @return 返回对应的Style的ID值
	 */
	protected int getResStyleId(String resStyleName) {
		return mContext.getResources().getIdentifier(resStyleName, "style", mContext.getPackageName());
	}

	/**
	 * <br>
	 * 功能简述: 通过名称返回对应的Layout的ID值<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param resLayoutName
	 * @return 返回对应的Layout的ID值
	 */
	protected int getResLayoutId(String resLayoutName) {
		return mContext.getResources().getIdentifier(resLayoutName, "layout", mContext.getPackageName());
	}

	/**
	 * <br>
	 * 功能简述: 通过名称返回对应的drawable的ID值<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param resDrawableName
	 * @return 返回对应的drawable的ID值
	 */
	protected int getResDrawableId(String resDrawableName) {
		return mContext.getResources().getIdentifier(resDrawableName, "drawable", mContext.getPackageName());
	}

	/**
	 * <br>
	 * 功能简述: 通过名称返回对应的ID的ID值<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param resIdName
	 * @return 返回对应的ID的ID值
	 */
	protected int getResViewId(String resIdName) {
		return mContext.getResources().getIdentifier(resIdName, "id", mContext.getPackageName());
	}

	/**
	 * <br>
	 * 功能简述: 通过名称返回对应的颜色的ID值<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param resColorName
	 * @return 返回对应的颜色的ID值
	 */
	protected int getResColorId(String resColorName) {
		return mContext.getResources().getIdentifier(resColorName, "color", mContext.getPackageName());
	}

	/**
	 * <br>
	 * 功能简述: 通过名称返回对应的动画的ID值<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param resAnimName
	 * @return 返回对应的动画的ID值
	 */
	protected int getResAnimId(String resAnimName) {
		return mContext.getResources().getIdentifier(resAnimName, "anim", mContext.getPackageName());
	}

	/**
	 * <br>
	 * 功能简述: 通过字符串名称返回对应的字符<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param resStringName
	 * @return 对应的字符串
	 */
	protected String getResString(String resStringName) {
		// Resources.getString throws NotFoundException when the name resolves to 0.
		return mContext.getResources().getString(getResId(resStringName, "string"));
	}
}
