/*
 * Lets the user pick a previously stored account and log in with it. onInitData creates the popup
 * and selects the last logged-in account. onInitView inflates the layout, binds the annotated
 * views and wires the clicks. Each onResume reloads the account list from the database and creates
 * or refreshes the adapter behind the popup. Picking a list row replaces mAccount and redraws the
 * selected box. The login button runs LoginTask, which either calls loginSuccess or sends the user
 * to a login screen chosen by the account's platform code.
 */
package com.evdavan.sdk.ui.login;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.LoginManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.LayoutUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.List;

/**
 * 选择已注册账户的Fragment
 *
 */
public class SelectAccountFragment extends BaseStartFragment {

    /**
     * The annotated view fields are bound from the inflated layout by ViewMappingUtil.mapView in
     * onInitView, matched by their str_ID names, and stay null until that call.
     */
    @ViewMapping(str_ID = "lib_select_account", type = "id")
    private ImageView mSelectAccountImageView;
    @ViewMapping(str_ID = "lib_selected_account_layout", type = "id")
    private View mSelectedAccountLayout;
    @ViewMapping(str_ID = "lib_local_login", type = "id")
    protected TextView mLocalLogin;
    @ViewMapping(str_ID = "lib_platform_tip", type = "id")
    private ImageView mPlatformImageView;
    @ViewMapping(str_ID = "lib_select_account_layout", type = "id")
    private View mSelectAccountLayout;
    @ViewMapping(str_ID = "lib_login_layout", type = "id")
    private View mLoginLayout;
    // 选择已有账户的列表框对象
    protected HiddenPopUp mSelectAccountPopupWindow;
    // 与弹出框相关，设置参照点
    @ViewMapping(str_ID = "lib_popup_window_anchor", type = "id")
    private View mAnchor;
    @ViewMapping(str_ID = "lib_name", type = "id")
    private TextView mNicknameTextView;
    // 登录的账户
    private Account mAccount;
    // 账户列表
    private List<Account> mAccountsList;
    /**
     * Created once in initMyAccounts; later refreshes only hand it new data, so the delete
     * listener is attached a single time.
     */
    private AccountAdapter mAccountsAdapter;

    /**
     * Logs in with the selected account on a background thread behind a cancellable loading
     * dialog; it reads the mAccount field at each step rather than keeping its own copy.
     */
    private class LoginTask extends AsyncTask<Integer, Integer, Short> {

