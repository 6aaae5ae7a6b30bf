/*
 * Provides a centered dialog with no title, showing a message and a positive and a negative
 * button. Its layout, views and default texts are looked up by resource name at runtime. Builder
 * collects the message, button texts and listeners, and create() copies them onto a new dialog and
 * calls initView(), which reads them once to build the content view. show() sizes the window
 * before displaying it. The Builder keeps the last dialog it showed so that its dismiss() can
 * close it.
 */
package com.evdavan.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AlertDialog extends Dialog {

    /**
     * These values are only read by initView, so setting them after initView has run does not
     * change the views already built.
     */
    private CharSequence mMessage;
    private int mIconId;
    private Context mContext;
    private CharSequence mPositiveButtonText;
    private View.OnClickListener mPositiveButtonListener;
    private CharSequence mNegativeButtonText;
    private View.OnClickListener mNegativeButtonListener;

    /**
     * Resolves a resource by name within the app package; getIdentifier gives 0 when no resource
     * of that name and type exists.
     */
    private int getResId(String resName, String type) {
        return mContext.getResources().getIdentifier(resName, type, mContext.getPackageName());
    }

    private AlertDialog(Context context) {
        super(context);
        // Window features have to be requested before content is set, so this runs in the
        // constructor, ahead of setContentView in initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
    }

    private AlertDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = context;
    }

    public void setIcon(int id) {
        mIconId = id;
    }

    public void setMessage(CharSequence message) {
        this.mMessage = message;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        mPositiveButtonText = text;
        mPositiveButtonListener = listener;
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        mNegativeButtonText = text;
        mNegativeButtonListener = listener;
    }

    public void initView() {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(getResId("lib_alert_dialog", "layout"), null);
        TextView tvMsg = (TextView) view.findViewById(getResId("tv_msg", "id"));
        Button positiveBtn = (Button) view.findViewById(getResId("positiveButton", "id"));
        Button negativeBtn = (Button) view.findViewById(getResId("negativeButton", "id"));
        Resources res = mContext.getResources();

        // Each view is null-checked, so a layout missing one of these ids still builds; a null
        // message or button text falls back to a default string resource.
        if (tvMsg != null) {
            if (mMessage != null) {
                tvMsg.setText(mMessage);
            } else {
                tvMsg.setText(res.getString(getResId("lib_alert_dialog_msg", "string")));
            }

        }
        if (positiveBtn != null) {
            if (mPositiveButtonText != null) {
                positiveBtn.setText(mPositiveButtonText);
            } else {
                positiveBtn.setText(res.getString(getResId("lib_alert_dialog_positive_text", "string")));
            }

            // The caller's listener, if any, runs first, and the dialog is then dismissed in every
            // case, so a listener cannot keep the dialog open.
            positiveBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mPositiveButtonListener != null) {
                        mPositiveButtonListener.onClick(v);
                    }
                    dismiss();
                }
            });
        }

        if (negativeBtn != null) {
            if (mNegativeButtonText != null) {
                negativeBtn.setText(mNegativeButtonText);
            } else {
                negativeBtn.setText(res.getString(getResId("lib_alert_dialog_negative_text", "string")));
            }

            negativeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mNegativeButtonListener != null) {
                        mNegativeButtonListener.onClick(v);
                    }
                    dismiss();
                }
            });
        }

        // setContentView comes last, after every view has its text and listener.
        setContentView(view);
    }

    @Override
    public void show() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display dispaly = windowManager.getDefaultDisplay();
        // Width is 80 percent of the default display width, cut to an int: a display 1080 pixels
        // wide gives a dialog 864 pixels wide. Height wraps the content.
        params.width = (int) (dispaly.getWidth() * 0.8);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // Window attributes are set before super.show(), so the dialog appears centered and at
        // this size.
        super.show();
    }

    public static class Builder {
        private int mIconId;
        private CharSequence mMessage;
        private Context mContext;
        private CharSequence mPositiveText;
        private View.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private View.OnClickListener mNegativeListener;

        /**
         * Zero means no style; create only uses the themed constructor for a positive id.
         */
        private int mResStyleId;

        /**
         * Set only by show(), so dismiss() does nothing for dialogs made with create() alone.
         */
        private AlertDialog mDialog;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder(Context context, int resStyleId) {
            this.mContext = context;
            this.mResStyleId = resStyleId;
        }

        public Builder setAlertMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setIcon(int id) {
            mIconId = id;
            return this;
        }

        public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
        }

        public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
        }

        public AlertDialog create() {
            AlertDialog dialog = null;
            // A style id of 0, the default from the one-argument constructor, picks the plain
            // constructor.
            if (mResStyleId > 0) {
                dialog = new AlertDialog(mContext, mResStyleId);
            } else {
                dialog = new AlertDialog(mContext);
            }
            dialog.setIcon(mIconId);
            dialog.setMessage(mMessage);
            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setNegativeButton(mNegativeText, mNegativeListener);
            dialog.setPositiveButton(mPositiveText, mPositiveListener);

            // The dialog comes back fully built but not yet shown; callers of create() still have
            // to call show() on it.
            dialog.initView();
            return dialog;
        }

        public AlertDialog show() {
            // Each call builds a new dialog and replaces mDialog, so dismiss() only reaches the
            // most recent one; earlier dialogs stay open until they are closed some other way.
            AlertDialog dialog = mDialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * Closes the dialog the last show() opened.
         */
        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }

}
