/*
 * Shows whether the current account is bound to Sina and to QQ, and lets the user bind or unbind
 * each. The fragment registers as an account observer in onInitData and unregisters in onDetach.
 * onResume asks the platform for fresh bind info when the network is up, and every account update
 * redraws through setViewData. mBindInfo is shared state: setViewData fills it from the current
 * account, the row click handlers read it, and UnBindTask changes it and writes it back to the
 * account before redrawing.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.BindInfo;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * 绑定第三方平台界面
 */
public class BindThirdPlatformFragment extends BaseFragment implements
        AccountManager.AccountDataUpdateObserver {
    private static final String TAG = "BindThirdPlatformFragment";

    @ViewMapping(str_ID = "lib_sina_bind_info", type = "id")
    private TextView mSinaBindInfoTextView;

    @ViewMapping(str_ID = "lib_qq_bind_info", type = "id")
    private TextView mQQBindInfoTextView;

    @ViewMapping(str_ID = "lib_rl_sina", type = "id")
    private RelativeLayout mBindSinaLayout;

    @ViewMapping(str_ID = "lib_rl_qq", type = "id")
    private RelativeLayout mBindQQLayout;

    @ViewMapping(str_ID = "lib_sina_unbind", type = "id")
    private TextView mSinaUnbindTextView;

    @ViewMapping(str_ID = "lib_qq_unbind", type = "id")
    private TextView mQQUnbindTextView;

    @ViewMapping(str_ID = "lib_sina_removebind", type = "id")
    private Button mSinaRemoveBindBtn;

    @ViewMapping(str_ID = "lib_qq_removebind", type = "id")
    private Button mQQRemoveBindBtn;

    /**
     * Bind info last read by setViewData; it stays null until an account with bind info has been
     * shown, and while it is null the bind rows ignore clicks.
     */
    private BindInfo mBindInfo;
    private Account mAccount;

    @Override
    protected void onInitData() {
        AccountManager.getInstance().registerAccountObserver(this);
        mAccount = mCorePlatform.getCurrentAccount(mContext);
    }

    @Override
    protected View onInitView(View view) {
        View rootView = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_bind_third_platform", "layout"), null);
        ViewMappingUtil.mapView(this, rootView);
        setViewData();
        setViewActions();
        return rootView;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("BindThirdPlatformFragment_1"));
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
        if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
            // Called on each resume, so bind state is requested again whenever the user comes back
            // to this screen; nothing is requested while offline.
            mCorePlatform.getBindInfo(mContext);
        }
    }

    @Override
    public void onAccountDataUpdate(Account account) {
        // Ignores the passed account and re-reads the current one from the platform.
        setViewData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onInitData, so the detached fragment no longer receives
        // account updates.
        AccountManager.getInstance().unRegisterAccountObserver(this);
    }

    private void setViewData() {
         Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
        // With no account or no bind info the views keep whatever they showed before.
        if (currentAccount != null) {
            mBindInfo = currentAccount.getBindInfo();
            if (mBindInfo != null) {
                if (mBindInfo.isSinaBind()) {
                    mSinaBindInfoTextView.setText(getResString("BindThirdPlatformFragment_2")
                            + (TextUtils.isEmpty(mBindInfo.getSinaNickname()) ? "" : mBindInfo.getSinaNickname()));
                    // When bound, the unbound hint is hidden and the remove button is shown; the
                    // else branch reverses both, so exactly one of the two is visible for each
                    // platform.
                    mSinaUnbindTextView.setVisibility(View.GONE);
                    mSinaRemoveBindBtn.setVisibility(View.VISIBLE);
                } else {
                    // 当前绑定状态为解绑
                    mSinaBindInfoTextView.setText(getResString("BindThirdPlatformFragment_3"));
                    mSinaUnbindTextView.setVisibility(View.VISIBLE);
                    mSinaRemoveBindBtn.setVisibility(View.GONE);
                }
                if (mBindInfo.isQQBind()) {
                    mQQBindInfoTextView.setText(getResString("BindThirdPlatformFragment_2")
                            + (TextUtils.isEmpty(mBindInfo.getQQNickName()) ? "" : mBindInfo.getQQNickName()));
                    mQQUnbindTextView.setVisibility(View.GONE);
                    mQQRemoveBindBtn.setVisibility(View.VISIBLE);
                } else {
                    // 当前绑定状态为解绑
                    mQQBindInfoTextView.setText(getResString("BindThirdPlatformFragment_4"));
                    mQQUnbindTextView.setVisibility(View.VISIBLE);
                    mQQRemoveBindBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    // 第三方平台类型：0 为QQ，2 为新浪
    private void setViewActions() {
        mBindSinaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking the row starts binding only when bind info is loaded and Sina is not
                // yet bound; otherwise the click does nothing.
                if (mBindInfo == null || mBindInfo.isSinaBind()) {
                    return;
                }
                EvdavanPlatform.getInstance().bindThirdParty(mContext, (short) 2);
            }
        });

        mBindQQLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same rule applies to QQ, which uses type 0.
                if (mBindInfo == null || mBindInfo.isQQBind()) {
                    return;
                }
                EvdavanPlatform.getInstance().bindThirdParty(mContext, (short) 0);
            }
        });

        mSinaRemoveBindBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toUnbind((short) 2);
            }
        });

        mQQRemoveBindBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toUnbind((short) 0);
            }
        });

    }

    private void toUnbind(short type) {
        // Without a network nothing is sent and the bind state stays as shown.
        if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
            new UnBindTask(mContext, type).execute();
        }
    }

    // 发送解绑请求
    class UnBindTask extends BaseResultAsyncTask {
        private short mType;

        public UnBindTask(Context context, short type) {
            super(context, getResString("BindThirdPlatformFragment_5"));
            mType = type;
        }

        @Override
        protected BaseResult<?> doInBackground(Object... params) {
            Downloader downloader = new Downloader(mContext);
            // Sends the unbind request for the current account with the type given at
            // construction, 0 or 2 from the remove buttons.
            return downloader.unBind(mCorePlatform.getCurrentAccount(mContext), mType);
        }

        @Override
        protected void onSuccess(BaseResult<?> result) {
            // Prefers the server's message; a null or empty one falls back to a local string.
            if (!TextUtils.isEmpty(result.getMsg())) {
                ToastManager.makeToast(mContext, result.getMsg());
            } else {
                ToastManager.makeToast(mContext, getResString("BindThirdPlatformFragment_6"));
            }
            // Only the flag for this task's type is cleared locally; any other type leaves
            // mBindInfo unchanged.
            switch (mType) {
            case 0:
                // 解绑QQ
                mBindInfo.setQQBind(false);
                break;
            case 2:
                // 解绑新浪
                mBindInfo.setSinaBind(false);
                break;
            }
            // 更新解绑信息
            Account account = mCorePlatform.getCurrentAccount(mContext);
            // The changed bind info is set on the current account and stored back on the platform
            // before setViewData redraws from the platform's current account.
            if (account != null) {
                account.setBindInfo(mBindInfo);
                mCorePlatform.setCurrentAccount(account);
            }
            setViewData();
        }

    }

}
