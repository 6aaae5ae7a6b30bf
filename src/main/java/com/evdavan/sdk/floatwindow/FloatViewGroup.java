/*
 * Builds and places the float menu's overlay windows. The constructor inflates the ball and places
 * its window at the left or right edge at the given height. showFloatView and removeFloatView
 * attach and detach the ball, and updateFloatView moves it. spread and fold add or remove the item
 * bar next to it, and taps on the bar's items go to the IItemClick with one of the item ids below.
 */
package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evdavan.sdk.common.Constant;

/**
 * The windows of the float menu: the ball (lib_view_floatview, ImageView floatView) and, while the
 * menu is spread, the item bar beside it (lib_view_floatview_spread_left or _right, with the items
 * left_/right_ personage, community and quit). Both are overlay windows of the WindowManager given.
 */
class FloatViewGroup {
	/** Item ids passed to IItemClick.onItemClick. */
	static final int ITEM_PERSONAGE = 0;
	static final int ITEM_COMMUNITY = 1;
	static final int ITEM_QUIT = 2;

	private Context mContext;
	private WindowManager mWindowManager;
	private IItemClick mItemClick;

	private View mFloatLayout;
	private ImageView mFloatView;
	/**
	 * Kept for the whole life of the group, so a move made while the ball is hidden still applies
	 * on the next showFloatView.
	 */
	private WindowManager.LayoutParams mFloatParams;
	/**
	 * Guards addView and removeView so that each runs once per attach, however often show or
	 * remove is called.
	 */
	private boolean mIsFloatShowing;

	/**
	 * The item bar now on screen, or null when folded; at most one exists at a time.
	 */
	private View mSpreadLayout;

	FloatViewGroup(Context context, WindowManager windowManager, FloatView.Direction direction, float directionY,
			IItemClick iItemClick) {
		mContext = context;
		mWindowManager = windowManager;
		mItemClick = iItemClick;

		mFloatLayout = LayoutInflater.from(context).inflate(Constant.getResLayoutId(context, "lib_view_floatview"), null);
		mFloatView = (ImageView) mFloatLayout.findViewById(Constant.getResViewId(context, "floatView"));
		// FloatView's touch listener does not consume events; only a clickable view goes on to
		// receive the MOVE and UP events of a touch.
		mFloatView.setClickable(true);

		DisplayMetrics screen = getScreenSize();
		// Measured now because the window is not yet added, so the measured width is the only
		// width available to place it.
		mFloatLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		mFloatParams = createParams();
		// For RIGHT, a 1080 px wide screen and a 120 px ball give x = 960, so the ball touches the
		// right edge.
		mFloatParams.x = direction == FloatView.Direction.LEFT ? 0 : screen.widthPixels - mFloatLayout.getMeasuredWidth();
		// directionY is a fraction of the screen height, e.g. 0.25 on a 1920 px screen gives 480.
		mFloatParams.y = (int) (directionY * screen.heightPixels);
	}

	@SuppressWarnings("deprecation")
	private WindowManager.LayoutParams createParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// API 26 and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows; older
		// versions use TYPE_PHONE.
		params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		params.format = PixelFormat.RGBA_8888;
		// The game keeps the keyboard focus and every touch outside the menu.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// With TOP | LEFT, x and y are the offsets of the window's top-left corner from the
		// screen's top-left corner.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		return params;
	}

	private DisplayMetrics getScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	ImageView getFloatView() {
		return mFloatView;
	}

	void showFloatView() {
		if (!mIsFloatShowing) {
			mWindowManager.addView(mFloatLayout, mFloatParams);
			mIsFloatShowing = true;
		}
	}

	void removeFloatView() {
		if (mIsFloatShowing) {
			mWindowManager.removeView(mFloatLayout);
			mIsFloatShowing = false;
		}
	}

	void removeSpreadLayout() {
		if (mSpreadLayout != null) {
			mWindowManager.removeView(mSpreadLayout);
			mSpreadLayout = null;
		}
	}

	/**
	 * Moves the ball's top-left corner to (x, y) on the screen.
	 */
	void updateFloatView(int x, int y) {
		mFloatParams.x = x;
		mFloatParams.y = y;
		if (mIsFloatShowing) {
			// Only an attached view is updated; otherwise the new position waits in mFloatParams
			// until showFloatView.
			mWindowManager.updateViewLayout(mFloatLayout, mFloatParams);
		}
	}

	void fold(FloatView.Direction direction) {
		removeSpreadLayout();
	}

	/**
	 * Opens the item bar on the screen side of the ball: to its right when the ball sits at the
	 * left edge, to its left otherwise, centred on the ball's height.
	 */
	void spread(FloatView.Direction direction) {
		// Any earlier bar is removed first, so switching sides never leaves two bars on screen.
		removeSpreadLayout();
		if (!mIsFloatShowing) {
			return;
		}
		String side = direction == FloatView.Direction.LEFT ? "left" : "right";
		View spreadLayout = LayoutInflater.from(mContext).inflate(
				Constant.getResLayoutId(mContext, "lib_view_floatview_spread_" + side), null);
		bindItem(spreadLayout, side + "_personage", ITEM_PERSONAGE);
		bindItem(spreadLayout, side + "_community", ITEM_COMMUNITY);
		bindItem(spreadLayout, side + "_quit", ITEM_QUIT);

		DisplayMetrics screen = getScreenSize();
		// Before the first layout pass getWidth is 0, so the size measured in the constructor
		// stands in.
		int ballWidth = mFloatLayout.getWidth() > 0 ? mFloatLayout.getWidth() : mFloatLayout.getMeasuredWidth();
		int ballHeight = mFloatLayout.getHeight() > 0 ? mFloatLayout.getHeight() : mFloatLayout.getMeasuredHeight();
		// The window manager keeps the ball on screen, so its drawn position is the one clamped to
		// the screen (the snap to the right edge ends at x = screen width).
		int ballX = Math.max(0, Math.min(mFloatParams.x, screen.widthPixels - ballWidth));
		int ballY = Math.max(0, Math.min(mFloatParams.y, screen.heightPixels - ballHeight));

		spreadLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		WindowManager.LayoutParams params = createParams();
		if (direction == FloatView.Direction.LEFT) {
			params.x = ballX + ballWidth;
		} else {
			// On the right side, a ball at x 960 and a 300 px bar put the bar at 660, so it ends
			// where the ball begins.
			params.x = ballX - spreadLayout.getMeasuredWidth();
		}
		// Centres the bar on the ball: ballY 480, a ball 120 px high and a bar 200 px high give
		// 480 + (120 - 200) / 2 = 440.
		params.y = ballY + (ballHeight - spreadLayout.getMeasuredHeight()) / 2;
		mWindowManager.addView(spreadLayout, params);
		mSpreadLayout = spreadLayout;
	}

	private void bindItem(View spreadLayout, String idName, final int item) {
		View itemView = spreadLayout.findViewById(Constant.getResViewId(mContext, idName));
		// An id missing from the layout leaves that item without a listener instead of failing.
		if (itemView != null) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClick != null) {
						mItemClick.onItemClick(item);
					}
				}
			});
		}
	}
}
