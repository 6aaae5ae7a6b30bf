/*
 * Hosts the account start screens and shows one fragment chosen by tag: either the start screen or
 * the saved-account picker. The tag arrives as an intent extra, is kept across recreation through
 * the saved instance state, and is resolved to a fragment class by getFragmentClass. On a
 * RESULT_OK from a child screen it finishes itself and hides the platform UI. For login or
 * activation requests it also reports a finished login.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.ui.ActivityClearer;
import com.evdavan.sdk.ui.BaseActivity;

import java.util.List;

public class StartAccountActivity extends BaseActivity {

    public static final String TAG_START_ACCOUNT_FRAGMENT = "START_ACCOUNT_FRAGMENT";
    public static final String TAG_SELECT_ACCOUNT_FRAGMENT = "SELECT_ACCOUNT_FRAGMENT";

    private String mFragmentTag;

    @Override
    protected void onInitViews() {
        switchFragment(mFragmentTag, null);
    }

    @Override
    protected void onInitData(Intent intent) {
        mFragmentTag = intent.getStringExtra(EXTRA_FRAGMENT_TAG);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_FRAGMENT_TAG, mFragmentTag);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mFragmentTag = savedInstanceState.getString(EXTRA_FRAGMENT_TAG);
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP means an instance already on top receives the intent instead of a
     * new one being created.
     */
    public static void show(Context context, String fragmentTag) {
        Intent intent = new Intent(context, StartAccountActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_TAG, fragmentTag);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Clears every tracked activity first. It then opens the picker when at least one account is
     * stored, or the start screen when the list is null or empty.
     */
    public static void restore(Context context) {
        List<Account> accountList = DatabaseManager.getInstance(context).getAccountList();
        String tag;
        if (accountList != null && accountList.size() != 0) {
            tag = TAG_SELECT_ACCOUNT_FRAGMENT;
        } else {
            tag = TAG_START_ACCOUNT_FRAGMENT;
        }
        ActivityClearer.getInstance().clearAll();
        Intent intent = new Intent(context, StartAccountActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_TAG, tag);
        context.startActivity(intent);
    }

    @Override
    public void finishSelf() {
        super.finishSelf();
        EvdavanPlatform.getInstance().platformHidden(mContext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored. finishSelf runs before finishLogin, so the platform is
        // hidden before login completion is reported.
        if (resultCode == Activity.RESULT_OK) {
            finishSelf();
            if (requestCode == Constant.REQUEST_CODE_LIB_LOGIN || requestCode == Constant.REQUEST_CODE_ACTIVE_GAME) {
                EvdavanPlatform.getInstance().finishLogin(mContext, 1);
            }
        }
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass(String tag) {
        // An unknown tag yields null.
        Class<? extends Fragment> clazz = null;
        if (TAG_START_ACCOUNT_FRAGMENT.equals(tag)) {
            clazz = StartAccountFragment.class;
        } else if (TAG_SELECT_ACCOUNT_FRAGMENT.equals(tag)) {
            clazz = SelectAccountFragment.class;
        }
        return clazz;
    }

}
