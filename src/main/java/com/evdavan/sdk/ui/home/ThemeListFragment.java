/*
 * Shows a paged list of forum themes for one section, and lets the user switch section, toggle
 * between normal and sticky themes, pull to refresh, load more pages, and open or publish themes.
 * When resumed without a current section or forum account, GetSectionTask logs into the forum,
 * loads the sections, picks one from the show type and chains into GetThemeListTask for page 1.
 * GetThemeListTask fetches one page off the UI thread. On the UI thread it merges that page into
 * mCurrentThemeList, which is the same list the adapter and row clicks read, then updates mPage,
 * mHasMore and the list state through updateListView. Both tasks share one loading dialog held in
 * mDialog. Section choice, the refresh actions and the results of the publish and detail screens
 * all go through checkRefresh.
 */
package com.evdavan.sdk.ui.home;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.community.CommunityActivity;
import com.evdavan.sdk.ui.community.ThemeListAdapter;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.DialogUtil;
import com.evdavan.sdk.util.LayoutUtil;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;
import java.util.List;

public class ThemeListFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ThemeListFragment";
    /**
     * Index of the section chosen when the show type asks for the first one, or when no section
     * matches the account's customer fid.
     */
    private static final int MAIN_SECTION_INDEX = 0;

    @ViewMapping(str_ID = "lib_theme_name", type = "id")
    private TextView mThemeNameTextView;
    @ViewMapping(str_ID = "lib_theme_type_layout", type = "id")
    private View mThemeTypeLayout;
    @ViewMapping(str_ID = "lib_post_theme_ibtn", type = "id")
    private ImageButton mBtnPostTheme;
    @ViewMapping(str_ID = "lib_refresh_theme_ibtn", type = "id")
    private ImageButton mRefreshTheme;
    @ViewMapping(str_ID = "lib_more_theme_ibtn", type = "id")
    private ImageButton mBtnMoreTheme;
    @ViewMapping(str_ID = "lib_more_theme_layout", type = "id")
    private View mMoreThemeLayout;
    @ViewMapping(str_ID = "lib_delete_main_layout", type = "id")
    private View mDeleteMainLayout;
    @ViewMapping(str_ID = "lib_popup_show_position", type = "id")
    private ImageView mPopUpShowPositionView;

    /**
     * Looked up by id in onInitView rather than through ViewMapping; setViewActions and the
     * configuration save and restore hooks all dereference it.
     */
    private RefreshListView mThemeListView;

    /**
     * Row 0 holds the three-item menu used in landscape and row 1 the four-item menu used in
     * portrait. The second label depends on mIsNormalTheme.
     */
    private String[][] mMoreMenuItems;
    private String[] mCurrentMoreMenuItems;
    private ArrayList<Section> mSectionList;
    /**
     * Shared with mAdapter by reference and only cleared or appended to, never reassigned, so the
     * adapter and the row-click handler index the same list the tasks fill.
     */
    private ArrayList<Theme> mCurrentThemeList = new ArrayList<>();
    private ThemeListAdapter mAdapter;
    private Section mCurrentSection;
    private Dialog mDialog;
    /**
     * Last page loaded with themes: starts at 1 and is reset to 1 before each refresh or type
     * toggle.
     */
    private int mPage = 1;
    /**
     * True while the server's total exceeds the number of themes held; passed to the list to
     * decide whether load-more is offered.
     */
    private boolean mHasMore;
    private boolean mIsNormalTheme = true;
    private int mSelectedPosition;
    /**
     * Decides how getCurrentSection picks the starting section: the first one, or the one matching
     * the account's customer fid.
     */
    private String mForumShowType = Constant.FORUM_SHOW_NORMAL;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        mSelectedPosition = mThemeListView.getFirstVisiblePosition();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        mThemeListView.setSelection(mSelectedPosition);
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        mMoreMenuItems = new String[][]{
                {getResString("ThemeListFragment_1"), getResString("ThemeListFragment_2"), getResString("ThemeListFragment_3")},
                {getResString("ThemeListFragment_1"), getResString("ThemeListFragment_2"), getResString("ThemeListFragment_3"), getResString("ThemeListFragment_4")}};
        // With no arguments the field keeps its default; a missing or empty argument also falls
        // back to the normal show type.
        if (getArguments() != null) {
            mForumShowType = getArguments().getString(Constant.EXTRA_FORUM_SHOW_TYPE);
            if (TextUtils.isEmpty(mForumShowType)) {
                mForumShowType = Constant.FORUM_SHOW_NORMAL;
            }
        }
        // The adapter is built around the shared list, so later updates only call setAdapterData
        // on this same adapter.
        mAdapter = new ThemeListAdapter(mContext, mCurrentThemeList);
    }

    @Override
    protected View onInitView(View rootView) {
        LogUtil.v(TAG, "onInitView");
        // Layout and view ids are resolved by name at runtime, which is why onClick compares ids
        // with getResId results rather than constants.
        View layout= mActivity.getLayoutInflater().inflate(Constant.getResId(mContext, "lib_fragment_theme_list", "layout"), null);
        mThemeListView = (RefreshListView) layout.findViewById(getResId("lib_theme_listview", "id"));

        // Fills the ViewMapping-annotated fields from this layout; it must run before setViewData
        // and setViewActions, which dereference those fields.
        ViewMappingUtil.mapView(this,layout);
        setViewData();
        // Picks the menu row for the current orientation; until this runs, mCurrentMoreMenuItems
        // is null.
        setThemeTypeState(mIsNormalTheme);
        setViewActions();
        return layout;
    }

    private void setViewData() {
        setSectionViewData();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.v(TAG, "onResume");
        // With a section and a forum account already known, the freshly inflated views only need
        // rebinding to the data kept in the fields, with no network request.
        if (mCurrentSection != null && mCorePlatform.getForumAccount(getActivity()) != null) {
            setSectionViewData();
            mAdapter.setAdapterData(mCurrentThemeList);
            mThemeListView.setHasMore(mHasMore);
        } else {
            //没有当前版块或论坛账号，需要重新获取版块
            if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                //有网络才会获取数据
                new GetSectionTask().execute();
            }
        }
    }

    private void setViewActions() {
        mThemeTypeLayout.setOnClickListener(this);
        mBtnPostTheme.setOnClickListener(this);
        if (null != mRefreshTheme) {//布局中可能没有刷新按钮
            mRefreshTheme.setOnClickListener(this);
        }
        mMoreThemeLayout.setOnClickListener(this);
        mDeleteMainLayout.setOnClickListener(this);
        mThemeListView.setAdapter(mAdapter);
        mThemeListView.setHasMore(mHasMore);//用于判断显示上拉加载更多的布局
        mThemeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions include header views, so the header count is subtracted: with one
                // header, a tap at position 3 opens the theme at index 2.
                int i = position - mThemeListView.getHeaderViewsCount();
                Intent intent = CommunityActivity.getAttachThemeDetailFragmentIntent(mContext, mCurrentSection, mCurrentThemeList.get(i));
                getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_LIB_THEME_DETAIL);
            }
        });
        mThemeListView.setOnRefreshListener(new RefreshListView.RefreshListener() {

            @Override
            public void onRefresh() {
                if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                    checkRefresh(false, mCurrentSection);
                } else {
                    // Offline, the pull-to-refresh indicator is still ended through
                    // updateListView(true), so the list does not stay in its refreshing state.
                    updateListView(true);
                }
            }

            @Override
            public void more() {
                if (mCurrentSection != null) {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                        // Asks for the page after the last successful one without clearing the
                        // list; with mPage at 2 this requests page 3, and mPage changes only if
                        // that page returns themes.
                        new GetThemeListTask(mCurrentSection, mIsNormalTheme, mPage + 1, false).execute();
                    } else {
                        updateListView(false);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == getResId("lib_post_theme_ibtn", "id")) {//发表帖子的按钮
            if (mCurrentSection != null) {
                Intent intent = CommunityActivity.getIntent(mContext, CommunityActivity.TAG_PUBLISH_NEW_THEME_FRAGMENT);
                intent.putExtra(Constant.EXTRA_FID, mCurrentSection.getFid());
                mActivity.startActivityForResult(intent, Constant.REQUEST_CODE_LIB_PUBLISH_THEME);
            } else {
                // Without a section only the network check runs; its result is ignored and no
                // screen opens.
                NetworkUtil.getInstance(mContext).checkNetworkState();
            }
        } else if (v.getId() == getResId("lib_theme_type_layout", "id")) {//变换版块的按钮
            showSectionPopUp(mPopUpShowPositionView);
        } else if (v.getId() == getResId("lib_more_theme_layout", "id")) {//更多按钮
            showMorePopUp(mBtnMoreTheme);
        } else if (v.getId() == getResId("lib_refresh_theme_ibtn", "id")) {
            // checkRefresh reloads page 1 of the current section, or reloads the sections if none
            // is known yet.
            checkRefresh(mCurrentSection);
        } else if (v.getId() == getResViewId("lib_delete_main_layout")) {
            goBack();
        }
    }


    private void setThemeTypeState(boolean isNormalTheme) {
        if (isNormalTheme) {
            // The two types differ only in the second label: ThemeListFragment_2 for normal themes
            // and ThemeListFragment_5 for sticky ones.
            mMoreMenuItems = new String[][]{
                    {getResString("ThemeListFragment_1"), getResString("ThemeListFragment_2"), getResString("ThemeListFragment_3")},
                    {getResString("ThemeListFragment_1"), getResString("ThemeListFragment_2"), getResString("ThemeListFragment_3"), getResString("ThemeListFragment_4")}};
        } else {
            mMoreMenuItems = new String[][]{
                    {getResString("ThemeListFragment_1"), getResString("ThemeListFragment_5"), getResString("ThemeListFragment_3")},
                    {getResString("ThemeListFragment_1"), getResString("ThemeListFragment_5"), getResString("ThemeListFragment_3"), getResString("ThemeListFragment_4")}};
        }
        // Landscape gets the three-item row, so the refresh entry at position 3 exists only in
        // portrait.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCurrentMoreMenuItems = mMoreMenuItems[0];
        } else {
            mCurrentMoreMenuItems = mMoreMenuItems[1];
        }

    }

    private void showSectionPopUp(View v) {
        if (mSectionList == null || mSectionList.isEmpty()) {//获取不到版块信息就不显示
            return;
        }
        // The popup and its item names are built once, from mSectionList as it is on the first
        // show; later shows reuse them.
        if (mHiddenSectionPopUp == null) {
            mHiddenSectionPopUp = new HiddenPopUp(mContext);
            mHiddenSectionPopUp.setPopupWindowWidth(LayoutUtil.GetPixelByDIP(mContext, 140));
            final String[] subjectNames = new String[mSectionList.size()];
            for (int i = 0; i < subjectNames.length; i++) {
                Section subject = mSectionList.get(i);
                subjectNames[i] = subject.getForumName();
            }
            mHiddenSectionPopUp.setItems(subjectNames);
            mHiddenSectionPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (NetworkUtil.getInstance(mContext).checkNetworkState()) {//有网络
                        String name = subjectNames[position];
                        // Picking the section already shown does nothing. A different one goes
                        // through checkRefresh, and mCurrentSection changes only when that
                        // section's theme task completes.
                        if (name != null && !name.equals(mCurrentSection.getForumName())) {//跟当前的名字不一样，那么就切换版块
                            checkRefresh(mSectionList.get(position));
                        }
                    }

                    // The popup is hidden even when the network check fails.
                    mHiddenSectionPopUp.hidePopupWindow();
                }
            });
        }
        mHiddenSectionPopUp.showAndHideInMiddle(v);
    }

    private void showMorePopUp(View v) {
        if (mHiddenMorePopUp == null) {
            mHiddenMorePopUp = new HiddenPopUp(mContext);
        }
        // Items and listener are set again on every show, so the latest mCurrentMoreMenuItems,
        // with its current type label, is used.
        mHiddenMorePopUp.setItems(mCurrentMoreMenuItems);
        mHiddenMorePopUp.setBackground(getResDrawableId("lib_menu_hiddenpop_bg_1"));
        mHiddenMorePopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (position) {
                    case 0:
                        startActivity(CommunityActivity.getIntent(mContext, CommunityActivity.TAG_SEARCH_THEME_FRAGMENT));
                        break;
                    case 1:
                        // Toggles between normal and sticky themes: scrolls to the top, empties
                        // the shared list, resets to page 1, swaps the menu label and reloads with
                        // refresh set. Offline or without a section, nothing changes.
                        if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                            if (mCurrentSection == null) {
                                break;
                            }
                            mThemeListView.setSelection(0);
                            if (mCurrentThemeList != null) {
                                mCurrentThemeList.clear();
                            }
                            mIsNormalTheme = !mIsNormalTheme;
                            mPage = 1;
                            setThemeTypeState(mIsNormalTheme);
                            new GetThemeListTask(mCurrentSection, mIsNormalTheme, mPage, true).execute();
                            break;
                        }
                        break;
                    case 2:
                        // Without a current account the tap only closes the menu.
                        Account account = mCorePlatform.getCurrentAccount(mContext);
                        if (null != account) {
                            Intent intent = CommunityActivity.getIntent(mContext, CommunityActivity.TAG_FORUM_INFO_FRAGMENT);
                            intent.putExtra(Constant.EXTRA_UID, account.getUserId());
                            startActivity(intent);
                        }
                        break;
                    case 3:
                        checkRefresh(mCurrentSection);
                        break;
                }
                mHiddenMorePopUp.hidePopupWindow();
            }
        });
        mHiddenMorePopUp.showAndHideAtRight(v, LayoutUtil.GetPixelByDIP(mContext, 30));
    }

    private void checkRefresh(Section section) {
        checkRefresh(true, section);
    }

    /**
     * The section argument is used only when a current section exists; otherwise the sections are
     * fetched again and GetSectionTask picks the section itself. Offline, nothing runs.
     */
    private void checkRefresh(boolean isShowAlert, Section section) {
        if (NetworkUtil.getInstance(mContext).checkNetworkState(isShowAlert)) {
            if (mCurrentSection != null) {
                refreshThemeList(section);
            } else {
                new GetSectionTask().execute();
            }

        }
    }

    /**
     * A null section is ignored. Otherwise page 1 is requested with refresh set, which replaces
     * the list and adopts the section once the task completes.
     */
    private void refreshThemeList(Section section) {
        if (section != null) {
            mPage = 1;
            new GetThemeListTask(section, mIsNormalTheme, mPage, true).execute();
        }
    }

    /**
     * Rebinds the shared list and the has-more flag, then ends whichever list state is open:
     * pull-to-refresh, which also scrolls to the top, or load-more.
     */
    private void updateListView(boolean refresh) {
        mAdapter.setAdapterData(mCurrentThemeList);
        mThemeListView.setHasMore(mHasMore);
        if (refresh) {
            mThemeListView.onRefreshComplete();
            mThemeListView.setSelection(0);
        } else {
            mThemeListView.onGetMoreComplete();
        }
    }

    /**
     * Records the theme type and rebuilds the menu to match; it does not reload the list.
     */
    private void setState(boolean isNormalTheme) {
        mIsNormalTheme = isNormalTheme;
        setThemeTypeState(mIsNormalTheme);
    }


    private void setSectionViewData() {
        if (mCurrentSection != null) {
            // String concatenation turns a null forum name into the text null instead of passing
            // null to setText.
            mThemeNameTextView.setText("" + mCurrentSection.getForumName());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.v(TAG, "onDestroy");
        // Dismisses the shared loading dialog so it is not left showing once the fragment is
        // destroyed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.v(TAG, "selectImage");
        if ((Constant.REQUEST_CODE_LIB_PUBLISH_THEME == requestCode || Constant.REQUEST_CODE_LIB_THEME_DETAIL == requestCode)
                && (Constant.RESULT_CODE_PUBLISH_SUCCESS == resultCode || Constant.RESULT_CODE_REPLY_SUCCESS == resultCode)) {//发表新帖子或者查看贴子详细回传
            if (null != mCurrentSection)

            {//如果当前版块不为空，才能去刷新
                // A successful publish switches back to normal themes before reloading; a
                // successful reply reloads the type already shown.
                if (Constant.RESULT_CODE_PUBLISH_SUCCESS == resultCode) {
                    setState(true);
                }
                checkRefresh(mCurrentSection);
            }
        }

    }

    /**
     * Loads one page of normal or sticky themes for a section. Its settings are fixed when it is
     * constructed, and an AsyncTask runs only once, so each load needs a new instance.
     */
    private class GetThemeListTask extends AsyncTask<Integer, Integer, Integer> {
        private Section mSection;
        private boolean normalTheme;
        private boolean refresh;
        private int page;
        /**
         * Written in doInBackground and read in onPostExecute only when the result is SUCCESS.
         */
        private ArrayList<Theme> themesList;
        /**
         * Total theme count from the response; compared with the list size to set mHasMore.
         */
        private int total;

        public GetThemeListTask(Section section, boolean isNormalTheme, int page, boolean refresh) {
            this.mSection = section;
            this.normalTheme = isNormalTheme;
            this.refresh = refresh;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            // A missing context or a finishing activity cancels the task before any page is
            // requested.
            if (mContext == null || mActivity.isFinishing()) {
                cancel(true);
                return;
            }
            // The dialog is created once and shared with GetSectionTask; its cancel handler acts
            // on whichever task created it.
            if (mDialog == null) {
                mDialog = DialogUtil.createLoadingDialog(mContext, getResString("ThemeListFragment_6"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        cancel(true);
                        // A cancelled task skips onPostExecute, so the list's refresh or load-more
                        // state is ended here, unless the task that built the dialog is done.
                        if (getStatus() != Status.FINISHED) {
                            updateListView(refresh);
                        }
                    }
                });
            }
            // Showing is skipped when the dialog is already visible or the activity is finishing.
            if (null != mDialog && !mDialog.isShowing() && !mActivity.isFinishing()) {
                mDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Downloader download = new Downloader(mContext);
            String jsonString;
            // The section's fid is sent as a decimal string together with the requested page.
            if (normalTheme) {
                jsonString = download.getNormalThemeList(Integer.toString(mSection.getFid()), page);
            } else {
                jsonString = download.getStickyThemeList(Integer.toString(mSection.getFid()), page);
            }
            // Return codes: -1 means an empty response, 1 means themes came back, 2 means a
            // response arrived but held no themes.
            if (TextUtils.isEmpty(jsonString)) {
                return Constant.NETWORK_ERROR;
            } else {
                // The section object is updated from the response on this background thread,
                // before the themes are parsed.
                JsonHelper.updateSectionAttribute(mSection, jsonString);
                // 解析json串
                themesList = JsonHelper.getThemes(jsonString, mContext);
                // total is read only when at least one theme was parsed; a null or empty list
                // gives NO_CONTENT, and total stays 0.
                if (themesList != null && !themesList.isEmpty()) {
                    total = JsonHelper.getThemeCount(jsonString);
                    return Constant.SUCCESS;
                }
                return Constant.NO_CONTENT;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mContext == null || result == null) {
                return;
            }
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // On refresh the section is adopted and the list cleared whatever the result, so after
            // a NETWORK_ERROR or NO_CONTENT refresh the list is empty.
            if (refresh) {
                // 只有加载的是新版块数据时才更新
                if (mCurrentSection != mSection) {
                    mCurrentSection = mSection;
                }
                // The list the adapter and the row clicks read changes only here, on the UI
                // thread. On refresh the list is emptied, so page 1 replaces the old contents
                // instead of being appended.
                mCurrentThemeList.clear();
            }
            if (result == Constant.SUCCESS) {
                mCurrentThemeList.addAll(themesList);
                // Example: a total of 45 with 20 themes held sets mHasMore to true, and once 45
                // are held it turns false. It keeps its old value when no themes came back.
                mHasMore = total > mCurrentThemeList.size();
            }
            // Runs for every result, so the list always leaves its refresh or load-more state.
            setSectionViewData();
            updateListView(refresh);
            switch (result) {
                case Constant.NETWORK_ERROR: {
                    ToastManager.makeToast(mContext, "网络连接失败，请稍后再试！");
                    break;
                }
                case Constant.SUCCESS: {
                    // After a successful refresh mPage becomes 1; after a successful load-more it
                    // becomes the page just fetched.
                    mPage = page;
                    break;
                }
                case Constant.NO_CONTENT: {
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Logs into the forum and loads its sections. On success it picks the current section and
     * chains into a page-1 theme load.
     */
    private class GetSectionTask extends AsyncTask<Integer, Integer, ArrayList<Section>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mDialog == null) {
                mDialog = DialogUtil.createLoadingDialog(mContext, getResString("ThemeListFragment_6"), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        // Clearing the field makes the next task build a fresh dialog whose cancel
                        // handler acts on that task.
                        mDialog = null;
                        updateListView(true);
                        cancel(true);
                    }
                });
            }
            if (null != mDialog && !mDialog.isShowing()) {
                mDialog.show();
            }
        }

        @Override
        protected ArrayList<Section> doInBackground(Integer... params) {
            Downloader download = new Downloader(mContext);
            // Sections are requested only when loginForum returns non-null, using the forum
            // account's fid and page 1; otherwise null reaches onPostExecute as a failure.
            if (mCorePlatform.loginForum(mContext) != null) {
                return (ArrayList<Section>) download.getSections(mCorePlatform.getForumAccount(mContext).getfId(), 1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Section> result) {
            super.onPostExecute(result);
            if (mContext == null) {
                return;
            }
            if (null != mDialog && mDialog.isShowing()) {//有结果后，先关闭该对话框
                mDialog.dismiss();
                // Cleared so the GetThemeListTask started below creates its own dialog.
                mDialog = null;
            }

            if (result != null) {
                mSectionList = result;
                mCurrentSection = getCurrentSection(result);
                setSectionViewData();
                setState(true);//默认显示正常贴，而不是置顶贴
                // If getCurrentSection returned null, refreshThemeList does nothing and the list
                // is left as it was.
                refreshThemeList(mCurrentSection);
            } else {
                // Ends a pending pull-to-refresh before the failure toast is shown.
                updateListView(true);
                ToastManager.makeToast(mContext, getResString("ThemeListFragment_7"));
            }
        }

        private Section getCurrentSection(List<Section> result) {
            if (Constant.FORUM_SHOW_NORMAL.equals(mForumShowType)) {
                //默认显示第一个版块
                return result.get(MAIN_SECTION_INDEX);
            } else if (Constant.FORUM_SHOW_CUSTOMER.equals(mForumShowType)) {
                //优先显示与论坛账号customerFid相同的版块，找不到时显示第一个版块
                for (Section section : mSectionList) {
                    // mSectionList was just set to result, so this loop scans the same sections;
                    // the forum account is fetched again for each section.
                    if (section.getFid() == mCorePlatform.getForumAccount(mContext).getCustomerFid()) {
                        return section;
                    }
                }
                return result.get(MAIN_SECTION_INDEX);
            }
            // Any show type other than normal or customer yields no section.
            return null;
        }
    }

}
