/*
 * Second step of binding an email or a phone: it checks the code the user received.
 * StringUtil.isEmail decides between email and phone for the title, the resend and the bind
 * request. After a successful check the current account gets the new email or phone in memory and
 * in the database, and account observers are notified. The screen then moves to password setup
 * when the account has no password, or back to CancelBindFragment otherwise.
 */
package com.evdavan.sdk.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.util.StringUtil;

/**
 * 绑定输入验证码界面
 */
public class BindAuthFragment extends BaseAuthCodeFragment {

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        if (StringUtil.isEmail(mAccount)) {// 邮箱账号
            mTitleLeftTextView.setText(getResString("BindAuthFragment_1"));
        } else {
            mTitleLeftTextView.setText(getResString("BindAuthFragment_2"));
        }
    }

    /**
     * An empty account returns null without any request. An account that passes isEmail has the
     * mail resent with the current account's info. Any other account, a phone, gets a new SMS code
     * as BindPhoneFragment sent the first.
     */
    @Override
    protected BaseResult<?> onSendAuthCode(String account) {
        Downloader downloader = new Downloader(mContext);
        if (TextUtils.isEmpty(account)) {
            return null;
        } else {
            if (StringUtil.isEmail(account)) {
                return downloader.sendEmailWithAccountInfo(mCorePlatform.getCurrentAccount(mContext), account);
            } else {
                return downloader.sendPhoneCaptcha(account);
            }
        }
    }

    @Override
    protected BaseResult<?> onCheckAuthCode(String account, String authCode) {
        Downloader downloader = new Downloader(mContext);
        if (StringUtil.isEmail(account)) {
            return downloader.bindEmail(mCorePlatform.getCurrentAccount(mContext), account, authCode);
        } else {
            return downloader.bindPhoneNumber(mCorePlatform.getCurrentAccount(mContext), account, authCode);
        }
    }

    @Override
    protected void onCheckAuthCodeSuccess(BaseResult<?> result, String account) {
        Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
        // With no current account nothing is updated, no observer is notified and the screen does
        // not change.
        if (currentAccount != null) {
            if (StringUtil.isEmail(account)) {// 验证邮箱
                currentAccount.setEmail(account);
                // The account is stored on the platform before observers are notified, since
                // observers such as BindThirdPlatformFragment re-read it through
                // getCurrentAccount.
                mCorePlatform.setCurrentAccount(currentAccount);
                // 更新数据库保存的用户信息
                DatabaseManager.getInstance(mContext).updateEmail(currentAccount);
            } else {// 验证手机号
                currentAccount.setPhone(account);
                mCorePlatform.setCurrentAccount(currentAccount);
                // 更新数据库保存的用户信息
                DatabaseManager.getInstance(mContext).updatePhone(currentAccount);
            }
            // 通知账号更新
            AccountManager.getInstance().notifyAccountObserversUpdate(currentAccount);
            
            final Bundle bundle = new Bundle();
            bundle.putString("account", account);
            // Accounts without a password are sent to FragmentInitPassword, marked as coming from
            // binding; the rest return to CancelBindFragment with bindEmailOrPhoneState set to
            // true.
            if(!currentAccount.isHasPwd()){
                bundle.putString(FragmentInitPassword.EXTRA_COME_FROM, FragmentInitPassword.COME_FROM_BINDING);
                switchFragment(BindActivity.TAG_INIT_PASSWORD_FRAGMENT, bundle);
            }else{
                // 跳出到CancelBindFragment
                bundle.putBoolean("bindEmailOrPhoneState", true);
                switchFragment(BindActivity.TAG_CANCEL_BIND_FRAGMENT, bundle);
            }
        }
    }

}
