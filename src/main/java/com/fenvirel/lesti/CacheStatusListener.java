/*
 * AudioCacheMap.setStatus calls this on a real status change, passing the URI key.
 */
package com.fenvirel.lesti;

public interface CacheStatusListener {

    void onStatusChanged(String fileName, CacheItem.CacheItemState status);
}
