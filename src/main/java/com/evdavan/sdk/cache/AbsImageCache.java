/*
 * Two-level image store: decoded bitmaps sit in per-category LruCaches kept in mMemoryCache, and
 * copies are written as files under getPath. An entry is addressed by a category plus the hash of
 * a cleaned URL. The category also picks the LruCache, so it must equal a key that a subclass
 * registered in initLruCache. sLock guards memory and CacheManager.sIOLock guards files; when both
 * are held, sIOLock is taken first.
 */
package com.evdavan.sdk.cache;

import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.evdavan.sdk.FileManager;
import com.evdavan.sdk.bean.BitmapWrapper;
import com.evdavan.sdk.util.ImageUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsImageCache implements ICache<BitmapWrapper> {
	
	protected Map<String, LruCache<String, BitmapWrapper>> mMemoryCache;
	
	/**
	 * Static, so memory access is serialized across all cache instances.
	 */
	protected static byte[] sLock = new byte[1];
	
	/**
	 * Runs getPath and initLruCache before any subclass constructor body, so both may rely only on
	 * static state such as CacheManager's settings.
	 */
	protected AbsImageCache(){
		mMemoryCache = new HashMap<String, LruCache<String, BitmapWrapper>>();
		FileManager.createNewDir(getPath());
		// 创建各类lrucache
		initLruCache();
	}
	
	private String urlFilter(String url) {
		String newUrl = null;
		if (!TextUtils.isEmpty(url)) {
			// 去除非法字符
			newUrl = url.replace(":", "+").replace("/", "_").replace(".", "-");
		}
		return newUrl;
	}

	private String createKey(String type, String url) {
		String key = null;
		if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(url)) {
			String newUrl = urlFilter(url);
			key = type + newUrl.hashCode();
		}
		return key;
	}

	@Override
	public BitmapWrapper getResourceFromMemory(String type, String url) {
		String key = createKey(type, url);
		BitmapWrapper wrapper = null;
		if (TextUtils.isEmpty(key)) {
			return wrapper;
		}
		synchronized (sLock) {
			if (mMemoryCache.get(type) != null) {
				wrapper = mMemoryCache.get(type).get(key);
				// A recycled bitmap counts as a miss, which lets getResource reload it from the
				// file.
				if (wrapper == null || wrapper.getBitmap() == null || wrapper.getBitmap().isRecycled()) {
					wrapper = null;
				}
			}
		}
		return wrapper;
	}

	@Override
	public BitmapWrapper getResource(String type, String url) {
		String key = createKey(type, url);
		BitmapWrapper wrapper = null;
		if (TextUtils.isEmpty(key)) {
			return wrapper;
		}
		wrapper = getResourceFromMemory(type, url);
		synchronized (CacheManager.sIOLock) {
			if (wrapper == null) {
				if (isResourceExist(type, url)) {
	    			wrapper = new BitmapWrapper();
	    			// Decodes at getCustomSize for both dimensions and stamps the file's
	    			// modification time before caching.
	    			wrapper.setBitmap(ImageUtil.getBitmapFromFile(getPath()
								+ key, getCustomSize(), getCustomSize()));
	    			File file = new File(getPath()+key);
	    			wrapper.setLastUpdateTime(file.lastModified());//更新时间戳
					// 加入到内存缓存
	    			putResourceToMemory(type, url, wrapper);
				}
			}
		}
		return wrapper;
	}

	@Override
	public boolean putResourceToMemory(String type, String url, BitmapWrapper resource) {
		String key = createKey(type, url);
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		if (resource == null || resource.getBitmap() == null || resource.getBitmap().isRecycled()) {
			return false;
		}
		synchronized (AbsImageCache.sLock) {
			if (mMemoryCache.get(type) != null) {
				mMemoryCache.get(type).put(key, resource);
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean putResource(String type, String url, BitmapWrapper resource) {
		String key = createKey(type, url);
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		if (resource == null || resource.getBitmap() == null || resource.getBitmap().isRecycled()) {
			return false;
		}
		synchronized (CacheManager.sIOLock) {
			//加入到内存缓存
			if (putResourceToMemory(type, url, resource)) {
				ImageUtil.saveBitmapToFile(resource.getBitmap(),
						getPath() + key);
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isResourceExist(String type, String url) {
		String key = createKey(type, url);
		File file = null;
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		file = new File(getPath() + key);
		if (!file.exists() || !file.isFile() || file.length() <= 0) {
			return false;
		}
		return true;
	}

	@Override
	public void release() {
		synchronized (sLock) {
			for(Map.Entry<String, LruCache<String, BitmapWrapper>> currCache:mMemoryCache.entrySet()){
				// Clears memory only; the files remain for getResource to reload.
				currCache.getValue().evictAll();
			}
		}
	}
	protected abstract void initLruCache();
}
