/*
 * Plain holder for one URI's cache state, filled in by package code; a new item is READY and
 * uncached, with progress 0 and an empty path.
 */
package com.valdelio.lgushintagisulofln;

/**
 * What the audio cache knows of one URI.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The file the URI is downloaded to, "" when none. */
    String path = "";
    boolean cached;
    int progress;
    Status status = Status.READY;

    /**
     * @return a new item: READY, not cached, no path
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
