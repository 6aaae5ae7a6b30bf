/*
 * Lets the user write a private message to one or more users and send it. onInitData loads any
 * saved draft and an optional target name from the arguments. onInitView then fills the two
 * fields, preferring the draft, and wires the send button. Sending checks the input and the
 * network, then PublishMessageTask posts in the background; on success it clears the draft,
 * records the recipients with the platform and goes back with a refresh flag. Backing out with
 * text in either field shows a dialog that saves that text as a draft.
 */
package com.evdavan.sdk.ui.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.PreferencesManager;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Draft;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

public class PublishNewMessageFragment extends BaseFragment {

	@ViewMapping(str_ID = "send_to_user", type = "id")
	private EditText mSendToUserEditText;

	@ViewMapping(str_ID = "send_content", type = "id")
	private EditText mSendContentEditText;

	@ViewMapping(str_ID = "send_confirm", type = "id")
	private TextView mSendConfirmTextView;
	
	private String mToUserName;

	private Draft mDraft;

	@Override
	protected void onInitData() {
		// The draft is read before onInitView runs, since initViewDataAndAction decides from it
		// what to show.
		mDraft = PreferencesManager.getInstance().getDraftManager().getDraft(mContext);
		if (getArguments() != null) {
			mToUserName = getArguments().getString("forumUserName");
		}
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLeftTextView.setText(getResString("PublishNewMessageFragment_1"));
	}

	@Override
	protected View onInitView(View rootView) {
		View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_publish_new_message"), null);
		ViewMappingUtil.mapView(this, v);
		initViewDataAndAction();
		return v;
	}
	
	@Override
	public void onBackPressed() {
		// Values are trimmed, so fields holding only spaces count as empty and the screen closes
		// without a prompt.
		final String sendToUsers = mSendToUserEditText.getText().toString().trim();
		final String sendContent = mSendContentEditText.getText().toString().trim();
		if (TextUtils.isEmpty(sendToUsers) && TextUtils.isEmpty(sendContent)) {
			super.onBackPressed();
		} else {
			showAlertDialog(getResString("PublishNewMessageFragment_2"), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goBack();
					// The trimmed text is kept as the draft, and only when the dialog's button is
					// clicked.
					PreferencesManager.getInstance().getDraftManager().setDraft(mContext, sendToUsers, sendContent);
				}
			});
		}
	}

	private void initViewDataAndAction() {
		if (mDraft != null) {
			mSendToUserEditText.setText(mDraft.getTargetUser());
			mSendContentEditText.setText(mDraft.getContent());
		} else if (!TextUtils.isEmpty(mToUserName)) {
			mSendToUserEditText.setText(mToUserName);
			mSendToUserEditText.setSelection(mToUserName.length());
		}

		mSendConfirmTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sendToUsers = mSendToUserEditText.getText().toString().trim();
				String sendContent = mSendContentEditText.getText().toString().trim();				
				
				if (TextUtils.isEmpty(sendToUsers) || TextUtils.isEmpty(sendContent)) {
					ToastManager.makeToast(mContext, getResString("PublishNewMessageFragment_3"));
				} else {
                    // The limit counts characters of the trimmed text, so 1000 passes and 1001
                    // shows the length message.
                    if (sendContent.length() > 1000) {
                        ToastManager.makeToast(mContext, getResString("PublishNewMessageFragment_length_limit"));
                    } else if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        // The task starts only when checkNetworkState returns true, and each tap
                        // that passes these checks starts a new task.
                        new PublishMessageTask(sendToUsers, sendContent).execute();
                    }
                }
			}
		});
	}

	class PublishMessageTask extends BaseForumResultAsyncTask {
		
		private String mSendToUsers;
		private String mSendContent;
		
		public PublishMessageTask(String sendToUsers, String sendContent) {
			super(PublishNewMessageFragment.this.mContext, getResString("PublishNewMessageFragment_4"));
			mSendToUsers = sendToUsers;
			mSendContent = sendContent;
		}

		@Override
		protected ForumResult doInBackground(Object... params) {
			Downloader d = new Downloader(PublishNewMessageFragment.this.mContext);
			return d.publishMessage(mSendToUsers, mSendContent);
		}

		@Override
		protected void onSuccess(ForumResult result) {
			// The draft is cleared only if one was loaded when the fragment started.
			if (mDraft != null) {
				PreferencesManager.getInstance().getDraftManager().clearDraft(PublishNewMessageFragment.this.mContext);
			}
			ToastManager.makeToast(PublishNewMessageFragment.this.mContext, getResString("PublishNewMessageFragment_5"));
			Bundle data = new Bundle();
			// SessionListFragment, which opens this screen, reads this flag in onFragmentResult to
			// reload its list.
			data.putBoolean("refresh", true);
			// Recipients may be separated by commas or semicolons, so "u1;u2,u3" adds three names.
			mCorePlatform.addNickname(mSendToUsers.split(",|;"));
			goBack(data);
		}

		@Override
		protected void onFail(ForumResult result) {

		}
	}
}
