/*
 * Hosts one of three fragments picked by a tag extra: onInitData reads the extras, copies into
 * mBundle the ones that tag needs and starts the slide-in animation, and onInitViews switches to
 * the fragment with that bundle. Two families of launchers exist: showLoginActivity,
 * showLoginActivityWithAccountName and toCompleteAccount start this activity for result with
 * request codes, while showWanmeiLoginActivity and showEvdavanLoginActivity clear other activities
 * through ActivityClearer and start it plainly with a unique-login flag. In the unique modes
 * onActivityResult closes this activity on any RESULT_OK and calls finishLogin for register or
 * activation results; otherwise the base class handles results. The fragment tag is also kept
 * across saved instance state.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.ActivityClearer;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.ui.setting.WebViewBindThirdPartyFragment;

public class LoginActivity extends BaseActivity {

    public static final String TAG_LOCAL_LOGIN_FRAGMENT = "LOCAL_LOGIN_FRAGMENT";
    public static final String TAG_THIRD_LOGIN_FRAGMENT = "THIRD_LOGIN_FRAGMENT";
    public static final String TAG_BIND_THIRD_PARTY_FRAGMENT = "WEBVIEW_BIND_THIRD_PARTY_FRAGMENT";

    private static final String TAG = LoginActivity.class.getSimpleName();

    private String mFragmentTag;

    /**
     * Read with a default of -1 when the extra is missing, and passed to both startAnim and
     * stopAnim.
     */
    private short mPlatform;
    private boolean mIsWanmeiLoginUnique;
    private boolean mIsEvdavanLoginUnique;
    private Bundle mBundle;

    private short DEFAULT_PLATFORM_VALUE = -1;
    public LoginActivity(){
        // Created once per instance; setFragmentBundle fills it and onInitViews hands it to
        // switchFragment.
        mBundle = new Bundle();
    }
    
    @Override
    protected void onInitData(Intent intent) {
        mFragmentTag = intent.getStringExtra(EXTRA_FRAGMENT_TAG);
        mPlatform = intent.getShortExtra("platform", DEFAULT_PLATFORM_VALUE);
        mIsWanmeiLoginUnique = intent.getBooleanExtra("isWanmeiLoginUnique", false);
        mIsEvdavanLoginUnique = intent.getBooleanExtra("isEvdavanLoginUnique", false);
        setFragmentBundle(intent);
        startAnim(mPlatform);
    }
    private void setFragmentBundle(Intent intent){
    	//老虎和平台登陆共同参数 begin
    	if(TAG_LOCAL_LOGIN_FRAGMENT.equals(mFragmentTag) || TAG_THIRD_LOGIN_FRAGMENT.equals(mFragmentTag)) {
        	mBundle.putShort("platform", mPlatform);
        	mBundle.putString("account", intent.getStringExtra("account"));
            mBundle.putString("action_type", intent.getStringExtra("action_type"));
        }
    	//老虎和平台登陆共同参数 end
    	if(TAG_THIRD_LOGIN_FRAGMENT.equals(mFragmentTag)){
    		mBundle.putBoolean("isWanmeiLoginUnique", mIsWanmeiLoginUnique);
    	}
    	//老虎平台登陆独有参数begin
    	if(TAG_LOCAL_LOGIN_FRAGMENT.equals(mFragmentTag)){
    		mBundle.putBoolean("isEvdavanLoginUnique", mIsEvdavanLoginUnique);
    	}
    	
    	if (TAG_BIND_THIRD_PARTY_FRAGMENT.equals(mFragmentTag)) {
            // The bind type falls back to 2 when the caller supplied none.
            mBundle.putShort("extra_bind_type", intent.getShortExtra("extra_bind_type", (short) 2));
            mBundle.putParcelable("extra_share_info",  intent.getParcelableExtra("extra_share_info"));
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
        // Reads back the tag under the key written in onSaveInstanceState.
        mFragmentTag = savedInstanceState.getString("fragmentTag");
    }

    
    public static Intent getIntent(Context context, String fragmentTag, short platform) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_TAG, fragmentTag);
        intent.putExtra("platform", platform);
        return intent;
    }

    public static void showLoginActivityWithAccountName(Context context, String fragmentTag, short platform, String accountName) {
        Intent intent = getIntent(context, fragmentTag, platform);
        intent.putExtra("account", accountName);
        ((Activity)context).startActivityForResult(intent, Constant.REQUEST_CODE_LIB_LOGIN);
    }
    public static void showLoginActivity(Context context, String fragmentTag, short platform) {
        Intent intent = getIntent(context, fragmentTag, platform);
        ((Activity)context).startActivityForResult(intent, Constant.REQUEST_CODE_LIB_LOGIN);
    }
    /**
     * Platform 0, which showEvdavanLoginActivity passes, opens with no slide. Every other value,
     * including the -1 default and the 3 from showWanmeiLoginActivity, slides up.
     */
    public void startAnim(Short platform) {
        if(platform.shortValue() != 0) {
        	checkOverridePendingTransition(getResId("lib_slide_up_in", "anim"), 0);
        }
    }
    public void stopAnim(Short platform) {
    	// Same rule as startAnim: platform 0 closes without a slide, every other value slides
    	// down.
    	if(platform.shortValue() != 0) {
    		checkOverridePendingTransition(getResId("lib_slide_down_out", "anim"), 0);
    	}
    }
    @Override
    protected Class<? extends Fragment> getFragmentClass(String tag) {
        // An unknown tag returns null; the three tags are distinct strings, so at most one branch
        // sets clazz.
        Class<? extends Fragment> clazz = null;
        if (TAG_LOCAL_LOGIN_FRAGMENT.equals(tag)) {
            clazz = LocalLoginFragment.class;
        }

        if (TAG_THIRD_LOGIN_FRAGMENT.equals(tag)) {
            clazz = FragmentThirdLoginOrComplete.class;
        }

        if (TAG_BIND_THIRD_PARTY_FRAGMENT.equals(tag)){
            clazz = WebViewBindThirdPartyFragment.class;
        }

        return clazz;
    }
    
    public static void showWanmeiLoginActivity(Context context,String tag) {
    	// Other activities are cleared first, and the plain startActivity means no result goes
    	// back to the caller; completion in this mode is reported through finishLogin instead.
    	ActivityClearer.getInstance().clearAll();
        Intent intent = getIntent(context, tag, (short) 3);
        intent.putExtra("isWanmeiLoginUnique", true);
        context.startActivity(intent);
    }

    public static void showEvdavanLoginActivity(Context context, String tag){
        ActivityClearer.getInstance().clearAll();
        Intent intent = getIntent(context, tag, (short) 0);
        intent.putExtra("isEvdavanLoginUnique", true);
        context.startActivity(intent);
    }

    public static void toCompleteAccount(Context context, String tag, short platform) {
        Intent intent = getIntent(context, tag, platform);
        // The "account_type_complete" action reaches a fragment only for the local or third login
        // tags, since setFragmentBundle copies action_type just for those.
        intent.putExtra("action_type", "account_type_complete");
        ((Activity) context).startActivityForResult(intent, Constant.REQUEST_CODE_LIB_UPDATE_BY_THIRD_PARTY);
    }

    @Override
    public void finishSelf() {
        super.finishSelf();
        // stopAnim runs after the base finishSelf so the slide-down transition applies to this
        // closing.
        stopAnim(mPlatform);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In the unique modes the base class handler is never called, for any request code or
        // result code.
        if(mIsWanmeiLoginUnique || mIsEvdavanLoginUnique){
            if(resultCode == Activity.RESULT_OK){
            	// Every RESULT_OK closes this activity here; for example an activation returning
            	// RESULT_OK under REQUEST_CODE_ACTIVE_GAME leads to finishSelf and then
            	// finishLogin, while other request codes only close.
            	finishSelf();
            	//激活界面主动关闭页面，通知平台可以关闭登录界面
            	if(requestCode == Constant.REQUEST_CODE_LIB_REGISTER || requestCode == Constant.REQUEST_CODE_ACTIVE_GAME){
                    EvdavanPlatform.getInstance().finishLogin(mContext, 1);
            	} 

            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
