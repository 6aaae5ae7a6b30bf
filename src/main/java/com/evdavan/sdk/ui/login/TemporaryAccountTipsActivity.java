/*
 * Single-fragment activity that always shows the temporary-account tips fragment; getFragmentClass
 * maps its one tag and returns null for any other.
 */
package com.evdavan.sdk.ui.login;

import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseActivity;

public class TemporaryAccountTipsActivity extends BaseActivity {

    public static final String TAG_TEMPORARY_ACCOUNT_TIPS_FRAGMENT = "TEMPORARY_ACCOUNT_TIPS_FRAGMENT";

    @Override
    protected void onInitViews() {
        switchFragment(TAG_TEMPORARY_ACCOUNT_TIPS_FRAGMENT, null);
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass(String tag) {
        Class<? extends Fragment> clazz = null;
        if (TAG_TEMPORARY_ACCOUNT_TIPS_FRAGMENT.equals(tag)) {
            clazz = TemporaryAccountTipsFragment.class;
        }
        return clazz;
    }

}
