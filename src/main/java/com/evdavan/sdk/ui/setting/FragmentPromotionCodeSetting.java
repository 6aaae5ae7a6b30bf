package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * Lets the user submit a promotion code for the current account. The confirm button trims the
 * input and refuses an empty code with a toast. After that it checks the network and runs
 * BindPromotionCodeTask, which calls bindPromotionCode in the background. On success, the task
 * shows the server's message when there is one and then goes back. The text in the field and its
 * focus are kept across configuration changes through the save and restore hooks.
 */
public class FragmentPromotionCodeSetting extends BaseFragment {

    @ViewMapping(str_ID = "lib_promotion_code", type = "id")
    private EditText mPromotionCodeEditText;

    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button mConfirmButton;

    /**
     * This field holds both the trimmed code from the last submit and the untrimmed text saved
     * before a configuration change.
     */
    private String mPromotionCode;
    /**
     * Despite the name, this records focus on the promotion-code field.
     */
    private boolean mIsFocusAccount;

    @Override
    protected View onInitView(View rootView) {
        View layout = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_set_promotion_code", "layout"), null);
        ViewMappingUtil.mapView(this, layout);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed code is stored in the field before it is validated, and it is then
                // passed to the task.
                mPromotionCode = mPromotionCodeEditText.getText().toString().trim();
                if (checkPromotionCode(mPromotionCode)) {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        new BindPromotionCodeTask(mContext, mPromotionCode).execute();
                    }
                }
            }
        });
        return layout;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("FragmentPromotionCodeSetting_title"));
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // An empty field is saved as "", and restore skips that case.
        if (!TextUtils.isEmpty(mPromotionCodeEditText.getText().toString())) {
            mPromotionCode = mPromotionCodeEditText.getText().toString();
        } else {
            mPromotionCode = "";
        }
        mIsFocusAccount = mPromotionCodeEditText.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();

        if (!TextUtils.isEmpty(mPromotionCode)) {
            mPromotionCodeEditText.setText(mPromotionCode);
        }

        if (mIsFocusAccount) {
            mPromotionCodeEditText.requestFocus();
        }
    }

    /**
     * Only emptiness is checked here. Format and length are left for the server to judge.
     */
    private boolean checkPromotionCode(String promotionCode) {
        boolean isCorrect = true;
        if (StringUtil.isNullOrEmpty(promotionCode)) {
            ToastManager.makeToast(mContext, getResString("FragmentPromotionCodeSetting_input_limit"));
            isCorrect = false;
        }

        return isCorrect;
    }

    class BindPromotionCodeTask extends BaseResultAsyncTask {

        private String promotionCode;

        public BindPromotionCodeTask(Context context, String promotionCode) {
            // The string passed to the base class is the progress message shown while the request
            // runs.
            super(context, getResString("FragmentPromotionCodeSetting_in_progress"));
            this.promotionCode = promotionCode;
        }

        @Override
        protected BaseResult<?> doInBackground(Object... params) {
            Downloader downloader = new Downloader(mContext);
            return downloader.bindPromotionCode(promotionCode, mCorePlatform.getCurrentAccount(mContext));
        }

        @Override
        protected void onSuccess(BaseResult<?> result) {
            // A toast appears only for a non-empty message. The "" + joins it into a String.
            if (!TextUtils.isEmpty(result.getMsg())) {
                ToastManager.makeToast(mContext, "" + result.getMsg());
            }
            // The screen goes back whether or not the server sent a message.
            goBack();
        }
    }
}