        private Dialog mDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built once per task; its cancel button dismisses it and cancels the
            // task, and a cancelled AsyncTask runs onCancelled instead of onPostExecute.
            if (mDialog == null) {
                mDialog = DialogUtil.createLoadingDialog(mContext, mAccount
                        .getNick()
                        + getResString("SelectAccountFragment_2"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        cancel(true);
                    }
                });
            }
            if (mDialog != null && !mDialog.isShowing()) {
                mDialog.show();
            }
        }

        @Override
        protected Short doInBackground(Integer... params) {
            // The short status returned here is compared against Constant.LOGIN_SUCCESS in
            // onPostExecute.
            return LoginManager.getInstance().selectAccountToLogin(mContext,
                    mAccount);
        }

        @Override
        protected void onPostExecute(Short result) {
            super.onPostExecute(result);
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (result.shortValue() == Constant.LOGIN_SUCCESS) {
                loginSuccess();
            } else {
                // On failure, code 0 reopens the local login screen prefilled with the user name,
                // code -1 only shows a toast, and any other code opens the third-party login
                // fragment for that platform.
                if (mAccount.getPlatform() == 0) {
                    // 本地账户登录
                    LoginActivity.showLoginActivityWithAccountName(mContext,
                            LoginActivity.TAG_LOCAL_LOGIN_FRAGMENT,
                            mAccount.getPlatform(), mAccount.getUserName());
                } else if (mAccount.getPlatform() == -1) {
                    ToastManager.makeToast(mContext, getResString("SelectAccountFragment_3"));
                } else {
                    LoginActivity.showLoginActivity(mContext,
                            LoginActivity.TAG_THIRD_LOGIN_FRAGMENT, mAccount
                            .getPlatform());
                }
            }
        }

    }

    @Override
    protected void onInitData() {
        // Landscape and portrait use different layouts for this screen.
        setIsSameLayoutBetweenLandAndPort(false);
        mSelectAccountPopupWindow = new HiddenPopUp(mContext);
        // This can be null when no account has logged in before; setSelectAccountViewData and the
        // login click both handle that case.
        mAccount = AccountManager.getInstance().getLastLoginAccount(mContext);
    }

    @Override
    protected View onInitView(View rootView) {
        setBackgroundTransparent();

        View layout = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_select_account", "layout"), null);

        // Must run before setViewDataAndAction, which dereferences the mapped view fields.
        ViewMappingUtil.mapView(this, layout, REFLECT_LAYER);

        setViewDataAndAction();

        return layout;
    }

    private void setViewDataAndAction() {
        setSelectAccountViewData();
        initLoginAction();
        // The popup gets its list layout and listeners here; its adapter is attached later, from
        // onResume through initMyAccounts.
        initPopupWindow();

        // 点击已选账户框弹出列表框
        mSelectedAccountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOrHidePopWindow();
            }
        });

        mSelectAccountLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOrHidePopWindow();
            }
        });

        mLoginLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mAccount is null when no last account existed or when the selected one was
                // deleted, so a toast replaces the login attempt.
                if (mAccount == null) {
                    ToastManager.makeToast(mContext, getResString("SelectAccountFragment_1"));
                } else {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        new LoginTask().execute();
                    }
                }
            }
        });

        mLocalLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Code 0 is the same platform code that LoginTask sends to the local login screen.
                loginOtherPlatform((short) 0);
            }
        });
    }

    /**
     * With no account, only the nickname is cleared and the platform icon keeps its previous
     * image.
     */
    private void setSelectAccountViewData() {
        if (mAccount != null) {
            setPlatformBackground(mAccount.getPlatform());
            mNicknameTextView.setText(mAccount.getNick());
        } else {
            mNicknameTextView.setText("");
        }
    }

    private void initPopupWindow() {
        mSelectAccountPopupWindow.setListView(getResId("lib_listview_select_account", "layout"));
        mSelectAccountPopupWindow.setBackground(getResId(
                "lib_select_account_pop_window_background", "drawable"));
        mSelectAccountPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes mAccountsList, so a row click is ignored before onResume has
                // loaded a list.
                if (mAccountsList != null) {
                    mAccount = mAccountsList.get(position);
                    setSelectAccountViewData();
                    mSelectAccountPopupWindow.hidePopupWindow();
                }
            }
        });
        mSelectAccountPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clears the height set in showOrHidePopWindow, so the next opening gets a fixed
                // height only if the list still has four or more accounts.
                mSelectAccountPopupWindow.setPopupWindowHeight(0);
            }
        });
    }

    /**
     * Maps a platform code to its tip icon; -1 and 0 share one image, and unknown codes leave the
     * current image in place.
     */
    public void setPlatformBackground(short platform) {
        switch (platform) {
            case -1:
            case 0:
                mPlatformImageView.setImageResource(getResId("lib_platform_tip_173",
                        "drawable"));
                break;
            case 1:
                mPlatformImageView.setImageResource(getResId("lib_platform_tip_qq",
                        "drawable"));
                break;
            case 2:
                mPlatformImageView.setImageResource(getResId("lib_platform_tip_sina",
                        "drawable"));
                break;
            case 3:
                mPlatformImageView.setImageResource(getResId("lib_platform_tip_pwrd",
                        "drawable"));
                break;
            default:
                break;
        }
    }

    /**
     * Nothing happens with an empty or missing list. Width is the selected box's width plus 4 dip.
     * At four or more accounts the height is capped at four 50-dip rows, e.g. 200 dip, which is
     * 400 px at a density of 2.
     */
    private void showOrHidePopWindow() {
        if (mAccountsList != null && mAccountsList.size() > 0) {
            mSelectAccountPopupWindow.setPopupWindowWidth(mSelectedAccountLayout
                    .getWidth() + LayoutUtil.GetPixelByDIP(mContext, 4));
            if (mAccountsList != null && mAccountsList.size() >= 4) {
                mSelectAccountPopupWindow.setPopupWindowHeight(LayoutUtil
                        .GetPixelByDIP(mContext, 50) * 4);
            }
            mSelectAccountPopupWindow
                    .showAndHideInMiddle(mAnchor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so accounts added elsewhere appear; a null result leaves the
        // old list and adapter as they were.
        List<Account> result = DatabaseManager.getInstance(mContext)
                .getAccountList();
        if (result != null) {
            // After the first load, the same list object is refilled in place instead of being
            // replaced.
            if (mAccountsList == null)
                mAccountsList = result;
            else {
                mAccountsList.clear();
                mAccountsList.addAll(result);
            }
            initMyAccounts();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup's size was taken from the old layout, so it is hidden when the configuration
        // changes.
        if (mSelectAccountPopupWindow != null
                && mSelectAccountPopupWindow.isShowing()) {
            mSelectAccountPopupWindow.hidePopupWindow();
        }
    }

    /**
     * The first call creates the adapter with its delete listener and attaches it to the popup;
     * later calls only pass the refreshed list.
     */
    private void initMyAccounts() {
        if (mAccountsAdapter == null) {
            mAccountsAdapter = new AccountAdapter(mContext, mAccountsList);
            mAccountsAdapter
                    .setOnItemDeleteListener(new AccountAdapter.OnItemAccountDeleteListener() {

                        @Override
                        public void onItemAccountDelete(Account account) {
                            // Accounts are matched by user id. Deleting the selected one resets
                            // the icon to code 0, clears the nickname and nulls mAccount, so the
                            // login button shows a toast instead.
                            if (mAccount != null) {
                                if (mAccount.getUserId() == account.getUserId()) {
                                    setPlatformBackground((short) 0);
                                    mNicknameTextView.setText("");
                                    mAccount = null;
                                }
                            }
                            // With accounts left, the popup is laid out again for the new count;
                            // the second call runs only when the popup is not showing after the
                            // first.
                            if (mAccountsList != null && mAccountsList.size() != 0) {
                                showOrHidePopWindow();
                                boolean isShowing = mSelectAccountPopupWindow
                                        .isShowing();
                                if (!isShowing)
                                    showOrHidePopWindow();
                            } else {
                                // No accounts remain, so the popup closes and the screen switches
                                // to the start-account fragment.
                                mSelectAccountPopupWindow.hidePopupWindow();
                                switchFragment(StartAccountActivity.TAG_START_ACCOUNT_FRAGMENT, null);
                            }
                        }
                    });
            mSelectAccountPopupWindow.setAdapter(mAccountsAdapter);
        } else {
            mAccountsAdapter.setAdapterData(mAccountsList);
        }
    }

}
