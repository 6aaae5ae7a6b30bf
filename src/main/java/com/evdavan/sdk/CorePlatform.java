/*
 * Holds the SDK's process-wide state in one eagerly created singleton: app identity, the logged-in
 * account, the forum account and its script file, screen flags, and scratch data kept for UI
 * fragments. Several getters fill their field lazily, app info from preferences and the account
 * from the database, so a null field means "not loaded yet" and clearing it forces a reload.
 * Logout, restart and cookie invalidation update storage first and then clear the in-memory
 * account and forum state. loginForum and checkJSUpdate request data through Downloader and write
 * the forum script next to the app's files directory.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AppInfo;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.BindInfo;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.db.DatabaseConfigUtil;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.log.PlatformLog;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.tencent.Weixin;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.ui.message.MessageActivity;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CorePlatform implements CoreInterface {

    private static final String TAG = CorePlatform.class.getSimpleName();

    /**
     * Created when the class loads; the private constructor keeps this the only instance, so every
     * field below is shared by all callers.
     */
    private static final CorePlatform INSTANCE = new CorePlatform();

    private static final String JS_VERSION = "2.0.0";

    private Context mContext;

    /**
     * Cached current account; null means it is re-read from the database on the next
     * getCurrentAccount call, which is how logout forces a fresh lookup.
     */
    private Account mAccount;

    /**
     * Filled by setAppInfo, or lazily from preferences in checkAppInfo.
     */
    private AppInfo mAppInfo;

    /**
     * 论坛账户
     */
    private ForumAccount mForumAccount;

    /**
     * 论坛 JS 文件
     */
    private String mForumJSPath = "";

    /**
     * Set by callers; cleared by setForumCookieInvalid and releaseData.
     */
    private ForumInformation mForumInfo;

    /**
     * 微信
     */
    private Weixin mWeixin;

    // 全屏：Flag = true
    private boolean mIsFullScreen = true;

    /**
     * Stays 0 until setScreenOrientation is called.
     */
    private int mScreenOrientation;

    /**
     * 用于暂时存放已打开过的Fragment数据
     */
    private HashMap<String, Bundle> mTempDataHashMap = new HashMap<String, Bundle>();

    /**
     * 记录发送私信是输入的收信人的昵称，以便再次进入SendMessageFragment时可以使用
     */
    private Set<String> mTempSendMessageNicknameSet = new HashSet<String>();

    private CorePlatform() {

    }

    public static CorePlatform getInstance() {
        return INSTANCE;
    }

    @Override
    public void setAppInfo(Context context, int appId, String appKey, int channelId) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // an Activity passed in.
        mContext = context.getApplicationContext();
        // An existing AppInfo object is reused and overwritten, then persisted so checkAppInfo can
        // reload it from preferences whenever the field is null.
        if (mAppInfo == null) {
            mAppInfo = new AppInfo();
        }
        mAppInfo.setAppId(appId);
        mAppInfo.setAppKey(appKey);
        mAppInfo.setChannelId(channelId);
        PreferencesManager.getInstance().setAppInfo(context, mAppInfo);
    }

    @Override
    public AppInfo getAppInfo(Context context) {
        checkAppInfo(context);
        return mAppInfo;
    }

    @Override
    public int getAppId(Context context) {
        // Returns 0 here, and getAppKey returns an empty string, when the context is null or no
        // app info exists in memory or preferences.
        if (checkAppInfo(context)) {
            return mAppInfo.getAppId();
        } else {
            return 0;
        }
    }

    @Override
    public String getAppKey(Context context) {
        if (checkAppInfo(context)) {
            return mAppInfo.getAppKey();
        } else {
            return "";
        }
    }

    @Override
    public int getChannelId(Context context) {
        if (checkAppInfo(context)) {
            return mAppInfo.getChannelId();
        } else {
            return 0;
        }
    }

    /**
     * Loads app info from preferences only while the field is null; a null context logs an error
     * and reports false without touching the cached value.
     */
    public boolean checkAppInfo(Context context) {
        boolean isAppInfoExist = false;
        if (context == null) {
            LogUtil.e(TAG, "context is null");
            isAppInfoExist = false;
        } else {
            if (mAppInfo == null) {
                mAppInfo = PreferencesManager.getInstance().getAppInfo(context);
            }
            isAppInfoExist = (mAppInfo != null);
        }
        return isAppInfoExist;
    }

    /**
     * Read from preferences only while the field is null; setForumCookieInvalid nulls it so the
     * next call reads preferences again.
     */
    public ForumAccount getForumAccount(Context context) {
        if (mForumAccount == null) {
            mForumAccount = PreferencesManager.getInstance().getForumAccountManager()
                    .getForumAccount(context);
        }
        return mForumAccount;
    }

    public void setFilePath(Context context) {
        CacheManager.init(context);
        // Points the database at the same directory FileManager resolves: external storage when
        // mounted, otherwise the app's internal data directory.
        DatabaseConfigUtil.setDatabasePath(FileManager.getFileDir(context));
    }

    public void initWeixin(Context context, String wxPlatformAppId) {
        // Only the first call creates the object; later calls with a different app id keep the
        // original instance.
        if (mWeixin == null) {
            mWeixin = new Weixin(context, wxPlatformAppId);
        }
    }

    public int getScreenOrientation() {
        return mScreenOrientation;
    }

    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    public void setFullScreen(boolean fullScreen) {
        this.mIsFullScreen = fullScreen;
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * Maps the current account to a status: no account gives 0, platform -1 gives 2, platforms 0
     * to 3 give 1, and any other platform falls through the switch and stays 0. For example an
     * account from tempLogin, which sets platform -1, reports 2.
     */
    public int getLoginStatus(Context context) {
        int loginStatus = 0;
        Account account = getCurrentAccount(context);
        if (account == null) {
            loginStatus = 0;
        } else {
            short platform = account.getPlatform();
            switch (platform) {
                case -1:
                    loginStatus = 2;
                    break;

                case 0:
                case 1:
                case 2:
                case 3:
                    loginStatus = 1;
                    break;
                default:
                    break;
            }
        }
        return loginStatus;
    }

    /**
     * Synchronized so the null check and the database read happen together; the cache is refilled
     * only after setCurrentAccount(null), including via logout, has cleared it, and callers get
     * Account.newAccount applied to the cached field.
     */
    public synchronized Account getCurrentAccount(Context context) {
        if (mAccount == null) {
            mAccount = DatabaseManager.getInstance(context).getCurrentLoginAccount();
        }
        return Account.newAccount(mAccount);
    }

    public void setCurrentAccount(Account account) {
        mAccount = account;
    }

    public void getBindInfo(Context context) {
        // Runs asynchronously; the result is applied in GetBindInfoTask.onPostExecute.
        new GetBindInfoTask(context).execute();
    }

    public void restart(Context context) {
        Account account = getCurrentAccount(context);
        // Does nothing unless an account with a positive user id exists; it is logged out before
        // the login screen for the platform login type is shown, and an unknown type shows no
        // screen but still calls finishLogin.
        if (account != null && account.getUserId() > 0) {
            logoutAccount(context, account);
            final int platformLoginType = EvdavanPlatform.getInstance().getPlatformLoginType();
            switch (platformLoginType) {
                case EvdavanPlatform.NORMAL_LOGIN:
                    StartAccountActivity.restore(context);
                    break;
                case EvdavanPlatform.EVDAVAN_LOGIN_UNIQUE:
                    LoginActivity.showEvdavanLoginActivity(context,
                            LoginActivity.TAG_LOCAL_LOGIN_FRAGMENT);
                    break;
                case EvdavanPlatform.WANMEI_LOGIN_UNIQUE:
                    LoginActivity.showWanmeiLoginActivity(context,
                            LoginActivity.TAG_THIRD_LOGIN_FRAGMENT);
                    break;
                default:
                    break;
            }
            EvdavanPlatform.getInstance().finishLogin(context, 5);
        }
    }

    /**
     * 登录论坛时会检查是否需要更新JavaScript代码，该方法有网络请求，不能在主线程中调用
     */
    public ForumAccount loginForum(Context context) {
        Account account = getCurrentAccount(context);
        // With no logged-in account, null is returned before any forum request is made.
        if (account == null) {
            return null;
        } else {
            // A forum account missing from both memory and preferences triggers a forum login with
            // the current account's token; the result is saved and then used to refresh the
            // script.
            if (getForumAccount(context) == null) {
                Downloader download = new Downloader(context);
                mForumAccount = download.loginBbs(mAccount.getToken());
                saveForumAccount(context);
                updateForumJavaScript(context);
            } else if (TextUtils.isEmpty(mForumJSPath)) {
                // A forum account restored from preferences skips the login, but not the script.
                updateForumJavaScript(context);
            }
            return mForumAccount;
        }
    }

    /**
     * 修改用户昵称，会替换本地的用户昵称
     * 
     * @param nickname
     * @param accountListener
     */
    public void changeAccountNickname(Context context, String nickname,
            EvdavanPlatform.OnAccountListener accountListener) {
        Account account = getCurrentAccount(context);
        if (account == null) {
            return;
        }
        // Each failed check returns silently, so the listener is not called when there is no
        // account, the nickname is rejected or the network is unavailable.
        if (!AccountManager.getInstance().checkNickName(context, nickname, account.getNick())) {
            return;
        }

        if (!NetworkUtil.getInstance(context).checkNetworkState()) {
            return;
        }

        AccountManager.UpdateNicknameTask nicknameTask = new AccountManager.UpdateNicknameTask(
                context, nickname, account, accountListener);
        nicknameTask.execute();
    }

    /**
     * 修改头像
     * 
     * @param filePath
     * @param accountListener
     */
    public void changeAccountHeadPhoto(Context context, String filePath,
            EvdavanPlatform.OnAccountListener accountListener) {
        Account account = getCurrentAccount(context);
        if (account == null) {
            return;
        }
        // As with the nickname change, no account or no network returns without calling the
        // listener.
        if (!NetworkUtil.getInstance(context).checkNetworkState()) {
            return;
        }

        AccountManager.UploadHeadPhotoTask headPhotoTask = new AccountManager.UploadHeadPhotoTask(
                context, filePath, account, accountListener);
        headPhotoTask.execute();
    }

    /**
     * 账户登出时调用此函数
     * 
     * @param context
     * @param account
     */
    public void logoutAccount(Context context, Account account) {
        // The exit log is uploaded before the account is marked logged out and the cache is
        // cleared, so it still carries the leaving account.
        PlatformLog.getInstance().uploadOperatorLog(context, "exit", account);
        setForumCookieInvalid(context);
        DatabaseManager.getInstance(context).setAccountLogout(account);
        // 清除当前账户
        setCurrentAccount(null);
    }

    /**
     * 论坛账户cookie失效
     */
    public void setForumCookieInvalid(Context context) {
        // Clears the stored cookie and the in-memory forum account and details, so the next
        // getForumAccount call goes back to preferences.
        PreferencesManager.getInstance().getForumAccountManager().setForumCookieInvalid(context);
        mForumAccount = null;
        mForumInfo = null;
    }

    private void saveForumAccount(Context context) {
        PreferencesManager.getInstance().getForumAccountManager()
                .setForumAccount(context, mForumAccount);
    }

    public void setForumAccountCookie(String cookie) {
        // Changes only the in-memory forum account, nothing is written to preferences here, and
        // the call is ignored when no forum account is loaded.
        if (mForumAccount != null) {
            mForumAccount.setCookie(cookie);
        }
    }

    public static String getJSVersion() {
        return JS_VERSION;
    }

    public void updateForumFormHash(Context context, String formHash) {
        // Uses getForumAccount, so a forum account is loaded from preferences first if none is in
        // memory.
        PreferencesManager.getInstance().getForumAccountManager()
                .updateFormHash(context, formHash, getForumAccount(context));
    }

    private void updateForumJavaScript(Context context) {
        String filePath = context.getFilesDir().getParent();
        String jsFilePath = filePath + File.separator + "themedetail.js";
        // The URL is assigned before the file is created, so it is already non-empty when creation
        // fails and the early return is taken.
        mForumJSPath = "file://" + jsFilePath;
        LogUtil.v(TAG, "mForumJSPath = " + mForumJSPath);
        File file;
        try {
            // 创建js文件
            file = new File(jsFilePath);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            LogUtil.d(TAG, "updateForumJavaScript " + e.getMessage());
            return;
        }
        // 跟着当前用户的切换。去更新js
        if (mForumAccount != null && TextUtils.isEmpty(mForumAccount.getMsg())) {
            // 检查JS文件的更新
            checkJSUpdate(context, mForumAccount, jsFilePath);
        }
    }

    /**
     * An empty or null download leaves the existing file and the stored JS attributes untouched.
     * The attributes are updated only after a successful write.
     */
    private void checkJSUpdate(Context context, ForumAccount account, String jsFile) {
        // Downloads only when the stored script attributes say this forum account needs an update;
        // the request uses getTempCode and getTempVersion, and FileWriter replaces the whole file
        // content.
        if (PreferencesManager.getInstance().getForumAccountManager()
                .checkForumJavaScriptUpdate(context, account)) {
            Downloader downloader = new Downloader(context);
            String jsString = downloader.updateTempJS(account.getTempCode(),
                    account.getTempVersion());
            File file = null;
            if (!TextUtils.isEmpty(jsString)) {
                file = new File(jsFile);
                // try-with-resources closes the writer whether or not the write succeeds.
                try (FileWriter fileWriter = new FileWriter(file)) {
                    fileWriter.write(jsString.toCharArray());
                    fileWriter.flush();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return;
                }
                PreferencesManager.getInstance().getForumAccountManager()
                        .updateForumJavaScriptAttribute(context, account);
            }
        }
    }

    public String getForumJSPath() {
        return mForumJSPath;
    }

    /**
     * 获取论坛详情
     * 
     * @return
     */
    public ForumInformation getForumInfo() {
        return mForumInfo;
    }

    /**
     * 设置论坛详情
     * 
     * @param forumInfo
     */
    public void setForumInfo(ForumInformation forumInfo) {
        this.mForumInfo = forumInfo;
    }

    /**
     * 绑定第三方
     * 
     * @param context
     * @param bindType
     * @param shareInfo
     */
    public void bindThirdParty(Context context, short bindType, Bundle shareInfo) {
        // Opens LoginActivity on its bind-third-party fragment, passing the bind type and share
        // bundle as extras for that fragment.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(BaseActivity.EXTRA_FRAGMENT_TAG, LoginActivity.TAG_BIND_THIRD_PARTY_FRAGMENT);
        intent.putExtra(Constant.EXTRA_BIND_TYPE, bindType);
        intent.putExtra(Constant.EXTRA_SHARE_INFO, shareInfo);
        context.startActivity(intent);
    }

    public Weixin getWeixin() {
        return mWeixin;
    }

    public void setNewMessageState(Context context, boolean newMessageState) {
        // Observers are notified only after the new flag is stored.
        PreferencesManager.getInstance().getMessageManager()
                .setNewMessageState(context, newMessageState);
        AccountManager.getInstance().notifyNewMessageObserversUpdate();
    }

    public boolean getNewMessageState(Context context) {
        return PreferencesManager.getInstance().getMessageManager().getNewMessageState(context);
    }

    public void addNickname(String nickname) {
        // Names are trimmed before storing and blank ones are ignored; a null argument throws
        // NullPointerException at trim, and so does a null element passed through the array
        // overload.
        if (!TextUtils.isEmpty(nickname.trim())) {
            mTempSendMessageNicknameSet.add(nickname.trim());
        }
    }

    public void removeNickname(String nickname) {
        // Removal uses the exact string with no trimming: a name added as " abc " is stored as
        // "abc", so only removeNickname("abc") removes it; isContainNickname matches exactly as
        // well.
        if (!TextUtils.isEmpty(nickname)) {
            mTempSendMessageNicknameSet.remove(nickname);
        }
    }

    public void addNickname(String[] nicknameArray) {
        if (nicknameArray != null) {
            for (String tempNickname : nicknameArray) {
                addNickname(tempNickname);
            }
        }
    }

    public boolean isContainNickname(String nickname) {
        return mTempSendMessageNicknameSet.contains(nickname);
    }

    public void clearAllNickNames() {
        mTempSendMessageNicknameSet.clear();
    }

    // 保存fragment的数据
    public void saveTempData(String key, Bundle bundle) {
        // Keyed by fragment tag; saving under an existing key replaces the previous bundle, and
        // restoreTempData returns null for a key never saved.
        mTempDataHashMap.put(key, bundle);
    }

    public Bundle restoreTempData(String key) {
        return mTempDataHashMap.get(key);
    }

    public void clearTempData() {
        mTempDataHashMap.clear();
    }

    public void releaseData() {
        // Clears forum details and fragment scratch data but leaves the account and forum login
        // state in place.
        setForumInfo(null);
        clearTempData();
        clearAllNickNames();
    }

    /**
     * 更新SessionListFragment更新记录
     * 
     * @param session
     */
    public void updateSessionList(Session session) {
        // Does nothing if the session list fragment has saved no data; otherwise the first session
        // with a matching id gets the new last message, and the list is put back and re-saved
        // under the same tag.
        Bundle bundle = restoreTempData(MessageActivity.TAG_SESSION_LIST_FRAGMENT);
        if (bundle != null) {
            List<Session> sessionList = bundle.getParcelableArrayList("sessionList");
            for (Session tempSession : sessionList) {
                if (tempSession.getSessionId() == session.getSessionId()) {
                    tempSession.setLastMessage(session.getLastMessage());
                    break;
                }
            }
            bundle.putParcelableArrayList("sessionList", (ArrayList) sessionList);
            saveTempData(MessageActivity.TAG_SESSION_LIST_FRAGMENT, bundle);
        }
    }

    public interface ITempDataOperator {

        public void onSaveTempData();

        public boolean onRestoreTempData();
    }

    /**
     * 
     * 将绑定后的状态进行保存
     */
    private class GetBindInfoTask extends BaseResultAsyncTask {

        /**
         * Kept for doInBackground, which builds its Downloader from it.
         */
        private Context context;

        public GetBindInfoTask(Context context) {
            super(context, "", false);
            this.context = context;
        }

        @Override
        protected BaseResult<?> doInBackground(Object... params) {
            Downloader downloader = new Downloader(context);
            // Fetches and parses bind info for whatever getCurrentAccount returns when the task
            // runs.
            return JsonHelper.getBindInfo(downloader.getBindInfo(getCurrentAccount(context)));
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            // Applied only if an account is still cached when the task finishes and the code is 0;
            // the bind info goes onto the cached mAccount itself before account observers are
            // notified.
            if (mAccount != null && result != null && result.getCode() == 0) {
                BindInfo bindInfo = (BindInfo) result;
                mAccount.setBindInfo(bindInfo);
                AccountManager.getInstance().notifyAccountObserversUpdate(mAccount);
            }
        }
    }

}
