package com.fenvirel.lesti;

/**
 * One cached URI: the name of its file in the cache folder, its status, its download progress
 * and whether its file is downloaded.
 */
public class CacheItem {

    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    CacheItemState status = CacheItemState.READY;
    int progress;
    boolean downloaded;

    /**
     * A new item that stands for no URI.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
