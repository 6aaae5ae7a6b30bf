/*
 * Builds a loading dialog that the user cannot cancel and returns it without showing it. The
 * layout, view ids, animation and style are looked up by name through Constant.getResId. The
 * caller's listener is attached to the stop icon, and the window width depends on screen
 * orientation.
 */
package com.evdavan.pay.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.common.Constant;

/**
 * Dialog工具类
 *
 */
public class DialogUtil {
    /**
     * 弹出加载对话框
     * @param context 应用上下文
     * @param msg 弹出框上显示的文字
     * @param stopLoadingListener 停止加载的注册事件
     * @return 弹出框对象
     */
    public static Dialog createLoadingDialog(Context context, String msg, OnClickListener stopLoadingListener) {
        // 关联布局文件
        View dialog = LayoutInflater.from(context).inflate(Constant.getResId(context, "pay_dialog_loading", "layout"), null);
        // 查找组件
        View relativeLayout = dialog.findViewById(Constant.getResId(context, "stop_icon", "id"));
        // 注册停止关闭弹出框事件
        relativeLayout.setOnClickListener(stopLoadingListener);
        TextView tipTextView = (TextView) dialog.findViewById(Constant.getResId(context, "message", "id")); // 提示文字
        // Appending an empty string turns a null msg into the text "null" instead of passing null
        // to setText.
        tipTextView.setText(msg + ""); // 设置加载信息
        // 加载动画
        ImageView imgView = (ImageView)dialog.findViewById(Constant.getResId(context, "progress_icon", "id"));
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, Constant.getResId(context, "pay_loading_animation", "anim"));
        // 使用ImageView显示动画
        imgView.startAnimation(hyperspaceJumpAnimation);

        // 创建自定义样式dialog,设置加载中dialog不能被用户取消
        Dialog loadingDialog = new Dialog(context, Constant.getResId(context, "PayLoadingDialog", "style"));
        // 加载中dialog不能被用户取消
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(dialog); // 设置布局
        // 设置弹出框样式
        WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
        // Only horizontal gravity is set, so the vertical position is left to the window's
        // default.
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // 高度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 获取屏幕像素
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 宽度由屏幕像素过滤后得出
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the width is a fixed 380 dp converted to pixels and is not capped by
            // the screen width.
            lp.width = LayoutUtil.GetPixelByDIP(context, 380);
        } else {
            // In portrait the width is capped by the screen: if 380 dp converts to 1140 px on a
            // 720 px wide screen, the dialog is 720 px wide; on a wider screen it keeps the
            // converted value.
            lp.width = Math.min(dm.widthPixels, LayoutUtil.GetPixelByDIP(context, 380));
        }
        // The edited params must be written back for the window to apply the new gravity, height
        // and width.
        loadingDialog.getWindow().setAttributes(lp);
        return loadingDialog;
    }
}
