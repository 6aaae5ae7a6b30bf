/*
 * Fills a grid of picked photos from a list owned by the caller. Items of type 1 show a fixed
 * drawable and no delete button. Items of type 0 show their file decoded at 150 by 150, with a
 * delete button that reports the item's position to the registered listener. Decoded bitmaps are
 * kept in a map keyed by file path for the adapter's lifetime, so scrolling back to an item
 * doesn't decode it again.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.util.ImageUtil;
import com.evdavan.sdk.util.ViewMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {

	private ArrayList<GalleryItem> mFileItems;
	private Context mContext;
	private OnItemDeleteListener mOnItemDeleteListener;
	public static final int MAX_PHOTOS = 7;
	private GalleryItem mAddItem;

	public GalleryAdapter(Context context, ArrayList<GalleryItem> fileItems,
			GalleryItem addItem) {
		mContext = context;
		// The list is kept by reference, so the caller's changes show after notifyDataSetChanged.
		mFileItems = fileItems;
		mAddItem = addItem;
	}

	@Override
	public int getCount() {
		return mFileItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mFileItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					Constant.getResId(mContext, "lib_item_gallery", "layout"),
					null);
			// mHolder is only a scratch field for the current getView call. Each row's real holder
			// is stored in its view's tag.
			mHolder = new ViewHolder();
			ViewMappingUtil.mapView(mHolder, convertView);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		if (mFileItems != null) {
			GalleryItem item = mFileItems.get(position);
			if (item != null) {
				switch (item.getType()) {
				case 1:
					mHolder.mDeleteImageView.setVisibility(View.GONE);
					mHolder.mImageView.setImageResource(Constant.getResDrawableId(mContext,"lib_default_gallery_item"));
					break;
				case 0:
					mHolder.mDeleteImageView.setVisibility(View.VISIBLE);
					// The listener is set again on every bind, so a recycled view reports its
					// current position and not the one it was first made for.
					mHolder.mDeleteImageView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// With no listener registered, a delete click does nothing.
									if (mOnItemDeleteListener != null) {
										mOnItemDeleteListener
												.onItemDelete(position);
									}
								}
							});
					String filePath = mFileItems.get(position).getFilePath();
					// The cache is keyed by path, so two items with the same file share one bitmap
					// and entries stay after the item is deleted.
					if (!mBitmapCache.containsKey(filePath)) {
						Bitmap bitmap = ImageUtil.getBitmapFromFile(filePath, 150,
								150);
						mHolder.mImageView.setImageBitmap(bitmap);
						mBitmapCache.put(filePath, bitmap);
					} else {
						mHolder.mImageView.setImageBitmap(mBitmapCache
								.get(filePath));
					}
					break;
				default:
					break;
				}
			}

		}

		return convertView;
	}

	private ViewHolder mHolder;
	private HashMap<String, Bitmap> mBitmapCache = new HashMap<String, Bitmap>();

	private class ViewHolder {
		@ViewMapping(str_ID = "lib_image", type = "id")
		private ImageView mImageView;

		@ViewMapping(str_ID = "lib_delete", type = "id")
		private ImageView mDeleteImageView;
	}

	public interface OnItemDeleteListener {
		void onItemDelete(int position);
	}

	public void setOnItemDeleteListener(
			OnItemDeleteListener onItemDeleteListener) {
		this.mOnItemDeleteListener = onItemDeleteListener;
	}

}
