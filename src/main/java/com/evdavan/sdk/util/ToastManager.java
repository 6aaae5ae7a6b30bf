package com.evdavan.sdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast管理类
 */
public class ToastManager {

	public static void makeToast(Context mContext, String prompt) {
		Toast.makeText(mContext.getApplicationContext(), prompt, Toast.LENGTH_LONG).show();
	}
	
	private static void showToast(Context mContext, Drawable icon, String text){
        
        Toast mToast = new Toast(mContext);
        mToast.setDuration(Toast.LENGTH_LONG);
        
        LayoutInflater inflate = LayoutInflater.from(mContext);
        View mToastView = inflate.inflate(getResId(mContext, "lib_toast_result", "layout"), null);
        
        ImageView mImageView_ToastIcon = (ImageView)mToastView.findViewById(getResId(mContext, "lib_result_icon", "id"));
        TextView mTextView_ToastText = (TextView)mToastView.findViewById(getResId(mContext, "lib_result_text", "id"));
        
        mImageView_ToastIcon.setImageDrawable(icon);
        mTextView_ToastText.setText(text);
        mToast.setView(mToastView);
        mToast.show();
        
    }
	
	private static int getResId(Context context, String name, String type){
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
    
    public static void showSuccessToast(Context context, String text){
    	Drawable icon = context.getResources().getDrawable(getResId(context, "lib_right_edit", "drawable"));
    	showToast(context, icon, text);
    }
    
    public static void showFailToast(Context context, String text){
    	Drawable icon = context.getResources().getDrawable(getResId(context, "lib_error_edit", "drawable"));
    	showToast(context, icon, text);
    }
}
