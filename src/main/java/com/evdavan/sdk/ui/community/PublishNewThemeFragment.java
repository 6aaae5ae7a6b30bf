/*
 * Lets the user compose and publish a new forum thread made of a title, a body, an optional
 * category and up to a capped number of photos. Once the view is built, GetThemeTypeTask fetches
 * the category list and the post length limits for mFid, and the category popup is then filled
 * from that list. The photo strip and the mFileItems list are both driven by the selected state of
 * the add-picture button, which decides whether a trailing add entry (mAddItem) is kept in the
 * list. Publishing runs PublishThemeTask, which first uploads each photo and then posts the thread
 * with the attachment ids that came back. The title and content text, the button state and the
 * popup visibility are saved before a configuration change and put back afterwards.
 */
package com.evdavan.sdk.ui.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.ReplyLimit;
import com.evdavan.sdk.bean.ThemeType;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.CustomHorizontalView;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.LayoutUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PublishNewThemeFragment extends BaseFragment {

    @ViewMapping(type = "id", str_ID = "lib_type_select_layout")
    private View mCategorySelectLayout;
    @ViewMapping(type = "id", str_ID = "lib_category_layout")
    private View mCategoryLayout;
    @ViewMapping(type = "id", str_ID = "lib_category_text")
    private TextView mCategoryView;
    @ViewMapping(type = "id", str_ID = "lib_anchor")
    private View mAnchorView;
    @ViewMapping(type = "id", str_ID = "lib_theme_title_edit")
    private EditText mThemeTitleEdit;
    @ViewMapping(type = "id", str_ID = "lib_content_edit")
    private EditText mContentEdit;
    @ViewMapping(type = "id", str_ID = "lib_add_picture")
    private ImageView mAddPictureButton;
    @ViewMapping(type = "id", str_ID = "lib_theme_publish")
    private TextView mPublishView;
    @ViewMapping(type = "id", str_ID = "picture_guide_layout")
    private View mPictureGuideLayout;
    @ViewMapping(type = "id", str_ID = "lib_image_content")
    private CustomHorizontalView mAddPictureContent;
    @ViewMapping(type = "id", str_ID = "lib_content_layout")
    private View mContentLayout;
    @ViewMapping(type = "id", str_ID = "lib_top_layout")
    private View mTopLayout;
    @ViewMapping(type = "id", str_ID = "lib_function")
    private View mFunctionView;

    // categories array
    private String[] mCategories;
    // categories list
    private ArrayList<ThemeType> mThemeTypeList;
    /**
     * Stays null until the user picks an entry in the category popup; the publish task then sends
     * category id 0.
     */
    private ThemeType mSelectedThemeType;
    /**
     * Forum id read from the fragment arguments; it is used both for the category request and for
     * each upload and publish call.
     */
    private int mFid;
    /**
     * Filled from the same response as the category list; when it is still null at publish time,
     * checkContent uses defaults of 10 to 10000.
     */
    private ReplyLimit mReplyLimit;

    // temporary variable to record popWindow visible
    private boolean mIsCategoryLayoutVisible;
    /**
     * Holds the button state only between save and restore; the live state is the button's own
     * selected flag.
     */
    private boolean mIsAddPictureButtonSelected;

    private String mTitle;
    private String mContent;

    // listView adapter
    private GalleryAdapter mGalleryAdapter;
    // listView data
    private ArrayList<GalleryItem> mFileItems;
    // picture gallery's add button
    private GalleryItem mAddItem = new GalleryItem();
    // choose picture from gallery or camera
    private PhotoSelector mPhotoSelector;

    // publish new theme task
    private PublishThemeTask mPublishThemeTask;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Empty fields are stored as "" rather than null, so restore can test them with isEmpty
        // and leave empty fields alone.
        String tempTitle = mThemeTitleEdit.getText().toString();
        String tempContent = mContentEdit.getText().toString();
        if (!TextUtils.isEmpty(tempTitle)) {
            mTitle = tempTitle;
        } else {
            mTitle = "";
        }
        if (!TextUtils.isEmpty(tempContent)) {
            mContent = tempContent;
        } else {
            mContent = "";
        }
        // The button state must be saved because resetLayout and the photo list both depend on it
        // after restore.
        mIsAddPictureButtonSelected = mAddPictureButton.isSelected();
        mIsCategoryLayoutVisible = mCategoryLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        if (!TextUtils.isEmpty(mTitle)) {
            mThemeTitleEdit.setText(mTitle);
        }
        // The chosen category is a field that outlives the view, so only its label has to be
        // written back.
        if (mSelectedThemeType != null
                && !TextUtils.isEmpty(mSelectedThemeType.getName())) {
            mCategoryView.setText(mSelectedThemeType.getName());
        }
        if (!TextUtils.isEmpty(mContent)) {
            mContentEdit.setText(mContent);
        }

        mAddPictureButton.setSelected(mIsAddPictureButtonSelected);
        // Reapplies the photo-strip layout and the top-pane visibility that match the restored
        // button state.
        resetLayout();

        // Runs after resetLayout so that the saved popup visibility wins over any earlier setting.
        mCategoryLayout.setVisibility(mIsCategoryLayoutVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        if (getArguments() != null) {
            // Without arguments mFid keeps the default of 0.
            mFid = getArguments().getInt(Constant.EXTRA_FID);
        }
        mHiddenSectionPopUp = new HiddenPopUp(mContext);


        // init view and data content

        mPhotoSelector = new PhotoSelector(mContext);
        // Type 1 marks the add entry; the upload loop only sends items of type 0 and the click
        // handler opens the picker for type 1.
        mAddItem.setType(1);
        // The gallery list comes from the photo selector, and the same list is passed to the
        // adapter below, so edits to mFileItems show in the strip after a refresh.
        mFileItems = mPhotoSelector.getPhotoFiles();
        mGalleryAdapter = new GalleryAdapter(mContext, mFileItems, mAddItem);
    }

    @Override
    protected View onInitView(View rootView) {
        View layout = mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_publish_new_theme"), null);
        ViewMappingUtil.mapView(this, layout);
        initViewDataAndAction();
        return layout;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Always shows the title bar, whatever value the caller passes in.
        super.onInitTitle(true);
        mTitleLeftTextView.setText(getResString("PublishNewThemeFragment_1"));
    }

    @Override
    protected void onInitRequest() {
        new GetThemeTypeTask().execute();
    }

    private void initViewDataAndAction() {
        // Stays hidden until the category request returns a non-empty list.
        mCategoryLayout.setVisibility(View.GONE);

        // Tapping outside the photo strip while picture mode is on closes it; when the mode is off
        // these taps do nothing.
        mFunctionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAddPictureButton.isSelected()) {
                    reverseAddPictureLayout();
                }
            }
        });
        mContentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAddPictureButton.isSelected()) {
                    reverseAddPictureLayout();
                }
            }
        });

        mAddPictureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reverseAddPictureLayout();
            }
        });
        mCategorySelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hidden input method
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden first so it does not cover the popup opened below.
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(
                            mCategorySelectLayout.getWindowToken(), 0);
                }

                showOrHiddenPopupWindow();
            }
        });

        mPublishView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
                    String title = mThemeTitleEdit.getText().toString().trim();
                    String message = mContentEdit.getText().toString().trim();

                    if (checkContent(message, title)) {
                        // Only one publish task runs at a time; the field is cleared in
                        // onPostExecute, so a second tap during an upload is ignored.
                        if ((mPublishThemeTask == null) || (mPublishThemeTask.isCancelled())) {
                            mPublishThemeTask = new PublishThemeTask(title, message);
                            mPublishThemeTask.execute();
                        }
                    }
                }
            }
        });

        mGalleryAdapter.setOnItemDeleteListener(new GalleryAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDelete(int position) {
                // delete it
                mFileItems.remove(position);
                // After a delete the list can drop below the cap again, so the add entry is
                // appended again if picture mode is on and it is missing.
                if (mAddPictureButton.isSelected()
                        && !mFileItems.contains(mAddItem)) {
                    mFileItems.add(mAddItem);
                }
                mAddPictureContent.refreshLayout(mAddPictureButton.isSelected());
            }
        });

        mAddPictureContent.setAdapter(mGalleryAdapter);
        mAddPictureContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryItem item = mFileItems.get(position);
                if (item != null) {
                    if (item.getType() == 1) {
                        // The add entry opens the picker only while the list holds fewer than 8
                        // entries, the add entry included.
                        if (mFileItems.size() < 8) {
                            mPhotoSelector.show();
                        }
                    } else {
                        // Tapping any other entry opens the large-image screen for that photo's
                        // file path.
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.EXTRA_BITMAP_PATH, mFileItems.get(position)
                                .getFilePath());
                        switchFragment(CommunityActivity.TAG_BIG_BITMAP_FRAGMENT, bundle);
                    }
                }
            }
        });
    }

    private void showOrHiddenPopupWindow() {
        // The popup is 4 dp wider than the anchor, turned into pixels; an anchor 300 px wide on a
        // 2x screen gives 308 px.
        mHiddenSectionPopUp.setPopupWindowWidth(mAnchorView.getWidth()
                + LayoutUtil.GetPixelByDIP(mContext, 4));
        mHiddenSectionPopUp.showAndHideInMiddle(mAnchorView);
    }

    /**
     * Flips picture mode and then syncs the add entry and the layout; the list is changed before
     * resetLayout so the strip is laid out with the new entries.
     */
    private void reverseAddPictureLayout() {
        mAddPictureButton.setSelected(!mAddPictureButton.isSelected());
        resetAdapterItems();
        resetLayout();
    }

    private void resetLayout() {
        // The strip is told about the button so its layout follows the new mode; in picture mode
        // the guide is shown and the top pane and title bar are hidden.
        mAddPictureContent.resetLayout(mAddPictureButton);
        // Hidden top pane
        if (mAddPictureButton.isSelected()) {
            mPictureGuideLayout.setVisibility(View.VISIBLE);
            hiddenTopLayout();
        } else {
            // show top pane
            mPictureGuideLayout.setVisibility(View.INVISIBLE);
            showTopLayout();
        }
    }

    private void resetAdapterItems() {
        if (mAddPictureButton.isSelected()) {
            // The add entry is always appended at the end, and only while the list is below
            // MAX_PHOTOS.
            if (!(mFileItems.contains(mAddItem)) && mFileItems.size() < GalleryAdapter.MAX_PHOTOS) {
                mFileItems.add(mFileItems.size(), mAddItem);
            }
        } else {
            if (mFileItems.contains(mAddItem)) {
                // This assumes the add entry is last: for [photoA, add] index 1 is removed, and
                // for [add] alone index 0 is removed.
                if (mFileItems != null && mFileItems.size() > 1) {
                    mFileItems.remove(mFileItems.size() - 1);
                } else {
                    mFileItems.remove(0);
                }
            }
        }
    }

    /**
     * Shows the category names in the popup list, keeping each row's TextView in the row tag so
     * reused rows skip findViewById.
     */
    @SuppressLint("InflateParams")
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 before the category array has been built.
            return (mCategories == null || mCategories.length == 0) ? 0 : mCategories.length;
        }

        @Override
        public String getItem(int position) {
            return mCategories[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(
                        getResLayoutId("lib_item_theme_category"), null);
                TextView categoryTextView = (TextView) convertView
                        .findViewById(getResViewId("lib_category_name"));
                convertView.setTag(categoryTextView);
            }

            TextView categoryTextView = (TextView) convertView.getTag();
            // The empty-string concatenation turns a null name into the text "null" rather than
            // failing.
            categoryTextView.setText("" + mCategories[position]);
            return convertView;
        }
    }

    private void hiddenTopLayout() {
        mTopLayout.setVisibility(View.GONE);
        mTitleLayout.setVisibility(View.GONE);
    }

    private void showTopLayout() {
        mTopLayout.setVisibility(View.VISIBLE);
        mTitleLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // A dialog is shown instead of leaving only when there is input that would be lost.
        if (checkBeforeBack()) {
            // show alert dialog
            showAlertDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored; on success the selector gets the request code and the data
        // to add the chosen image.
        if (resultCode == Activity.RESULT_OK) {
            mPhotoSelector.selectImage(requestCode, data);
            adjustFileItems();
            mAddPictureContent.refreshLayout(mAddPictureButton.isSelected());
        }
    }

    /**
     * Moves the add entry to the end after a new photo arrives, and leaves it out once the
     * selector holds MAX_PHOTOS photos or picture mode is off.
     */
    private void adjustFileItems() {
        // delete mAddItem
        if (mFileItems.contains(mAddItem)) {
            mFileItems.remove(mAddItem);
        }
        // add mAddItem (if picture number < 7)
        if (mAddPictureButton.isSelected()
                && mPhotoSelector.getPhotoFiles().size() < GalleryAdapter.MAX_PHOTOS) {
            mFileItems.add(mAddItem);
        }
    }

    /**
     * Returns true only when both fields are non-empty and the body passes checkNumber; an empty
     * field shows a toast and returns false.
     */
    private boolean checkContent(String message, String title) {
        boolean result = false;
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
            // Fallback limits for when the category request failed or has not finished yet.
            if (mReplyLimit == null) {
                mReplyLimit = new ReplyLimit();
                mReplyLimit.setMaxpostsize(10000);
                mReplyLimit.setMinpostsize(10);
            }
            // check number of words
            if (checkNumber(message)) {
                result = true;
            }
        } else {
            ToastManager.makeToast(mContext, getResString("PublishNewThemeFragment_2"));
        }
        return result;
    }

    /**
     * Length is counted in GBK bytes, so an ASCII letter counts as 1 and a CJK character as 2;
     * with the default minimum of 10, "hello" (5 bytes) is rejected and four CJK characters (8
     * bytes) are rejected too.
     */
    private boolean checkNumber(String message) {
        try {
            int length = message.getBytes("GBK").length;
            if (length < mReplyLimit.getMinpostsize()) {
                ToastManager.makeToast(mContext, String.format(
                        getResString("PublishNewThemeFragment_3"),
                        mReplyLimit.getMinpostsize()));
                return false;
            } else if (length > mReplyLimit.getMaxpostsize()) {
                ToastManager.makeToast(mContext, String.format(
                        getResString("PublishNewThemeFragment_4"),
                        mReplyLimit.getMaxpostsize()));
                return false;
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Any title text, any body text or any photo counts as unsaved input. With picture mode on,
     * one list entry is taken to be the add entry, so more than one entry is needed to count as
     * photos.
     */
    private boolean checkBeforeBack() {
        return !TextUtils.isEmpty(mThemeTitleEdit.getText().toString())
                || !TextUtils.isEmpty(mContentEdit.getText().toString())
                || (!mAddPictureButton.isSelected() ? (mFileItems != null && !mFileItems
                .isEmpty()) : (mFileItems != null && mFileItems.size() > 1));

    }

    private void showAlertDialog() {
        showAlertDialog(getResString("PublishNewThemeFragment_5"));
    }

    private void initCategoryPopWindow() {
        // With no categories the category row stays hidden and the publish task uses the call that
        // sends no category.
        if (mThemeTypeList == null || mThemeTypeList.size() == 0) {
            mCategoryLayout.setVisibility(View.GONE);
        } else {
            mCategoryLayout.setVisibility(View.VISIBLE);
            int size = mThemeTypeList.size();
            // The names array runs parallel to mThemeTypeList, so a popup position picks both the
            // label and the ThemeType.
            mCategories = new String[size];
            for (int i = 0; i < size; i++) {
                ThemeType themeType = mThemeTypeList.get(i);
                mCategories[i] = themeType.getName();
            }
            mHiddenSectionPopUp.setBackground(getResDrawableId("lib_select_account_pop_window_background"));
            mHiddenSectionPopUp.setListView(getResLayoutId("lib_listview_select_account"));
            mHiddenSectionPopUp.setAdapter(new CategoryAdapter());
            mHiddenSectionPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mCategoryView.setText(mCategories[position]);
                    mSelectedThemeType = mThemeTypeList.get(position);
                    mHiddenSectionPopUp.hidePopupWindow();
                }
            });
        }
    }

    private class GetThemeTypeTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // Returns null on success and -1 on an empty response, but onPostExecute does not look
            // at the value.
            Integer result = null;
            Downloader download = new Downloader(mContext);
            String content = download.getThemeType(mFid);
            if (TextUtils.isEmpty(content)) {
                result = -1;
            } else {
                // Both the category list and the post limits come from the one JSON response.
                mThemeTypeList = JsonHelper.getThemeType(content, mContext);
                mReplyLimit = JsonHelper.getReplyLimit(content);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs even when the request failed, and then hides the category row because the list
            // is still null.
            initCategoryPopWindow();
        }
    }

    private class PublishThemeTask extends BaseForumResultAsyncTask {

        private String title;
        private String message;

        public PublishThemeTask(String title, String message) {
            // The base task takes a context and a message string, together with the result hooks
            // onError, onSuccess and onExamine.
            super(mContext,getResString("PublishNewThemeFragment_6"));
            this.title = title;
            this.message = message;
        }

        @Override
        protected ForumResult doInBackground(Object... params) {
            Downloader download = new Downloader(mContext);
            ArrayList<Integer> attachIdList = new ArrayList<Integer>();
            // upload photos
            if (mFileItems != null && !mFileItems.isEmpty()) {
                // Positions count the add entry too, but it sits at the end, so the 1-based
                // numbers in error messages match the photo order.
                for (int i = 0; i < mFileItems.size(); i++) {
                    GalleryItem item = mFileItems.get(i);
                    // skip AddPictureItem
                    if (item.getType() == 0) {
                        String fileName = mFileItems.get(i).getFilePath();
                        int id = download.uploadAttachmentImage(mFid, fileName);
                        // A positive id is an attachment id; zero or less is a failure that is
                        // reported but does not stop the publish.
                        if (id > 0) {
                            attachIdList.add(id);
                        } else {
                            StringBuilder errorStr = new StringBuilder("");
                            errorStr.append(getResString("PublishNewThemeFragment_7") + (i + 1) +
                                    getResString("PublishNewThemeFragment_8"));
                            // Codes -1, -2 and -3 each add their own reason; any other failure
                            // code shows only the generic prefix.
                            switch (id) {
                                case -1:
                                    errorStr.append(getResString("PublishNewThemeFragment_9"));
                                    break;
                                case -2:
                                    errorStr.append(getResString("PublishNewThemeFragment_10"));
                                    break;
                                case -3:
                                    errorStr.append(getResString("PublishNewThemeFragment_11"));
                                    break;
                                default:
                                    break;
                            }
                            // Failures go through publishProgress because the toast has to be
                            // shown on the UI thread, in onProgressUpdate.
                            publishProgress(errorStr.toString());
                        }
                    }
                }
            }
            ForumResult result;
            // The category is sent only when the server offered categories; the thread is posted
            // with only the attachments that uploaded.
            if (mThemeTypeList == null || mThemeTypeList.isEmpty()) {
                result = download.publishNewThemeWithoutType(mFid, title, message,
                        attachIdList);
            } else {
                int themeType = 0;
                try {
                    themeType = mSelectedThemeType.getId();
                }catch (NullPointerException e) {}
                result = download.publishNewTheme(mFid, themeType, title, message,
                        attachIdList);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            ToastManager.makeToast(mContext, "" + values[0]);
        }

        @Override
        protected void onPostExecute(ForumResult result) {
            super.onPostExecute(result);
            // Clearing the field lets the publish button start a new task.
            mPublishThemeTask = null;
        }

        @Override
        protected void onError() {
            ToastManager.makeToast(mContext, getResString("PublishNewThemeFragment_12"));
        }

        @Override
        protected void onSuccess(ForumResult result) {
            ToastManager.makeToast(mContext, result.getResultMsg());
            // Only a direct success sets the publish result code on the activity; onExamine goes
            // back without it.
            getActivity().setResult(Constant.RESULT_CODE_PUBLISH_SUCCESS);
            goBack();
        }

        @Override
        protected void onExamine(ForumResult result) {
            ToastManager.makeToast(mContext, result.getResultMsg());
            goBack();
        }
    }
}
