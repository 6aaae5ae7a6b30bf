package com.evdavan.sdk.floatwindow;

/*
 * call back from the spreadlayout//the menu
 */
interface IItemClick {
	/**
	 * Receives the id of the tapped menu item.
	 */
	public void onItemClick(int id);
}
