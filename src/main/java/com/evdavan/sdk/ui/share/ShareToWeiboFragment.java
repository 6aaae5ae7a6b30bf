/*
 * Lets the user edit a share text, kept to MAX_NUM characters, and posts it with an optional
 * picture path through a background task. onInitData fills mShareContent and mSharePicPath from
 * the arguments. onInitView maps the annotated views and then seeds the editor from mShareContent,
 * so the data has to be loaded first. A text watcher shows how far the text runs over the limit,
 * and checkToShare blocks empty or overlong text. The task reports 0 or 1 to
 * EvdavanPlatform.finishShare and closes the screen only on success.
 */
package com.evdavan.sdk.ui.share;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * Screen for editing a share text and posting it to Sina Weibo, with an optional picture path
 * passed in the arguments. The result is reported through EvdavanPlatform.finishShare.
 */
public class ShareToWeiboFragment extends BaseFragment {
    /**
     * Upper bound on the text length, checked both by the over-limit counter and by checkToShare;
     * exactly 140 characters still passes.
     */
    public static final int MAX_NUM = 140;

    /**
     * These views stay null until ViewMappingUtil.mapView fills them in onInitView, so nothing
     * that touches them may run earlier.
     */
    @ViewMapping(str_ID = "lib_remind", type = "id")
    private TextView mRemindTextView;
    @ViewMapping(str_ID = "lib_publish", type = "id")
    private Button mPublishButton;
    @ViewMapping(str_ID = "lib_content", type = "id")
    private EditText mShareContentEditText;

    /**
     * keep data
     */
    private String mShareContent;
    private String mSharePicPath;
    /**
     * Records whether the editor had focus, so restoreDataFromLastConfiguration can give focus
     * back.
     */
    private boolean isFocusOnShareContentEditText;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // The field is kept as the user left it, so an emptied field stays empty after the
        // configuration change.
        mShareContent = mShareContentEditText.getText().toString();
        isFocusOnShareContentEditText = mShareContentEditText.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        // An empty saved text leaves the editor as it is rather than writing an empty string into
        // it.
        if (!TextUtils.isEmpty(mShareContent)) {
            mShareContentEditText.setText(mShareContent);
        }
        if (isFocusOnShareContentEditText) {
            mShareContentEditText.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        // With no arguments both fields stay null, which means no seeded text and no picture.
        if (getArguments() != null) {
            mShareContent = getArguments().getString("share_content");
            mSharePicPath = getArguments().getString("share_pic_path");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // The passed flag is ignored and true is always sent up, so the title bar is shown on this
        // screen.
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("ShareToWeiboFragment_sina_weibo"));
    }

    @Override
    protected View onInitView(View rootView) {
        View layout = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_share_to_weibo"), null);
        // Mapping must come before initViewDataAndAction, which uses the mapped views.
        ViewMappingUtil.mapView(this, layout);
        initViewDataAndAction();
        return layout;
    }

    @Override
    public void onBackPressed() {
        // Back only calls finishSelf here; this method makes no finishShare call.
        finishSelf();
    }

    private void initViewDataAndAction() {
        mPublishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkToShare();
            }
        });
        if (!TextUtils.isEmpty(mShareContent)) {
            mShareContentEditText.setText(mShareContent);
        }
        // The counter starts hidden, and the watcher below is added after setText, so a seeded
        // text does not trigger it even when it is longer than MAX_NUM.
        mRemindTextView.setVisibility(View.INVISIBLE);
        mShareContentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many characters are over the limit as a negative count: 150 characters
                // give "-10", while 140 or fewer hide and clear the counter.
                if (s.length() > MAX_NUM) {
                    mRemindTextView.setVisibility(View.VISIBLE);
                    mRemindTextView.setText("-" + (s.length() - MAX_NUM));
                } else {
                    mRemindTextView.setVisibility(View.INVISIBLE);
                    mRemindTextView.setText("");
                }
            }
        });
    }

    private void checkToShare() {
        // Empty text and text over MAX_NUM each only show a toast; the task starts only for 1 to
        // 140 characters.
        if (TextUtils.isEmpty(mShareContentEditText.getText())) {
            ToastManager.makeToast(mContext, getResString("ShareToWeiboFragment_2"));
        } else if (mShareContentEditText.getText().length() > MAX_NUM) {
            ToastManager.makeToast(mContext, getResString("ShareToWeiboFragment_5"));
        } else {
            new ShareToWeiboTask().execute();
        }
    }

    class ShareToWeiboTask extends BaseResultAsyncTask {
        public ShareToWeiboTask() {
            super(mContext, getResString("ShareToWeiboFragment_3"));
        }

        @Override
        protected BaseResult<?> doInBackground(Object... params) {
            Downloader downloader = new Downloader(mContext);
            // This sends the field's text as it is when the task runs. mSharePicPath stays null
            // when no arguments were given.
            return downloader.shareWithSina(mCorePlatform.getCurrentAccount(mContext), mShareContentEditText
                    .getText().toString(), mSharePicPath);
        }

        @Override
        protected void onSuccess(BaseResult<?> result) {
            // Success shows a toast, reports 0 to finishShare and then closes the screen.
            ToastManager.makeToast(mContext, getResString("ShareToWeiboFragment_4"));
            EvdavanPlatform.getInstance().finishShare(0);
            finishSelf();
        }

        @Override
        protected void onFail(BaseResult<?> result) {
            // Failure reports 1 to finishShare but leaves the screen open, so the user can edit
            // the text and press publish again.
            EvdavanPlatform.getInstance().finishShare(1);
        }

    }

}
