package com.mivorio.dev137436.app382221;

public interface AudioCacheStore {

    /**
     * Called with the key and its priority when a stored item changes.
     */
    public interface CacheListener {
        public void onItemChanged(String key, CacheItem.CacheStatus priority);
    }

    CacheItem getItem(String url);
    void putString(String url, String data);
    /**
     * Stores a priority for the url without a value.
     */
    void putWithPriority(String url, CacheItem.CacheStatus priority);
    void putBoolean(String url, boolean data);
    void putInt(String url, int data);
    /**
     * Stores an int and its priority in one call.
     */
    void putIntWithPriority(String url, int data, CacheItem.CacheStatus priority);
    boolean contains(String url);
    boolean isCached(String key);
    int getInt(String key);
    CacheItem.CacheStatus getPriority(String key);
    String getText(String key);
    String getLabel(String key);
    String newFilePath(String url);
    void setListener(CacheListener listener);
    String getDownloadFolder();
}
