/*
 * Shows the user's message sessions in a pull-to-refresh list with paging. onResume either shows
 * the list saved in the platform's temporary data or fetches page one. GetSessionListTask loads a
 * page, appending to mSessionList or replacing it for page one; on success it records the page,
 * redraws through updateListView, saves the temporary data and clears the platform's new-message
 * flag. Tapping a session opens its detail screen, and the title button opens the new-message
 * screen, whose result can force a reload. Scrolling turns head image loading off and back on.
 */
package com.evdavan.sdk.ui.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SessionList;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.HttpResponseCode;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;
import java.util.List;

public class SessionListFragment extends BaseFragment implements CorePlatform.ITempDataOperator,
		AbsListView.OnScrollListener {

	@ViewMapping(str_ID = "lib_session_listview", type = "id")
	private RefreshListView mListView;

	@ViewMapping(str_ID = "lib_no_content_image", type = "id")
	private ImageView mNoContentImageView;

	private SessionAdapter mSessionAdapter;
	private List<Session> mSessionList = new ArrayList<Session>();
	/**
	 * Last page loaded. more() asks for mPage + 1, and mPage is updated only on success, so a
	 * failed page is asked for again.
	 */
	private int mPage = 1;
	private boolean mHasMore;
	/**
	 * Set from the publish screen's result and cleared in onResume, where it forces a fresh load
	 * instead of the saved list.
	 */
	private boolean mIsPublishNewMessage;

	// data
	private static final String DATA_PAGE = "page";
	private static final String DATA_IS_HAS_MORE = "isHasMore";
	public static final String DATA_SESSION_LIST = "sessionList";

	@Override
	protected void onInitData() {
		mSessionAdapter = new SessionAdapter(mContext, mSessionList);
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLeftTextView.setText(getResString("SessionListFragment_1"));
		mTitleRightLayout.setVisibility(View.VISIBLE);
		mTitleRightLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchFragment(MessageActivity.TAG_PUBLISH_NEW_MESSAGE_FRAGMENT, null);
			}
		});
	}

	@Override
	protected View onInitView(View rootView) {
		View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_session_list"), null);
		ViewMappingUtil.mapView(this, v);
		initViews();
		return v;
	}

	private void initViews() {
		mListView.setAdapter(mSessionAdapter);
		mListView.setOnRefreshListener(new RefreshListView.RefreshListener() {

			@Override
			public void onRefresh() {
				mPage = 1;
				// A pull refresh resets the page and replaces the whole list with page one.
				new GetSessionListTask(mPage, true).execute();
			}

			@Override
			public void more() {
				new GetSessionListTask(mPage + 1, false).execute();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Session session = (Session) parent.getItemAtPosition(position);
				// A name held in the platform's nickname set, which is added after sending a
				// message to that user, marks the session as new once and is then removed.
				if (mCorePlatform.isContainNickname(session.getToUserName())) {
					session.setHasNewMessage(true);
					mCorePlatform.removeNickname(session.getToUserName());
				}
				Bundle data = new Bundle();
				data.putParcelable("session", session);
				switchFragment(MessageActivity.TAG_MESSAGE_DETAIL_FRAGMENT, data);
				// The unread mark is cleared only after switching, and the adapter redraws so the
				// name is no longer bold.
				if (session.isHasNewMessage()) {
					session.setHasNewMessage(false);
					mSessionAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void updateListView(boolean isRefresh) {
		// The adapter works on a copy of mSessionList, so this must run after each change to the
		// list before the change can show.
		mSessionAdapter.setAdapterData(mSessionList);
		mListView.setHasMore(mHasMore);
		updateListViewState(isRefresh);
	}

	private void updateListViewState(boolean isRefresh) {
		if (isRefresh) {
			mListView.onRefreshComplete();
		} else {
			mListView.onGetMoreComplete();
		}

		if (mSessionList == null || mSessionList.isEmpty()) {
			mNoContentImageView.setVisibility(View.VISIBLE);
		} else {
			mNoContentImageView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onFragmentResult(Bundle data) {
		super.onFragmentResult(data);
		// A missing refresh flag reads as false.
		mIsPublishNewMessage = data.getBoolean("refresh", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean isHaveTempData = onRestoreTempData();
		// Saved data is shown only when the platform reports no new message and nothing was just
		// published; otherwise the list reloads from the server.
		if (!mCorePlatform.getNewMessageState(mContext) && isHaveTempData && !mIsPublishNewMessage) {
			updateListView(true);
		} else {
			mIsPublishNewMessage = false;
			// A refresh starts again from page one, whatever page the saved list reached.
			new GetSessionListTask(1, true).execute();
		}
	}

	@Override
	public void onSaveTempData() {
		Bundle tempData = new Bundle();
		// The page and has-more flag are saved with the list so a later onResume can continue
		// paging from where it stopped.
		tempData.putParcelableArrayList(DATA_SESSION_LIST, (ArrayList<Session>) mSessionList);
		tempData.putInt(DATA_PAGE, mPage);
		tempData.putBoolean(DATA_IS_HAS_MORE, mHasMore);
		mCorePlatform.saveTempData(MessageActivity.TAG_SESSION_LIST_FRAGMENT, tempData);
	}

	@Override
	public boolean onRestoreTempData() {
		boolean isHaveTempData = false;
		Bundle tempData = mCorePlatform.restoreTempData(MessageActivity.TAG_SESSION_LIST_FRAGMENT);
		if (tempData != null) {
			// Replaces the list object itself; the adapter keeps its own copy until updateListView
			// hands it the new one.
			mSessionList = tempData.getParcelableArrayList(DATA_SESSION_LIST);
			mPage = tempData.getInt(DATA_PAGE);
			mHasMore = tempData.getBoolean(DATA_IS_HAS_MORE);
			isHaveTempData = true;
		}
		return isHaveTempData;
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        // Head images load only while the list is idle; during a touch scroll or fling the adapter
        // leaves the placeholders.
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            mSessionAdapter.setLoadImageEnable(true);
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            mSessionAdapter.setLoadImageEnable(false);
            break;
        }        
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        
    }

	private class GetSessionListTask extends BaseForumResultAsyncTask {

		private int mRequestPage = 1;
		private boolean mIsRefresh;

		public GetSessionListTask(int page, boolean isRefresh) {
			super(SessionListFragment.this.mContext, getResString("SessionListFragment_2"));
			mRequestPage = page;
			mIsRefresh = isRefresh;
		}

		@Override
		protected boolean onPreIntercept() {
			mNoContentImageView.setVisibility(View.INVISIBLE);
			if (!NetworkUtil.getInstance(SessionListFragment.this.mContext).checkNetworkState()) {
				// Without a network the task is cancelled and the list leaves its loading state;
				// returning true reports that the run was intercepted.
				cancel(true);
				updateListViewState(mIsRefresh);
				return true;
			}
			return false;
		}

		@Override
		protected void onStop() {
			// The loading dialog was tapped away: the list leaves its loading state.
			updateListViewState(mIsRefresh);
		}

		@Override
		protected ForumResult doInBackground(Object... params) {
			Downloader downloader = new Downloader(SessionListFragment.this.mContext);
			ForumResult forumResult = downloader.getSessionList(mRequestPage);
			if (forumResult.getCode() == HttpResponseCode.SUCCEED) {
			    // Page one clears the list before adding, so a refresh replaces the list instead
			    // of appending to it.
			    if (mRequestPage == 1) {
			        mSessionList.clear();
                }	
				SessionList list = JsonHelper.getSessionList(SessionListFragment.this.mContext, forumResult.getContent());
				List<Session> sessionList = list.getSessionList();
				if (sessionList != null) {
					mSessionList.addAll(sessionList);
				}
                // More pages remain while fewer sessions are held than the server total: 20 held
                // of 45 gives true, and 45 of 45 gives false.
                mHasMore = mSessionList.size() < list.getTotalCount();
			}
			return forumResult;
		}

		@Override
		protected void onSuccess(ForumResult result) {
			mPage = mRequestPage;
			updateListView(mIsRefresh);
			onSaveTempData();
            // Clearing the new-message flag lets the next onResume reuse the saved list.
            mCorePlatform.setNewMessageState(SessionListFragment.this.mContext, false);
		}

		@Override
		protected void onFail(ForumResult result) {
			// On failure the list is still redrawn so the refresh or more indicator stops.
			updateListView(mIsRefresh);
		}
	}
}
