/*
 * Resting state of the ball: entering it re-enables clicks and shows the selector logo. The first
 * drag moves to the folded-menu state. A click opens the menu and blocks drag moves, while a plain
 * release changes nothing.
 */
package com.evdavan.sdk.floatwindow;

import com.evdavan.sdk.common.Constant;

/**
 * 未激活状态
 * 
 */
public class InactiveState implements IFloatViewState {
	private FloatView mFloatView;

	InactiveState(FloatView floatView) {
		this.mFloatView = floatView;
	}

	@Override
	public void onInit() {
		if (mFloatView.getFloatView() != null) {
			mFloatView.setCanClick(true);
			mFloatView
					.getFloatView()
					.setBackgroundResource(
							Constant.getResDrawableId(mFloatView.getFloatView()
									.getContext(), "lib_floatview_logo_selector"));
		}
	}

	@Override
	public void onDrag() {
		mFloatView.setState(mFloatView.getActiveFoldMenuState());
	}
	
	@Override
	public void onUp(boolean isClick) {
		if(isClick) {
			mFloatView.setState(mFloatView.getActiveUnfoldMenuState());
			mFloatView.setCanTouch(false);
			mFloatView.spread();
		}
	}
}
