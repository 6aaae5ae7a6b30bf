/*
 * Searches forum themes by the typed key and shows them page by page in a pull-to-refresh list. A
 * search from the keyboard or the button, each run only when the network check passes, resets
 * mPage to 1 and starts SearchThemeTask. The task fetches in the background, then on the UI thread
 * merges its themes into mThemeList, updates mPage and hasMore, and calls updateListView, which
 * builds the adapter and listeners the first time. Pull-to-refresh and load-more reuse mSearchKey,
 * so they repeat the last submitted search.
 */
package com.evdavan.sdk.ui.community;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;

public class SearchThemeFragment extends BaseFragment {
	@ViewMapping(str_ID = "lib_goback", type = "id")
	private TextView mGoBackView;
	@ViewMapping(str_ID = "lib_search_key", type = "id")
	private EditTextWithClearButton mSearchEdit;
	@ViewMapping(str_ID = "lib_search_button", type = "id")
	private ImageButton mSearch;
	@ViewMapping(str_ID = "lib_search_result_list", type = "id")
	private RefreshListView mThemeListView;
	/**
	 * Created by the first updateListView call and reused after that; it holds its own copy of
	 * mThemeList, so every change must be pushed to it through setAdapterData.
	 */
	private ThemeListAdapter mThemeListAdapter;
	/**
	 * Results shown so far; changed only in onPostExecute and read by the row click listener.
	 */
	private ArrayList<Theme> mThemeList = new ArrayList<Theme>();
	/**
	 * Key of the last accepted search, reused by refresh and load-more, so edits in the box count
	 * only once a new search is run.
	 */
	private String mSearchKey;
	/**
	 * Last page loaded with success; load-more asks for mPage + 1.
	 */
	private int mPage;
	/**
	 * True while the server's total count is larger than the number of themes held, e.g. 45 in all
	 * with 20 loaded.
	 */
	private boolean hasMore;

	@Override
	protected void onInitData() {
		mPage = 1;
	}

	@Override
	protected View onInitView(View rootView) {
		// Fields marked with ViewMapping are filled from this inflated view by their id names, so
		// the mapping must come before initViewDataAndAction, which uses those fields.
		View searchThemeView = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_theme_search_list", "layout"), null);
		ViewMappingUtil.mapView(this, searchThemeView);
		initViewDataAndAction();
		return searchThemeView;
	}

