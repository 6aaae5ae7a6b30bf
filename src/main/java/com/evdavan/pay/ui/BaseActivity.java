/*
 * Hosts a stack of fragments in one content container and routes navigation, back keys and
 * activity results through it. onCreate hides the title bar and soft keyboard, tells the pay
 * manager the platform is shown, and registers with ActivityClearer. It then applies the manager's
 * orientation and full-screen settings and calls onInitData. After that it inflates the base
 * layout and calls onInitViews, where a subclass usually calls switchFragment. switchFragment
 * pushes a fragment onto the Tab stack, hiding the previous one. goBack pops back to the previous
 * fragment, or finishes the activity when only one is left.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evdavan.pay.ActivityClearer;
import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.PayManager;
import com.evdavan.pay.ui.view.ResizeLayout;

import java.util.Stack;

public abstract class BaseActivity extends FragmentActivity {
	public static final String EXTRA_FRAGMENT_TAG = "extra_fragment_tag";
	private final int TAB_DEFAULT_NOTAB_VIEW = 0;
	private FragmentManager mFragmentManager;
	/**
	 * Holds the only fragment stack; getCurrentFragment, switchFragment and goBack all act on it,
	 * so it must be set by initViews before any of them run.
	 */
	private Tab mTabNow = null;// 现在的Tab，因为可能有多个Tab页，现只有一个Tab
	/**
	 * When false, a configuration change rebuilds the views through onInitViews instead of keeping
	 * them as they are.
	 */
	private boolean mIsSameLayoutBetweenLandAndPort = true;
	private InputMethodManager mInputMethodManager;
	private EvdavanPayManager mPayManager;

	protected ResizeLayout mRootView;
	/**
	 * Resolved by name at runtime, so it is 0 if the layout has no view named content_layout.
	 */
	protected int mContentViewId;
	private int mOrientation;

	protected void setIsSameLayoutBetweenLandAndPort(boolean isSameLayout) {
		mIsSameLayoutBetweenLandAndPort = isSameLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 指定软键盘的显示方式
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		EvdavanPayManager.getInstance().callbackOnPlatformShow();

		// 注册Activity,方便退出时清除
		ActivityClearer.getInstance().register(this);

		// Runs before initViews so that data a subclass reads from the intent in onInitData is
		// ready when onInitViews uses it.
		initData(getIntent());
		initViews();
	}

	private void initData(Intent intent) {
		mFragmentManager = getSupportFragmentManager();
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mOrientation = getResources().getConfiguration().orientation;

		mPayManager = EvdavanPayManager.getInstance();
		// The SCREEN_ORIENTATION_* values pick a fixed or sensor-driven landscape or portrait
		// orientation. Any other value leaves the orientation as it is.
		initOrientation(mPayManager.getScreenOrientation());
		initIsFullScreen(mPayManager.isFullScreen());

		onInitData(intent);
	}

	private void initOrientation(int orientation) {
		switch (orientation) {
		case PayManager.SCREEN_ORIENTATION_LAND:// 横屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case PayManager.SCREEN_ORIENTATION_SENSOR_LAND:// 横屏，随传感器旋转
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case PayManager.SCREEN_ORIENTATION_PORT:// 竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case PayManager.SCREEN_ORIENTATION_SENSOR_PORT:// 竖屏，随传感器旋转
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		default:
			break;
		}
	}

	private void initIsFullScreen(boolean isFull) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Both branches write the flag explicitly, so the window matches the manager's setting
		// whatever state it had before.
		if (isFull) {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
		} else {
			lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
		}
	}

	private void initViews() {
		mTabNow = new Tab(TAB_DEFAULT_NOTAB_VIEW);

		// The layout is looked up by name in the app's own package through getResId, so
		// pay_activity_base_layout must exist there.
		mRootView = (ResizeLayout) getLayoutInflater().inflate(getResId("pay_activity_base_layout", "layout"), null);
		setContentView(mRootView);

		mContentViewId = getResId("content_layout", "id");
		onInitViews();
	}

	protected void onInitData(Intent intent) {
	}

	protected void saveDataBeforeConfigurationChanged() {
	}

	protected void restoreDataFromLastConfiguration() {
	}

	/**
	 * <br>
	 * 功能简述: 切换Framgent<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param tag Fragment标识
	 * @param bundle 传递Fragment的数据包
	 */
	protected void switchFragment(String tag, Bundle bundle) {
		hiddenInputKeyboard();
		// A null or empty tag finishes the activity instead of pushing anything; for example,
		// PayActivity started without a fragment tag closes at once.
		if (TextUtils.isEmpty(tag)) {
			finishSelf();
		} else {
			mTabNow.addFragment(tag, bundle);
		}
	}

	/**
	 * <br>
	 * 功能简述: 返回上一个Fragment<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 * 
	 * @param bundle 传递给上一个Fragment的数据包
	 */
	protected void goBack(Bundle bundle) {
		hiddenInputKeyboard();
		mTabNow.goBack(bundle);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;
		// A subclass whose onInitViews calls switchFragment with the tag already on top gets that
		// fragment replaced, because addFragment pops top entries with an equal tag.
		if (!mIsSameLayoutBetweenLandAndPort) {
			// 如果横竖屏显示效果不同时执行
			hiddenInputKeyboard();

			saveDataBeforeConfigurationChanged();
			onInitViews();
			restoreDataFromLastConfiguration();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hiddenInputKeyboard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取消注册
		ActivityClearer.getInstance().unRegister(this);
	}

	/**
	 * <br>
	 * 功能简述: 隐藏输入法键盘<br>
	 * 功能详细描述: <br>
	 * 注意: <br>
	 */
	protected void hiddenInputKeyboard() {
		// Uses the decor view's window token, so the keyboard is hidden whichever view in the
		// window holds focus; HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly.
		if (mInputMethodManager.isActive()) {
			mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from a started activity closes this one with RESULT_OK too; other results
		// go only to the fragment on top of the stack.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finishSelf();
		} else {
			getCurrentFragment().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rst = false;
		switch (keyCode) {
		// The back key is consumed here and true is returned, so the top fragment decides whether
		// to go back or close.
		case KeyEvent.KEYCODE_BACK:
			BaseFragment currentFragment = getCurrentFragment();
			currentFragment.onBackPressed();
			rst = true;
			break;
		default:
			rst = super.onKeyDown(keyCode, event);
			break;
		}
		return rst;
	}

	@Override
	public void onBackPressed() {
		BaseFragment currentFragment = getCurrentFragment();
		currentFragment.onBackPressed();
	}

	/**
	 * @return 当前的Fragment
	 */
	protected BaseFragment getCurrentFragment() {
		// Stack.peek throws EmptyStackException when no fragment has been pushed yet.
		return (BaseFragment) mTabNow.fragments.peek().fragment;
	}

	public void finishSelf() {
		finish();
	}

	protected int getResId(String name, String type) {
		// getIdentifier returns 0 when no resource with that name and type exists.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	protected abstract Class<? extends Fragment> getFragmentClass(String tag);

	protected abstract void onInitViews();

	/**
	 * 该类表示一个Tab标签页，以栈的形式管理其中的Fragment。
	 */
	private class Tab {
		private String tag;
		private View view;
		private Stack<FragmentWrapper> fragments;
		private int id;

		private Tab(int id) {
			this.fragments = new Stack<FragmentWrapper>();
			this.id = id;
		}

		private void addFragment(String tag, Bundle bundle) {
			FragmentWrapper wrapper = new FragmentWrapper();
			wrapper.tag = tag;
			// After the activity is recreated, the fragment the system restored into the container
			// becomes the first entry instead of a second one on top of it.
			Fragment restored = fragments.empty() ? mFragmentManager.findFragmentById(mContentViewId) : null;
			if (restored != null) {
				wrapper.fragment = restored;
				fragments.push(wrapper);
				return;
			}
			// A non-null bundle becomes the new fragment's arguments.
			wrapper.fragment = Fragment.instantiate(BaseActivity.this, getFragmentClass(tag).getName(), bundle);

			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			while (fragments.search(wrapper.fragment) != -1) {
				transaction.remove(fragments.pop().fragment);
			}
			// Pops every top entry whose tag equals the new one, so switching to the tag already
			// on top replaces it; e.g. stack [A, B], switch to B gives [A, new B].
			while (!fragments.empty() && fragments.peek().equals(wrapper)) {
				transaction.remove(fragments.pop().fragment);
			}

			// The previous top is hidden rather than removed so its view survives for goBack;
			// onPause is called by hand because hiding does not pause it.
			if (!fragments.empty()) {
				Fragment frag = fragments.peek().fragment;
				transaction.hide(frag);
				frag.onPause();
			}

			transaction.add(mContentViewId, wrapper.fragment);
			transaction.commitAllowingStateLoss();
			// Running the transaction at once keeps the fragment manager in step with the stack
			// before the push below.
			mFragmentManager.executePendingTransactions();
			fragments.push(wrapper);
		}

		private boolean goBack(Bundle bundle) {
			boolean rst = false;
			// With only one entry there is nothing to return to, so the activity finishes and
			// false is returned.
			if (fragments.size() > 1) {
				removeCurrentFragment();
				showLastFragment(bundle);
				rst = true;
			} else {
				finishSelf();
			}
			return rst;
		}

		private void showLastFragment(Bundle bundle) {
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			FragmentWrapper showFragmentWrapper = fragments.peek();
			Fragment frag = showFragmentWrapper.fragment;
			// The result bundle reaches the fragment before onResume and show, and a null bundle
			// is not delivered.
			if (frag instanceof BaseFragment && bundle != null) {
				((BaseFragment) frag).onFragmentResult(bundle);
			}
			frag.onResume();
			transaction.show(frag);
			transaction.commitAllowingStateLoss();
			mFragmentManager.executePendingTransactions();
		}

		private void removeCurrentFragment() {
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			// Pops before showLastFragment peeks, so goBack must call this first for the previous
			// fragment to be on top.
			transaction.remove(fragments.pop().fragment);
			transaction.commitAllowingStateLoss();
			mFragmentManager.executePendingTransactions();
		}

		private class FragmentWrapper {
			private String tag;
			private Fragment fragment;

			@Override
			public boolean equals(Object o) {
				// Equality compares tags only, not fragment instances; addFragment relies on this
				// to drop same-tag entries.
				return tag.equals(((FragmentWrapper) o).tag);
			}
		}
	}
}
