package com.mivorio.dev584538.app948331;

/**
 * One entry of an audio cache: the local file path, the download status and progress, and whether
 * the file has been downloaded.
 */
public final class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public boolean downloaded;

    /** An item with no file, status READY: what a cache answers for a URL it does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        return item;
    }
}
