/*
 * Declares what a client of the audio cache can call, with every item keyed by its source URI
 * string. The item queries and setters match AudioCacheMap's methods in name and parameters.
 * downloadItem adds overwrite and autoplay options with a PendingIntent, and mergeFile and
 * selectFile take a cache file name.
 */
package com.valdelio.lgushintagisulofln;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    String getDownloadPath(String fromUri);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean cached);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    boolean downloadItem(String fromUri, boolean forceOverwriteCache, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void mergeFile(String filename);

    void selectFile(String filename);
}