	private void initViewDataAndAction() {
		mSearchEdit.updateClearDrawable(getResDrawableId("lib_clear_search_edit"));
		// Shows a search key on the soft keyboard; the listener below runs the search for that
		// action and returns true for every action, so the editor treats each one as handled.
		mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
						search();
					}
				}
				return true;
			}
		});
		mSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
					search();
				}
			}
		});
		mGoBackView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void search() {
		// The key is trimmed; an empty or blank key only shows a toast and keeps the last key and
		// page.
		final String key = mSearchEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(key)) {
			mSearchKey = key;
			mPage = 1;
			new SearchThemeTask(mSearchKey, mPage, true).execute();
		} else {
			ToastManager.makeToast(mContext, getResString("SearchThemeFragment_1"));
		}
	}

	private void updateListView(boolean isRefresh) {
		// The first call creates the adapter and registers the click and refresh listeners once;
		// later calls only push the new data.
		if (mThemeListAdapter == null) {
			mThemeListAdapter = new ThemeListAdapter(mContext, mThemeList);
			mThemeListView.setAdapter(mThemeListAdapter);
			mThemeListView.setHasMore(hasMore);
			mThemeListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Bundle bundle = new Bundle();
					// Row positions are one ahead of mThemeList, so position 1 opens the first
					// theme.
					Parcelable theme = mThemeList.get(position - 1);
					bundle.putParcelable(Constant.EXTRA_THEME, theme);
					switchFragment(CommunityActivity.TAG_THEME_DETAIL_FRAGMENT, bundle);
				}
			});
			mThemeListView.setOnRefreshListener(new RefreshListView.RefreshListener() {
				@Override
				public void onRefresh() {
					// A refresh restarts at page 1 with the last key, while load-more asks for the
					// page after the last one that succeeded.
					mPage = 1;
					new SearchThemeTask(mSearchKey, mPage, true).execute();
				}

				@Override
				public void more() {
					new SearchThemeTask(mSearchKey, mPage + 1, false).execute();
				}
			});
		} else {
			// The merged list is copied into the adapter here; on a refresh, setting the adapter
			// again makes the list view rebuild from the start.
			mThemeListView.setHasMore(hasMore);
			mThemeListAdapter.setAdapterData(mThemeList);
			if (isRefresh) {
				mThemeListView.setAdapter(mThemeListAdapter);
			}
		}
	}

	/**
	 * Loads one page for a key. It returns 1 when themes came back, 2 when the page had none, and
	 * -1 when the response was empty.
	 */
	private class SearchThemeTask extends AsyncTask<String, Integer, Integer> {
		private String key;
		private Dialog dialog;
		/**
		 * Server message for a failed response, shown in place of the default text; stays empty
		 * when none came.
		 */
		private String message = "";
		private int targetPage = 1;
		/**
		 * True for a search or pull-to-refresh, false for load-more; decides whether the list is
		 * cleared and which completion call the list view gets.
		 */
		private boolean isRefresh;
		private ArrayList<Theme> themes;
		/**
		 * Total number of matches reported by the server, used to work out hasMore.
		 */
		private int themeCount;

		public SearchThemeTask(String key, int targetPage, boolean isRefresh) {
			super();
			this.key = key;
			this.targetPage = targetPage;
			this.isRefresh = isRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without network the task is cancelled before it starts; a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so reset itself ends the list's refresh or
			// load-more state.
			if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
				// Clicking the loading dialog cancels the task in the same way.
				dialog = DialogUtil.createLoadingDialog(mContext, getResString("SearchThemeFragment_2"), new OnClickListener() {
					@Override
					public void onClick(View v) {
						reset();
					}
				});
				dialog.show();
			} else {
				reset();
			}
		}

		private void reset() {
			cancel(true);
			updateStatus();
			dismissDialog();
		}

		@Override
		protected Integer doInBackground(String... params) {
			Downloader downloader = new Downloader(mContext);
			String result = downloader.searchTheme(key, targetPage);
			if (TextUtils.isEmpty(result)) {
				ForumResult forumResult = JsonHelper.getForumBaseResult(result);
				if (!TextUtils.isEmpty(forumResult.getResultMsg())) {
					message = forumResult.getResultMsg();
				}
				return Constant.NETWORK_ERROR;
			} else {
				themes = JsonHelper.getThemes(result, mContext);
				if (themes == null || themes.isEmpty()) {
					return Constant.NO_CONTENT;
				} else {
					themeCount = JsonHelper.getThemeCount(result);
					return Constant.SUCCESS;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer operation) {
			super.onPostExecute(operation);
			dismissDialog();
			// Closes the soft keyboard opened for the search box.
			mInputMethodManager.hideSoftInputFromWindow(mSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// The list the adapter and the row clicks read changes only here, on the UI thread. A
			// refresh drops the earlier results before the new page is appended.
			if (isRefresh) {
				mThemeList.clear();
			}
			// A refresh that fails or finds nothing has already cleared the list above, so it ends
			// with an empty list.
			switch (operation) {
			case Constant.SUCCESS:
				if (mThemeList == null) {
					mThemeList = themes;
				} else {
					mThemeList.addAll(themes);
				}
				// Example: themeCount 45 with 40 themes held gives true; once the next page brings
				// the total to 45 it turns false.
				hasMore = themeCount > mThemeList.size();
				// Only a successful load moves mPage, so a failed load-more asks for the same page
				// again next time.
				mPage = targetPage;
				break;
			case Constant.NETWORK_ERROR:
				ToastManager.makeToast(mContext, getResString("SearchThemeFragment_3"));
				break;
			case Constant.NO_CONTENT:
				if (!TextUtils.isEmpty(message)) {
					ToastManager.makeToast(mContext, message);
				} else {
					ToastManager.makeToast(mContext, getResString("SearchThemeFragment_4"));
				}
				break;
			}
			// Runs for every outcome, so the list and its has-more flag always follow mThemeList
			// after a request.
			updateListView(isRefresh);
			updateStatus();
		}

		private void updateStatus() {
			// Ends whichever state this request started: refresh for a search or refresh, get-more
			// for load-more.
			if (isRefresh) {
				mThemeListView.onRefreshComplete();
			} else {
				mThemeListView.onGetMoreComplete();
			}
		}

		private void dismissDialog() {
			// Does nothing when no dialog was made or it is already closed, as when reset ran
			// before.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
