package com.evdavan.sdk.floatwindow;

/*
 * lifecycle methods for all the sub classes 
 */
interface IFloatViewState {
	/**
	 * Runs as soon as setState makes this the current state.
	 */
	void onInit();
	void onDrag();
	/**
	 * isClick: short non-drag tap while clicks are enabled.
	 */
	void onUp(boolean isClick);
}
