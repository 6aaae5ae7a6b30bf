/*
 * Acts as the single entry point an app or game uses to set up the SDK, log in, pay, open account
 * screens, run the floating window and share content. initAppInfo stores app data in CorePlatform,
 * configures the lazily built pay manager and starts the float service, and the login, payment and
 * account paths check that stored app info before doing anything. loginForGame and loginForApp run
 * a LoginTask whose short result goes to gotoLoginInterface, which either calls finishLogin with
 * code 1 or opens an account screen. finishLogin is where result codes take effect on the wifi
 * lock and float service before being passed to OnLoginListener. The singleton holds the
 * listeners, the mIsLogining and mIsGame flags and mPlatformLoginType, and each call that stores a
 * listener replaces the previous one.
 */
package com.evdavan.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.evdavan.pay.EvdavanPayFactory;
import com.evdavan.pay.EvdavanPayManager;
import com.evdavan.pay.PayManager;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.pay.bean.EvdavanPayConfig;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.floatwindow.FloatServiceManager;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.log.CrashHandler;
import com.evdavan.sdk.log.PlatformLog;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.HttpResponseCode;
import com.evdavan.sdk.ui.cooperation.CooperationActivity;
import com.evdavan.sdk.ui.cooperation.CooperationManager;
import com.evdavan.sdk.ui.home.HomeTabActivity;
import com.evdavan.sdk.ui.login.GameActivateActivity;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.ui.login.TemporaryAccountTipsActivity;
import com.evdavan.sdk.ui.share.ShareActivity;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;

/**
 * 核心API接口;
 *
 */
public class EvdavanPlatform implements Proguard, CoreInterface {

    private static final String TAG = "EvdavanPlatform";
    /**
     * Values kept in mPlatformLoginType: loginForGame and loginForApp reset it to NORMAL_LOGIN,
     * doEvdavanLogin sets EVDAVAN_LOGIN_UNIQUE and doWanmeiLogin sets WANMEI_LOGIN_UNIQUE;
     * gotoLoginInterface opens account screens only for NORMAL_LOGIN.
     */
    public static final short NORMAL_LOGIN = 0;
    public static final short EVDAVAN_LOGIN_UNIQUE = 1;
    public static final short WANMEI_LOGIN_UNIQUE = 2;

    // 登录类型标志
    private short mPlatformLoginType = NORMAL_LOGIN;

    // 设计单例模式
    private static final EvdavanPlatform INSTANCE = new EvdavanPlatform();

    // 登录回调接口
    private OnLoginListener mOnLoginListener;
    // 是否正在登录
    private boolean mIsLogining;
    // 支付回调接口
    private OnPayProcessListener mOnPayProcessListener;
    // 验证账号接口回调
    private OnValidAccountListener mOnValidAccountListener;
    // 分享接口回调
    private OnShareListener mOnShareListener;

    // 是否需要唤醒登录界面
    private boolean mIsGame;
    /** 游戏当前Context */
    private Context mGameContext;

    // 支付管理类
    private PayManager mPayManager;

    // 构造方法私有化
    private EvdavanPlatform() {

    }

    /**
     * Created eagerly at class load, so every caller shares the listener fields, login flags and
     * pay manager held in this one object.
     */
    public static EvdavanPlatform getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the pay manager from EvdavanPayFactory on first use and returns the same object
     * afterwards, so setDebugMode, setScreenOrientation or setFullScreen called before initAppInfo
     * configure the same manager that init later receives.
     */
    private PayManager getPayManager() {
        if (mPayManager == null) {
            // 支付项目管理类
            mPayManager = new EvdavanPayFactory().getPayManager();
        }
        return mPayManager;
    }

    /**
     * One call switches both the SDK log output and the pay manager's debug mode.
     */
    public void setDebugMode(boolean isDebugMode) {
        // 打开调试模式
        LogUtil.setLOG(isDebugMode);
        getPayManager().setDebugMode(isDebugMode);
    }

    /**
     * Must run before login, payment or the account pages, which check CorePlatform's stored app
     * info and show lib_init_app_error or return when it is missing. App info is stored first,
     * then the pay config is built from the same appId, appKey and channel, then logging and crash
     * capture are set up, and the floating window service starts last.
     */
    public void initAppInfo(final Context context, int appId, String appKey, int channel) {
        // 过滤空指针
        if (context == null) {
            // A null context is rejected before any singleton stores partial state.
            throw new IllegalArgumentException("context is null!");
        }
        // 初始化平台相关参数
        CorePlatform.getInstance().setAppInfo(context, appId, appKey, channel);
        // 初始化支付相关参数
        initPayManager(context, appId, appKey, channel);
        // 登录日志信息
        PlatformLog.getInstance().initLoginInfo(context);
        // 初始化启动日志
        PlatformLog.getInstance().uploadOperatorLog(context, "start");
        // 上传系统启动日志
        PlatformLog.getInstance().uploadSdkStartLog(context);
        // 初始化异常捕获
        CrashHandler.getInstance().init(context);
        //检查文件存储位置
        CorePlatform.getInstance().setFilePath(context);
        // 开启悬浮窗口服务
        FloatServiceManager.getInstance().startFloatService(context);
    }

