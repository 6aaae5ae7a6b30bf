/*
 * Lets the user edit the share text and post it, with the local picture path from the arguments,
 * to QQ weibo through Downloader. onInitData reads the arguments, and onInitView inflates the form
 * into mContentView and wires it in setViewDataAndAction. The publish button starts
 * ShareToQQWeiboTask, which reports the outcome to EvdavanPlatform.finishShare.
 */
package com.evdavan.sdk.ui.share;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultAsyncTask;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

public class ShareToQQWeiboFragment extends BaseFragment {
	/**
	 * The character limit, checked both by the live counter and again when publishing.
	 */
	public static final int MAX_NUM = 140;

	@ViewMapping(str_ID = "lib_content", type = "id")
	private EditText mShareContentEditText;
	@ViewMapping(str_ID = "lib_remind", type = "id")
	private TextView mRemindTextView;
	@ViewMapping(str_ID = "lib_publish", type = "id")
	private Button mPublishButton;

	private String mShareContent;
	private String mShareLocalPicPath;

	@Override
	protected void onInitData() {
		if (getArguments() != null) {
			mShareContent = getArguments().getString("share_content");
			mShareLocalPicPath = getArguments().getString("share_pic_path");
		}
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		// Always shows the title bar, whatever value of isShowTitle the caller passed.
		super.onInitTitle(true);

		mTitleLeftTextView.setText(getResString("ShareToWeiboFragment_qq_weibo"));
	}

	@Override
	protected View onInitView(View rootView) {
		mContentView.removeAllViews();

		// Reuses the weibo form layout; attaching it into the cleared mContentView is what puts it
		// on screen.
		View layout = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_share_to_weibo"), mContentView, true);
		ViewMappingUtil.mapView(this, layout);

		setViewDataAndAction();

		return null;
	}

	@Override
	public void onBackPressed() {
		finishSelf();
	}

	private void setViewDataAndAction() {
		mRemindTextView.setVisibility(View.INVISIBLE);

		mShareContentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows how far over the limit the text is; for example, 145 characters give "-5".
				// At 140 or fewer the counter is hidden.
				if (s.length() > MAX_NUM) {
					mRemindTextView.setVisibility(View.VISIBLE);
					mRemindTextView.setText("-" + (s.length() - MAX_NUM));
				} else {
					mRemindTextView.setVisibility(View.INVISIBLE);
					mRemindTextView.setText("");
				}
			}
		});

		mPublishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(mShareContentEditText.getText())) {
					ToastManager.makeToast(mContext, getResString("ShareToWeiboFragment_2"));
					return;
				}

				if (mShareContentEditText.getText().length() > MAX_NUM) {
					ToastManager.makeToast(mContext, getResString("ShareToWeiboFragment_5"));
					return;
				}

				new ShareToQQWeiboTask().execute();
			}
		});
		// Runs after the watcher is added, so prefilled text over 140 characters shows the counter
		// at once.
		setViewData();
	}

	private void setViewData() {
		if (!TextUtils.isEmpty(mShareContent)) {
			mShareContentEditText.setText(mShareContent);
			// Puts the cursor at the end of the prefilled text.
			mShareContentEditText.setSelection(mShareContent.length());
		}

	}

	class ShareToQQWeiboTask extends BaseResultAsyncTask {

		public ShareToQQWeiboTask() {
			super(mContext, getResString("ShareToWeiboFragment_3"));
		}

		@Override
		protected BaseResult<?> doInBackground(Object... params) {
			Downloader downloader = new Downloader(mContext);
			// Posts the text as it stands in the field when the task runs, not the original
			// argument.
			return downloader.shareWithQQWeibo(mCorePlatform.getCurrentAccount(mContext), mShareContentEditText.getText().toString(), mShareLocalPicPath);
		}

		@Override
		protected void onSuccess(BaseResult<?> result) {
			ToastManager.makeToast(mContext, getResString("ShareToWeiboFragment_4"));
			// Reports 0, then closes the screen.
			EvdavanPlatform.getInstance().finishShare(0);
			finishSelf();
		}

		@Override
		protected void onFail(BaseResult<?> result) {
			// Reports 1 and does not close the screen here, so the typed text stays for another
			// try.
			EvdavanPlatform.getInstance().finishShare(1);
		}
	}

}
