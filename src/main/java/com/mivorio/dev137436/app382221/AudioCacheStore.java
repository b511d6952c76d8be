package com.mivorio.dev137436.app382221;

/**
 * In AudioCacheMap each url holds a text, an int, a cached flag and a status. The put* calls
 * change the named parts and keep the rest.
 */
public interface AudioCacheStore {

    /**
     * Called with the key and its status when a stored item changes.
     */
    public interface CacheListener {
        public void onItemChanged(String key, CacheItem.CacheStatus cacheStatus);
    }

    CacheItem getItem(String url);
    void putString(String url, String data);
    /**
     * Stores a status for the url without a value.
     */
    void putWithStatus(String url, CacheItem.CacheStatus cacheStatus);
    void putBoolean(String url, boolean data);
    void putInt(String url, int data);
    /**
     * Stores an int and its status in one call.
     */
    void putIntWithStatus(String url, int data, CacheItem.CacheStatus cacheStatus);
    boolean contains(String url);
    boolean isCached(String key);
    int getInt(String key);
    CacheItem.CacheStatus getStatus(String key);
    String getText(String key);
    String getLabel(String key);
    /**
     * AudioCacheMap returns a path that no file and no other url's item holds.
     */
    String newFilePath(String url);
    void setListener(CacheListener listener);
    String getDownloadFolder();
}