    /**
     * 初始化支付相关参数
     */
    private void initPayManager(final Context context, int appId, String appKey, int channel) {
        // 统一支付配置
        EvdavanPayConfig config = (EvdavanPayConfig) new EvdavanPayFactory().getPayConfig();
        // The factory's config must be a EvdavanPayConfig or the cast above throws
        // ClassCastException. Full screen is forced on here whatever setFullScreen was given.
        config.setAppId(appId);
        config.setAppKey(appKey);
        config.setChannelId(channel);
        config.setFullScreen(true);
        // 初始化支付配置
        getPayManager().init(config);
        // 设置轮换界面监听
        ((EvdavanPayManager) getPayManager()).setPlatformListener(new EvdavanPayManager.PlatformListener() {

            // While the payment interface is shown the floating window is stopped without forcing
            // an immediate stop; on hide, platformHidden sends code 4 through finishLogin, which
            // restarts the float service only if an account is logged in.
            @Override
            public void onPlatformShow() {
                // 停止悬浮窗口服务
                stopFloatView(context, false);
            }

            @Override
            public void onPlatformHidden() {
                // 启动悬浮窗口服务
                platformHidden(context);
            }
        });

    }

    /**
     * Only hands the id to CorePlatform; shareToWeixin later reaches that module through
     * CorePlatform.getWeixin.
     */
    public void initWeixin(Context context, String weixinAppId) {
        // 初始化微信参数
        CorePlatform.getInstance().initWeixin(context, weixinAppId);
    }

    /**
     * Orientation is set on both CorePlatform and the pay manager so both stay in step;
     * getScreenOrientation reads back only the CorePlatform value.
     */
    public void setScreenOrientation(int orientation) {
        // 设置横竖屏幕
        CorePlatform.getInstance().setScreenOrientation(orientation);
        // 设置横竖屏幕
        getPayManager().setScreenOrientation(orientation);

    }

    public int getScreenOrientation() {
        // 返回横竖屏幕
        return CorePlatform.getInstance().getScreenOrientation();

    }

    /**
     * Updates CorePlatform and the pay manager together; isFullScreen reads the value back from
     * CorePlatform only.
     */
    public void setFullScreen(boolean isFullScreen) {
        // 是否全屏
        CorePlatform.getInstance().setFullScreen(isFullScreen);
        // 是否全屏
        getPayManager().setFullScreen(isFullScreen);
    }

    /**
     * finishLogin acquires the lock on code 1 and releases it on code 5; this call only passes the
     * preference to NetworkUtil.
     */
    public void setOpenWifiPowerLock(Context context, boolean isOpen) {
        // 设置是否开启wifi锁
        NetworkUtil.getInstance(context).setWifiPowerLock(isOpen);
    }

    public int getLoginStatus(Context context) {
        return CorePlatform.getInstance().getLoginStatus(context);
    }

    /***************************LOGIN*************************/
    public void loginForGame(Context context, OnLoginListener listener) {
        // Defaults to auto login, so LoginTask shows the waiting dialog and calls
        // LoginManager.autoLogin.
        loginForGame(context, listener, true);
    }

    /**
     * The login type is reset before the mIsLogining check, so even an ignored call changes it;
     * while a login runs, the new listener is dropped and the earlier listener receives the
     * result.
     */
    public void loginForGame(Context context, OnLoginListener listener, boolean isAutoLogin) {
        mPlatformLoginType = NORMAL_LOGIN;
        if (!mIsLogining) {
            mOnLoginListener = listener;
            // Without stored app info no task starts; code 2 goes straight to the listener after
            // the toast.
            if (!CorePlatform.getInstance().checkAppInfo(context)) {
                // 提示初始化失败
                Toast.makeText(context, Constant.getResString(context, "lib_init_app_error"),
                        Toast.LENGTH_LONG).show();
                // 退出登录
                finishLogin(context, 2);
            } else {
                // 开始登录
                login(context, true, isAutoLogin);
            }
        }
    }

    /**
     * 执行登录流程
     */
    private void login(Context context, boolean isGame, boolean isAutoLogin) {
        // 是否需要呼起登录界面
        mIsGame = isGame;
        // 网络状态
        if (NetworkUtil.getInstance(context).checkNetworkState()) {
            // 执行登录任务流程
            new LoginTask(context, isAutoLogin).execute();
        }
    }

