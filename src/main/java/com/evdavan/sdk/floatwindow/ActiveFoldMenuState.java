/*
 * State for the ball while its menu is folded, entered by a first drag, a click on the open menu
 * or the open menu's auto-fold. Entering it shows the pressed logo and queues a return to the
 * inactive state after 2 seconds on the FloatView's shared handler. A drag cancels both the
 * pending edge slide and that return. A click cancels them and opens the menu. Any other release
 * queues a slide to the nearer edge after 100 ms and a fresh 2 second return.
 */
package com.evdavan.sdk.floatwindow;

import android.os.Handler;

import com.evdavan.sdk.common.Constant;

/**
 * 激活收缩菜单状态
 * 
 */
public class ActiveFoldMenuState implements IFloatViewState {
	private FloatView mFloatView;
	private Handler mHandler;

	ActiveFoldMenuState(FloatView floatView) {
		this.mFloatView = floatView;
		this.mHandler = mFloatView.getHandler();
	}

	/**
	 * Carried as the obj of a MESSAGE_STATE_CHANGE message; FloatView's handler runs it when the
	 * delay ends.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			mFloatView.setState(mFloatView.getInactiveState());
		}

	};

	@Override
	public void onInit() {
		if (mFloatView.getFloatView() != null) {
			mFloatView
					.getFloatView()
					.setBackgroundResource(
							Constant.getResDrawableId(mFloatView.getFloatView()
									.getContext(), "lib_floatview_logo_press"));
			mFloatView.getHandler().sendMessageDelayed(
					mFloatView.getHandler().obtainMessage(
							FloatView.MESSAGE_STATE_CHANGE, mRunnable), 2000);
		}
	}

	@Override
	public void onDrag() {
		mHandler.removeMessages(FloatView.MESSAGE_ADSORB);
		mHandler.removeMessages(FloatView.MESSAGE_STATE_CHANGE);
	}

	@Override
	public void onUp(boolean isClick) {
		if(isClick) {
			mHandler.removeMessages(FloatView.MESSAGE_ADSORB);
			mHandler.removeMessages(FloatView.MESSAGE_STATE_CHANGE);
			mFloatView.setState(mFloatView.getActiveUnfoldMenuState());
			// Drag moves are ignored while the menu is open, until the open state's fold turns
			// touch back on.
			mFloatView.setCanTouch(false);
			mFloatView.spread();
		}else {
			mFloatView.getHandler().sendMessageDelayed(mFloatView.getHandler().obtainMessage(
					FloatView.MESSAGE_ADSORB), 100);
			mFloatView.getHandler().sendMessageDelayed(mFloatView.getHandler().obtainMessage(
					FloatView.MESSAGE_STATE_CHANGE, mRunnable), 2000);
			// Clicks stay blocked until the edge slide finishes or InactiveState.onInit turns them
			// back on.
			mFloatView.setCanClick(false);
		}
	}
}
