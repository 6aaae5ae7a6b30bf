package com.evdavan.sdk.ui.community;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ImageUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.ViewMappingUtil;

/**
 * Shows one image file: the path arrives in the fragment arguments, and the file is loaded with
 * the display's pixel width and height. If no bitmap results, a toast reports the failure.
 */
public class BigBitmapFragment extends BaseFragment {

	@ViewMapping(str_ID = "lib_big_bitmap", type = "id")
	private ImageView mBigBitmap;

	private String mBitmapPath;

	@Override
	protected void onInitData() {
		setIsSameLayoutBetweenLandAndPort(false);
		if (getArguments() != null) {
			mBitmapPath = getArguments().getString(Constant.EXTRA_BITMAP_PATH);
		}
	}

	@Override
	protected View onInitView(View rootView) {
		// The passed rootView is replaced by a freshly inflated layout.
		rootView = getActivity().getLayoutInflater().inflate(getResLayoutId("lib_fragment_bigbitmap"), null);
		ViewMappingUtil.mapView(this, rootView);
		setViewActions();
		return rootView;
	}

	private void setViewActions() {
		((BaseActivity)getActivity()).setBackgroundTransparent();
		DisplayMetrics display = mContext.getResources().getDisplayMetrics();
		Bitmap bitmap = ImageUtil.getBitmapFromFile(mBitmapPath, display.widthPixels, display.heightPixels);
		if (bitmap != null) {
			mBigBitmap.setImageBitmap(bitmap);
		} else {
			ToastManager.makeToast(getActivity(), getResString("lib_acquire_bitmap_fail"));
			
		}

	}

}
