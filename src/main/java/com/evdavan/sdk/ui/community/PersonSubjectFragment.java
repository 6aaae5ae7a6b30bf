/*
 * Lists the threads the user has posted, with pull-to-refresh and paged load-more, and opens a
 * thread's detail screen on tap. PersonThemesTask loads one page, then either replaces or extends
 * mThemeList. onPostExecute hands the list to the adapter through showThemeList and closes the
 * list view's loading state. mPage and hasMore hold the last page that added rows and whether the
 * server total exceeds the rows held. The network is checked before the refresh callbacks start a
 * task and again inside the task.
 */
package com.evdavan.sdk.ui.community;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;

/**
 * @Package: com.evdavan.sdk.ui.community
 * @Description: 个人主题
 */
public class PersonSubjectFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_person_theme_listview", type = "id")
    private RefreshListView mListView;
    @ViewMapping(str_ID = "lib_no_content_image", type = "id")
    private ImageView mNoContentImageView;
    /**
     * The one list of loaded threads, which showThemeList passes to the adapter after each load.
     */
    private ArrayList<Theme> mThemeList = new ArrayList<Theme>();
    private boolean hasMore;
    private ThemeListAdapter mAdapter;
    /**
     * Last page that added rows, and load-more requests mPage + 1.
     */
    private int mPage = 1;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("PersonSubjectFragment_1"));
    }

    @Override
    protected void onInitData() {
        mAdapter = new ThemeListAdapter(mContext, mThemeList);
    }

    @Override
    protected View onInitView(View view) {
        view = mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_person"), null);
        ViewMappingUtil.mapView(this, view);
        initViewDataAndAction();
        return view;
    }

    private void initViewDataAndAction() {
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // Position 1 maps to index 0, and the stored Theme itself is passed to the detail
                // screen.
                bundle.putParcelable(Constant.EXTRA_THEME, mThemeList.get(position - 1));
                switchFragment(CommunityActivity.TAG_THEME_DETAIL_FRAGMENT, bundle);
            }
        });
        // 刷新事件
        mListView.setOnRefreshListener(new RefreshListView.RefreshListener() {

            @Override
            public void onRefresh() {
                // When offline, the refresh state ends at once instead of starting a task.
                if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                    new PersonThemesTask(true).execute();
                } else {
                    updateListViewState(true);
                }
            }

            @Override
            public void more() {
                // Once the server total is reached, scrolling to the end sends nothing.
                if (hasMore) {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        new PersonThemesTask(false, mPage + 1).execute();
                    } else {
                        updateListViewState(false);
                    }
                }
            }
        });
    }

    @Override
    protected void onInitRequest() {
        new PersonThemesTask(true).execute();
    }

    public void showThemeList() {
        mAdapter.setAdapterData(mThemeList);
        mListView.setHasMore(hasMore);
    }

    private class PersonThemesTask extends BaseForumResultAsyncTask {
        private boolean isRefresh;
        private int mRequestPage = 1;

        public PersonThemesTask(boolean isRefresh) {
            super(mContext, getResString("PersonSubjectFragment_2"));
            this.isRefresh = isRefresh;
        }

        public PersonThemesTask(boolean isRefresh, int page) {
            super(mContext, getResString("PersonSubjectFragment_2"));
            this.isRefresh = isRefresh;
            this.mRequestPage = page;
        }

        @Override
        protected boolean onPreIntercept() {
            // Repeats the network check for the task started by onInitRequest, which does not
            // check first.
            if (!NetworkUtil.getInstance(mContext).checkNetworkState()) {
                cancel(true);
                updateListViewState(isRefresh);
                return true;
            }
            return false;
        }

        @Override
        protected void onStop() {
            updateListViewState(isRefresh);
        }

        @Override
        protected ForumResult doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            return download.getPersonTheme(mRequestPage);
        }

        @Override
        protected void onSuccess(ForumResult result) {
            ArrayList<Theme> list = JsonHelper.getThemes(result.getContent(), mContext);
            // A refresh drops the old items even when the page is empty. An empty or null page
            // leaves mPage untouched.
            if (isRefresh) {
                mThemeList.clear();
                hasMore = false;
            }
            if (list == null || list.isEmpty()) {
                return;
            }
            int themeSum = JsonHelper.getThemeCount(result.getContent());
            mThemeList.addAll(list);
            // A total of 12 with 10 rows held gives hasMore true, and the next page raising the
            // count to 12 makes it false.
            hasMore = themeSum > mThemeList.size();
            mPage = mRequestPage;
        }

        @Override
        protected void onPostExecute(ForumResult result) {
            super.onPostExecute(result);
            showThemeList();
            updateListViewState(isRefresh);
        }
    }

    /**
     * Closes the pull-to-refresh state when isRefresh is set, otherwise the load-more state. The
     * empty image is shown only when no threads are held.
     */
    private void updateListViewState(boolean isRefresh) {
        if (isRefresh) {
            mListView.onRefreshComplete();
        } else {
            mListView.onGetMoreComplete();
        }
        if (!mThemeList.isEmpty()) {
            mNoContentImageView.setVisibility(View.INVISIBLE);
        } else {
            mNoContentImageView.setVisibility(View.VISIBLE);
        }
    }

}
