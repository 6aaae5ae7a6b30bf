/*
 * State for the ball while its menu is spread open. Entering it shows the pressed logo and queues
 * an auto-fold after 10 seconds. The auto-fold switches to the folded state, re-enables drag moves
 * and folds the menu toward the current side. A click folds the same way at once, and a drag only
 * cancels the pending auto-fold.
 */
package com.evdavan.sdk.floatwindow;

import android.os.Handler;

import com.evdavan.sdk.common.Constant;

/**
 * 激活展开菜单状态
 * 
 */
public class ActiveUnfoldMenuState implements IFloatViewState {
	private FloatView mFloatView;
	private Handler mHandler;

	ActiveUnfoldMenuState(FloatView floatView) {
		this.mFloatView = floatView;
		this.mHandler = mFloatView.getHandler();
	}

	/**
	 * Shared by the delayed message and the click path, so both leave the ball in the same folded,
	 * touchable state.
	 */
	private Runnable mAutoFoldRunnable = new Runnable() {

		@Override
		public void run() {
			mFloatView.setState(mFloatView.getActiveFoldMenuState());
			mFloatView.setCanTouch(true);
			mFloatView.fold();
		}
	};

	@Override
	public void onInit() {
		mFloatView
				.getFloatView()
				.setBackgroundResource(
						Constant.getResDrawableId(mFloatView.getFloatView()
								.getContext(), "lib_floatview_logo_press"));
		mFloatView.getHandler().sendMessageDelayed(
				mFloatView.getHandler().obtainMessage(
						FloatView.MESSAGE_STATE_CHANGE, mAutoFoldRunnable), 10000);
	}

	@Override
	public void onDrag() {
		mHandler.removeMessages(FloatView.MESSAGE_STATE_CHANGE);
	}

	@Override
	public void onUp(boolean isClick) {
		if(isClick) {
			// Cancelling the queued auto-fold first stops it from folding a second time after the
			// menu is already closed.
			mHandler.removeMessages(FloatView.MESSAGE_STATE_CHANGE);
			mFloatView.setState(mFloatView.getActiveFoldMenuState());
			mFloatView.setCanTouch(true);
			mFloatView.fold();
		}else {
			// Any other release restarts the 10 second auto-fold.
			mHandler.removeMessages(FloatView.MESSAGE_STATE_CHANGE);
			mFloatView.getHandler().sendMessageDelayed(
					mFloatView.getHandler().obtainMessage(
							FloatView.MESSAGE_STATE_CHANGE, mAutoFoldRunnable), 10000);

		}
	}
}
