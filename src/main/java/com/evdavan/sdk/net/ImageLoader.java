/*
 * Fills ImageViews with rounded-corner bitmaps taken from the head-image cache, and downloads a
 * bitmap on an AsyncTask when the cache misses or holds a stale copy. The four load methods differ
 * only in how long a cached copy counts as fresh and in how the downloaded result reaches the
 * screen: set on the view, an adapter refresh or an account-observer update. mUrlFilter is shared
 * by the load methods and the task, so each URL has at most one download running at a time.
 * saveBigImageToLocal is separate: it downloads an image, writes it as a timestamp-named jpg and
 * reports the outcome with a toast.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.FileManager;
import com.evdavan.sdk.bean.BitmapWrapper;
import com.evdavan.sdk.cache.CacheManager;
import com.evdavan.sdk.cache.HeadImageCache;
import com.evdavan.sdk.util.ImageUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ImageLoader {
	
	private static ImageLoader INSTANCE;
	private Context mContext;
	/**
	 * Holds the URLs with a download in flight. A URL is added before its task starts and removed
	 * in onPostExecute on the main thread. While a URL is in the set, later calls for it start
	 * nothing, even for a different ImageView.
	 */
	private Set<String> mUrlFilter = new HashSet<String>(20);
	
	/**
	 * Turns the save time into the file name, so two saves in the same second get the same name.
	 */
	private SimpleDateFormat mDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private ImageLoader(Context context) {
		// The application context outlives any Activity, so the singleton does not keep a screen
		// alive.
		this.mContext = context.getApplicationContext();
	}
	
	/**
	 * Synchronized, so two threads making the first call build a single instance; after that the
	 * context argument is ignored.
	 */
	public static synchronized ImageLoader getInstance(Context context){
		if(INSTANCE == null) {
			INSTANCE = new ImageLoader(context);
		}
		
		return INSTANCE;
	}
	
	/**
	 * A cached bitmap of any age is shown at once; on a miss the task sets this same view when the
	 * download finishes.
	 */
	public void loadImage(final ImageView imageView , final String url){
		if (TextUtils.isEmpty(url) || imageView == null) {
			return;
		}
		BitmapWrapper bitmapWrapper = CacheManager.getCache(CacheManager.CacheType.TYPE_HEAD)
				.getResource(HeadImageCache.HEAD_IMAGE_CACHE_KEY, url);
		if(bitmapWrapper != null) {
			imageView.setImageBitmap(ImageUtil.toRoundCorner(mContext, bitmapWrapper.getBitmap()));
		}else{
			if (!mUrlFilter.contains(url)) {
				mUrlFilter.add(url);
				new DownloadImageTask(imageView,url).execute();
			}
		}
	}
	
	/**
	 * On a miss the view is not handed to the task, which notifies the account observers instead,
	 * so the view changes only when an observer reloads it.
	 */
	public void loadPersonHeadImage(final ImageView imageView,final String url){
		if (TextUtils.isEmpty(url) || imageView == null) {
			return;
		}
		BitmapWrapper bitmapWrapper = CacheManager.getCache(CacheManager.CacheType.TYPE_HEAD)
				.getResource(HeadImageCache.HEAD_IMAGE_CACHE_KEY, url);
		if(bitmapWrapper != null) {
			imageView.setImageBitmap(ImageUtil.toRoundCorner(mContext, bitmapWrapper.getBitmap()));
		}else{
			if (!mUrlFilter.contains(url)) {
				mUrlFilter.add(url);
				new DownloadImageTask(true,url).execute();
			}
		}
	}
	
	public void loadForumHeadImage(final ImageView imageView,final String url){
		if (TextUtils.isEmpty(url) || imageView == null) {
			return;
		}
		BitmapWrapper bitmapWrapper = CacheManager.getCache(CacheManager.CacheType.TYPE_HEAD)
				.getResource(HeadImageCache.HEAD_IMAGE_CACHE_KEY, url);
		long now=System.currentTimeMillis();
		// cached forum head images stay valid for one hour
		if(bitmapWrapper != null && (now-bitmapWrapper.getLastUpdateTime())<=DateUtils.HOUR_IN_MILLIS) {
			imageView.setImageBitmap(ImageUtil.toRoundCorner(mContext, bitmapWrapper.getBitmap()));
		}else{
			if (!mUrlFilter.contains(url)) {
				mUrlFilter.add(url);
				new DownloadImageTask(imageView,url).execute();
			}
		}
	}
	
	/**
	 * On a miss the task refreshes the adapter rather than the view, so the list rebinds and its
	 * next call finds the bitmap in the cache.
	 */
	public void loadGameImage(final ImageView imageView,final String url , BaseAdapter adapter){
		if (TextUtils.isEmpty(url) || imageView == null) {
			return;
		}
		
		BitmapWrapper bitmapWrapper = CacheManager.getCache(CacheManager.CacheType.TYPE_HEAD)
				.getResource(HeadImageCache.HEAD_IMAGE_CACHE_KEY, url);
		long now=System.currentTimeMillis();
		// cached game images stay valid for one week
		if(bitmapWrapper != null && (now-bitmapWrapper.getLastUpdateTime())<=DateUtils.WEEK_IN_MILLIS) {
			imageView.setImageBitmap(ImageUtil.toRoundCorner(mContext, bitmapWrapper.getBitmap()));
		}else{
			if (!mUrlFilter.contains(url)) {
				mUrlFilter.add(url);
				new DownloadImageTask(imageView,url,adapter).execute();
			}
		}
	}
	
	public void saveBigImageToLocal(String url,String localFileDir){
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(localFileDir)) {
			return;
		}
		// With no network the method returns without starting a task or showing a toast.
		if(NetworkUtil.getInstance(mContext).checkNetworkState())
		   new DownloadBigImageTask(url,localFileDir).execute();
	}
	
	/**
	 * The constructor used picks the delivery path; onPostExecute checks the adapter first, then
	 * the personal-head flag, then the view.
	 */
	private class DownloadImageTask extends AsyncTask<Integer , Integer , Bitmap> {
		private String mUrl;
		private ImageView mImageView;
		private BaseAdapter mAdapter;
		private boolean mIsLoadPersonalHead;
		public DownloadImageTask(ImageView imageView,String url,BaseAdapter adapter) {
			mImageView = imageView;
			mUrl = url;
			mAdapter=adapter;
		}
		public DownloadImageTask(ImageView imageView,String url) {
			mImageView = imageView;
			mUrl = url;
		}
		public DownloadImageTask(boolean loadPersonalHead,String url) {
			mIsLoadPersonalHead = loadPersonalHead;
			mUrl = url;
		}
		@Override
		protected Bitmap doInBackground(Integer... params) {
			Downloader downloader = new Downloader(mContext);
			byte[] bytes=downloader.downloadBytes(mUrl);
			Bitmap bitmap;
			// Null or empty bytes give a null result and leave the cache unchanged; otherwise the
			// stored time stamp is what the one-hour and one-week checks compare against.
			if (bytes != null && bytes.length != 0) {
				bitmap=BitmapFactory.decodeByteArray(bytes, 0, bytes.length);//将字节数组解码
				BitmapWrapper bitmapWrapper = new BitmapWrapper();
				bitmapWrapper.setBitmap(bitmap);
				bitmapWrapper.setLastUpdateTime(System.currentTimeMillis());
				CacheManager.getCache(CacheManager.CacheType.TYPE_HEAD).putResource(HeadImageCache.HEAD_IMAGE_CACHE_KEY, mUrl, bitmapWrapper);
			} else {
				bitmap = null;
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The URL is removed whatever the result, so a failed download can be retried on the
			// next load call.
			mUrlFilter.remove(mUrl);
			if (result != null) {
				if(mAdapter!=null){
					mAdapter.notifyDataSetChanged();
				}else if(mIsLoadPersonalHead){
					AccountManager.getInstance().notifyAccountObserversUpdate(CorePlatform.getInstance().getCurrentAccount(mContext));
				}else if(mImageView!=null){
					mImageView.setImageBitmap(ImageUtil.toRoundCorner(mContext, result));
				}
			}
		}
	}
	
	
	private class DownloadBigImageTask extends AsyncTask<Integer, Integer, Integer> {
		  private String mUrl;
		  private String mLocalFileDir;
		  public DownloadBigImageTask(String url, String localFileDir) {
		   super();
		   mUrl=url;
		   mLocalFileDir=localFileDir;
		  }
		  @Override
		  protected Integer doInBackground(Integer... params) {
			  // Becomes 1 only once the image is saved. It stays 0 when the download yields
			  // nothing or bytes that decode to no image.
			  Integer flag=0;
			  Downloader downloader = new Downloader(mContext);
			  byte[] bytes=downloader.downloadBytes(mUrl);
			  if(bytes!=null && bytes.length>0){
			   Bitmap bitmap=BitmapFactory.decodeByteArray(bytes, 0, bytes.length);//将字节数组解码
			   // The file path is mLocalFileDir joined directly to the timestamp with no separator
			   // added, so the directory string must end with one.
			   FileManager.createNewDir(mLocalFileDir);
			   flag=ImageUtil.saveBitmapToFile(bitmap, mLocalFileDir+mDateFormat.format(new Date())+".jpg")?1:0;
			  }
			  return flag;
		  }
		  @Override
		  protected void onPostExecute(Integer result) {
		   super.onPostExecute(result);
		   // 0 shows the failure toast and 1 shows a toast that names the directory.
		   switch (result) {
		   case 0:
			   ToastManager.makeToast(mContext, "保存图片失败！");
			   break;
		   case 1:
			   ToastManager.makeToast(mContext, "保存图片到"+mLocalFileDir);
			   break;
		   default:
			   break;
		   }
		  }
	}

}
