/*
 * Singleton head-image cache: one LruCache registered under its simple class name, files kept in a
 * "head/" folder below CacheManager's image directory, and bitmaps decoded at 150 pixels.
 */
package com.evdavan.sdk.cache;

import android.support.v4.util.LruCache;

import com.evdavan.sdk.bean.BitmapWrapper;

public class HeadImageCache extends AbsImageCache {

	private static final String HEAD_IMAGE_CACHE_DIR = "head/";
	
	private static HeadImageCache sInstance;
	
	public static final String HEAD_IMAGE_CACHE_KEY = HeadImageCache.class.getSimpleName();
	
	protected LruCache<String, BitmapWrapper> mHeadImageLruCache;
	
	public static synchronized HeadImageCache getInstance(){
		if(sInstance==null){
			sInstance = new HeadImageCache();
		}
		return sInstance;
	}

	@Override
	protected void initLruCache() {
		synchronized (sLock) {
			// Reads the budget from CacheManager, so init must run first; a budget of zero makes
			// the LruCache constructor throw.
			mHeadImageLruCache = new LruCache<String, BitmapWrapper>(
					CacheManager.sHeadImageCacheSize) {

				@Override
				protected int sizeOf(String key, BitmapWrapper value) {
					// Weight in bytes is 4 plus row bytes times height, e.g. 600 row bytes and 150
					// rows give 90004.
					int size = 4;
					if (value != null) {
						size += value.getBitmap().getRowBytes()
								* value.getBitmap().getHeight();
					}
					return size;
				}

				@Override
				protected void entryRemoved(boolean evicted, String key,
						BitmapWrapper oldValue, BitmapWrapper newValue) {
				}
			};
		}
		//put到当前缓存头
		mMemoryCache.put(HEAD_IMAGE_CACHE_KEY, mHeadImageLruCache);
	}
	

	@Override
	public String getPath() {
		return CacheManager.getCacheDir() + HEAD_IMAGE_CACHE_DIR;
	}

	@Override
	public int getCustomSize() {
		return 150;
	}

}
