package com.evdavan.sdk.ui.setting;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * Lets the user change the current account's nickname. onInitData caches the account and its nick,
 * and onInitView fills the field from that cache. Confirm requires both the network and an
 * account. An unchanged nick just goes back. Any other nick goes to changeAccountNickname, and the
 * screen goes back only when the callback reports code 0.
 */
public class ModifyNickFragment extends BaseFragment {

	@ViewMapping(str_ID = "lib_nick", type = "id")
	private EditText mNickEditText;
	
	@ViewMapping(str_ID = "lib_confirm", type = "id")
	private Button mConfirmButton;

	private Account mAccount;
	
	private int mUserId;
	
	private String mNick;

	@Override
	protected void onInitData() {
		mAccount = mCorePlatform.getCurrentAccount(mContext);
		if(mAccount!=null){
			mUserId = mAccount.getUserId();
			mNick = mAccount.getNick();
		}
	}

	@Override
	protected View onInitView(View rootView) {
		View layout = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_modifynick", "layout"), null);
		ViewMappingUtil.mapView(this, layout);
		if (!TextUtils.isEmpty(mNick)) {
			mNickEditText.setText(mNick);
			// Puts the cursor after the last character of the prefilled nick.
			mNickEditText.setSelection(mNick.length());
		}
		mConfirmButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(NetworkUtil.getInstance(mContext).checkNetworkState()){
					// With no current account, the confirm button does nothing.
					if(mAccount!=null){
						final String nickName = mNickEditText.getText().toString().trim();
						// The comparison uses the trimmed input, so "Bob " against an account nick
						// of "Bob" goes back without sending a request.
						if(nickName.equals(mAccount.getNick())){
							goBack();
						}else{
							mCorePlatform.changeAccountNickname(mContext, nickName, new EvdavanPlatform.OnAccountListener(){

								@Override
								public void onCallBack(int code) {
									switch(code){
									// Only code 0 closes the screen. Any other code leaves the
									// input in place.
									case 0:
										goBack();
										break;
									}
								}});
						}

					}
				}
			}
		});
		return layout;
	}
	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLeftTextView.setText(getResString("ModifyNickFragment_1"));
	}
}
