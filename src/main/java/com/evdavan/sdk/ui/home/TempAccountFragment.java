/*
 * Shows the account screen for a temporary account and lets the user either log out or upgrade the
 * account. onInitData loads the current account; onInitView then inflates the layout, fills the
 * @ViewMapping fields, shows the nickname and wires the click handlers. The phone and e-mail
 * upgrades open RegisterActivity for a result through the host activity. The three third-party
 * buttons go through LoginActivity.toCompleteAccount. onActivityResult switches to the account-tab
 * fragment when a bind or a third-party upgrade reports success.
 */
package com.evdavan.sdk.ui.home;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.RegisterActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.util.ViewMappingUtil;

public class TempAccountFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_delete_main_layout", type = "id")
    private View mDeleteMainLayout;
    @ViewMapping(str_ID = "lib_account_username", type = "id")
    private TextView mNameTextView;
    @ViewMapping(str_ID = "lib_acount_exit", type = "id")
    private Button mExitBtn;

    @ViewMapping(str_ID = "lib_perfect_by_phone", type = "id")
    private ImageButton mPerfectByPhoneBtn;
    @ViewMapping(str_ID = "lib_perfect_by_email", type = "id")
    private ImageButton mPerfectByEmailBtn;
    @ViewMapping(str_ID = "lib_perfect_by_sina", type = "id")
    private ImageButton mPerfectBySinaBtn;
    @ViewMapping(str_ID = "lib_perfect_by_qq", type = "id")
    private ImageButton mPerfectByQQBtn;
    @ViewMapping(str_ID = "lib_perfect_by_pwrd", type = "id")
    private ImageButton mPerfectByPWRDBtn;

    /**
     * Read once in onInitData and may be null; in that case the name field keeps whatever text the
     * layout gives it.
     */
    private Account mAccount;

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        mAccount = mCorePlatform.getCurrentAccount(mContext);
    }

    @Override
    protected View onInitView(View rootView) {
        // Inflated with a null parent, so the root's layout params are not resolved against a
        // container.
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_temp_account"), null);
        // Must run before the setText below and before setViewActions, because it fills the
        // annotated view fields that those lines dereference.
        ViewMappingUtil.mapView(this, view);
        if(mAccount != null) {
            mNameTextView.setText(mAccount.getNick());
        }
        setViewActions();
        return view;
    }

    private void setViewActions() {
        // Tapping the outer layout acts the same as the back key.
        mDeleteMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out first, then restores the start-account screen and closes the host
                // activity, so the next screen opens after the session is dropped.
                EvdavanPlatform.getInstance().logoutAccount(mContext);
                StartAccountActivity.restore(mContext);
                getActivity().finish();
            }
        });


        mPerfectByPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrade the temporary account by binding a phone number (request code 5)
                Intent intent = RegisterActivity.getUpdateTempAccountIntent(mContext, RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE, Constant.UPDATE_THROUGH_PHONE);
                // This is started from the activity rather than the fragment, so the result
                // arrives at the activity's onActivityResult. It reaches this fragment only if the
                // activity forwards it.
                getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_LIB_BIND_PHONE);
            }
        });

        mPerfectByEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrade the temporary account by binding an e-mail address (request code 4)
                Intent intent = RegisterActivity.getUpdateTempAccountIntent(mContext, RegisterActivity.TYPE_TEMP_ACCOUNT_UPDATE, Constant.UPDATE_THROUGH_EMAIL);
                getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_LIB_BIND_EMAIL);
            }
        });

        mPerfectBySinaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Sina, QQ and PWRD buttons differ only in the short value they pass along
                // with the third-party login fragment tag.
                LoginActivity.toCompleteAccount(mContext, LoginActivity.TAG_THIRD_LOGIN_FRAGMENT, (short) 2);
            }
        });

        mPerfectByQQBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.toCompleteAccount(mContext, LoginActivity.TAG_THIRD_LOGIN_FRAGMENT, (short) 1);
            }
        });

        mPerfectByPWRDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.toCompleteAccount(mContext, LoginActivity.TAG_THIRD_LOGIN_FRAGMENT, (short) 3);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen is replaced only when the result code is the success code for the same kind
        // of request. Any other pairing leaves the screen as it is.
        if(resultCode == Constant.RESULT_CODE_BIND_EMAIL_OR_PHONE_SUCCESS &&
                (requestCode == Constant.REQUEST_CODE_LIB_BIND_PHONE ||
                requestCode == Constant.REQUEST_CODE_LIB_BIND_EMAIL)) {
            switchFragment(HomeTabActivity.TAG_ACCOUNT_FRAGMENT, null);
        }

        // The third-party buttons start LoginActivity.toCompleteAccount, which asks for a result
        // with request code 3; result code 2 from it also leads to the account screen.
        if(resultCode == Constant.RESULT_CODE_LIB_UPDATE_BY_THIRD_PARTY_SUCCESS
                && requestCode == Constant.REQUEST_CODE_LIB_UPDATE_BY_THIRD_PARTY) {
            switchFragment(HomeTabActivity.TAG_ACCOUNT_FRAGMENT, null);
        }
        // Runs in every case, after any switch, so the base class still sees each result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
