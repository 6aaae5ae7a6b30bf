/*
 * Hosts one of three message screens, chosen by a tag string that getIntent puts in the launching
 * Intent. onInitData reads that tag and, for the publish screen only, copies the forum user name
 * into the bundle. onInitViews then hands that bundle and the tag to switchFragment.
 * getFragmentClass turns the tag back into a fragment class, and the tag is written to and read
 * from saved instance state.
 */
package com.evdavan.sdk.ui.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseActivity;

public class MessageActivity extends BaseActivity {

    private static final String TAG                                  = "MessageActivity";

    final public static String  TAG_SESSION_LIST_FRAGMENT            = SessionListFragment.class.getSimpleName();

    final public static String  TAG_MESSAGE_DETAIL_FRAGMENT          = MessageDetailFragment.class.getSimpleName();

    final public static String  TAG_PUBLISH_NEW_MESSAGE_FRAGMENT     = PublishNewMessageFragment.class.getSimpleName();

    private Bundle mBundle = new Bundle();

    /**
     * Starts as the session list tag, but onInitData replaces it with whatever the Intent carries.
     */
    private String mFragmentTag = TAG_SESSION_LIST_FRAGMENT;
    
    @Override
    protected void onInitData(Intent data) {
        super.onInitData(data);
        mFragmentTag = data.getStringExtra("fragmentTag");
        setFragmentBundle(data);
    }
    
    private void setFragmentBundle(Intent data) {
        // Only the publish screen needs an argument; the other two start from an empty bundle.
        if (TAG_PUBLISH_NEW_MESSAGE_FRAGMENT.equals(mFragmentTag)) {
            mBundle.putString("forumUserName",
                    data.getStringExtra("forumUserName"));
        }
    }

    @Override
    protected void onInitViews() {
        switchFragment(mFragmentTag, mBundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTag", mFragmentTag);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mFragmentTag = savedInstanceState.getString("fragmentTag");
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass(String tag) {
        // An unmatched tag, including null, leaves clazz null.
        Class<? extends Fragment> clazz = null;
        if (TAG_SESSION_LIST_FRAGMENT.equals(tag)) {
            clazz = SessionListFragment.class;
        }
        if (TAG_MESSAGE_DETAIL_FRAGMENT.equals(tag)) {
            clazz = MessageDetailFragment.class;
        }
        if (TAG_PUBLISH_NEW_MESSAGE_FRAGMENT.equals(tag)) {
            clazz = PublishNewMessageFragment.class;
        }
        return clazz;
    }
    
    /**
     * Callers pass one of the TAG_ constants; for the publish screen they must also add a
     * forumUserName extra.
     */
    public static Intent getIntent(Context context, String fragmentTag) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra("fragmentTag", fragmentTag);
        
        return intent;
    }
}