    /**
     * 跳转到登录界面
     */
    private void gotoLoginInterface(Context context, int status) {
        // 跳转到登录界面
        switch (status) {
            // Result comes from LoginManager via LoginTask; only LOGIN_SUCCESS finishes login
            // here, and every other value is routed by login type below.
            case Constant.LOGIN_SUCCESS:
                // 登录成功
                LogUtil.d("TAG", "Constant.LOGIN_SUCCESS");
                // Relies on getCurrentAccount being non-null after LOGIN_SUCCESS; an inactive
                // account goes to GameActivateActivity and this method does not call finishLogin
                // for it.
                if(getCurrentAccount(context).getActiveState() == false){
                    //账号未激活，跳转到账号激活界面进行激活

                    Intent intent = new Intent(context, GameActivateActivity.class);
                    // The extra is set to true even when the login started with isAutoLogin false,
                    // as switchAccount does.
                    intent.putExtra(Constant.EXTRA_IS_AUTO_LOGIN, true);
                    context.startActivity(intent);

                }else{

                    // 上传操作日志
                    PlatformLog.getInstance().uploadOperatorLog(context, "login");
                    // Code 1 takes the wifi lock, starts the floating window and tells the
                    // listener before getBindInfo is called, so the share methods may still see a
                    // null bind info and show lib_not_get_bind_info.
                    finishLogin(context, 1);

                    // 下载绑定信息
                    CorePlatform.getInstance().getBindInfo(context);
                }


                break;
            default:
                // Status 2 and 3 are acted on only for NORMAL_LOGIN; after doWanmeiLogin or
                // doEvdavanLogin, a later switchAccount that returns them only logs an error until a
                // loginForGame/loginForApp call resets the type.
                switch (getInstance().getPlatformLoginType()) {
                    case NORMAL_LOGIN:
                        switch (status) {
                            // Saved accounts exist: open the account picker; neither branch here
                            // calls finishLogin, so the listener is not told anything by this
                            // method.
                            case Constant.HAS_ACCOUNT_LIST:
                                // 切换到选择账号界面
                                LogUtil.d("TAG", "Constant.LOGIN_SUCCESS");
                                StartAccountActivity.show(context, StartAccountActivity.TAG_SELECT_ACCOUNT_FRAGMENT);
                                break;
                            // No saved account: open the registration start screen.
                            case Constant.NO_ACCOUNT:
                                // 跳转到账号注册主界面
                                LogUtil.d("TAG", "Constant.LOGIN_SUCCESS");
                                StartAccountActivity.show(context, StartAccountActivity.TAG_START_ACCOUNT_FRAGMENT);
                                break;
                            default:
                                LogUtil.e("TAG", "EvdavanPlatform.NORMAL_LOGIN.default");
                                break;
                        }
                        break;
                    default:
                        LogUtil.e("TAG", "platformLoginType.default platformLoginType = " + getInstance().getPlatformLoginType());
                        break;
                }

                break;
        }
    }

    /**
     * Null means nobody is logged in; payment, logout, startAccount and every share method check
     * for that first.
     */
    public Account getCurrentAccount(Context context) {
        // 返回当前账号
        return CorePlatform.getInstance().getCurrentAccount(context);
    }

    public short getPlatformLoginType() {
        // 返回当前登录类型
        return mPlatformLoginType;
    }

    /**
     * Shows the welcome dialog for the current account and, when its platform is -1, asks the
     * server through CheckRemindTask whether to open the temporary account tips; a null context
     * only logs and no current account does nothing.
     */
    public void checkGuestAccount(Context context) {
        // 获取最后登录账号
        if (context == null) {
            LogUtil.e(TAG, "context is null");
        } else {
            Account account = getCurrentAccount(context);
            if (account != null) {
                // The welcome dialog closes itself after five seconds.
                showDialog(context, account);
                // 游客提醒
                if (account.getPlatform() == -1) {
                    new CheckRemindTask(context, account).execute();
                }
            }
        }
    }

    /***********************************************************************************************************/

    public void startFloatView(Context context, FloatView.Direction direct, float y) {
        // 记录游戏当前Context
        mGameContext = context;
        // 启动悬浮窗口遮盖层
        FloatServiceManager.getInstance().startFloatService(context, direct, y);
    }

    /**
     * Remembers the context so getGameContext returns the one most recently passed to a
     * startFloatView overload.
     */
    public void startFloatView(Context context) {
        // 记录游戏当前Context
        mGameContext = context;
        // 启动悬浮窗口遮盖层
        FloatServiceManager.getInstance().startFloatService(context);
    }

    /**
     * Also called by the pay manager listener with isForceStopImmediate false whenever the payment
     * interface appears.
     */
    public void stopFloatView(Context context, boolean isForceStopImmediate) {
        // 关闭悬浮窗口遮盖层
        FloatServiceManager.getInstance().stopFloatService(context, isForceStopImmediate);
    }

    /**
     * Null until a startFloatView overload has run; stopFloatView does not clear it.
     */
    public Context getGameContext() {
        return mGameContext;
    }
    /*********************************************************************************************************/

