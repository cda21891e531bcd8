/*
 * Callback a cache map calls with an entry's key and new state.
 */
package com.veltevex.hitin;

public interface AudioCacheApi {
    interface ItemStatusListener {
        void onStatusChanged(String fileName, CacheItem.ItemState status);
    }
}
