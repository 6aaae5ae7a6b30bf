/*
 * Contract for a two-level cache keyed by a category and a URL, with memory-only and
 * memory-plus-storage reads and writes.
 */
package com.evdavan.sdk.cache;

public interface ICache<T> {

	public T getResourceFromMemory(String type, String url);

	public T getResource(String type, String url);

	public boolean putResourceToMemory(String type, String url, T resource);

	public boolean putResource(String type, String url, T resource);

	public String getPath();

	public boolean isResourceExist(String type, String url);

	public int getCustomSize();

	public void release();

}
