/*
 * Shows the user's nickname and the email or phone bound to the account. From this screen the user
 * can either start changing that binding or confirm a binding that has just finished. onInitData
 * reads the "account" and "bindEmailOrPhoneState" arguments. onInitView inflates the layout, maps
 * the annotated fields and then fills them in setViewDataAndAction. When the binding is not in its
 * finished state, the button runs SendAuthCodeTask, and on success it switches to the cancel-bind
 * auth screen with the same account.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

public class CancelBindFragment extends BaseFragment {

	@ViewMapping(str_ID = "lib_nickname", type = "id")
	private TextView mNickNameTextView;
	@ViewMapping(str_ID = "lib_bind_account", type = "id")
	private TextView mBindAccountTextView;
	@ViewMapping(str_ID = "lib_bind_tips", type = "id")
	private TextView mBindTipsTextView;
	
	@ViewMapping(str_ID = "lib_change_bind", type = "id")
	private Button mChangeBindBtn;
	
	@ViewMapping(str_ID = "bind_remind_info", type = "id")
	private TextView mBindInfoTextView;
	@ViewMapping(str_ID = "bind_remind_info_layout", type = "id")
	private View mBindInfoLayout;
	
	private String mBindAccount;
	
	/**
	 * True only when the arguments say so, as FragmentInitPassword does after a binding finishes;
	 * false when there are no arguments.
	 */
	private boolean isBindSuccess;
	
	private Account mAccount;
	@Override
	protected void onInitData() {
		setIsSameLayoutBetweenLandAndPort(false);
		// This may be null, in which case the nickname line is left unset.
		mAccount = mCorePlatform.getCurrentAccount(mContext);
		// Without arguments, mBindAccount stays null and the screen falls to its phone texts and
		// the change-binding state.
		if(getArguments()!=null){
			mBindAccount = getArguments().getString("account");
			isBindSuccess = getArguments().getBoolean("bindEmailOrPhoneState");
		}
		
	}

	@Override
	protected View onInitView(View rootView) {
		View layout = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_cancel_bind", "layout"), null);
		
		// Mapping must come before setViewDataAndAction, because that method uses every mapped
		// view.
		ViewMappingUtil.mapView(this, layout);

		setViewDataAndAction();
		
		return layout;
	}
	
	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		if (StringUtil.isEmail(mBindAccount)) {
			mTitleLeftTextView.setText(getResString("BindAuthFragment_1"));
		} else {
			mTitleLeftTextView.setText(getResString("BindAuthFragment_2"));
		}
	}
	
	private void setViewDataAndAction(){
		// In the finished state, the reminder is shown and a red confirm button simply closes the
		// activity.
		if (isBindSuccess) {
			mBindInfoLayout.setVisibility(View.VISIBLE);
			mChangeBindBtn.setBackgroundResource(getResDrawableId("lib_button_red_background"));
			mChangeBindBtn.setText(getResString("lib_confirm"));
			mChangeBindBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		} else {
			if (StringUtil.isEmail(mBindAccount)) {
				mChangeBindBtn.setText(getResString("lib_change_email"));
			} else {
				mChangeBindBtn.setText(getResString("lib_change_phone"));
			}
			mBindInfoLayout.setVisibility(View.GONE);
			mChangeBindBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The task starts only when the network check passes.
					if(NetworkUtil.getInstance(mContext).checkNetworkState()){
						new SendAuthCodeTask(mContext).execute();
					}
				}
			});
		}

		if (mAccount != null) {
			// The label and the nick are joined into HTML, so the nick shows in red. For example,
			// a nick of Bob becomes label："<font …>Bob</font>" before Html.fromHtml parses it.
			mNickNameTextView.setText(Html.fromHtml(String.format(getResString("lib_bind_account")+ "：<font color = '#d45c51'>%s</font>",mAccount.getNick())));
		}
		
		// The tips and label follow the same email-or-phone test as the button and the title.
		if (StringUtil.isEmail(mBindAccount)) {
			mBindAccountTextView.setText(Html.fromHtml(String.format(getResString("lib_bind_email") + "：<font color = '#d45c51'>%s</font>",mBindAccount)));
			mBindTipsTextView.setText(getResString("lib_bind_email_tips"));
		} else {
			mBindAccountTextView.setText(Html.fromHtml(String.format(getResString("lib_bind_phone")+ "：<font color = '#d45c51'>%s</font>",mBindAccount)));
			mBindTipsTextView.setText(getResString("lib_bind_phone_tips"));
		}
		
	}
	
	
	/**
	 * Sends a code to mBindAccount in the background. The string passed to the base class is its
	 * progress message.
	 */
	class SendAuthCodeTask extends BaseResultAsyncTask {
		public SendAuthCodeTask(Context context) {
			super(context, getResString("BindEmailFragment_3"));
		}

		@Override
		protected BaseResult<?> doInBackground(Object... args) {
		
			Downloader download = new Downloader(mContext);
			if (StringUtil.isEmail(mBindAccount)) {
				return download.sendEmailWithAccountInfo(mAccount, mBindAccount);
			} else {
				return download.sendPhoneCaptcha(mBindAccount);
			}
		}

		@Override
		protected void onSuccess(BaseResult<?> result) {
			Bundle bundle = new Bundle();
			bundle.putString("account", mBindAccount);
			// Forwards the bound account under "account" to the cancel-bind auth screen.
			switchFragment(BindActivity.TAG_CANCEL_BINDAUTH_FRAGMENT, bundle);
		}
	}
	
	/**
	 * The Back key finishes the activity directly, while goBack goes through
	 * BaseActivity.finishSelf.
	 */
	@Override
	public void onBackPressed() {
		mActivity.finish();
	}
	
	@Override
	protected void goBack() {
		((BaseActivity)mActivity).finishSelf();
	}
}
