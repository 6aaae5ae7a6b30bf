/*
 * Start screen with two entries: a quick start that logs in with a temporary account in a
 * background task, and a platform login handed to the base class with platform code 0. The quick
 * start first checks the network and records the "is_temp_account_show" preference, then runs
 * TempLoginTask. That task shows a cancellable loading dialog and calls LoginManager off the main
 * thread. It then reports failure with a toast or hands success to loginSuccess.
 */
package com.evdavan.sdk.ui.login;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;

import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

public class StartAccountFragment extends BaseStartFragment {

    @ViewMapping(str_ID = "lib_quick_start_layout", type = "id")
    private View mQuickStartLayout;

    @ViewMapping(str_ID = "lib_evdavan_start_layout", type = "id")
    private View mEvdavanStartLayout;

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
    }

    @Override
    protected View onInitView(View rootView) {
        setBackgroundTransparent();
        View layout = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_start_account", "layout"), null);
        ViewMappingUtil.mapView(this, layout, REFLECT_LAYER);
        setViewDataAndAction();
        return layout;
    }

    private void setViewDataAndAction() {
        initLoginAction();
        mQuickStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                    // The preference is written before the task starts, so it is set even if the
                    // login later fails or is cancelled.
                    PreferencesManager.getInstance().setInfoWithoutAccount(mContext, "is_temp_account_show", true);
                    new TempLoginTask().execute();
                }
            }
        });
        mEvdavanStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginOtherPlatform((short) 0);
            }
        });
    }

    private class TempLoginTask extends AsyncTask<Integer, Integer, Short> {

        private Dialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created once per task; its cancel button dismisses it and interrupts
            // the task with cancel(true). A cancelled AsyncTask skips onPostExecute, so no toast
            // or loginSuccess follows a cancel.
            if (mDialog == null) {
                mDialog = DialogUtil.createLoadingDialog(mContext, getResString("StartAccountFragment_1"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        cancel(true);
                    }
                });
            }
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }

        @Override
        protected Short doInBackground(Integer... params) {
            return LoginManager.getInstance().startAccountToLogin(mContext);
        }

        @Override
        protected void onPostExecute(Short result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Only LOGIN_FAIL and LOGIN_SUCCESS are acted on; any other code just closes the
            // dialog.
            switch (result) {
                case Constant.LOGIN_FAIL:
                    ToastManager.makeToast(mContext, getResString("StartAccountFragment_2"));
                    break;
                case Constant.LOGIN_SUCCESS:
                    loginSuccess();
                    break;
                default:
                    break;
            }
        }
    }

}
