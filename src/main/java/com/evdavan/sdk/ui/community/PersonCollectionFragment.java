/*
 * Shows the user's saved forum threads as a paged, pull-to-refresh list, opens a thread on tap and
 * removes a saved thread after a long-press confirmation. PersonCollectionTask fetches one page in
 * the background and, on success, either replaces or extends mThemeList, which the adapter reads
 * directly, so each change is followed by notifyDataSetChanged. mPage and mHasMore record the last
 * page that added rows and whether the server total exceeds the rows held, and the load-more
 * callback reads both. CancelCollectionTask sends the removal and then deletes its captured row
 * from the same list. updateListViewState ends the list's loading state and toggles the
 * empty-content image.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.PersonalCollection;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @Package: com.evdavan.sdk.ui.community
 * @Description: 个人收藏
 */
public class PersonCollectionFragment extends BaseFragment {
    @ViewMapping(str_ID = "lib_person_theme_listview", type = "id")
    private RefreshListView mListView;
    @ViewMapping(str_ID = "lib_no_content_image", type = "id")
    private ImageView mNoContentImageView;
    private PersonCollectionListAdapter mAdapter;
    /**
     * Shared by reference with mAdapter, so clearing or adding here changes what the list shows
     * once notifyDataSetChanged runs.
     */
    private ArrayList<PersonalCollection> mThemeList = new ArrayList<PersonalCollection>();
    /**
     * True while the server's total count exceeds the rows held, and it gates the load-more
     * request.
     */
    private boolean mHasMore;
    /**
     * Last page whose rows were added, and load-more asks for mPage + 1.
     */
    private int mPage = 1;
    /**
     * Kept so onConfigurationChanged can tell whether the confirmation dialog is open and rebuild
     * it.
     */
    AlertDialog mAlertDialog;
    /**
     * Raw list-view position of the row last long-pressed, replayed when the dialog is rebuilt.
     */
    private int mSavePosition = 0;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Passes true whatever the argument, so the title bar is always shown.
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("PersonCollectionFragment_1"));
    }

    @Override
    protected void onInitData() {
        mAdapter = new PersonCollectionListAdapter(mContext, mThemeList);
    }

    @Override
    protected View onInitView(View view) {
        view = mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_person"), null);
        // mListView is assigned nowhere else in this class, so this mapping must come before
        // initViewDataAndAction.
        ViewMappingUtil.mapView(this, view);
        initViewDataAndAction();
        return view;
    }

    private void initViewDataAndAction() {
        mListView.setAdapter(mAdapter);
        // 点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // List-view positions run one ahead of mThemeList indices here, so position 1
                // reads index 0. Only the thread id and title are copied into a new Theme for the
                // detail screen.
                PersonalCollection collectTheme = mThemeList.get(position - 1);
                Theme theme = new Theme();
                theme.setId(collectTheme.getTid());
                theme.setTitle(collectTheme.getTitle());
                Bundle bundle = new Bundle();
                bundle.putParcelable(Constant.EXTRA_THEME, theme);
                switchFragment(CommunityActivity.TAG_THEME_DETAIL_FRAGMENT, bundle);
            }
        });

        // 长按事件，取消收藏
        mListView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {
                        // The raw position is passed, and the dialog subtracts one when it starts
                        // the cancel task.
                        showAlertDialog(position);
                        // Returning true consumes the long press, so the item-click handler does
                        // not also open the thread.
                        return true;
                    }

                });
        // 刷新事件
        mListView
                .setOnRefreshListener(new RefreshListView.RefreshListener() {

                    @Override
                    public void onRefresh() {
                        // A refresh always asks for page 1 and, on success, replaces the whole
                        // list.
                        new PersonCollectionTask(true).execute();
                    }

                    @Override
                    public void more() {
                        // No request is made once the server total has been reached.
                        if (mHasMore) {
                            new PersonCollectionTask(false, mPage + 1).execute();
                        }
                    }
                });
    }

    @Override
    protected void onInitRequest() {
        new PersonCollectionTask(true).execute();
    }

    /**
     * Call after any change to mThemeList so the rows and the list's more-flag match the data.
     */
    private void showThemeList() {
        mAdapter.notifyDataSetChanged();
        mListView.setHasMore(mHasMore);
    }

    private class PersonCollectionTask extends BaseForumResultAsyncTask {
        private boolean isRefresh;
        private int mRequestPage = 1;
        private ArrayList<PersonalCollection> list;

        public PersonCollectionTask(boolean isRefresh) {
            super(mContext, getResString("PersonCollectionFragment_5"));
            this.isRefresh = isRefresh;
        }

        public PersonCollectionTask(boolean isRefresh, int page) {
            super(mContext, getResString("PersonCollectionFragment_5"));
            this.isRefresh = isRefresh;
            this.mRequestPage = page;
        }

        @Override
        protected boolean onPreIntercept() {
            // Without a connection the task is cancelled before it starts, and the list view
            // leaves its refresh or load-more state at once.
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
            return download.getPersonCollection(mRequestPage);
        }

        @Override
        protected void onSuccess(ForumResult result) {
            list = JsonHelper.getPersonalCollection(result.getContent(),
                    mContext);
            // A refresh clears the old rows and the more-flag first, so an empty page 1 leaves the
            // list empty.
            if (isRefresh) {
                mThemeList.clear();
                mHasMore = false;
            }
            if (list != null && !list.isEmpty()) {
                int themeSum = JsonHelper.getThemeCount(result.getContent());
                mThemeList.addAll(list);
                // With a total of 25 and pages of 10, after page 2 the list holds 20, so more is
                // true and mPage becomes 2. Page 3 brings it to 25 and more turns false. An empty
                // or null page leaves mPage, and unless refreshing mHasMore, as they were.
                mHasMore = themeSum > mThemeList.size();
                mPage = mRequestPage;
            }
        }

        @Override
        protected void onPostExecute(ForumResult result) {
            // After the base handling, the adapter is notified and the refresh or load-more state
            // that started this task is closed.
            super.onPostExecute(result);
            showThemeList();
            updateListViewState(isRefresh);
        }

    }

    /**
     * Reads the same list instance as the fragment, so it needs no copy or setter. Rows are reused
     * through a Holder stored in each view's tag.
     */
    private class PersonCollectionListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<PersonalCollection> themeList;

        public PersonCollectionListAdapter(Context context,
                                           ArrayList<PersonalCollection> themeList) {
            super();
            this.context = context;
            this.themeList = themeList;
        }

        @Override
        public int getCount() {
            return themeList.size();
        }

        @Override
        public Object getItem(int position) {
            return themeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across removals.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // A recycled view without a tag is treated like a new one and inflated again.
            if (convertView != null && convertView.getTag() != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(
                        getResId("lib_item_person_collection_list",
                                "layout"), null);
                holder = new Holder();
                holder.publishTime = (TextView) convertView
                        .findViewById(getResId("lib_publish_time", "id"));
                holder.title = (TextView) convertView
                        .findViewById(getResId("lib_theme_title", "id"));
                convertView.setTag(holder);
            }
            PersonalCollection theme = themeList.get(position);
            // The formatted time is inserted into a resource template through String.format.
            holder.publishTime.setText(String.format(getResString("PersonCollectionFragment_7"),
                    getDateString(theme.getTime())));
            holder.title.setText(theme.getTitle());
            return convertView;
        }

        class Holder {
            private TextView publishTime;
            private TextView title;
        }

        private String getDateString(long timeInMillis) {
            // A new formatter is made per call, using the device's default locale and time zone.
            // For example, 0 ms prints 1970-01-01 00:00 on a device set to UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String dateString = sdf.format(new Date(timeInMillis));
            return dateString;
        }
    }

    private void showAlertDialog(final int position) {
        // The raw position is saved so a configuration change can reopen the dialog for the same
        // row.
        mSavePosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage(getResString("PersonCollectionFragment_2"));
        builder.setNegativeButton(getResString("PersonCollectionFragment_3"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        builder.setPositiveButton(getResString("PersonCollectionFragment_4"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When offline, confirming starts no request. The position - 1 converts to the
                // mThemeList index, as in the item-click handler.
                if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                    // 执行取消收藏任务
                    new CancelCollectionTask(position - 1).execute();
                }

            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private class CancelCollectionTask extends BaseForumResultAsyncTask {

        /**
         * The row of mThemeList, fixed when the user confirms; it is used both for the favorite id
         * and for the removal, whatever the list holds by then.
         */
        private PersonalCollection mCollection;

        private CancelCollectionTask(int position) {
            super(mContext, getResString("PersonCollectionFragment_8"));
            // ArrayList.get throws IndexOutOfBoundsException if the index lies outside the list at
            // confirmation time.
            this.mCollection = mThemeList.get(position);
        }

        @Override
        protected ForumResult doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            ForumResult forumResult = download.cancelCollection(mCollection.getFavId());
            return forumResult;
        }


        @Override
        protected void onSuccess(ForumResult result) {
            ToastManager.makeToast(mContext, getResString("PersonCollectionFragment_9"));
            // ArrayList.remove(Object) drops the first element equal to mCollection and leaves the
            // list unchanged if none is found.
            mThemeList.remove(mCollection);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The open dialog is dismissed and built again for the same saved row, so its style and
        // strings are created anew under the new configuration.
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            dismissDialog();
            showAlertDialog(mSavePosition);
        }
        super.onConfigurationChanged(newConfig);
    }

    private void dismissDialog() {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * isRefresh picks which loading state to close, either pull-to-refresh or load-more. The empty
     * image is shown only when no rows are held, and INVISIBLE keeps its layout space.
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
