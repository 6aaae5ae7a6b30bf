/*
 * Base for SDK screens that show support fragments in one container, where each tab keeps its own
 * back stack and a placeholder tab serves when no tabs are set up. onCreate hides the platform
 * float view, registers with ActivityClearer, applies orientation and fullscreen settings, lets
 * subclasses read the Intent, installs the placeholder and inflates the root layout before
 * onInitViews. switchFragment pushes onto the current tab's stack and goBack pops it, finishing
 * the activity when one fragment or none is left. The back key and non-OK results go to the
 * current tab's top fragment.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.view.ResizeLayout;

import java.util.Stack;

public abstract class BaseActivity extends FragmentActivity {

	private final static String TAG = "BaseActivity";

	protected Context mContext = this;// 上下文
	protected CorePlatform mCorePlatform;
	/** Fragment的Intent中的Tag的Key */
	public static final String EXTRA_FRAGMENT_TAG = "EXTRA_FRAGMENT_TAG";
	/** Fragment管理器 */
	private FragmentManager mFragmentManager;
	/** 输入法管理器 */
	private InputMethodManager mInputMethodManager;
	/** Fragment主容器 */
	private int mContentViewId;
	/** 根视图 */
	private ResizeLayout mRootView;
	/** Tab集合 */
	private SparseArray<Tab> mTabs = new SparseArray<Tab>();
	/** 最后被选中的一个Tab */
	private Tab mTabLast;
	/**
	 * When false, onConfigurationChanged rebuilds the views through onInitViews; that callback
	 * only runs for changes the activity declares it handles itself, otherwise Android recreates
	 * the activity and onCreate runs again.
	 */
	private boolean mIsSameLayoutBetweenLandAndPort = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps below depend on their order: requestWindowFeature in initConfiguration must
		// run before setContentView in initViews, and the placeholder tab must exist before
		// onInitViews can call switchFragment or goBack.
		super.onCreate(savedInstanceState);
		// 隐藏浮层
		hiddenFloatView();
		// 初始化配置信息
		initConfiguration();
		// 初始化Intent数据
		initData(getIntent());
		// 初始化Tabs
		initTabs();
		// 初始化View界面
		initViews();
	}

	private void hiddenFloatView() {
		EvdavanPlatform.getInstance().stopFloatView(mContext, false);
	}

	private void initConfiguration() {
		ActivityClearer.getInstance().register(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mFragmentManager = getSupportFragmentManager();
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mCorePlatform = CorePlatform.getInstance();
		initOrientation(mCorePlatform.getScreenOrientation());
		initIsFullScreen(mCorePlatform.isFullScreen());
	}

	/**
	 * 设置横竖屏
	 */
	private void initOrientation(int screenOrientation) {
		// Codes 1 to 4 pick fixed landscape, sensor landscape, fixed portrait and sensor portrait;
		// any other value requests nothing, so the manifest or system default applies.
		switch (screenOrientation) {
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case 3:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 4:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
		}
	}

	private void initIsFullScreen(boolean isFullScreen) {
		// Only the fullscreen bit changes, set with |= and cleared with &= ~FLAG_FULLSCREEN, so
		// other window flags keep their values.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (isFullScreen) {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
		} else {
			lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(lp);
		}
	}

	/**
	 * 初始化Intent数据
	 */
	private void initData(Intent intent) {
		onInitData(intent);
	}

	/**
	 * Runs before the layout is inflated, so overrides may read Intent extras but must not touch
	 * views.
	 */
	protected void onInitData(Intent intent) {
	}

	/**
	 * 该方法必须在{@link #initTabs(int, int[], String[], Bundle[], View[])}方法之
	 * 前，以初始化一个虚拟Tab，防止{@link #goBack(Bundle)}方法时出现空指针异常
	 * */
	private void initTabs() {
		// The placeholder has id 0, no view and an empty stack; switchFragment pushes onto it
		// directly when no tabs are set up.
		mTabLast = new Tab(TAB_DEFAULT);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// The layout and the container id are looked up by name through getResId, so both must
		// exist in the app's resources; getIdentifier returns 0 for a missing name.
		mRootView = (ResizeLayout) getLayoutInflater().inflate(
				getResId("lib_activity_base_layout", "layout"), null);
		setContentView(mRootView);
		mContentViewId = getResId("content_layout", "id");

		onInitViews();
	}

	protected int getResId(String idString, String type) {
		return getResources().getIdentifier(idString, type, getPackageName());
	}

	protected abstract void onInitViews();

	/**
	 * Maps a tag to the class that switchFragment and new tabs instantiate by name, so each tag
	 * passed to either must resolve to a non-null Fragment class.
	 */
	protected abstract Class<? extends Fragment> getFragmentClass(String fragmentTag);

	/**
	 * 跳转Fragment页面
	 * 
	 * @param fragmentTag
	 *            Fragment的Tag
	 * @param bundle
	 *            Fragment的需要的参数
	 */
	protected void switchFragment(String fragmentTag, Bundle bundle) {
		hiddenInputKeyboard();
		if (TextUtils.isEmpty(fragmentTag)) {
			finishSelf();
		} else {
			mTabLast.addFragment(fragmentTag, bundle);
		}
	}

	private void hiddenInputKeyboard() {
		// 隐藏输入法键盘
		if (mInputMethodManager.isActive()) {
			// The decor view's token covers whichever view has focus; HIDE_NOT_ALWAYS leaves a
			// keyboard that was shown with SHOW_FORCED.
			mInputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 结束当前Activity，返回父Activity
	 */
	public void finishSelf() {
		finish();
	}

	/**
	 * 后退
	 * 
	 * @param bundle
	 *            后退后的Fragment所需要的参数<br>
	 *            Fragment需要实现{@link BaseFragment#onFragmentResult(Bundle)}方
	 *            法
	 */
	protected void goBack(Bundle bundle) {
		hiddenInputKeyboard();
		// Example: with [A, B] on the tab's stack, B is removed and A is shown and receives
		// bundle; with [A] alone the activity finishes.
		mTabLast.goBack(bundle);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!mIsSameLayoutBetweenLandAndPort) {
			hiddenInputKeyboard();
			onInitViews();
		}
	}

	/**
	 * 设置竖屏和横屏时布局是否相同
	 * 
	 * @param value
	 *            值为false时变屏会调用{@link #onInitViews()}
	 */
	protected void setIsSameLayoutBetweenLandAndPort(boolean value) {
		mIsSameLayoutBetweenLandAndPort = value;
	}

	/**
	 * 设置背景透明
	 */
	public void setBackgroundTransparent() {
		mRootView.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result from a child activity is passed up and closes this activity. Other results
		// of a fragment's own request (its index in the upper 16 bits) go through FragmentActivity
		// to that fragment; the rest go to the top fragment.
		if (resultCode == Activity.RESULT_OK) {
			// Each BaseActivity that gets an OK result sets OK itself and finishes, so the OK
			// passes up through a chain of these screens to the first caller outside it.
			setResult(Activity.RESULT_OK);
			finishSelf();
		} else if ((requestCode >> 16) != 0) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			getCurrentFragment().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		hiddenInputKeyboard();
	}

	@Override
	protected void onPause() {
		super.onPause();
		hiddenInputKeyboard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityClearer.getInstance().unRegister(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the key so the framework's own back handling does not also
			// run; the fragment decides what back means.
			onBackPressed();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed() {
		getCurrentFragment().onBackPressed();
	}

	protected BaseFragment getCurrentFragment() {
		// Peeks and casts the top of the current tab's stack, so it needs at least one fragment
		// pushed and a BaseFragment on top before back is pressed or an activity result is
		// delivered.
		return (BaseFragment) mTabLast.fragments.peek().fragment;
	}

	protected void checkOverridePendingTransition(int enterAnim, int exitAnim) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			overridePendingTransition(enterAnim, exitAnim);
		}
	}

	/** 虚拟Tab */
	private static final int TAB_DEFAULT = 0;

	/**
	 * A tab's back stack of fragments and the view that shows its selected state; all tabs share
	 * the one container mContentViewId.
	 */
	private final class Tab {
		private int id;
		private String tag;
		private Bundle bundle;
		private View view;
		/**
		 * Set when initTabs runs again for an existing tab; the next show detaches and reattaches
		 * its fragment so the view is rebuilt, then clears it.
		 */
		private boolean isConfiguration;
		private Stack<FragmentWrapper> fragments = new Stack<FragmentWrapper>();

		/**
		 * 初始化虚拟Tab
		 */
		private Tab(int tabId) {
			id = tabId;
		}

		private Tab(int tabId, String fragmentTag, Bundle fragmentBundle,
				View tabView, boolean refreshConfiguration) {
			id = tabId;
			tag = fragmentTag;
			bundle = fragmentBundle;
			view = tabView;
			isConfiguration = refreshConfiguration;
			init();
		}

		/**
		 * 初始化
		 */
		private void init() {
			// The root fragment is only instantiated here; show adds it to the container the first
			// time the tab is selected.
			FragmentWrapper wrapper = new FragmentWrapper();
			wrapper.tag = tag;
			wrapper.fragment = Fragment.instantiate(BaseActivity.this,
					getFragmentClass(tag).getName(), bundle);
			fragments.push(wrapper);
		}

		public void setIsConfiguration(boolean refreshConfiguration) {
			this.isConfiguration = refreshConfiguration;
		}

		/**
		 * 刷新view
		 */
		public void refreshView(View tabView) {
			view = tabView;
		}

		/**
		 * 显示Fragment
		 * 
		 * @param transaction
		 *            {@link FragmentManager#beginTransaction() FragmentTransaction}
		 */
		private void show(FragmentTransaction transaction) {
			view.setSelected(true);
			FragmentWrapper wrapper = fragments.peek();
			Fragment newFragment = wrapper.fragment;
			// An added fragment is shown again with onResume called by hand, since show and hide
			// leave its lifecycle alone; after re-initialisation it is detached and reattached in
			// the same transaction instead, recreating its view. A fragment not yet added is added
			// under the tab's tag.
			if (newFragment.isAdded()) {
				if (isConfiguration) {
					transaction.detach(newFragment);
					transaction.attach(newFragment);
					isConfiguration = false;
				} else {
					newFragment.onResume();
				}
				transaction.show(newFragment);
			} else if (!newFragment.isAdded()) {
				transaction.add(mContentViewId, newFragment, tag);
			}
		}

		/**
		 * 隐藏Fragment
		 * 
		 * @param transaction
		 *            {@link FragmentManager#beginTransaction() FragmentTransaction}
		 */
		private void hide(FragmentTransaction transaction) {
			view.setSelected(false);
			// Hides mTabLast's top rather than this tab's; selectTab only calls hide on mTabLast,
			// so they are the same.
			transaction.hide(mTabLast.getFragment());
			mTabLast.getFragment().onPause();
		}

		private Fragment getFragment() {
			return fragments.peek().fragment;
		}

		/**
		 * 添加新的Fragment
		 */
		private void addFragment(String fragmentTag, Bundle bundle) {
			FragmentWrapper wrapper = new FragmentWrapper();
			wrapper.fragment = Fragment.instantiate(BaseActivity.this,
					getFragmentClass(fragmentTag).getName(), bundle);
			wrapper.tag = fragmentTag;
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			// The current top is hidden and paused by hand rather than removed, so goBack can show
			// it again; the transaction runs at once, before the push, and may commit after state
			// is saved.
			if (!fragments.empty()) {
				Fragment currentFragment = fragments.peek().fragment;
				transaction.hide(currentFragment);
				currentFragment.onPause();
			}
			transaction.add(mContentViewId, wrapper.fragment);
			transaction.commitAllowingStateLoss();
			mFragmentManager.executePendingTransactions();
			fragments.push(wrapper);
		}

		/**
		 * 后退
		 */
		private boolean goBack(Bundle bundle) {
			if (fragments.size() > 1) {
				removeCurrentFragment();
				showLastFragment(bundle);
				return true;
			} else {
				finishSelf();
				return false;
			}
		}

		/**
		 * 显示上一个Fragment
		 */
		private void showLastFragment(Bundle bundle) {
			// Called after removeCurrentFragment, so the peeked wrapper is the one now exposed; a
			// non-null bundle reaches it through onFragmentResult before its onResume runs.
			FragmentTransaction transaction = mFragmentManager
					.beginTransaction();
			FragmentWrapper wrapper = fragments.peek();
			Fragment lastFragment = wrapper.fragment;
			if (lastFragment instanceof BaseFragment && bundle != null) {
				((BaseFragment) lastFragment).onFragmentResult(bundle);
			}
			lastFragment.onResume();
			transaction.show(lastFragment);
			transaction.commitAllowingStateLoss();
			mFragmentManager.executePendingTransactions();
		}

		/**
		 * 移除当前Fragment
		 */
		private void removeCurrentFragment() {
			FragmentTransaction transaction = mFragmentManager
					.beginTransaction();
			// Popping and removing in one step keeps the stack and the FragmentManager in step;
			// the transaction is run at once so showLastFragment sees the removal applied.
			transaction.remove(fragments.pop().fragment);
			transaction.commitAllowingStateLoss();
			mFragmentManager.executePendingTransactions();
		}

		/**
		 * Fragment包装类<br>
		 * ①{@link #tag}为Fragment的Tag<br>
		 * ②{@link #fragment}为要显示的Fragment
		 * 
		 */
		private final class FragmentWrapper {
			private String tag;
			private Fragment fragment;

			@Override
			public boolean equals(Object o) {
				if (this == o)
					return true;
				if (o == null || getClass() != o.getClass())
					return false;

				FragmentWrapper that = (FragmentWrapper) o;

				if (tag != null ? !tag.equals(that.tag) : that.tag != null)
					return false;

				return true;
			}

			@Override
			public int hashCode() {
				int result = fragment != null ? fragment.hashCode() : 0;
				result = 31 * result + (tag != null ? tag.hashCode() : 0);
				return result;
			}
		}

	}

	/**
	 * 初始化多Tab<br>
	 * 适用于多Tab切换Fragment页面
	 * <p>
	 * <li>1、Fragment适合使用{@link BaseFragment}<br>
	 * <li>2、View{@link View#setSelected(boolean)}必须拥有此属性<br>
	 * <li>3、View{@link View}需要调用{@link #selectTab(int)}
	 * 方法
	 * 
	 * @param contentViewId
	 *            Fragment主容器的ID
	 * @param tabsId
	 *            Tab集合的View的ID<br>
	 *            {@link #selectTab(int)}会使用此ID
	 * @param tabsFragmentTag
	 *            Tab集合的Fragment的Tag<br>
	 *            {@link #getFragmentClass(String)}会使用此Tag
	 * @param tabsFragmentBundle
	 *            Tab集合的Fragment的参数
	 * @param tabsView
	 *            Tab集合的View
	 */
	protected void initTabs(int contentViewId, int[] tabsId,
			String[] tabsFragmentTag, Bundle[] tabsFragmentBundle,
			View[] tabsView) {
		// Clearing mTabLast drops the placeholder, so the first selectTab hides nothing. A tab
		// selected before a re-run (rotation) stays, so selecting another tab hides it.
		mContentViewId = contentViewId;
		// indexOfValue compares references, so on the first call with an empty mTabs the
		// placeholder gives -1 and is dropped.
		if (mTabs.indexOfValue(mTabLast) < 0) {
			mTabLast = null;
		}
		addTab(tabsId, tabsFragmentTag, tabsFragmentBundle, tabsView);
	}

	private void addTab(int[] tabsId, String[] tabsFragmentTag,
			Bundle[] tabsFragmentBundle, View[] tabsView) {
		// The four arrays are read at the same index, so each must be at least as long as tabsId.
		// A new id creates a tab; an existing id, when initTabs runs again, only takes the new
		// view.
		for (int i = 0; i < tabsId.length; i++) {
			if (null == mTabs.get(tabsId[i])) {
				mTabs.put(tabsId[i], new Tab(tabsId[i], tabsFragmentTag[i],
						tabsFragmentBundle[i], tabsView[i], false));
			} else {
				mTabs.get(tabsId[i]).refreshView(tabsView[i]);
				mTabs.get(tabsId[i]).setIsConfiguration(true);
			}
		}
	}

	/**
	 * 选中一个Tab
	 * 
	 * @param tabId
	 *            要选中的Tab的ID
	 */
	protected void selectTab(int tabId) {
		Tab newTab = mTabs.get(tabId);
		// Reselecting the current tab does nothing, unless a re-run of initTabs gave it a new
		// view to select and a layout to rebuild. tabId must have been passed to initTabs.
		if (mTabLast == newTab && !newTab.isConfiguration)
			return;
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// The old tab is hidden and the new one shown in one transaction, executed at once so
		// mTabLast only changes after both apply; with mTabLast null, as after the first initTabs,
		// nothing is hidden.
		if (mTabLast != null && mTabLast != newTab) {
			mTabLast.hide(transaction);
		}
		newTab.show(transaction);
		transaction.setTransition(FragmentTransaction.TRANSIT_UNSET);
		transaction.commitAllowingStateLoss();
		mFragmentManager.executePendingTransactions();
		mTabLast = newTab;
	}

}
