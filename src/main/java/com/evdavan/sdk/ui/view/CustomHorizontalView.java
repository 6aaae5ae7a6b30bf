/*
 * A horizontal strip that wraps a GridView laid out as a single row, so its items scroll sideways.
 * The constructors read sizes from XML attributes or defaults, inflate the grid into this view and
 * apply padding, column width and spacing. setAdapter binds the data, and refreshLayout sizes the
 * grid to fit every item, then scrolls to the end or back to the start. resetLayout shows or hides
 * the strip to follow another view's selected state.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.LayoutUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

public class CustomHorizontalView extends HorizontalScrollView {

	private Context mContext;

	@ViewMapping(str_ID = "lib_image_gallery", type = "id")
	private GridView mImageGridView;

	private int mPaddingLeftAndRight = 0;
	private int mPaddingTopAndBottom = 0;
	private int mHorizontalSpacing = 0;
	private int mColumnWidth = 0;

	private BaseAdapter mAdapter;

	/**
	 * Attributes are read by raw name from the app's res-auto namespace rather than through a
	 * styleable array.
	 */
	public static final String NAME_SPACE = "http://schemas.android.com/apk/res-auto";

	public CustomHorizontalView(Context context) {
		super(context);
		mContext = context;
		initAttribute(context, null);
		initView();
	}

	public CustomHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initAttribute(context, attrs);
		initView();
	}

	public CustomHorizontalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initAttribute(context, attrs);
		initView();
	}

	// Without attributes (code-created view) the default values are used.
	private void initAttribute(Context context, AttributeSet attrs) {
		// getAttributeIntValue also returns the default when the XML omits the attribute; each
		// value then passes through LayoutUtil.GetPixelByDIP before use.
		mColumnWidth = LayoutUtil.GetPixelByDIP(context, attrs != null ? attrs.getAttributeIntValue(NAME_SPACE, "columnWidth", 80) : 80);
		mHorizontalSpacing = LayoutUtil.GetPixelByDIP(context, attrs != null ? attrs.getAttributeIntValue(NAME_SPACE, "horizontalSpacing", 10) : 10);
		mPaddingLeftAndRight = LayoutUtil.GetPixelByDIP(context, attrs != null ? attrs.getAttributeIntValue(NAME_SPACE, "paddingLeftAndRight", 8) : 8);
		mPaddingTopAndBottom = LayoutUtil.GetPixelByDIP(context, attrs != null ? attrs.getAttributeIntValue(NAME_SPACE, "paddingTopAndBottom", 10) : 10);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change the grid width is rebuilt and the strip scrolls back to its
		// start.
		refreshLayout(false);
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with this view as parent and attached, so the grid sits inside the scroll view.
		// mImageGridView is not assigned anywhere else in this class, so mapView must fill it
		// before the lines below configure it.
		View layout = inflater.inflate(Constant.getResId(mContext, "lib_horizontal_listview", "layout"), this, true);
		ViewMappingUtil.mapView(this, layout);

		setPadding(mPaddingLeftAndRight, mPaddingTopAndBottom, mPaddingLeftAndRight, mPaddingTopAndBottom);
		mImageGridView.setColumnWidth(mColumnWidth);
		mImageGridView.setHorizontalSpacing(mHorizontalSpacing);
	}

	public void setAdapter(BaseAdapter adapter) {
		this.mAdapter = adapter;
		mImageGridView.setAdapter(mAdapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		mImageGridView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * The strip follows the selection of the given view: selected shows it and, if the adapter has
	 * items, refreshes with a scroll to the end; otherwise it is hidden.
	 */
	public void resetLayout(View selectedView) {
		if (selectedView.isSelected()) {
			showLayout();
		} else {
			hiddenLayout();
		}
	}

	private void showLayout() {
		setVisibility(VISIBLE);
		if (mAdapter != null && mAdapter.getCount() > 0) {
			refreshLayout(true);
		}
	}

	private void hiddenLayout() {
		setVisibility(GONE);
	}

	/**
	 * One row is forced by giving the grid as many columns as items, no stretching and an explicit
	 * width: with 160 px columns, 20 px spacing and 5 items, 5 * 160 + 4 * 20 = 880 px. Nothing
	 * happens before an adapter is set.
	 */
	public void refreshLayout(boolean isScrollToEnd) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			int count = mAdapter.getCount();
			mImageGridView.setNumColumns(count);
			mImageGridView.setStretchMode(GridView.NO_STRETCH);
			int totalWidth = mColumnWidth * count + (count - 1) * mHorizontalSpacing;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(totalWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			mImageGridView.setLayoutParams(layoutParams);

			if (isScrollToEnd) {
				// Posted so the scroll runs after this call returns, once the new width can take
				// effect; fullScroll then reaches the last item.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						computeScroll();
						fullScroll(View.FOCUS_RIGHT);
					}
				}, 5);
			} else {
				// An x of 0 returns the strip to its left edge.
				smoothScrollTo(0, getHeight());
			}
		}
	}
}
