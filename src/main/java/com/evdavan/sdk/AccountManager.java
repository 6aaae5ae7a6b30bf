/*
 * Keeps one shared instance that links the current account held by CorePlatform to the records
 * kept by DatabaseManager, and passes change events to two lists of observers. Nickname and avatar
 * changes run as background tasks that send their request through Downloader. On success a task
 * updates the database, sets the account as current on CorePlatform, notifies account observers
 * and reports 0 to the caller's listener; every failure reports 1. checkNickName checks a new name
 * locally and shows a toast for each rejection. The observer lists have no locking.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AvatarUploadResult;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AccountManager {

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final AccountManager INSTANCE = new AccountManager();

    /**
     * Notification order is registration order; entries are non-null and distinct by equals.
     */
    private List<AccountDataUpdateObserver> accountObservers = new ArrayList<AccountDataUpdateObserver>();
    private List<NewMessageStateUpdateObserver> newMessageObservers = new ArrayList<NewMessageStateUpdateObserver>();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    private AccountManager() {

    }

    public void updateAccount(Context context, Account libAccount) {
        // The flag is set before the account goes to CorePlatform and the database, so both the
        // in-memory account and the stored copy carry it.
        libAccount.setIsCurrentLoginAccount((short) 1);
        CorePlatform.getInstance().setCurrentAccount(libAccount);
        DatabaseManager.getInstance(context).updateAccount(libAccount);
    }

    public void setAccountTokenError(Context context, Account account) {
        if (account != null) {
            // The token is cleared on the passed object itself, so the caller's instance changes
            // too; a null account does nothing.
            account.setToken("");
            Account currentAccount = DatabaseManager.getInstance(context).getCurrentLoginAccount();
            // CorePlatform's current account is replaced only when the stored current login has
            // the same user id; a token error on another saved account changes only the database.
            if (currentAccount != null && account.getUserId() == currentAccount.getUserId()) {
                CorePlatform.getInstance().setCurrentAccount(account);
            }
            DatabaseManager.getInstance(context).setTokenError(account);
        }
    }

    public void clearTempAccount(Context context, Account account) {
        // The account must be non-null; only its user id is passed on.
        DatabaseManager.getInstance(context).deleteTempAccount(account.getUserId());
    }

    public Account getLastLoginAccount(Context context) {
        return DatabaseManager.getInstance(context).getLastLoginAccount();
    }

    /*
	*                    Observer
	*/

    public interface AccountDataUpdateObserver {
        public void onAccountDataUpdate(Account libAccount);
    }

    public void registerAccountObserver(AccountDataUpdateObserver observer) {
        if (observer != null) {
            // Null is ignored and an observer equal to one already listed is not added again, so
            // each is called once per notification.
            if (!accountObservers.contains(observer)) {
                accountObservers.add(observer);
            }
        }
    }

    public void unRegisterAccountObserver(AccountDataUpdateObserver observer) {
        if (observer != null) {
            if (accountObservers.contains(observer)) {
                accountObservers.remove(observer);
            }
        }
    }

    /**
     * Observers run on the calling thread in registration order; registering or unregistering from
     * inside a callback changes the ArrayList mid-loop, and its iterator throws
     * ConcurrentModificationException.
     */
    public void notifyAccountObserversUpdate(Account account) {
        for (AccountDataUpdateObserver observer : accountObservers) {
            observer.onAccountDataUpdate(account);
        }
    }

    public interface NewMessageStateUpdateObserver {
        public void onNewMessageStateUpdate();
    }

    /**
     * Same rules as the account list: null is ignored and duplicates are skipped.
     */
    public void registerNewMessageObserver(NewMessageStateUpdateObserver observer) {
        if (observer != null) {
            if (!newMessageObservers.contains(observer)) {
                newMessageObservers.add(observer);
            }
        }
    }

    public void unRegisterNewMessageObserver(NewMessageStateUpdateObserver observer) {
        if (observer != null) {
            if (newMessageObservers.contains(observer)) {
                newMessageObservers.remove(observer);
            }
        }
    }

    public void notifyNewMessageObserversUpdate() {
        for (NewMessageStateUpdateObserver observer : newMessageObservers) {
            observer.onNewMessageStateUpdate();
        }
    }

    /*
    **              更改昵称
     */
    /*昵称检验*/
    public boolean checkNickName(Context context, String nickNewName, String nickOldName) {
        // True only when the name is non-empty, differs from the old name (case-sensitive), and is
        // 4 to 16 bytes in GBK.
        boolean isGoodNickName = false;
        if (StringUtil.isNullOrEmpty(nickNewName)) {
            ToastManager.makeToast(context, "昵称不能为空！");
        } else if (nickNewName.equals(nickOldName)) {
            ToastManager.makeToast(context, "请修改昵称！");
        } else {
            isGoodNickName = true;
            try {
                // In GBK a Chinese character takes 2 bytes and an ASCII character 1, so "abc" (3
                // bytes) and nine Chinese characters (18 bytes) fail, while "abcd" or two Chinese
                // characters (4 bytes each) pass.
                if (nickNewName.getBytes("GBK").length < 4 || nickNewName.getBytes("GBK").length > 16) {
                    ToastManager.makeToast(context, "昵称的长度必须为4-16个字符！");
                    isGoodNickName = false;
                }
            } catch (UnsupportedEncodingException e) {
                // If GBK is unsupported the flag stays true, so the name is accepted without the
                // length check.
                e.printStackTrace();
            }
        }
        return isGoodNickName;
    }

    /**
     * Sends a nickname change; the task does no validation of its own, so checkNickName is the
     * local check.
     */
    public static class UpdateNicknameTask extends BaseResultAsyncTask {
        private String mNickname;
        private Account mAccount;

        private Context mContext;
        private EvdavanPlatform.OnAccountListener mOnAccountListener;

        public UpdateNicknameTask(Context context, String nickNewName, Account account, EvdavanPlatform.OnAccountListener onAccountListener) {
            super(context, "正在修改昵称...");
            mContext = context;
            mNickname = nickNewName;
            mAccount = account;
            mOnAccountListener = onAccountListener;

            // With no account the task cancels itself at once, because doInBackground reads the
            // user id and token from mAccount.
            if (mAccount == null) {
                cancel(true);
            }
        }

        @Override
        protected BaseResult<?> doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            return download.updateNickName(mAccount.getUserId(), mNickname, mAccount.getToken());
        }

        @Override
        protected void onSuccess(BaseResult<?> result) {
            ToastManager.makeToast(mContext, "昵称修改成功！");
            DatabaseManager.getInstance(mContext).updateNickName(mAccount.getUserId(), mNickname);
            if (mAccount != null) {
                mAccount.setNick(mNickname);
                CorePlatform.getInstance().setCurrentAccount(mAccount);
                CorePlatform.getInstance().setForumCookieInvalid(mContext);
                AccountManager.getInstance().notifyAccountObserversUpdate(mAccount);
                // 0 tells the listener the change succeeded; every failure path passes 1 instead.
                finishAccountListener(0);
            } else {
                finishAccountListener(1);
            }
        }

        @Override
        protected void onFail(BaseResult<?> result) {
            finishAccountListener(1);
        }

        /**
         * A null listener is allowed, and the result code is then dropped.
         */
        private void finishAccountListener(int errorCode){
            if (mOnAccountListener != null) {
                mOnAccountListener.onCallBack(errorCode);
            }
        }
    }

    /*
    *              上传头像
     */
    public static class UploadHeadPhotoTask extends BaseResultAsyncTask {
        private String mAvatarPath;
        private Account mAccount;
        private EvdavanPlatform.OnAccountListener mOnAccountListener;

        private Context mContext;

        public UploadHeadPhotoTask(Context context, String tempFilePath, Account account, EvdavanPlatform.OnAccountListener onAccountListener) {
            super(context, "正在上传头像...");
            mContext = context;
            mAccount = account;
            mAvatarPath = tempFilePath;
            mOnAccountListener = onAccountListener;

            // Same guard as UpdateNicknameTask: with no account the task is cancelled at once.
            if (mAccount == null) {
                cancel(true);
            }
        }

        protected BaseResult<?> doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            // The local file path is kept in mAvatarPath because onSuccess renames that file after
            // upload.
            return download.uploadAvatar(mAccount, mAvatarPath);
        }

        protected void onSuccess(BaseResult<?> result) {
            AvatarUploadResult avatarUploadResult = (AvatarUploadResult) result;
            // Reports 1 when the server gives no avatar value or FileManager.modifyFileName
            // returns false; because || stops at the first true test, the rename is tried only
            // when a value exists.
            if (StringUtil.isNullOrEmpty(avatarUploadResult.getAvatar()) || !FileManager.modifyFileName(mAvatarPath, avatarUploadResult.getAvatar())) {
                finishAccountListener(1);
            } else {
                if (mAccount != null) {
                    // The database, the account object and CorePlatform all get the same avatar
                    // value before observers are notified.
                    DatabaseManager.getInstance(mContext).updateAvatar(mAccount.getUserId(), avatarUploadResult.getAvatar());
                    mAccount.setAvatar(avatarUploadResult.getAvatar());
                    CorePlatform.getInstance().setCurrentAccount(mAccount);
                    AccountManager.getInstance().notifyAccountObserversUpdate(mAccount);
                    ToastManager.makeToast(mContext, "头像上传成功！");
                    finishAccountListener(0);
                } else {
                    finishAccountListener(1);
                }
            }
        }

        protected void onFail(BaseResult<?> result) {
            // A generic toast appears only when the result exists but has no message; a null
            // result or one with a message gets no toast here, and the listener still receives 1.
            if (result != null && TextUtils.isEmpty(result.getMsg())) {
                ToastManager.makeToast(mContext, "头像上传失败，请稍后再试！");
            }
            finishAccountListener(1);
        }

        private void finishAccountListener(int errorCode){
            if (mOnAccountListener != null) {
                mOnAccountListener.onCallBack(errorCode);
            }
        }
    }

}
