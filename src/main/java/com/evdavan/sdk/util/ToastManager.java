/*
 * Shows long-duration toasts: either plain text, or a custom view that pairs a success or failure
 * icon with text. The two icon methods look up a drawable by name and pass it to showToast, which
 * inflates the result layout and fills in its icon and text views. All resources are resolved by
 * name through getResId at run time.
 */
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

	public static void makeToast(Context context, String prompt) {
		// The toast is built on the application context rather than the caller's context.
		Toast.makeText(context.getApplicationContext(), prompt, Toast.LENGTH_LONG).show();
	}
	
	private static void showToast(Context context, Drawable icon, String text){
        
        // This toast uses the caller's context directly, which is also the one that inflates the
        // layout and resolves resources.
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View toastView = inflater.inflate(getResId(context, "lib_toast_result", "layout"), null);
        
        ImageView iconView = (ImageView)toastView.findViewById(getResId(context, "lib_result_icon", "id"));
        TextView textView = (TextView)toastView.findViewById(getResId(context, "lib_result_text", "id"));
        
        iconView.setImageDrawable(icon);
        textView.setText(text);
        toast.setView(toastView);
        toast.show();
        
    }
	
	private static int getResId(Context context, String name, String type){
		// getIdentifier returns 0 when nothing matches the name and type, so a missing resource
		// surfaces as an error at the lookup that uses the id.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
    
    public static void showSuccessToast(Context context, String text){
    	// The drawable is resolved by name; a wrong name yields id 0, which getDrawable rejects.
    	Drawable icon = context.getResources().getDrawable(getResId(context, "lib_right_edit", "drawable"));
    	showToast(context, icon, text);
    }
    
    public static void showFailToast(Context context, String text){
    	Drawable icon = context.getResources().getDrawable(getResId(context, "lib_error_edit", "drawable"));
    	showToast(context, icon, text);
    }
}
