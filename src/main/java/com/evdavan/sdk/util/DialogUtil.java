/*
 * Builds two styled dialogs from layouts, ids and styles that are looked up by name at run time
 * through Constant and the package resources. Each method inflates a layout, fills its text view,
 * wraps the view in a Dialog with a named style, and then sizes the window. The window is 380 dp
 * wide in landscape; in portrait it is the smaller of that width and the screen width. The dialog
 * is returned unshown, so the caller must call show.
 */
package com.evdavan.sdk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdavan.sdk.common.Constant;

/**
 * 对话框工具类
 */
public class DialogUtil {
	/**
	 * 欢迎对话框
	 */
	public static Dialog createWelcomeDialog(Context context, String nickName) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The view is inflated without a parent because setContentView attaches it to the dialog
		// afterwards.
		View v = inflater.inflate(Constant.getResLayoutId(context, "lib_welcome_toast"), null);
		TextView textView = (TextView) v.findViewById(context.getResources().getIdentifier("lib_welcome", "id", context.getPackageName()));
		// Appending "" turns a null nickname into the text "null" instead of throwing.
		textView.setText(nickName + "");
		Dialog dialog = new Dialog(context, Constant.getResStyleId(context, "LibLoadingDialogWithoutDim"));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(v);
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The window is anchored at bottom center, and lp.y lifts it 20 dp above the bottom edge.
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		lp.y = LayoutUtil.GetPixelByDIP(context, 20);
		lp.height = LayoutParams.WRAP_CONTENT;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Configuration cfg = context.getResources().getConfiguration();
		// Portrait caps the width at the screen width. For example, with a 320 px wide screen at
		// density 1, 380 dp is 380 px, so the width becomes 320 px.
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lp.width = LayoutUtil.GetPixelByDIP(context, 380);
		} else {
			lp.width = Math.min(dm.widthPixels, LayoutUtil.GetPixelByDIP(context, 380));
		}
		// The changed attributes only take effect once they are written back to the window.
		dialog.getWindow().setAttributes(lp);
		
		return dialog;
	}


	/**
	 * 加载中
	 */
	public static Dialog createLoadingDialog(Context context, String message, OnClickListener stopLoadingListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(Constant.getResLayoutId(context, "lib_dialog_loading"), null);
		
		View libStopIconView = v.findViewById(Constant.getResId(context, "lib_stop_icon", "id"));
		// The back key cannot cancel this dialog, so stopLoadingListener is where the caller
		// handles a request to stop loading.
		libStopIconView.setOnClickListener(stopLoadingListener);

		TextView messageTxt = (TextView) v.findViewById(Constant.getResId(context, "lib_message", "id"));
		// Appending "" shows "null" for a null message instead of throwing.
		messageTxt.setText(message + "");

		Dialog dialog = new Dialog(context, Constant.getResStyleId(context, "LibLoadingDialog"));
		dialog.setCancelable(false);
		dialog.setContentView(v);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.height = LayoutParams.WRAP_CONTENT;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Configuration cfg = context.getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lp.width = LayoutUtil.GetPixelByDIP(context, 380);
		} else {
			lp.width = Math.min(dm.widthPixels, LayoutUtil.GetPixelByDIP(context, 380));
		}
		dialog.getWindow().setAttributes(lp);
		return dialog;
	}

}
