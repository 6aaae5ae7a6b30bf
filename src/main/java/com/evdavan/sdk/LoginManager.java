/*
 * Carries out the SDK's login flows and reports each outcome as a Short code from Constant or as a
 * BaseResult. Each flow pairs local account data from DatabaseManager with Downloader calls that
 * obtain or validate a token, then records the result through AccountManager. Accounts with
 * platform -1 belong to the device-based temporary login, and several flows fall back to tempLogin
 * for them. A validated login is usually followed by a user info fetch whose result also goes
 * through AccountManager.updateAccount.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.HttpResponseCode;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.util.DeviceUtil;

import java.util.List;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {

    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * 自动登录
     * 
     * @param context
     * @return
     */
    public Short autoLogin(Context context) {
        // Returns LOGIN_SUCCESS only when the current database account has a token that validates
        // and user info can be fetched; every other path reports whether saved accounts exist, so
        // this method never returns LOGIN_FAIL.
        Account account = DatabaseManager.getInstance(context).getCurrentLoginAccount();
        Downloader downloader = new Downloader(context);
        if (account == null || TextUtils.isEmpty(account.getToken())) {
            return checkLocalAccountList(context);
        } else {
            if (checkCurrentAccountToken(context, account, downloader)) {
                return Constant.LOGIN_SUCCESS;
            } else {
                return checkLocalAccountList(context);
            }
        }
    }

    /**
     * 判断本地是否有登录记录
     * 
     * @param context
     * @return
     */
    public Short checkLocalAccountList(Context context) {
        List<Account> accountList = DatabaseManager.getInstance(context).getAccountList();
        if (accountList == null || accountList.isEmpty()) {
            return Constant.NO_ACCOUNT;
        } else {
            return Constant.HAS_ACCOUNT_LIST;
        }
    }

    /**
     * 判断自动登录账户的token是否有效
     * 
     * @param context
     * @param account
     * @param downloader
     * @return
     */
    private boolean checkCurrentAccountToken(Context context, Account account,
            Downloader downloader) {
        // The account becomes CorePlatform's current account as soon as the token validates,
        // before user info is fetched, and stays set even if that fetch returns null and false is
        // returned. A connection error leaves the account untouched, while any other failure code
        // marks its token as bad.
        int result = downloader.validateToken(account);
        if (result == HttpResponseCode.SUCCEED) {
            CorePlatform.getInstance().setCurrentAccount(account);
            Account tempAccount = downloader.getUserInfo(account);
            if (tempAccount != null) {
                AccountManager.getInstance().updateAccount(context, tempAccount);
                return true;
            }
        } else if (result != HttpResponseCode.CONNECTION_ERROR) {
            AccountManager.getInstance().setAccountTokenError(context, account);
        }
        return false;
    }

    /**
     * 悄悄登录
     * 
     * @param context
     * @return
     */
    public Short tempLogin(Context context) {
        Downloader downloader = new Downloader(context);
        String mac = null;
        try {
            // Uses the MAC address as the device id, falling back to the Android id when the
            // lookup throws or returns an empty value.
            mac = DeviceUtil.getMac(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(mac)) {
            mac = DeviceUtil.getAndroidId(context);
        }

        Account account = downloader.tempLogin(mac);
        if (account == null) {
            return Constant.LOGIN_FAIL;
        } else {
            int validateResult = downloader.validateToken(account);
            if (validateResult == HttpResponseCode.SUCCEED) {
                // Platform -1 marks the account as a temporary login, which getLoginStatus reports
                // as status 2.
                account.setPlatform((short) -1);
                AccountManager.getInstance().updateAccount(context, account);
                AccountManager.getInstance().clearTempAccount(context, account);
                return Constant.LOGIN_SUCCESS;
            } else {
                return Constant.LOGIN_FAIL;
            }
        }
    }

    /**
     * 选中账户登录
     * 
     * @param context
     * @param account
     * @return
     */
    public Short selectAccountToLogin(Context context, Account account) {
        return doAccountLogin(context, account);
    }

    /**
     * 启动应用登录
     * 
     * @param context
     * @return
     */
    public Short startAccountToLogin(Context context) {
        // A saved temp account is logged in from the database; without one the device-based
        // tempLogin runs.
        Account account = DatabaseManager.getInstance(context).getTempAccount();
        return account == null ? tempLogin(context) : doAccountLogin(context, account);
    }

    /**
     * 在数据库中执行登录
     * 
     * @param context
     * @param account
     * @return
     */
    private Short doAccountLogin(Context context, Account account) {
        Downloader downloader = new Downloader(context);
        // 判断数据库中是否缓存有token
        String token = DatabaseManager.getInstance(context).getToken(account.getUserId());
        if (TextUtils.isEmpty(token)) {
            if (account.getPlatform() == -1) {
                // 悄悄登录
                return tempLogin(context);
            } else {
                return Constant.LOGIN_FAIL;
            }
        } else {
            // 校验缓存的token是否有效
            account.setToken(token);
            // After validation the token is stored with the account, and user info is requested
            // for CorePlatform's current account rather than the passed one; a null user info
            // falls through to LOGIN_FAIL.
            int validateResult = downloader.validateToken(account);
            if (validateResult == HttpResponseCode.SUCCEED) {
                //更新了token的数据
                AccountManager.getInstance().updateAccount(context, account);
                // 登录成功，获取用户信息
                Account tempAccount = downloader.getUserInfo(CorePlatform.getInstance()
                        .getCurrentAccount(context));
                if (tempAccount != null) {
                    AccountManager.getInstance().updateAccount(context, tempAccount);
                    return Constant.LOGIN_SUCCESS;
                }
            } else {
                // Temporary accounts fall back to tempLogin; for others only INVALID_TOKEN marks
                // the token as bad, and other failure codes leave the account unchanged.
                if (account.getPlatform() == -1) {
                    // 悄悄登录
                    return tempLogin(context);
                } else {
                    if (validateResult == HttpResponseCode.INVALID_TOKEN) {
                        AccountManager.getInstance().setAccountTokenError(context, account);
                    }
                }
            }
        }
        return Constant.LOGIN_FAIL;
    }

    public BaseResult login(Context context, String userName, String password) {
        Downloader downloader = new Downloader(context);
        String result = downloader.login(userName, password);
        // An empty server response returns null rather than a BaseResult.
        if (TextUtils.isEmpty(result)) {
            return null;
        } else {
            BaseResult baseResult = JsonHelper.getBaseResult(result);
            if (baseResult.getCode() == HttpResponseCode.SUCCEED) {
                Account account = JsonHelper.getLoginAccount(result);
                // Even with a success code the returned token is validated; if that fails the code
                // is rewritten to INVALID_TOKEN and the account is not stored.
                int validateResult = downloader.validateToken(account);
                if (validateResult == HttpResponseCode.SUCCEED) {
                    AccountManager.getInstance().updateAccount(context, account);
                } else {
                    baseResult.setCode(HttpResponseCode.INVALID_TOKEN);
                }
            }
            return baseResult;
        }
    }

    public BaseResult checkThirdLoginResult(Context context, Account account, Short platform) {
        // On validation failure this fresh BaseResult is returned with its code untouched; on
        // success the code is SUCCEED even if the user info fetch returns null.
        BaseResult baseResult = new BaseResult();
        Downloader downloader = new Downloader(context);
        int validateResult = downloader.validateToken(account);
        if (validateResult == HttpResponseCode.SUCCEED) {
            baseResult.setCode(HttpResponseCode.SUCCEED);
            account.setPlatform(platform);
            AccountManager.getInstance().updateAccount(context, account);

            Account tempAccount = downloader.getUserInfo(CorePlatform.getInstance()
                    .getCurrentAccount(context));
            if (tempAccount != null) {
                AccountManager.getInstance().updateAccount(context, tempAccount);
            }
        }
        return baseResult;
    }

}