    /**
     * 显示欢迎对话框，5秒后自动关闭
     */
    private void showDialog(Context context, Account account) {
        // new Handler() binds to the calling thread's looper, so this must run on a thread that
        // has one, normally the main thread.
        final Dialog dialog = DialogUtil.createWelcomeDialog(context, account.getNick());
        dialog.show();
        Handler handler = new Handler();
        // After 5 * 1000 ms the dialog is dismissed if still showing; any exception from dismiss
        // is swallowed so the delayed callback cannot crash the app.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (dialog != null){
                    if (dialog.isShowing()){
                            try{
                                dialog.dismiss();
                            }catch (Exception e){
                            }
                    }
                }
            }
        }, 5 * 1000);
    }

    /***************************ACCOUNT*************************/
    public void startAccountHome(Context context) {
        // 启动个人账户主页
        startAccount(context, HomeTabActivity.TAG_ACCOUNT_FRAGMENT, Constant.FORUM_SHOW_NORMAL);
    }

    /**
     * Same home screen as startAccountHome but on the community tab; startCustomerForum differs
     * only by passing FORUM_SHOW_CUSTOMER.
     */
    public void startAccountForum(Context context) {
        // 启动论坛界面
        startAccount(context, HomeTabActivity.TAG_COMMUNITY_FRAGMENT, Constant.FORUM_SHOW_NORMAL);
    }

    public void startCustomerForum(Context context) {
        // 启动论坛界面
        startAccount(context, HomeTabActivity.TAG_COMMUNITY_FRAGMENT, Constant.FORUM_SHOW_CUSTOMER);
    }

    /**
     * The listener receives CorePlatform's result code; changeAccountNickname works the same way.
     */
    public void changeAccountHeadPhoto(Context context, String path, OnAccountListener listener) {
        // 修改头像
        CorePlatform.getInstance().changeAccountHeadPhoto(context, path, listener);

    }

    public void changeAccountNickname(Context context, String nickname, OnAccountListener listener) {
        // 修改昵称
        CorePlatform.getInstance().changeAccountNickname(context, nickname, listener);

    }

    /***************************APP*************************/
    public void loginForApp(Context context, OnLoginListener listener) {
        // Defaults to auto login, like the game variant.
        loginForApp(context, listener, true);
    }

    /**
     * Same as loginForGame except login receives isGame false, which mIsGame keeps for later
     * switchAccount calls.
     */
    public void loginForApp(Context context, OnLoginListener listener, boolean isAutoLogin) {
        mPlatformLoginType = NORMAL_LOGIN;
        if (!mIsLogining) {
            mOnLoginListener = listener;
            if (!CorePlatform.getInstance().checkAppInfo(context)) {
                // 提示初始化失败
                Toast.makeText(context, Constant.getResString(context, "lib_init_app_error"),
                        Toast.LENGTH_LONG).show();
                // 退出登录
                finishLogin(context, 2);
            } else {
                // 开始登录
                login(context, false, isAutoLogin);
            }
        }
    }

    /**
     * Skips the mIsLogining and app info checks and opens LoginActivity directly, so no LoginTask
     * runs; the type stays until the next loginForGame or loginForApp.
     */
    public void doWanmeiLogin(Context context, OnLoginListener listener) {
        mPlatformLoginType = WANMEI_LOGIN_UNIQUE;
        mOnLoginListener = listener;
        LoginActivity.showWanmeiLoginActivity(context, LoginActivity.TAG_THIRD_LOGIN_FRAGMENT);

    }

    /**
     * Same as doWanmeiLogin but with EVDAVAN_LOGIN_UNIQUE and the local login fragment.
     */
    public void doEvdavanLogin(Context context, OnLoginListener listener) {
        mPlatformLoginType = EVDAVAN_LOGIN_UNIQUE;
        mOnLoginListener = listener;
        LoginActivity.showEvdavanLoginActivity(context, LoginActivity.TAG_LOCAL_LOGIN_FRAGMENT);
    }

    /***************************PAYMENT*************************/
    public void payment(EvdavanOrder order, final Context context, OnPayProcessListener listener) {
        // 获取账户信息
        Account account = getCurrentAccount(context);
        // 验证有效性
        if (account == null || CorePlatform.getInstance().getAppInfo(context) == null || order == null) {
            // Only a missing account gets a toast; missing app info or a null order just logs, and
            // in every one of these cases the listener is never called.
            if (account == null) {
                Toast.makeText(context, Constant.getResString(context, "lib_no_user_login"),
                        Toast.LENGTH_LONG).show();
            }
            LogUtil.e(TAG, "not login or no AppInfo or no EvdavanOrder");
            return;
        }
        // 保存监听接口
        mOnPayProcessListener = listener;
        // 支付调用
        getPayManager().toPay(context, order, account.getUserId(), account.getToken(), new PayManager.TokenCheckListener() {

            // A rejected token during payment restarts the app through CorePlatform instead of
            // reporting a pay result.
            @Override
            public void onTokenInvalid() {
                // 重启应用
                CorePlatform.getInstance().restart(context);
            }
        }, new PayManager.PayListener() {

            // The result goes through finishPay to mOnPayProcessListener; a later payment call
            // replaces that field, so only the latest caller is told.
            @Override
            public void onPayOrderResult(int resultCode) {
                // 结束支付;
                finishPay(resultCode);
            }
        });
    }

    private void finishPay(int resultCode) {
        // 结束支付
        if (mOnPayProcessListener != null) {
            mOnPayProcessListener.finishPayProcess(resultCode);
        } else {
            LogUtil.e(TAG, "OnPayProcessListener is null");
        }
    }

    /***************************LOGOUT*************************/
    public void logoutAccount(Context context) {
        // 退出登录
        Account account = getCurrentAccount(context);
        // 验证有效性
        if (account != null) {
            // 退出登录
            CorePlatform.getInstance().logoutAccount(context, account);
            // 结束登录流程
            finishLogin(context, 5);
        }
    }

    /***************************LOGIN*************************/
    public void finishLogin(final Context context, int resultCode) {
        // Codes take effect here: 1 success, 4 platform hidden, 5 logout as the log text says; 2
        // from missing app info and 3 from a cancelled auto login fall to the default and only
        // reach the listener.
        switch (resultCode) {
            case 1:
                LogUtil.d(TAG, "ResponseCode.PLATFORM_LOGIN_SUCCES");
                // 获取wifi锁
                NetworkUtil.getInstance(context).acquireWifiPowerLock();
                // 启动悬浮窗口遮盖层
                FloatServiceManager.getInstance().startFloatService(context);

                // 检查广西联通礼包领取状态
                CooperationManager.getInstance().checkGuangXiUnicomGiftGetState(context);
                break;
            // Code 4 restarts the floating window only while an account is logged in.
            case 4:
                LogUtil.d(TAG, "ResponseCode.PLATFORM_HIDDEN");
                // 验证账号
                if (getCurrentAccount(context) != null) {
                    // 启动悬浮窗口遮盖层
                    FloatServiceManager.getInstance().startFloatService(context);
                }
                break;
            case 5:
                LogUtil.d(TAG, "ResponseCode.PLATFORM_LOGOUT");
                // 释放wifi锁
                NetworkUtil.getInstance(context).releaseWifiPowerLock();
                // 关闭悬浮窗口遮盖层
                FloatServiceManager.getInstance().stopFloatService(context, false);
                break;
            default:
                LogUtil.d(TAG, "Default");
                break;
        }

        // Every code, including 4 from platformHidden and 5 from logoutAccount, is forwarded to
        // the current listener; with none set the result is only logged.
        if (mOnLoginListener != null) {
            mOnLoginListener.finishLoginProgress(resultCode);
        } else {
            LogUtil.e(TAG, "OnLoginListener is null");
        }
    }

    /***************************CHECK ACCOUNT*************************/
    /* NetWork 后台验证有效性 +Task */
    public void getValidAccount(Context context, OnValidAccountListener listener) {
        // 保存验证接口
        mOnValidAccountListener = listener;
        // app初始化错误
        if (!CorePlatform.getInstance().checkAppInfo(context)) {
            // 提示初始化失败
            Toast.makeText(context, Constant.getResString(context, "lib_init_app_error"), Toast.LENGTH_LONG).show();
            // 执行回调方法
            validAccount(null);
        } else {
            // 标识游戏
            mIsGame = false;
            // 开始任务
            new ValidAccountTask(context).execute();
        }
    }

    /**
     * 验证账号密码有效性 +Task
     */
    private class ValidAccountTask extends AsyncTask<Integer, Integer, Short> {
        private Context context;

        public ValidAccountTask(Context context) {
            this.context = context;
        }

        /**
         * Starts as LOGIN_FAIL, so no account, an empty token or a non-success response all end in
         * failure.
         */
        @Override
        protected Short doInBackground(Integer... params) {
            // 定义返回值
            short result = Constant.LOGIN_FAIL;
            // 获取当前登录账号
            Account currentAccount = DatabaseManager.getInstance(context).getCurrentLoginAccount();
            // 登录服务
            Downloader download = new Downloader(context);
            // 用户账号
            if (currentAccount != null && !StringUtil.isNullOrEmpty(currentAccount.getToken())) {
                // 验证token的有效性
                int resultCode = download.validateToken(currentAccount);
                // SUCCEED makes the account current in CorePlatform; CONNECTION_ERROR leaves the
                // token untouched so a network failure does not mark it bad; every other code
                // marks the token as erroneous through AccountManager.
                switch (resultCode) {
                    // 登陆成功
                    case HttpResponseCode.SUCCEED:
                        result = Constant.LOGIN_SUCCESS;
                        // 保存当前Account
                        CorePlatform.getInstance().setCurrentAccount(currentAccount);
                        break;
                    // 完整性效验失败，不标记token错误
                    case HttpResponseCode.CONNECTION_ERROR:
                        break;
                    default:
                        AccountManager.getInstance().setAccountTokenError(context, currentAccount);
                        break;
                }
            }
            return result;
        }

        /**
         * 登录结果处理
         */
        @Override
        protected void onPostExecute(Short result) {
            super.onPostExecute(result);
            // valid account
            switch (result) {
                // Success passes the account CorePlatform now holds, set in doInBackground; any
                // other result passes null.
                case Constant.LOGIN_SUCCESS:
                    // PASS
                    // 执行回调方法
                    validAccount(getCurrentAccount(context));
                    break;
                // INVALID
                default:
                    // 执行回调方法
                    validAccount(null);
                    break;

            }
        }
    }

    /**
     * 游客提示 +Task
     * The task runs when platform is -1; the tips screen opens only when checkRemindTip
     * returns true.
     */
    private class CheckRemindTask extends AsyncTask<Integer, Integer, Boolean> {
        private Context context;
        private Account account;

        public CheckRemindTask(Context context, Account account) {
            this.context = context;
            this.account = account;

        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // 登录服务
            Downloader download = new Downloader(context);
            // Runs off the main thread; true means onPostExecute opens
            // TemporaryAccountTipsActivity.
            return download.checkRemindTip(account);
        }

        /**
         * 提醒结果处理
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Intent selectAccountIntent = new Intent(context, TemporaryAccountTipsActivity.class);
                context.startActivity(selectAccountIntent);
            }
        }
    }

    /***************************Request*************************/
    public void switchAccount(Context context) {
        // 切换账号重新登录
        login(context, mIsGame, false);
    }

    /***************************START*************************/

    /**
     * 启动个人主页
     */
    private void startAccount(final Context context, final String fragmentTag, final String forumShowType) {
        // 验证账号登陆状态
        if (getCurrentAccount(context) == null) {
            // Login is checked before app info, so a logged-out user sees lib_no_user_login even
            // if init failed.
            Toast.makeText(context, Constant.getResString(context, "lib_no_user_login"), Toast.LENGTH_LONG).show();
        } else if (!CorePlatform.getInstance().checkAppInfo(context)) {// 验证app信息
            // 提示初始化失败
            Toast.makeText(context, Constant.getResString(context, "lib_init_app_error"), Toast.LENGTH_LONG).show();
        } else {
            // 跳转到个人中心
            Intent userCenterIntent = HomeTabActivity.getStartActivityIntent(context, fragmentTag);
            // forumShowType is FORUM_SHOW_NORMAL or FORUM_SHOW_CUSTOMER from the public callers
            // above.
            userCenterIntent.putExtra(Constant.EXTRA_FORUM_SHOW_TYPE, forumShowType);
            context.startActivity(userCenterIntent);
        }
    }

    /**
     * Uses EvdavanPayManager.getInstance directly rather than getPayManager, so it does not create
     * the lazily built pay manager.
     */
    public void initUnicomPayParams(String sSoftCode, String sKeys, String sCompany, String sGameName) {
        // 设置联通话费支付参数
        EvdavanPayManager.getInstance().setUnicomPayParams(sSoftCode, sKeys, sCompany, sGameName);

    }

    /**
     * 执行回调方法
     */
    private void validAccount(Account account) {
        // The listener saved by the latest getValidAccount call gets the account or null; a
        // missing listener is only logged.
        if (mOnValidAccountListener != null) {
            // 将远程账号数据返回
            mOnValidAccountListener.onValidAccount(account);
        } else {
            LogUtil.e(TAG, "OnValidAccountListener is null");
        }
    }

    /**
     * Also the target of the pay manager's onPlatformHidden, so the login listener receives code 4
     * each time the payment interface closes.
     */
    public void platformHidden(Context context) {
        LogUtil.v(TAG, "platformHidden");
        // 平台界面隐藏
        finishLogin(context, 4);
    }

    public boolean isFullScreen() {
        return CorePlatform.getInstance().isFullScreen();
    }

    /**
     * Passes a null bundle; the Weibo share methods pass a bundle with content and picture path
     * when binding first.
     */
    public void bindThirdParty(Context context, short type) {
        // 绑定第三方 将第三方作为登录处理
        CorePlatform.getInstance().bindThirdParty(context, type, null);
    }

    /**
     * Without a listener the result is dropped silently, unlike the login and pay callbacks, which
     * log.
     */
    public void finishShare(int resultCode) {
        if (mOnShareListener != null) {
            mOnShareListener.onShareCallBack(resultCode);
        }
    }

    /***************************
     * Share
     *********************************/
    public void openPickerToShare(final Context context, String title, String urlLinkTo, String content,
                                  String pictureLinkUrl, String localPicturePath) {
        // 跳转到分享选择界面
        Intent intent = ShareActivity.getIntent(context, ShareActivity.TAG_SHARE_METHOD_PICKER_FRAGMENT);
        intent.putExtra(Constant.EXTRA_SHARE_TITLE, title);
        intent.putExtra(Constant.EXTRA_SHARE_URL, urlLinkTo);
        intent.putExtra(Constant.EXTRA_SHARE_CONTENT, content);
        intent.putExtra(Constant.EXTRA_SHARE_PIC_URL, pictureLinkUrl);
        intent.putExtra(Constant.EXTRA_SHARE_PIC_PATH, localPicturePath);
        // SINGLE_TOP reuses ShareActivity when it is already on top instead of stacking a new
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }



    /**
     * The listener stays in mOnShareListener until another share call with a listener replaces it;
     * overloads without a listener leave the previous one in place.
     */
    public void openPickerToShare(final Context context,String title, String urlLinkTo, String content, String pictureLinkUrl,
                                  String localPicturePath, OnShareListener listener) {
        // 跳转到分享选择界面
        mOnShareListener = listener;
        openPickerToShare(context, title, urlLinkTo, content, pictureLinkUrl, localPicturePath);
    }




    /**
     * Checks in order: logged in, bind info present, then bound; an unbound account calls
     * bindThirdParty with type 2 and the share data in a bundle instead of opening the share
     * screen.
     */
    public void shareToSinaWeibo(Context context, String content, String localPicturePath) {
        // 获取账户信息
        Account account = getCurrentAccount(context);
        // 验证有效性
        if (account == null) {
            Toast.makeText(context, Constant.getResString(context, "lib_no_user_login"), Toast.LENGTH_LONG).show();
        } else if (account.getBindInfo() == null){
            // Bind info is requested only after a successful login in gotoLoginInterface, so it
            // can still be null.
            Toast.makeText(context, Constant.getResString(context, "lib_not_get_bind_info"), Toast.LENGTH_LONG).show();
        } else if (!account.getBindInfo().isSinaBind()) {
            Bundle bundle = new Bundle();
            bundle.putString(Constant.EXTRA_SHARE_CONTENT, content);
            bundle.putString(Constant.EXTRA_SHARE_PIC_PATH, localPicturePath);
            CorePlatform.getInstance().bindThirdParty(context, (short) 2, bundle);

        } else {
            // 跳转到新浪分享界面
            Intent intent = ShareActivity.getIntent(context, ShareActivity.TAG_SHARE_TO_WEIBO_FRAGMENT);
            intent.putExtra(Constant.EXTRA_SHARE_CONTENT, content);
            intent.putExtra(Constant.EXTRA_SHARE_PIC_PATH, localPicturePath);
            context.startActivity(intent);
        }
    }

    public void shareToSinaWeibo(Context context, String content, String localPicturePath, OnShareListener listener) {
        // 跳转到分享界面
        mOnShareListener = listener;
        shareToSinaWeibo(context, content, localPicturePath);
    }

    /**
     * Same order of checks as shareToSinaWeibo, but binding uses type 0 and the QQ Weibo share
     * fragment.
     */
    public void shareToQQWeibo(Context context, String content, String localPicturePath) {
        // 获取账户信息
        Account account = getCurrentAccount(context);
        // 验证有效性
        if (account == null) {
            Toast.makeText(context, Constant.getResString(context, "lib_no_user_login"), Toast.LENGTH_LONG).show();
        } else if (account.getBindInfo() == null){
            Toast.makeText(context, Constant.getResString(context, "lib_not_get_bind_info"), Toast.LENGTH_LONG).show();
        } else if (!account.getBindInfo().isQQBind()) {
            Bundle bundle = new Bundle();
            bundle.putString(Constant.EXTRA_SHARE_CONTENT, content);
            bundle.putString(Constant.EXTRA_SHARE_PIC_PATH, localPicturePath);
            CorePlatform.getInstance().bindThirdParty(context, (short) 0, bundle);
        } else {
            // 跳转到腾讯分享界面
            Intent intent = ShareActivity.getIntent(context, ShareActivity.TAG_SHARE_TO_QQ_WEIBO_FRAGMENT);
            intent.putExtra(Constant.EXTRA_SHARE_CONTENT, content);
            intent.putExtra(Constant.EXTRA_SHARE_PIC_PATH, localPicturePath);
            context.startActivity(intent);
        }
    }

    public void shareToQQWeibo(Context context, String content, String localPicturePath, OnShareListener listener) {
        // 跳转到分享界面
        mOnShareListener = listener;
        shareToQQWeibo(context, content, localPicturePath);
    }

    /**
     * QQ好友发微博
     */
    class ShareTaskWithQQWeibo extends AsyncTask<String, Integer, BaseResult> {

        private Context mContext;
        private String mContent;
        private String mPicPath;

        public ShareTaskWithQQWeibo(Context context, String content, String picPath) {
            mContext = context;
            mContent = content;
            mPicPath = picPath;
        }

        @Override
        protected BaseResult doInBackground(String... params) {
            Downloader downloader = new Downloader(mContext);
            // Posts in the background with the account current when the task runs.
            return downloader.shareWithQQWeibo(getCurrentAccount(mContext), mContent, mPicPath);
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Unlike shareToQQWeibo, a bound account posts directly through ShareTaskWithQQWeibo without a
     * screen, and an unbound one binds with type 0 but no share bundle.
     */
    public void shareWithQQ(Context context, String content, String picPath) {
        // 获取账户信息
        Account account = getCurrentAccount(context);
        // 验证有效性
        if (account == null) {
            Toast.makeText(context, Constant.getResString(context, "lib_no_user_login"), Toast.LENGTH_LONG).show();
        } else if (account.getBindInfo() == null){
            Toast.makeText(context, Constant.getResString(context, "lib_not_get_bind_info"), Toast.LENGTH_LONG).show();
        } else if (!account.getBindInfo().isQQBind()) {
            // 绑定QQ账号
            bindThirdParty(context, (short) 0);
        } else {
            // 网络状态
            if (NetworkUtil.getInstance(context).checkNetworkState()) {
                // 执行分享任务
                new ShareTaskWithQQWeibo(context, content, picPath).execute();
            }
        }
    }

    /**
     * Type 0 reaches sendUrl with true; shareToWeixinCommunity passes type 1, which reaches
     * sendUrl with false.
     */
    public void shareToWeixinFriend(Context context, String shareUrl, String title, String content, String iconUrl) {
        shareToWeixin(context, (short) 0, shareUrl, title, content, iconUrl);
    }

    public void shareToWeixinCommunity(Context context, String shareUrl, String title, String content, String iconUrl) {
        shareToWeixin(context, (short) 1, shareUrl, title, content, iconUrl);
    }

    /**
     * 分享到微信
     */
    private void shareToWeixin(Context context, short type, String url, String title, String digest, String iconUrl) {
        // 验证安装库
        if (!CorePlatform.getInstance().getWeixin().isWeixinAppInstalled()) {
            // 提示安装微信客户端
            Toast.makeText(context, Constant.getResString(context, "EvdavanPlatform_1"), Toast.LENGTH_LONG)
                    .show();
        } else if (NetworkUtil.getInstance(context).checkNetworkState()) {// 验证网络有效性
            // Only reached when the client is installed and the network check passes; any type
            // other than 0 or 1 is ignored.
            switch (type) {
                case 0:
                    CorePlatform.getInstance().getWeixin().sendUrl(url, title, digest, iconUrl, true);
                    break;
                case 1:
                    CorePlatform.getInstance().getWeixin().sendUrl(url, title, digest, iconUrl, false);
                    break;
            }

        }
    }

    public void chargeTrafficPacket(Context context) {
        // 联通流量包充值
        Intent intent = CooperationActivity.getIntent(context, CooperationActivity.TAG_UNICOM_TRAFFIC_PACKET_CHARGE_FRAGMENT);
        context.startActivity(intent);
    }

    /**
     * From this class the codes are 1 success, 2 app info missing, 3 auto login cancelled, 4
     * platform hidden and 5 logout, plus any code a caller passes to finishLogin.
     */
    public interface OnLoginListener {
        public void finishLoginProgress(int resultCode);
    }

    public interface OnValidAccountListener {
        public void onValidAccount(Account account);
    }

    /**
     * Receives the pay manager's resultCode unchanged through finishPay.
     */
    public interface OnPayProcessListener {
        public void finishPayProcess(int resultCode);
    }

    public interface OnAccountListener {
        public void onCallBack(int resultCode);
    }

    public interface OnShareListener {
        public void onShareCallBack(int resultCode);
    }

    /**
     * 登录拦截
     */
    private class LoginTask extends AsyncTask<Integer, Integer, Short> {

        /** 自动登录等待框 */
        private Dialog mDialog;
        private Context context;
        private boolean isAutoLogin;

        /**
         * mIsLogining is set in the constructor, before execute, so a loginForGame or loginForApp
         * call arriving in the meantime is ignored.
         */
        public LoginTask(Context context, boolean isAutoLogin) {
            this.context = context;
            this.isAutoLogin = isAutoLogin;
            mIsLogining = true;
        }

        /**
         * 开始登陆
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 自动登录提示
            if (isAutoLogin) {
                // 创建等待对话框
                if (mDialog == null) {
                    // The cancel click dismisses the dialog, cancels the task so onPostExecute
                    // does not run, clears mIsLogining itself and reports code 3.
                    mDialog = DialogUtil.createLoadingDialog(context, "正在自动登录...", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 关闭对话框
                            mDialog.dismiss();
                            LoginTask.this.cancel(true);
                            // 重置登陆标识
                            mIsLogining = false;
                            // 执行登陆返回
                            finishLogin(context, 3);
                        }
                    });
                }
                // 显示自动登录框
                if (mDialog != null && !mDialog.isShowing()) {
                    mDialog.show();
                }
            }
        }

        /**
         * 开始登陆
         */
        @Override
        protected Short doInBackground(Integer... params) {
            short result;
            // Auto login tries the saved account; otherwise LoginManager only checks the local
            // account list, and gotoLoginInterface routes the short result either way.
            if (isAutoLogin) {
                // 执行自动登陆
                result = LoginManager.getInstance().autoLogin(context);
            } else {
                // 手动登陆
                result = LoginManager.getInstance().checkLocalAccountList(context);
            }
            return result;
        }

        /**
         * 登录结果处理
         */
        @Override
        protected void onPostExecute(Short result) {
            // mIsLogining is cleared only after gotoLoginInterface has routed the result; a
            // cancelled task never gets here.
            super.onPostExecute(result);
            // 关闭自动登陆对话框
            if (isAutoLogin && mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // 跳转到对应的登录界面
            gotoLoginInterface(context, result);
            // 设置登陆标识
            mIsLogining = false;
        }

    }

}
