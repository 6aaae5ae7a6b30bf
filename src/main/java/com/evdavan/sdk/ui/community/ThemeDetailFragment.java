/*
 * Shows one forum theme and its comments in a web view and lets the user reply with text and
 * attached photos. A GetCommentListTask fetches a page of comments and stores them, along with the
 * reply limits, section and page count, in fields of the fragment. Those comments are then either
 * loaded as a full HTML page or pushed into the page through JavaScript globals. Links tapped
 * inside the page are caught in MyWebViewClient and turned into reply targets, profile jumps,
 * next-page requests, a full-screen image viewer or external browsing. ReplyCommentTask uploads
 * the photos, posts the reply and appends the returned comments. The photo strip keeps a
 * placeholder add item at its end while the picture button is selected.
 */
package com.evdavan.sdk.ui.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.evdavan.sdk.FileManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.bean.ReplyLimit;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.net.Downloader;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.net.JsonHelper;
import com.evdavan.sdk.ui.BaseForumResultAsyncTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.CustomHorizontalView;
import com.evdavan.sdk.ui.view.CustomWebView;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.SelectDialog;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeDetailFragment extends BaseFragment {

	private static final String TAG = "ThemeDetailFragment";
	// pop menu items shown to user
	private String[] mPopItemsAsc; 
			
	private String[] mPopItemsDesc; 
	//数组下标,pop menu
	private static final short POP_ITEM_MY_PROFILE = 0;
	/**
	 * Positions in the pop menu item arrays, matched against the clicked position in
	 * showMenuPopUp.
	 */
	private static final short POP_ITEM_COLLECT = 1;
	private static final short POP_ITEM_ORDER = 2;

	/**
	 * Message code that makes mHandler scroll the theme web view down by a page.
	 */
	private static final int WEBVIEW_SCROLL_START = 100;
	@ViewMapping(str_ID = "lib_top_more", type = "id")
	private ImageButton mTopMoreBtn;

	@ViewMapping(str_ID = "lib_top_more_layout", type = "id")
	private View mTopMoreLayout;

	@ViewMapping(str_ID = "lib_top_refresh", type = "id")
	private ImageButton mTopRefreshBtn;

	@ViewMapping(str_ID = "lib_title", type = "id")
	private TextView mTopTitleTextView;

	@ViewMapping(str_ID = "lib_comment_webview", type = "id")
	private volatile CustomWebView mThemeWebView;

	@ViewMapping(str_ID = "lib_goback", type = "id")
	private TextView mTopReturnBtn;

	@ViewMapping(str_ID = "picture_guide_layout", type = "id")
	private View mPictureGuideLayout;

	@ViewMapping(str_ID = "lib_image_content", type = "id")
	private CustomHorizontalView mAddPictureContent;

	@ViewMapping(str_ID = "lib_image_camera", type = "id")
	private ImageView mAddPictureButton;

	@ViewMapping(str_ID = "lib_reply_edit", type = "id")
	private EditText mReplyEditTxt;

	@ViewMapping(str_ID = "lib_reply_button", type = "id")
	private Button mReplyButton;

	@ViewMapping(str_ID = "lib_image_big", type = "id")
	private WebView mBigImageWebView;

	/**
	 * Index into mCommentList of the comment being replied to; 0 means no particular comment, and
	 * any value above 0 adds a notice or a quoted-number prefix in ReplyCommentTask.
	 */
	private int mReplyIndex = 0;
	private HtmlGenerator mHtmlGenerator;
	private PhotoSelector mPhotoSelect;
	/**
	 * Placeholder gallery item (type 1) that acts as the "add photo" cell; it is kept as the last
	 * entry of the photo list while the picture button is selected.
	 */
	private GalleryItem mAddItem = new GalleryItem();
	private ArrayList<GalleryItem> mFileItems;
	private SelectDialog mBigImageSelectDialog;
	private ProgressDialog mDialog;
	private String[] mDialogSelectItems;
	private GalleryAdapter mGalleryAdapter;
	private ReplyCommentTask mReplyCommentTask;
	/**
	 * Set after a successful reply so that leaving the screen reports RESULT_CODE_REPLY_SUCCESS to
	 * the hosting activity.
	 */
	private boolean isUpdateThemeList;

	private Theme mTheme;
	private ArrayList<Comment> mCommentList;
	private ReplyLimit mReplyLimit;
	private Section mSection;
	private boolean mSortTypeASC = true;
	/**
	 * Last page of comments shown; it only advances when a fetched page is non-empty, and
	 * toNextPage requests mPage + 1.
	 */
	private int mPage = 1;
	private int mMaxPage;
	/**
	 * Set before a reply is appended, so that the next page-finished callback also schedules a
	 * scroll down; the handler clears it once it has scrolled.
	 */
	private boolean ifPageDown = false; 
	
	/**
	 * Runs on the thread that created the fragment, so the page-down call reaches the web view
	 * from that thread even when it is posted from the polling thread in MyWebViewClient.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case WEBVIEW_SCROLL_START:
				mThemeWebView.pageDown(true);
				ifPageDown = false;
				break;

			default:
				break;
			}
			return false;
		}
	});
	
	@Override
	protected void onInitData() {
		if (getArguments() != null) {
			mSection = getArguments().getParcelable(Constant.EXTRA_SUBJECT);
			mTheme = getArguments().getParcelable(Constant.EXTRA_THEME);
		}
		// The two menu arrays differ only in their third entry, which names the sort order the
		// menu would switch to.
		mPopItemsAsc =
		new String[] { 
			getResString("ThemeDetailFragment_1"), 
			getResString("ThemeDetailFragment_2"), 
			getResString("ThemeDetailFragment_3")
		};
		mPopItemsDesc =
		new String[] { 
			getResString("ThemeDetailFragment_1"), 
			getResString("ThemeDetailFragment_2"), 
			getResString("ThemeDetailFragment_4")
		};
		mHtmlGenerator = new HtmlGenerator(mContext, mTheme, mCorePlatform);
		mPhotoSelect = new PhotoSelector(mContext);
		// Type 1 is what the gallery click handler checks to tell the add cell apart from a real
		// photo.
		mAddItem.setType(1);
		mGalleryAdapter = new GalleryAdapter(mContext, mPhotoSelect.getPhotoFiles(), mAddItem);
		mFileItems = mPhotoSelect.getPhotoFiles();
	}
	
	@Override
	protected View onInitView(View rootView) {
		View layout = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_theme_detail", "layout"), null);
		// Fills every @ViewMapping field from the inflated layout; setWebParams and setViewActions
		// dereference those fields, so mapping has to come first.
		ViewMappingUtil.mapView(this, layout);
		setWebParams();
		setViewActions();
		return layout;
	}
	
	@SuppressLint("NewApi")
	private void setWebParams(){
		WebSettings webSettings = mBigImageWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { //hide zoom control buttons
			webSettings.setDisplayZoomControls(false);
		} else {
			// Before Honeycomb there is no setting to hide the zoom buttons, so the controller is
			// replaced through reflection instead.
			setZoomControlGone(mBigImageWebView);
		}
		// set dialog for big image view
		mBigImageWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress dialog is created once and reused for every big-image load;
				// onDestroy dismisses it if it is still showing.
				if (mDialog == null) {
					mDialog = new ProgressDialog(mContext);
				}
				mDialog.setMessage(getResString("ThemeDetailFragment_5"));
				if (mDialog != null && !mDialog.isShowing()) {
					mDialog.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});
		
		// JavaScript has to be enabled because later pages and replies are injected by assigning
		// script globals and calling setdata.
		mThemeWebView.getSettings().setJavaScriptEnabled(true);
		mThemeWebView.setWebViewClient(new MyWebViewClient());
		mThemeWebView.setWebChromeClient(new MyWebChromeClient());
		// A back gesture in the custom web view is bounded by one third of the screen width, and
		// when it completes it runs the same back logic as the back button.
		mThemeWebView.setGobackWidth(mActivity.getWindowManager().getDefaultDisplay().getWidth() / 3);
		mThemeWebView.setGoBackListener(new CustomWebView.IGoBackListener() {
			@Override
			public void finish() {
				ThemeDetailFragment.this.onBackPressed();
			}
		});
	}
	
	/**
	 * Looks up the private WebView field for the zoom controller and swaps in a new controller
	 * whose controls are set to GONE. Every reflection failure is only printed, and the view keeps
	 * its default controls.
	 */
	public void setZoomControlGone(View view) {
		Field field;
		try {
			field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			// replace the web view's zoom controller with one whose controls are hidden
			ZoomButtonsController zoomButtonsController = new ZoomButtonsController(
					view);
			zoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try {
				// Replacing the field is the step that hides the controls; a controller that is
				// created but never assigned changes nothing.
				field.set(view, zoomButtonsController);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// An open big-image view counts as an overlay, so back first closes it and does not leave
		// the screen.
		if (mBigImageWebView.getVisibility() == View.VISIBLE) {
			mBigImageWebView.setVisibility(View.GONE);
		} else {
			// When a draft exists, the result is still set before asking, so that a reply already
			// posted is reported whichever way the user answers the confirmation.
			if (checkBeforeBack()) {
				if (isUpdateThemeList) {
					getActivity().setResult(Constant.RESULT_CODE_REPLY_SUCCESS);
				}
				showAlertDialog();
			}else{
				// inform parent activity thread list if need update 
				if (isUpdateThemeList) {
					getActivity().setResult(Constant.RESULT_CODE_REPLY_SUCCESS);
				}
				goBack();
			}
		}
	}
	
	private void setViewActions(){
		// After a deletion the add cell is put back if the button is selected and the cell is
		// missing. For example, a strip that was full with no add cell gets it back once a photo
		// is removed.
		mGalleryAdapter.setOnItemDeleteListener(new GalleryAdapter.OnItemDeleteListener() {
			@Override
			public void onItemDelete(int position) {
				mFileItems.remove(position);
				if (mAddPictureButton.isSelected() && !mFileItems.contains(mAddItem)) {
					mFileItems.add(mAddItem);
				}
				mAddPictureContent.refreshLayout(mAddPictureButton.isSelected());
			}
		});
		mAddPictureContent.setAdapter(mGalleryAdapter);
		mAddPictureContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes the photo list directly, so the add cell, being last, maps to
				// the last position.
				GalleryItem item = mPhotoSelect.getPhotoFiles().get(position);
				if (item != null) {
					if (item.getType() == 1) {
						
						// The picker only opens while fewer than 8 entries are in the list, add
						// cell included.
						if (mPhotoSelect.getPhotoFiles().size() < 8) {
							mPhotoSelect.show();
						}
					} else {
						Bundle bundle = new Bundle();
						bundle.putString(Constant.EXTRA_BITMAP_PATH, mFileItems.get(position).getFilePath());
						switchFragment(CommunityActivity.TAG_BIG_BITMAP_FRAGMENT, bundle);
					}
				}
			}
		});
		mTopReturnBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ThemeDetailFragment.this.onBackPressed();
			}
		});

		mTopTitleTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ThemeDetailFragment.this.onBackPressed();
			}
		});

		mTopRefreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh always reloads from page one with the current sort order.
				new GetCommentListTask(mSortTypeASC, true).execute();
			}
		});

		mTopMoreLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showMenuPopUp(mTopMoreBtn);
			}
		});
		
		mAddPictureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Toggling the button also shows or hides the photo strip and adds or removes the
				// add cell through resetLayout.
				mAddPictureButton.setSelected(!mAddPictureButton.isSelected());
				resetLayout();
			}
		});
		
		mReplyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The reply is sent only when there is a network, the text passes
				// checkReplyContent, no reply task is held, and at least one comment is loaded,
				// because ReplyCommentTask reads mCommentList at mReplyIndex.
				if (!NetworkUtil.getInstance(mContext).checkNetworkState()) {
					return;
				}
				
				String message = mReplyEditTxt.getText().toString();
				if (checkReplyContent(message)) {
					if (mReplyCommentTask == null || mReplyCommentTask.isCancelled()) {
						if (mCommentList == null || mCommentList.isEmpty()) {
							ToastManager.makeToast(mContext, getResString("ThemeDetailFragment_no_themes"));
							return;
						}
						mReplyCommentTask = new ReplyCommentTask(message);
						mReplyCommentTask.execute();
					}
				}
			}
		});
	}
	
	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(false);
	}
	
	@Override
	protected void onInitRequest() {
		super.onInitRequest();
		new GetCommentListTask(mSortTypeASC, true).execute();

	}
	
	// show the image centered at 90% of the page width.
	// 以后一定要注意webview的使用方式 img标签有个地方要补上/，因为里面还要加入属性，不是单纯的字符串相加
	public String getBigImageWebViewTemplate(String imageUrl) {
		StringBuilder htmlTemplate = new StringBuilder(100);
		htmlTemplate.append("<html>");
		htmlTemplate.append("<head>");
		htmlTemplate.append("<style type=\"text/css\">");
		htmlTemplate.append("html,body{");
		htmlTemplate.append("padding:0;");
		htmlTemplate.append("margin:0;");
		htmlTemplate.append("width:100%;");
		htmlTemplate.append("height:100%;");
		htmlTemplate.append("display: -webkit-box;");
		htmlTemplate.append("-webkit-box-orient: horizontal;");
		htmlTemplate.append("-webkit-box-pack: center;");
		htmlTemplate.append("-webkit-box-align: center;}");
		htmlTemplate.append(
				".center {width: 90%;display: -webkit-box;-webkit-box-orient: horizontal;-webkit-box-pack: center;-webkit-box-align: center;}");
		htmlTemplate.append("</style>");
		htmlTemplate.append("</head>");
		htmlTemplate.append("<body>");
		// The URL is HTML-escaped so that a quote inside it cannot end the single-quoted src
		// attribute.
		htmlTemplate.append("<img class=\"center\" src='" + TextUtils.htmlEncode(imageUrl) + "'/>");
		htmlTemplate.append("</body>");
		htmlTemplate.append("</html>");
		return htmlTemplate.toString();
	}

	/**
	 * Measures the reply in GBK bytes, where ASCII characters take one byte and CJK characters
	 * take two, and checks the count against the server limits. For example, "hello" is 5 bytes
	 * and fails the default minimum of 10, while five CJK characters make 10 bytes and pass. A
	 * toast reports each rejection, and if GBK is unavailable the method returns false.
	 */
	private boolean checkReplyContent(String content) {
		if (TextUtils.isEmpty(content)) {
			ToastManager.makeToast(mContext, getResString("ThemeDetailFragment_13"));
			return false;
		}
		// Until a comment list has loaded there are no server limits, so defaults of 10 to 10000
		// bytes are used.
		if (mReplyLimit == null) {
			mReplyLimit = new ReplyLimit();
			mReplyLimit.setMaxpostsize(10000);
			mReplyLimit.setMinpostsize(10);
		}
		try {
			int length = content.getBytes("GBK").length;
			if (length < mReplyLimit.getMinpostsize()) {
				ToastManager.makeToast(mContext, String.format(getResString("ThemeDetailFragment_11"),
						mReplyLimit.getMinpostsize()));
				return false;
			}
			if (length > mReplyLimit.getMaxpostsize()) {
				ToastManager.makeToast(mContext, String.format(getResString("ThemeDetailFragment_12"),
						mReplyLimit.getMaxpostsize()));
				return false;
			}
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	// overwrite super class
	@Override
	protected void showMenuPopUp(View v) {
		// The popup and its listener are built once on first use; afterwards only the item labels
		// change.
		if (mHiddenSectionPopUp == null) {
			mHiddenSectionPopUp = new HiddenPopUp(mContext);
			mHiddenSectionPopUp.setBackground(getResDrawableId("lib_menu_hiddenpop_bg_1"));
			mHiddenSectionPopUp.setItems(mPopItemsAsc);
			mHiddenSectionPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mHiddenSectionPopUp.hidePopupWindow();
					switch (position) {
					case POP_ITEM_MY_PROFILE:// The position 0 is my profile 
						Bundle bundle = new Bundle();
						bundle.putInt(Constant.EXTRA_UID,EvdavanPlatform.getInstance().getCurrentAccount(mContext).getUserId());
						switchFragment(CommunityActivity.TAG_FORUM_INFO_FRAGMENT, bundle);
						break;
					case POP_ITEM_COLLECT: // The position 1 is collect forum.
						if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
							new CollectThemeTask().execute();
						}
						break;
					case POP_ITEM_ORDER: // The position 2 is order
						if (NetworkUtil.getInstance(mContext).checkNetworkState()) {
							// Switching the order also swaps the menu labels and reloads from the
							// first page, so the comments already shown are replaced rather than
							// appended.
							mSortTypeASC = !mSortTypeASC;
							if (mSortTypeASC) {
								mHiddenSectionPopUp.setItems(mPopItemsAsc);
							} else {
								mHiddenSectionPopUp.setItems(mPopItemsDesc);
							}
							new GetCommentListTask(mSortTypeASC, true).execute();
						}
						break;
					}
				}
			});
		}
		mHiddenSectionPopUp.showAndHideInMiddle(v);
	}

	private void close(){
		
	}

	/**
	 * Chooses how new comments reach the page. A reply is appended through script starting at
	 * index 0 and then scrolled to. The first page is loaded as a whole HTML document, and the
	 * title shows the section's forum name. Any later page is appended through script with its
	 * starting index in the full list. For example, after 10 comments are added to 20 already
	 * loaded, the list holds 30 and the offset is 30 - 10 = 20.
	 */
	private void appendContentToThemeWebView(ArrayList<Comment> commentList, boolean reply) {
		// for reply
		if (reply) {
			showWebViewNextPage(mPage, mMaxPage, mHtmlGenerator.getCommentSubString(commentList, 0));
			mHandler.sendEmptyMessageDelayed(WEBVIEW_SCROLL_START, 500);
			return;
		}

		if (mPage == 1) { // first time load
			String webString = mHtmlGenerator.getCommentHtml(commentList, mMaxPage);
			if (!TextUtils.isEmpty(webString)) {
				// resource null for default resource baseURL
				mThemeWebView.loadDataWithBaseURL(null, webString, "text/html", "UTF-8", null);
				mTopTitleTextView.setText(mSection.getForumName());
			}
		} else {
			showWebViewNextPage(mPage, mMaxPage, mHtmlGenerator.getCommentSubString(commentList
					, mCommentList.size() - commentList.size()));
		}
	}

	/**
	 * Passes the page number, page count and HTML fragment to the page as the globals page,
	 * maxPage and data, then calls setdata(true). The globals are assigned first so that setdata
	 * sees the new values.
	 */
	private void showWebViewNextPage(int page, int maxPage, String data) {
		// The fragment is embedded below in a single-quoted JavaScript string literal. Line breaks
		// and backspaces are stripped, then backslashes and single quotes escaped, so that a raw
		// newline, \ or ' cannot end the literal early and break the script.
		data = data.replace("\r", "").replace("\n", "").replace("\b", "").replace("\\", "\\\\")
				.replace("'", "\\'");
		loadJavascript(String.format("javascript:page=%d", page));
		loadJavascript(String.format("javascript:maxPage=%d", maxPage));
		loadJavascript(String.format("javascript:data='%s'", data));
		loadJavascript("javascript:setdata(true)");
	}

	/**
	 * The javascript: URL works through loadUrl on older releases, while KitKat and later run the
	 * script through evaluateJavascript without a callback.
	 */
	@SuppressLint("NewApi")
	private void loadJavascript(String javascript) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mThemeWebView.loadUrl(javascript);
		} else {
			mThemeWebView.evaluateJavascript(javascript, null);
		}
	}
	
	/**
	 * Only a successful pick is handled. The selector takes the result first, then the add cell is
	 * moved back to the end, and then the strip is redrawn.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			mPhotoSelect.selectImage(requestCode, data);
			adjustFileItems();
			mAddPictureContent.refreshLayout(mAddPictureButton.isSelected());
		}
	}
	
	/**
	 * Taking the add cell out and appending it again keeps it last after new photos are added, and
	 * leaves it out once MAX_PHOTOS is reached or the button is off.
	 */
	private void adjustFileItems(){
		if (mFileItems.contains(mAddItem)) {
			mFileItems.remove(mAddItem);
		}
		if (mAddPictureButton.isSelected() && mPhotoSelect.getPhotoFiles().size() < GalleryAdapter.MAX_PHOTOS) {
			mFileItems.add(mAddItem);
		}
	}
	
	/**
	 * Reports whether there is unsent input. With the button selected, one list entry is just the
	 * add cell, so more than one entry is needed. For example, a selected button with only the add
	 * cell and an empty text box gives false.
	 */
	private boolean checkBeforeBack(){
		return ((!mAddPictureButton.isSelected() && mFileItems != null && !mFileItems.isEmpty()) 
				|| (mAddPictureButton.isSelected() && mFileItems != null && mFileItems.size() > 1))
				|| !TextUtils.isEmpty(mReplyEditTxt.getText().toString());
	}
	
	private void showAlertDialog(){
		showAlertDialog(getResString("ThemeDetailFragment_20"));
	}

	@Override
	public void onDestroy() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
	
	private void resetLayout() {
		if (mAddPictureButton.isSelected()) {
			mPictureGuideLayout.setVisibility(View.VISIBLE);
			// The add cell is appended at the end only when it is absent and there is room under
			// MAX_PHOTOS.
			if (!mPhotoSelect.getPhotoFiles().contains(mAddItem) && mPhotoSelect.getPhotoFiles().size() < GalleryAdapter.MAX_PHOTOS) {
				mPhotoSelect.getPhotoFiles().add(mPhotoSelect.getPhotoFiles().size(), mAddItem);
			}
		} else {
			// INVISIBLE hides the guide but keeps its space in the layout.
			mPictureGuideLayout.setVisibility(View.INVISIBLE);
			if (mPhotoSelect.getPhotoFiles().contains(mAddItem)) {
				// This relies on the add cell being last. With more entries the last one is
				// removed, and when it is the only entry, index 0 is removed.
				if (mPhotoSelect.getPhotoFiles() != null && mPhotoSelect.getPhotoFiles().size() > 1) {
					mPhotoSelect.getPhotoFiles().remove(mPhotoSelect.getPhotoFiles().size() - 1);
				} else {
					mPhotoSelect.getPhotoFiles().remove(0);
				}
			}
		}
		mAddPictureContent.resetLayout(mAddPictureButton);
	}

	// refresh theme comment list
	private class GetCommentListTask extends BaseForumResultAsyncTask {

		/**
		 * Page number this task records in mPage on success; it stays 1 when the first-page
		 * constructor is used.
		 */
		private int mRequestPage = 1;
		private boolean mSortType;
		private boolean mIsRefresh;
		private ArrayList<Comment> mRequestCommentList;

		// get next page
		public GetCommentListTask(int page, boolean sortType, boolean refresh) {
			// Loads a later page: the page number is only recorded, and what is fetched comes from
			// the last comment already loaded.
			super(mContext, getResString("ThemeDetailFragment_19"));
			mRequestPage = page;
			mSortType = sortType;
			mIsRefresh = refresh;
		}


		// get first page
		public GetCommentListTask(boolean sortType, boolean refresh) {
			super(mContext, getResString("ThemeDetailFragment_19"));
			mSortType = sortType;
			mIsRefresh = refresh;
		}

		/**
		 * With no activity attached or no network, the task cancels itself, runs dealResult and
		 * returns true to the base class.
		 */
		@Override
		protected boolean onPreIntercept() {
			if (getActivity() == null || !NetworkUtil.getInstance(mContext).checkNetworkState()) {
				cancel(true);
				dealResult();
				return true;
			}
			return super.onPreIntercept();
		}
		
		@Override
		protected void onStop() {
			dealResult();
		}
		
		/**
		 * Fetches comments and, on code 0, writes the theme title, the reply limits, the section
		 * (only when one is present) and the page count into the fragment's fields. The comment
		 * list itself is handed to onSuccess through mRequestCommentList.
		 */
		@Override
		protected ForumResult doInBackground(Object... params) {
			Downloader download = new Downloader(mContext);
			String content = "";
			// A refresh passes no last comment and so starts from the beginning; a later page
			// passes the last loaded comment as the point to continue from.
			if (mIsRefresh) {
				content = download.getCommentList(mTheme.getId(), mSortType, null);
			} else {
				// With nothing loaded yet there is no anchor, so content stays empty and that
				// empty string is what gets parsed.
				if (mCommentList != null && !mCommentList.isEmpty()) {
					Comment lastComment = mCommentList.get(mCommentList.size() - 1);
					content = download.getCommentList(mTheme.getId(), mSortType, lastComment);
				}
			}
			ForumResult result = JsonHelper.getForumBaseResult(content, false);
			if (result.getCode() == 0) {
				mTheme.setTitle(JsonHelper.getThemeTitle(result.getContent()));
				mRequestCommentList = JsonHelper.getCommentList(result.getContent(), mContext);
				mReplyLimit = JsonHelper.getReplyLimit(result.getContent());
				Section section = JsonHelper.getThemeDetailSection(result.getContent());
				if (section != null) {
					mSection = section;
				}
				// The page count is clamped to at least 1, so for example a parsed 0 or -1 becomes
				// 1.
				mMaxPage = JsonHelper.getThemeMaxPage(result.getContent());
				if (mMaxPage <= 0) {
					mMaxPage = 1;
				}
			}
			return result;
		}

		@Override
		protected void onSuccess(ForumResult result) {
			// A later page is added to the existing list, while a refresh replaces it;
			// appendContentToThemeWebView then gets only the newly fetched comments.
			if (!mIsRefresh) {
				mCommentList.addAll(mRequestCommentList);
			} else {
				mCommentList = mRequestCommentList;
			}
			if (mCommentList == null || mCommentList.isEmpty()) {
				close();
			} else {
				// mPage only advances when the combined list has comments, so an empty result
				// leaves the page number unchanged.
				mPage = mRequestPage;
				appendContentToThemeWebView(mRequestCommentList, false);
			}
		}
		
		@Override
		protected void onFail(ForumResult result) {
			super.onFail(result);
			dealResult();
		}
		
		private void dealResult(){
			if (mCommentList == null || mCommentList.isEmpty()) {
				close();
			}
		}
	}

	// reply to the post 
	private class ReplyCommentTask extends BaseForumResultAsyncTask {
		/**
		 * Reply text, which may gain a prefix in doInBackground before it is sent.
		 */
		private String message;
		private ArrayList<Comment> replies;

		public ReplyCommentTask(String message) {
			super(mContext, getResString("ThemeDetailFragment_14"));
			this.message = message;
		}

		@Override
		protected ForumResult doInBackground(Object... params) {
			// The target comment is read by mReplyIndex, which the reply button only allows once
			// the comment list is non-empty.
			int pid = mCommentList.get(mReplyIndex).getPid();
			Downloader download = new Downloader(mContext);
			HashMap<String, String> notice = null;
			// Only a reply to a comment above index 0 asks the server for a notice; when none
			// comes back, the text is prefixed with a formatted string holding that comment's
			// number.
			if (mReplyIndex > 0) {
				notice = download.getReplyNotice(mSection.getFid(), mTheme.getId(), pid);
				if (notice == null || notice.isEmpty()) {
					message = String.format(getResString("ThemeDetailFragment_15")
							, mCommentList.get(mReplyIndex).getNumber(), message);
				}
			}
			ArrayList<Integer> attachIdList = new ArrayList<Integer>();
			int id = 0;
			// Each file in the photo list is uploaded, and only positive attachment ids are kept,
			// so a failed upload is left out of the reply instead of stopping it.
			if (mPhotoSelect.getPhotoFiles() != null && !mPhotoSelect.getPhotoFiles().isEmpty()) {
				for (GalleryItem item : mPhotoSelect.getPhotoFiles()) {
					id = download.uploadAttachmentImage(mSection.getFid(), item.getFilePath());
					if (id > 0) {
						attachIdList.add(id);
					}
				}
			}
			String content = download.replyTheme(mSection.getFid(), mTheme.getId(), mTheme.getTitle(), message
					, notice, attachIdList);
			// Returned comments are marked as replies before they are appended.
			ForumResult result = JsonHelper.getForumBaseResult(content);
			if (result.getCode() == 0) {
				replies = JsonHelper.getCommentList(content, mContext);
				for (Comment comment : replies) {
					comment.setReply(true);
				}
			}
			return result;
		}

		/**
		 * Clearing the field in onPreExecute means the reply button's null check passes again as
		 * soon as this task starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mReplyCommentTask = null;
		}
		
		/**
		 * Sets ifPageDown before the append so that the page scrolls to the new reply, resets the
		 * reply target and hint, empties the photo strip, hides the keyboard and flags the theme
		 * list for update.
		 */
		@Override
		protected void onSuccess(ForumResult result) {
			ifPageDown = true;
			appendContentToThemeWebView(replies, true);
			mReplyIndex = 0;
			mReplyEditTxt.setText("");
			mReplyEditTxt.setHint(getResString("ThemeDetailFragment_7"));
			resetGallery();
			ToastManager.makeToast(mContext, getResString("ThemeDetailFragment_16"));
			mInputMethodManager.hideSoftInputFromWindow(mReplyButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			isUpdateThemeList = true;
		}
		
		/**
		 * A result routed to onExamine resets the input like a success but appends nothing, shows
		 * the server's own message and leaves isUpdateThemeList unchanged.
		 */
		@Override
		protected void onExamine(ForumResult result) {
			mReplyIndex = 0;
			mReplyEditTxt.setText("");
			mReplyEditTxt.setHint(getResString("ThemeDetailFragment_7"));
			mPhotoSelect.getPhotoFiles().clear();
			mAddPictureButton.setSelected(false);
			ToastManager.makeToast(mContext, result.getResultMsg());
			mInputMethodManager.hideSoftInputFromWindow(mReplyButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		/**
		 * Clears the files and turns the picture button off before redrawing the strip, so that
		 * the add cell is not drawn again.
		 */
		private void resetGallery(){
			mFileItems.clear();
			mAddPictureButton.setSelected(false);
			mAddPictureContent.resetLayout(mAddPictureButton);
		}
	}

	/**
	 * Adds the current theme to the user's collection and shows a toast on success.
	 */
	private class CollectThemeTask extends BaseForumResultAsyncTask {

		private CollectThemeTask() {
			super(mContext, getResString("ThemeDetailFragment_17"));
		}

		@Override
		protected ForumResult doInBackground(Object... params) {
			Downloader download = new Downloader(mContext);
			return download.collectTheme(mTheme.getId());
		}

		@Override
		protected void onSuccess(ForumResult result) {
			ToastManager.makeToast(mContext, getResString("ThemeDetailFragment_18"));
		}
	}

	/**
	 * Handles navigation in the theme web view: it catches every link the page raises, and after a
	 * reply it schedules a scroll.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After a load that follows a reply, a background thread polls every 200 ms until the
			// web view reports a non-zero content height, then posts the scroll message with a 500
			// ms delay so the page has laid out first.
			if(ifPageDown){
				new Thread(new Runnable() {
					
					public void run() {
						while (mThemeWebView.getContentHeight() == 0) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mHandler.sendEmptyMessageDelayed(WEBVIEW_SCROLL_START, 500);
					}
				}).start();
			}
			
		}

		/**
		 * Every URL is consumed by returning true, so the theme web view never navigates away
		 * itself; links are decoded first so that non-ASCII text in them can be matched.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try {
				// 防止url中的汉字和其他双字节字符出现乱码
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
			}
			if (url.contains("http://replyindex=")) {
				toReply(url);
			} else if (url.contains("http://imageindex=")) {
				toUserInfo(url);
			} else if (url.contains("type=nextpage")) {
				toNextPage();
			} else if (url.contains("http://imageurl=")) {
				showImageDetail(url);
			} else if (url.contains("http://") || url.contains("https://")) {
				// Plain web links go to whatever activity handles ACTION_VIEW, and other schemes
				// are ignored.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			return true;
		}

		/**
		 * Requests the page after mPage in the current sort order, continuing from the last loaded
		 * comment.
		 */
		private void toNextPage() {
			new GetCommentListTask(mPage + 1, mSortTypeASC, false).execute();
		}

		private void toReply(String url) {
			String indexStr = "";
			try {
				indexStr = StringUtil.findString("(?<=http://replyindex=)-?\\d+(?>=/)?", url);
				mReplyIndex = Integer.parseInt(indexStr);
				if(mReplyIndex > 0){
					mReplyEditTxt.setHint(String.format(getResString("ThemeDetailFragment_6")
							, mCommentList.get(mReplyIndex).getNumber()));
				} else {
					mReplyEditTxt.setHint(getResString("ThemeDetailFragment_7"));
				}
				mReplyEditTxt.requestFocus();
				mInputMethodManager.showSoftInput(mReplyEditTxt, 0);
			} catch (NumberFormatException e) {
				LogUtil.e(TAG, "error when try to jump to url:" + url + "\n, error:" + e.getMessage());
				Toast.makeText(mContext, getResString("ThemeDetailFragment_8"), Toast.LENGTH_SHORT).show();
			}
		}

		private void showImageDetail(String url) {
			final String imageUrl = url.substring(url.indexOf('=') + 1);
			if (TextUtils.isEmpty(imageUrl)) {
				return;
			}
			// The old image is cleared before the new template loads, and the WebViewClient set in
			// setWebParams shows the progress dialog meanwhile.
			mBigImageWebView.clearView();
			mBigImageWebView.loadDataWithBaseURL(null, getBigImageWebViewTemplate(imageUrl)
							, "text/html", null, null);
			// The long-click listener is set again on every open so that it captures the image URL
			// currently shown; it returns false.
			mBigImageWebView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mBigImageSelectDialog == null) {
						initBigImageSelectDialog();
					}
					// this will override there default onItemSelectedListener
					// setter
					mBigImageSelectDialog.setOnItemSelectedListener(new SelectDialog.LibOnItemSelectedListener() {
						@Override
						public void onItemSelected(int position) {
							// Item 0 saves the image under the app's backup folder and item 1
							// closes the dialog.
							switch (position) {
							case 0:
								// save the image to local storage with ImageLoader
								ImageLoader.getInstance(mContext).saveBigImageToLocal(imageUrl
										, FileManager.getFileDir(mContext) + "backup/");
								break;

							case 1:
								mBigImageSelectDialog.dismiss();
								break;
							}
						}
					});
					mBigImageSelectDialog.show();
					return false;
				}
			});
			mBigImageWebView.setVisibility(View.VISIBLE);
		}

		/**
		 * Built lazily on the first long click and kept for later images; touching outside does
		 * not dismiss it.
		 */
		private void initBigImageSelectDialog() {
			mDialogSelectItems = new String[] { "保存到手机", "取消" };
			mBigImageSelectDialog = new SelectDialog(mContext, mDialogSelectItems);
			mBigImageSelectDialog.setCanceledOnTouchOutside(false);
		}

		/**
		 * A negative index opens the signed-in forum member's own profile, and any other index
		 * opens the author of that comment.
		 */
		private void toUserInfo(String url) {
			String indexStr = "";
			try {
				indexStr = StringUtil.findString("(?<=http://imageindex=)-?\\d+(?>=/)?", url);
				int index = Integer.parseInt(indexStr);
				Bundle bundle = new Bundle();
				int uid;
				if (index < 0) {
					uid = Integer.parseInt(mCorePlatform.getForumAccount(mContext).getMemberUid());
				} else {
					uid = mCommentList.get(index).getAuthorid();
				}
				bundle.putInt(Constant.EXTRA_UID, uid);
				switchFragment(CommunityActivity.TAG_FORUM_INFO_FRAGMENT, bundle);
			} catch (NumberFormatException e) {
				LogUtil.e(TAG, "error when try to jump to url:" + url + "\n, error:" + e.getMessage());
				Toast.makeText(mContext, getResString("ThemeDetailFragment_8"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows page alerts and confirms as native dialogs titled with the same resource string;
	 * onJsAlert confirms the JavaScript result right away, so the script does not wait for the
	 * user.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getResString("ThemeDetailFragment_9")).setMessage(message)
					.setPositiveButton(getResString("ThemeDetailFragment_10"), null);
			builder.create().show();
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getResString("ThemeDetailFragment_9")).setMessage(message)
					.setPositiveButton(getResString("ThemeDetailFragment_10"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}
}
