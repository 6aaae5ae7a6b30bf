/*
 * Image cache that registers no LruCache, so its memory reads miss and its writes return false.
 */
package com.evdavan.sdk.cache;

public class OriginalImageCache extends AbsImageCache {

	public OriginalImageCache() {
		super();
	}

	@Override
	protected void initLruCache() {
		// TODO 原图缓存
	}

	@Override
	public String getPath() {
		return null;
	}

	@Override
	public int getCustomSize() {
		return 0;
	}

}
