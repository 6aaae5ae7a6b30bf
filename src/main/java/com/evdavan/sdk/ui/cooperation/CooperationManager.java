/*
 * Decides whether to open the gift page for the current account and opens it.
 * checkGuangXiUnicomGiftGetState goes on only for a logged-in account on the matching channel
 * whose stored preference still allows the alert. The task then asks the server in the background
 * and, on success, starts CooperationActivity with the URL taken from the result, while failures
 * show nothing.
 */
package com.evdavan.sdk.ui.cooperation;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.StandardBaseResultAsyncTask;

public class CooperationManager {
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static CooperationManager sInstance = new CooperationManager();

    private CooperationManager() {

    }

    public static CooperationManager getInstance() {
        return sInstance;
    }

    public void checkGuangXiUnicomGiftGetState(Context context) {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        int channelId = CorePlatform.getInstance().getChannelId(context);
        if (account == null || channelId != Constant.GUANG_XI_CHANNEL_ID) {
            return;
        }
        // The same per-user flag is turned off when the user ticks the box in the gift page's back
        // dialog.
        boolean canAlert = PreferencesManager.getInstance().isGuangxiUincomCanAlert(context, account.getUserId());
        if (canAlert) {
            new CheckGuangXiUnicomGiftGetTask(context, account).execute();
        }
    }

    private class CheckGuangXiUnicomGiftGetTask extends StandardBaseResultAsyncTask {
        private Context mContext;
        private Account mAccount;

        public CheckGuangXiUnicomGiftGetTask(Context context, Account account) {
            super(context, "", false);
            this.mContext = context;
            this.mAccount = account;
        }

        @Override
        protected StandardBaseResult<?> doInBackground(Object... params) {
            Downloader downloader = new Downloader(mContext);
            return downloader.checkUnicomGiftGetState(mAccount);
        }

        @Override
        protected void onSuccess(StandardBaseResult<?> result) {
            // The result payload is cast to String and used as the page URL.
            CooperationActivity.showGuangXiUnicomGiftGetPage(mContext, (String) result.getResult());
        }

        @Override
        protected void showErrorToast(StandardBaseResult<?> result) {

        }
    }
}
