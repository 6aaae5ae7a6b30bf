/*
 * Holds the process-wide state the image caches read (application context, head-cache byte budget
 * and file IO lock) and maps a CacheType to its cache, returning null for TYPE_ORIGINAL; init must
 * run before any cache is created.
 */
package com.evdavan.sdk.cache;

import android.app.ActivityManager;
import android.content.Context;

import com.evdavan.sdk.FileManager;

public class CacheManager {

	public enum CacheType{
		TYPE_HEAD,
		TYPE_ORIGINAL;
	}
	
	private static Context sContext;
	public static int sHeadImageCacheSize;
	
	public static byte[] sIOLock = new byte[1];
	
	public static void init(Context context){
		sContext = context.getApplicationContext();
		ActivityManager am = (ActivityManager)sContext.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = am.getMemoryClass();
		//最大内存的1/8
		sHeadImageCacheSize = 1024*1024 * memoryClass / 8;
	}
	
	public static AbsImageCache getCache(CacheType type){
		AbsImageCache cache = null;
		switch (type) {
		case TYPE_HEAD:
			cache = HeadImageCache.getInstance();
			break;
			
		case TYPE_ORIGINAL:
			break;
		}
		return cache;
	}
	
	public static String getCacheDir(){
		return FileManager.getFileDir(sContext)+"images/";
	}

}
