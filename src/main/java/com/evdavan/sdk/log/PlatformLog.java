/*
 * Collects device, app and network details into one shared LogParams and sends operation,
 * SDK-start and error logs through Downloader on AsyncTask background threads. A single
 * process-wide instance owns that LogParams. The fixed parts (version, ids, model, screen) are
 * read once. IP, network kind, carrier and phone number are read again before each upload that
 * sends them. getLogInfo builds from the Context that initLoginInfo stores, so initLoginInfo
 * should run first. Error text is gzip-compressed and then Base64-encoded before it is sent.
 */
package com.evdavan.sdk.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.util.DeviceUtil;
import com.evdavan.sdk.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class PlatformLog {

    /**
     * Action names given to uploadOperatorLog and handed unchanged to
     * Downloader.uploadOperatorAction.
     */
    public static final String ACTION_REG = "reg";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_EXIT = "exit";
    public static final String ACTION_START = "start";

    /**
     * Null until initLogInfo first succeeds; after that the same object is updated in place,
     * including from the upload tasks' background threads.
     */
    private LogParams mLogInfo;
    private static final PlatformLog INSTANCE = new PlatformLog();

    /**
     * Set by initLoginInfo and read by getLogInfo; the upload tasks use the Context passed to them
     * instead.
     */
    private Context mContext;

    private PlatformLog() {

    }

    public static PlatformLog getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化登录时的信息
     */
    public void initLoginInfo(Context context) {
        mContext = context;
        // Builds only once; later calls just replace the stored Context and leave the existing
        // values until the next refresh.
        if(mLogInfo == null) {
            try {
                initLogInfo(mContext);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void initLogInfo(Context context) throws PackageManager.NameNotFoundException {
        // If the package lookup throws, mLogInfo is not yet assigned, so it stays null and callers
        // only print the exception.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        mLogInfo = new LogParams();
        mLogInfo.setAppVersion(packageInfo.versionName);
        mLogInfo.setDeviceId(DeviceUtil.getDeviceId(context));
        mLogInfo.setSubscriberId(DeviceUtil.getSubscriberId(context));
        mLogInfo.setMac(DeviceUtil.getMac(context));
        mLogInfo.setExtid(DeviceUtil.getAndroidId(context));
        mLogInfo.setDeviceModel(android.os.Build.MODEL);
        mLogInfo.setDeviceSys(android.os.Build.VERSION.RELEASE);
        mLogInfo.setBreakout(0);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080 by 1920 pixel display gives "1080X1920".
        mLogInfo.setPPI(metrics.widthPixels+"X"+metrics.heightPixels);
        // Fills the network-dependent fields at once, so a new object is complete before the first
        // upload.
        setLogInfo(context);
    }

    private void setLogInfo(Context context) {
        // Wi-Fi is tested first and mobile only if that fails. Any other type, including no
        // connection, clears the IP and records "other".
        if(NetworkUtil.getInstance(context).getNetworkType() == NetworkUtil.NETWORK_WIFI) {
            mLogInfo.setIp(NetworkUtil.getWifiIp(context));
            mLogInfo.setNetwork("wifi");
        } else if(NetworkUtil.getInstance(context).getNetworkType() == NetworkUtil.NETWORK_MOBILE) {
            mLogInfo.setIp(NetworkUtil.getLocalIpAddress());
            mLogInfo.setNetwork("cell");
        } else {
            mLogInfo.setIp(null);
            mLogInfo.setNetwork("other");
        }
        mLogInfo.setDeviceCarrier(DeviceUtil.getDeviceCarrier(context));
        String phoneNum = DeviceUtil.getPhoneNum(context);
        // A null number leaves any earlier number in place instead of clearing it.
        if(phoneNum != null) {
            mLogInfo.setPhoneNum(phoneNum);
        }
    }

    public void uploadOperatorLog(Context context, String action) {
        // Passes a null Account, for actions logged without a signed-in user.
        uploadOperatorLog(context, action, null);
    }

    public void uploadOperatorLog(Context context, String action, Account account) {
        // Each call starts a new AsyncTask, so this returns at once with no result and the upload
        // runs off the calling thread.
        new UploadOperatorTask(context, action, account).execute();
    }

    public void uploadSdkStartLog(Context context) {
        new UploadSdkInitLogTask(context).execute();
    }

    /**
     * 提交错误日志
     */
    public void uploadErrorLog(Context context, String errorInfo) {
        uploadErrorLog(context, errorInfo, null);
    }

    public void uploadErrorLog(Context context, String errorInfo, Account account) {
        new UploadErrorLogTask(context, errorInfo, account).execute();
    }

    public LogParams getLogInfo() {
        // Uses mContext, so it needs initLoginInfo first. If the package lookup fails, this
        // returns null.
        if(mLogInfo == null) {
            try {
                initLogInfo(mContext);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // An existing object is refreshed on every call, so each read queries the network
            // type, carrier and phone number again.
            setLogInfo(mContext);
        }
        return mLogInfo;
    }

    private class UploadOperatorTask extends AsyncTask<Void, Integer, Void> {

        private Context mContext;
        private String mAction;
        private Account mAccount;

        public UploadOperatorTask(Context context, String action, Account account) {
            mContext = context;
            mAction = action;
            mAccount = account;
        }

        @Override
        protected Void doInBackground(Void... params) {
            uploadOperationLog(mContext, mAction, mAccount);
            return null;
        }

        private void uploadOperationLog(Context context, String action, Account account) {
            try {
                // Same build-or-refresh step as getLogInfo, but with the task's own Context, so
                // this works even before initLoginInfo. A NameNotFoundException skips the upload.
                if(mLogInfo == null) {
                    initLogInfo(mContext);
                } else {
                    setLogInfo(mContext);
                }
                Downloader downloader = new Downloader(context);
                downloader.uploadOperatorAction(mLogInfo, action, account);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    private class UploadSdkInitLogTask extends AsyncTask<Void, Integer, Void> {

        private Context mContext;

        public UploadSdkInitLogTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only the Context is handed over here; no LogParams is built or refreshed for this
            // log.
            Downloader downloader = new Downloader(mContext);
            downloader.uploadSdkInitLog();
            return null;
        }
    }

    private class UploadErrorLogTask extends AsyncTask<Integer, Integer, Integer> {

        private Context mContext;
        private String mErrorInfo;
        private Account mAccount;

        public UploadErrorLogTask(Context context, String errorInfo, Account account) {
            mContext = context;
            mErrorInfo = errorInfo;
            mAccount = account;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                if(mLogInfo == null) {
                    initLogInfo(mContext);
                } else {
                    setLogInfo(mContext);
                }
                Downloader downloader = new Downloader(mContext);
                // A null or empty message becomes "", because compressToByte returns null for it.
                String errorInfo = base64AndGzipStr(mErrorInfo);
                downloader.uploadErrorLog(mLogInfo, errorInfo, mAccount);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Always returns null, so nothing is reported back to the caller.
            return null;
        }

        private String base64AndGzipStr(String value) {
            byte[] result = compressToByte(value);
            if(result == null) {
                return "";
            }
            // Base64.DEFAULT wraps long output, so the encoded text can contain newline
            // characters.
            byte[] baseResult = Base64.encode(result, Base64.DEFAULT);
            return new String(baseResult);
        }

        private byte[] compressToByte(String value) {
            byte[] result = null;
            if(TextUtils.isEmpty(value)) {
                return result;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                GZIPOutputStream gos = new GZIPOutputStream(bos);
                gos.write(value.getBytes("utf-8"));
                // Closing the gzip stream writes its trailer, so toByteArray must come after close
                // or the compressed data would be cut short.
                gos.close();
                result = bos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

    }

}
