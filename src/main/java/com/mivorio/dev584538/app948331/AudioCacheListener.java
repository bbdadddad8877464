package com.mivorio.dev584538.app948331;

/**
 * What an audio cache reports to the parts that watch it.
 */
public interface AudioCacheListener {
    /** Told whenever a cached URL's status is set. */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheItemStatus status);
    }
}
