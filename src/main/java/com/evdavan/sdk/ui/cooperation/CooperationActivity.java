/*
 * Hosts one of two web-page fragments, picked by a tag string carried in the starting intent.
 * onInitData takes the tag, keeping the traffic charge page when the extra is missing or empty,
 * and for the gift page copies its URL into the bundle that onInitViews hands to switchFragment.
 * getFragmentClass turns the tag into a fragment class, and closing the activity also tells the
 * platform it is hidden.
 */
package com.evdavan.sdk.ui.cooperation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.BaseActivity;

public class CooperationActivity extends BaseActivity {
    public static final String TAG_UNICOM_TRAFFIC_PACKET_CHARGE_FRAGMENT = "UNICOM_TRAFFIC_PACKET_CHARGE_FRAGMENT";
    /**
     * The tag equals the gift fragment's simple class name, so renaming that class changes the
     * tag.
     */
    public static final String TAG_GUANGXI_UNICOM_GIFT_GET_FRAGMENT = GuangXiUnicomGiftGetFragment.class.getSimpleName();
    private String mFirstFragmentTag = TAG_UNICOM_TRAFFIC_PACKET_CHARGE_FRAGMENT;
    private Bundle mFragmentBundle = new Bundle();

    @Override
    protected void onInitData(Intent intent) {
        final String fragmentTag = intent.getStringExtra(EXTRA_FRAGMENT_TAG);
        if (!TextUtils.isEmpty(fragmentTag)) {
            mFirstFragmentTag = fragmentTag;
        }
        setFragmentBundle(intent);
    }

    private void setFragmentBundle(Intent intent) {
        // Reads mFirstFragmentTag, so it must run after the tag has been taken from the intent.
        if (TAG_GUANGXI_UNICOM_GIFT_GET_FRAGMENT.equals(mFirstFragmentTag)) {
            mFragmentBundle.putString(GuangXiUnicomGiftGetFragment.EXTRA_URL, intent.getStringExtra(GuangXiUnicomGiftGetFragment.EXTRA_URL));
        }
    }

    @Override
    protected void onInitViews() {
        switchFragment(mFirstFragmentTag, mFragmentBundle);
    }


    @Override
    public void finishSelf() {
        super.finishSelf();
        EvdavanPlatform.getInstance().platformHidden(mContext);
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass(String fragmentTag) {
        // Stays null for any tag other than the two known ones.
        Class<? extends Fragment> clazz = null;
        if (TAG_UNICOM_TRAFFIC_PACKET_CHARGE_FRAGMENT.equals(fragmentTag)) {
            clazz = UnicomTrafficPacketChargeFragment.class;
        }
        if (TAG_GUANGXI_UNICOM_GIFT_GET_FRAGMENT.equals(fragmentTag)) {
            clazz = GuangXiUnicomGiftGetFragment.class;
        }
        return clazz;
    }

    public static Intent getIntent(Context context, String fragmentTag) {
        Intent intent = new Intent(context, CooperationActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_TAG, fragmentTag);
        return intent;
    }

    /**
     * Puts both the tag and the URL in the intent; setFragmentBundle later copies the URL into the
     * fragment's arguments.
     */
    public static void showGuangXiUnicomGiftGetPage(Context context, String giftGetUrl) {
        Intent intent = getIntent(context, TAG_GUANGXI_UNICOM_GIFT_GET_FRAGMENT);
        intent.putExtra(GuangXiUnicomGiftGetFragment.EXTRA_URL, giftGetUrl);
        context.startActivity(intent);
    }
}
