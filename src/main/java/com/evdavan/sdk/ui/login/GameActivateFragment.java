/*
 * Shows the current account's nick in red bold inside a two-part description, takes an activation
 * code and sends it to the server on a background task. On success the task marks the current
 * account active, saves it through AccountManager, uploads a "login" operator log, requests bind
 * info, sets RESULT_OK and finishes the host activity; when opened with isAutoLogin it also calls
 * finishLogin. The change-account button and back navigation share one path: log out, open a login
 * screen picked by the platform login type, then finish. The ViewMapping fields are filled by
 * ViewMappingUtil.mapView, so they stay null until onInitView has inflated the layout.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.log.PlatformLog;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

public class GameActivateFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_change_other_account", type = "id")
    private Button mChangeOtherAccountButton;
    @ViewMapping(str_ID = "lib_activation_desc", type = "id")
    private TextView mDescriptionTextView;
    @ViewMapping(str_ID = "lib_input_activation_num", type = "id")
    private EditText mActivateNumEditText;
    @ViewMapping(str_ID = "lib_submit", type = "id")
    private Button mSubmitButton;

    /**
     * Read once from the "isAutoLogin" argument; stays false when no arguments bundle was supplied
     * or the key is absent.
     */
    private boolean mIsAutoLogin;

    @Override
    protected void onInitData() {
        if(getArguments() != null){
            mIsAutoLogin = getArguments().getBoolean("isAutoLogin");
        }
    }
    @Override
    protected View onInitView(View rootView) {
        setBackgroundTransparent();
        // The layout is inflated with no parent, and mapView must run before initViewDataAndAction
        // because that method dereferences the mapped fields.
        View layout = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_game_activate", "layout"), null);
        ViewMappingUtil.mapView(this,layout);
        initViewDataAndAction();
        return layout;
    }
    private void initViewDataAndAction(){
        // The account is used without a null check, so a current account must exist when this view
        // is built.
        Account account = mCorePlatform.getCurrentAccount(mContext);
        String descriptionHeader = getResString("GameActivateFragment_1");
        String descriptionFooter= getResString("GameActivateFragment_2");
        // The nick sits between two resource strings, and the span below covers it right after
        // the header. An empty nick gives a zero-length span.
        String descriptionText = descriptionHeader + account.getNick() + descriptionFooter;
        // For a header of 8 characters and a nick of 5, the span covers indices 8 up to 13,
        // exclusive of 13.
        int startIndex = descriptionHeader.length();
        int endIndex = startIndex + account.getNick().length();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(descriptionText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        // Both spans share the same range; with EXCLUSIVE_EXCLUSIVE, text inserted later at either
        // edge does not take on the red or bold styling.
        spannableStringBuilder.setSpan(colorSpan, startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spannableStringBuilder.setSpan(styleSpan, startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDescriptionTextView.setText(spannableStringBuilder);

        mSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so checkCode rejects it.
                String code = mActivateNumEditText.getText().toString().trim();
                if(checkCode(code)){
                    new SendCodeToActivateGameTask(code).execute();
                }
            }
        });

        mChangeOtherAccountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    /**
     * Only emptiness is checked: an empty code shows a toast and returns false, and any other
     * string is sent to the server as typed.
     */
    private boolean checkCode(String code){
        boolean result = true;
        if(TextUtils.isEmpty(code)){
            result = false;
            ToastManager.makeToast(mContext,getResString("GameActivateFragment_3"));
        }
        return result;
    }
    @Override
    public void onBackPressed() {
        // Logout happens before the next login screen is opened.
        EvdavanPlatform.getInstance().logoutAccount(mContext);
        //切换账号后，根据登录类型判断返回
        switch (EvdavanPlatform.getInstance().getPlatformLoginType()){
            case EvdavanPlatform.NORMAL_LOGIN:
                StartAccountActivity.restore(mContext);
                break;
            case EvdavanPlatform.EVDAVAN_LOGIN_UNIQUE:
                LoginActivity.showEvdavanLoginActivity(mContext, LoginActivity.TAG_LOCAL_LOGIN_FRAGMENT);
                break;
            case EvdavanPlatform.WANMEI_LOGIN_UNIQUE:
                LoginActivity.showWanmeiLoginActivity(mContext, LoginActivity.TAG_THIRD_LOGIN_FRAGMENT);
                break;
        }
        getActivity().finish();
    }

    /**
     * Built with a progress message from resources; doInBackground runs the network call off the
     * main thread and onSuccess handles a successful result.
     */
    private class SendCodeToActivateGameTask extends BaseResultAsyncTask {
        private String activateCode;

        public SendCodeToActivateGameTask(String activateCode) {
            super(mContext,getResString("GameActivateFragment_4"));
            this.activateCode = activateCode;
        }

        @Override
        protected BaseResult doInBackground(Object... params) {
            Downloader downloader = new Downloader(mContext);
            // The code captured in the constructor is the only input; a new Downloader is made for
            // each run.
            return downloader.activeGame(activateCode);
        }

        @Override
        protected void onSuccess(BaseResult result) {
            Account account = mCorePlatform.getCurrentAccount(mContext);
            // LocalLoginFragment reads getActiveState on the current account to decide whether to
            // open this screen, so the flag is set here and then saved through AccountManager.
            account.setActiveState(true);
            AccountManager.getInstance().updateAccount(mContext, account);

            PlatformLog.getInstance().uploadOperatorLog(mContext, "login");
            //sync the data
            mCorePlatform.getBindInfo(mContext);
            // LocalLoginFragment opens activation with request code 11, and
            // LoginActivity.onActivityResult calls finishLogin for that code only when the result
            // is RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            // When mIsAutoLogin is false, completion relies only on the RESULT_OK set above
            // reaching the activity that opened this one.
            if (mIsAutoLogin) {
                EvdavanPlatform.getInstance().finishLogin(mContext, 1);
            }
        }
    }
}
