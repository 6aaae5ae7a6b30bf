/*
 * Lets the user take a photo with the camera or pick one from a content picker, chosen from a
 * three-item dialog, and turns each result into a local image path stored in a list of
 * GalleryItem. show() opens the dialog, and choosing camera or album starts an activity for result
 * after setting photoAbsoluteFile to a fresh path in the cache directory. The hosting activity
 * must pass its result back into selectImage, which fixes rotation and re-saves the image, or into
 * modifyImage, which sends it to the in-app CropImage screen. The context must be an Activity,
 * because every launch casts it to one.
 */
package com.evdavan.sdk.ui.community;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evdavan.pay.util.LogUtil;
import com.evdavan.sdk.bean.GalleryItem;
import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.common.Constant;
import com.evdavan.sdk.ui.view.SelectDialog;
import com.evdavan.sdk.util.IOUtils;
import com.evdavan.sdk.util.ImageUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastManager;
import com.evdavan.sdk.util.avatar.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PhotoSelector {
	
	private static final String TAG = "PhotoSelect";
	/**
	 * Target file of the latest camera or album launch. The camera writes here, and both crop
	 * methods write their output here, so a crop must follow a launch on the same instance.
	 */
	private File photoAbsoluteFile;
	private Context mContext;
	private SelectDialog mSelectImageDialog;
	private String[] mImageSelectItems;
	/**
	 * Nothing in this class clears the list, so each successful selectImage call adds one more
	 * item.
	 */
	private ArrayList<GalleryItem> mPhotoFiles = new ArrayList<GalleryItem>();
	
	public PhotoSelector(Context context) {
		mContext = context;
		// Order matters: the listener maps position 0 to the camera and 1 to the album, while the
		// third entry or any other position does nothing.
		mImageSelectItems = new String[] {
				Constant.getResString(mContext, "PhotoSelect_1"),
				Constant.getResString(mContext, "PhotoSelect_2"),
				Constant.getResString(mContext, "PhotoSelect_3") };
		initSelectDialog();
	}

	private void initSelectDialog() {

		mSelectImageDialog = new SelectDialog(mContext, mImageSelectItems);
		mSelectImageDialog.setCanceledOnTouchOutside(false);
		mSelectImageDialog.setOnItemSelectedListener(new SelectDialog.LibOnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				switch (position) {
				// 拍照
				case 0:
					launchCamera();
					break;
				// 相册
				case 1:
					launchAlbum();
					break;
				default:
					break;
				}
			}
		});
	}
	
	public ArrayList<GalleryItem> getPhotoFiles() {
		return mPhotoFiles;
	}

	public void show() {
		mSelectImageDialog.show();
	}

	public void launchCamera() {
		try {
			// The path is fixed before launching, so selectImage and modifyImage can find the
			// camera's output when the result comes back.
			photoAbsoluteFile = new File(createImagePath());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri photoUri = Uri.fromFile(photoAbsoluteFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			((Activity) mContext).startActivityForResult(intent, Constant.REQUEST_CODE_LAUNCH_CAMERA);
		} catch (ActivityNotFoundException e) {
			ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_no_camera"));
		}
	}
	
	public void launchAlbum() {
		try {
			// The album case also reserves a path, which modifyImage later uses as the crop
			// output; selectImage ignores it and makes its own files.
			photoAbsoluteFile = new File(createImagePath());
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			intent.setType("image/*");
			((Activity) mContext).startActivityForResult(intent, Constant.REQUEST_CODE_LAUNCH_ALBUM);
		} catch (ActivityNotFoundException e) {
			ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_no_album"));
		}
	}
	
	private String createImagePath() {
		// Whole seconds since the epoch, so 12345678 ms gives 12345.jpg. The cache dir string is
		// used as a prefix with no separator added, so it must end with one.
		String imageName = System.currentTimeMillis()/1000 + ".jpg";
		return (CacheManager.getCacheDir() + imageName);
	}

	public void doCropPhoto(Uri uri) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// A 1:1 crop scaled to 96 by 96 pixels, written to photoAbsoluteFile instead of being
			// returned in the result intent.
			intent.putExtra("outputX", 96);
			intent.putExtra("outputY", 96);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoAbsoluteFile));
			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", true);
			((Activity) mContext).startActivityForResult(intent, Constant.REQUEST_CODE_PHOTO_PICKED);
		} catch (Exception e) {
			// Any failure, including no activity handling the crop action, ends in this toast.
			ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_4"));
		}
	}
	
	public void doCropPhotoInApp(Uri uri) {
		try {
			Intent intent = new Intent(mContext, CropImage.class);
			intent.putExtra("scale", true);
			intent.putExtra("save-path", photoAbsoluteFile.getAbsolutePath());
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 96);
			intent.putExtra("outputY", 96);
			intent.putExtra("return-data", false);
			// CropImage reads from a file path, so the URI is converted first. For a camera result
			// the source and save-path are the same file, so the crop overwrites the photo.
			intent.putExtra("image-path", StringUtil.uriToFilePath(uri));
			((Activity) mContext).startActivityForResult(intent, Constant.REQUEST_CODE_PHOTO_PICKED);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage() + "\n" + e.getCause());
			ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_4"));
		}
	}

	public void selectImage(int requestCode, Intent data) {
		switch (requestCode) {
		case Constant.REQUEST_CODE_LAUNCH_CAMERA:
			// The camera wrote straight to photoAbsoluteFile through EXTRA_OUTPUT, so that file is
			// normalised in place instead of copied. A missing or undecodable file adds nothing; the
			// toast has already been shown.
			if (photoAbsoluteFile != null
					&& !TextUtils.isEmpty(checkPhotoData(photoAbsoluteFile.getAbsolutePath(), false))) {
				GalleryItem item = new GalleryItem();
				item.setFilePath(photoAbsoluteFile.getAbsolutePath());
				mPhotoFiles.add(item);
			}
			break;
		case Constant.REQUEST_CODE_LAUNCH_ALBUM:
			if (data == null) {
				ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_5"));
			} else {
				Uri uri = data.getData();
				if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
					LogUtil.d(TAG, "get image from album, path:" + uri.getPath());
					// Three routes: a file URI whose text matches the image pattern is read
					// directly, a documents-provider URI is copied byte for byte into the cache,
					// and anything else is looked up through the MediaStore DATA column. The first
					// and last go through checkPhotoData with a new path, so the picked file
					// itself is left untouched.
					if (isFilePath(uri)) {
						final String filePath = uri.getPath();
						addImageFromFile(filePath);
					} else if (isFromDocument(uri)) {
						addImageFromDocument(uri);
					} else {
						String filePath = getPhotoPath(uri);
						addImageFromFile(filePath);
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Unlike the other routes, this copy is added as it is, without rotation or rescaling.
	 */
	private void addImageFromDocument(Uri uri) {
		String filePath = copyImageToTempFile(uri);
		// A failed copy adds nothing.
		if (filePath == null) {
			ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_5"));
			return;
		}
		GalleryItem item = new GalleryItem();
		item.setFilePath(filePath);
		mPhotoFiles.add(item);
	}
	
	private String copyImageToTempFile(Uri uri) {
		String tempFilePath = null;
		// The copy goes to a fresh cache path. On IOException null is returned, and
		// addImageFromDocument turns that into a toast.
		try {
			tempFilePath = createImagePath();
			File tempFile = new File(tempFilePath);
			InputStream inputStream = mContext.getContentResolver().openInputStream(uri);
			FileOutputStream outputStream = new FileOutputStream(tempFile);
			IOUtils.copy(inputStream, outputStream);
		} catch (IOException e) {
			e.printStackTrace();
			tempFilePath = null;
		}
		return tempFilePath;
	}
	
	private void addImageFromFile(String filePath) {
		String newFilePath = checkPhotoData(filePath, true);
		if (!TextUtils.isEmpty(newFilePath)) {
			GalleryItem item = new GalleryItem();
			item.setFilePath(newFilePath);
			mPhotoFiles.add(item);
		}
	}
	
	private boolean isFilePath(Uri uri) {
		String path = StringUtil.findString("file:.*\\.[jpg|png|jpeg|gif]", uri.toString(), true);
		return !TextUtils.isEmpty(path);
	}
	
	private boolean isFromDocument(Uri uri) {
		// A file URI may have no host, so the scheme is checked first.
		return uri.toString().startsWith("content:") && uri.getHost().endsWith(".documents");
	}
	
	private boolean isFromAlbum(Uri uri) {
		return uri.toString().startsWith("content:") && uri.getHost().equals("media");
	}

	public void modifyImage(int requestCode, Intent data) {
		// Camera results are cropped from photoAbsoluteFile. File-style album URIs are first
		// checked for existence, while other URIs go straight to the cropper and rely on
		// StringUtil.uriToFilePath to find a path.
		switch (requestCode) {
		case Constant.REQUEST_CODE_LAUNCH_CAMERA:
			if (photoAbsoluteFile != null) {
				this.doCropPhotoInApp(Uri.fromFile(photoAbsoluteFile));
			}
			break;
		case Constant.REQUEST_CODE_LAUNCH_ALBUM:
			Uri uri = data.getData();
			LogUtil.d(TAG, "get image from album, path:" + uri);
			if (uri.toString().startsWith("storage:")
					|| uri.toString().startsWith("file:")) {
				if (this.checkPhotoData(uri.getPath())) {
					this.doCropPhotoInApp(uri);
				}
			} else {
				this.doCropPhotoInApp(data.getData());
			}
			break;
		default:
			break;
		}
	}

	private String getPhotoPath(Uri uri) {
		if (uri == null)
			return null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// 通过ContentResolver查询图片的文件路径
		Cursor cursor = mContext.getContentResolver().query(uri, proj, null,
				null, null);
		if (cursor == null)
			return null;
		// -1 if the provider has no DATA column, which gives null like an empty result.
		int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		// 结果为空时返回null
		String path = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
		cursor.close();
		return path;
	}

	/**
	 * Existence check only, used before cropping. It returns false with a toast for an empty path
	 * or a missing file.
	 */
	private boolean checkPhotoData(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_5"));
			return false;
		} else {
			File file = new File(filePath);
			if (file.exists()) {
				return true;
			} else {
				ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_6"));
				return false;
			}
		}
	}
	
	/**
	 * Returns the saved path on success, an empty string for an empty input, and null when the
	 * file is missing or cannot be decoded. Callers treat both of the last two as failure through
	 * TextUtils.isEmpty. The image is decoded within the screen size, rotated by its stored
	 * degree, saved and then recycled. With useNewFilePath false, the source file is overwritten
	 * in place.
	 */
	private String checkPhotoData(String filePath, boolean useNewFilePath) {
		if (TextUtils.isEmpty(filePath)) {
			ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_5"));
			return "";
		} else {
			File file = new File(filePath);
			if (file.exists()) {
				LogUtil.test("filePath:" + filePath);
				int degree = ImageUtil.readPictureDegree(filePath);
				LogUtil.test("degree:" + degree);
				DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
				Bitmap bitmap = ImageUtil.getBitmapFromFile(file, displayMetrics.widthPixels, displayMetrics.heightPixels);
				LogUtil.test("bitmap:" + bitmap);
				if (bitmap != null) {
					// Only a positive degree rotates; 0 keeps the decoded orientation.
					if (degree > 0) {
						bitmap = ImageUtil.rotateBitmap(degree, bitmap);
					}
					LogUtil.test("bitmap:" + bitmap);
					String newFilePath;
					if (useNewFilePath) {
						newFilePath = createImagePath();
					} else {
						newFilePath = filePath;
					}
					ImageUtil.saveBitmapToFile(bitmap, newFilePath);
					// The bitmap is not used after saving, so its pixels are freed here.
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
					return newFilePath;
				} else {
					ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_5"));
				}
			} else {
				ToastManager.makeToast(mContext, Constant.getResString(mContext, "PhotoSelect_6"));
			}
		}
		return null;
	}

}
