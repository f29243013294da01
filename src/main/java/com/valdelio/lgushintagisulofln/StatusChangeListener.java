/*
 * Callback keyed by the cached URI string, with its new CacheItem status.
 */
package com.valdelio.lgushintagisulofln;

/**
 * Told when the status of a cached URI changes.
 */
interface StatusChangeListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
