/*
 * Declares the per-URI operations that a bound client can call on the cache: looking items up and
 * deleting them, setting pin, progress and status, and starting or queuing downloads.
 */
package com.fenvirel.lesti;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache; AudioCacheService answers it from its map.
 */
public interface AudioCacheApi {

    boolean deleteItem(String fromURI);

    CacheItem getItem(String fromURI);

    boolean hasItem(String fromURI);

    boolean download(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getItemName(String fromURI);

    String getItemPath(String fromURI);

    boolean isDownloaded(String fromURI);

    String getCachePath();

    void setItemPinned(String fromURI, boolean pinned);

    void setItemProgress(String fromURI, int progress);

    void setItemStatus(String fromURI, CacheItem.CacheItemState status);

    void setItemStatusWithProgress(String fromURI, int progress, CacheItem.CacheItemState status);

    boolean enqueueDownload(String fromURI);
}
