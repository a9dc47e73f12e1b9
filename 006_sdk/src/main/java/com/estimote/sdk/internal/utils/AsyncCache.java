/*
 * Caches values that are loaded asynchronously, so a missing key triggers one load however many
 * callers ask for it while that load runs. get answers hits at once. On a miss it either starts
 * the loader with a composite callback or adds the caller to the key's pending list. The composite
 * stores the value and passes the result to every waiting caller, and get runs garbageCollection
 * at most once per interval.
 */
package com.estimote.sdk.internal.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AsyncCache<K, V> {

  public interface Loader<K, V> {
    void load(K key, CacheCallback<V> callback);
  }

  public interface CacheCallback<V> {
    void onSuccess(V value);
    void onFailure();
  }

  private static class CacheItem<K, V> {
    K key;
    V value;
    /**
     * Null until the first cache hit, so an item that is never read after loading can expire only
     * by its creation age.
     */
    Long useTime;
    long createTime;
  }

  private ConcurrentHashMap<K, CacheItem<K, V>> items = new ConcurrentHashMap<K, CacheItem<K, V>>();
  private ConcurrentHashMap<K, List<CacheCallback<V>>> callbacksPerKey = new ConcurrentHashMap<K, List<CacheCallback<V>>>();
  private Loader loader;

  private Long lastGarbageCollection;
  private long garbageCollectionThresholdMs = TimeUnit.SECONDS.toMillis(30);
  private long createThresholdMs = TimeUnit.MINUTES.toMillis(10);
  private long lastUseThresholdMs= TimeUnit.MINUTES.toMillis(3);

  public AsyncCache(Loader<K, V> loader) {
    this.loader = loader;
  }

  public void setCreateThresholdMs(long createThresholdMs) {
    this.createThresholdMs = createThresholdMs;
  }

  public void setLastUseThresholdMs(long lastUseThresholdMs) {
    this.lastUseThresholdMs = lastUseThresholdMs;
  }

  public void setGarbageCollectionThresholdMs(long garbageCollectionThresholdMs) {
    this.garbageCollectionThresholdMs = garbageCollectionThresholdMs;
  }

  public void get(final K key, final CacheCallback<V> callback) {

    CacheItem<K, V> item = items.get(key);
    long now = System.currentTimeMillis();

    // Collection runs on the first call and afterwards only when more than
    // garbageCollectionThresholdMs (30 s by default) has passed since the last run.
    if (lastGarbageCollection == null || (now - lastGarbageCollection) > garbageCollectionThresholdMs) {
      garbageCollection();
      lastGarbageCollection = now;
    }

    if (item != null) {
      callback.onSuccess(item.value);
      item.useTime = System.currentTimeMillis();
    } else {
      List<CacheCallback<V>> callbackList = callbacksPerKey.get(key);
      if (callbackList == null) {
        final List<CacheCallback<V>> finalCallbacks = Collections.synchronizedList(new ArrayList<CacheCallback<V>>());
        finalCallbacks.add(callback);

        CacheCallback<V> compositeCallback = new CacheCallback<V>() {
          @Override
          public void onSuccess(V value) {
            CacheItem newCacheItem = new CacheItem();
            newCacheItem.key = key;
            newCacheItem.value = value;
            newCacheItem.createTime = System.currentTimeMillis();

            // The value is stored before callers are detached, so a caller that misses the
            // detached list and retries finds it in the cache.
            items.put(key, newCacheItem);

            for (CacheCallback<V> clb : detachCallbacks()) {
              clb.onSuccess(value);
            }
          }

          @Override
          public void onFailure() {
            // On failure nothing is cached, so the next get for this key starts a new load.
            for (CacheCallback<V> clb : detachCallbacks()) {
              clb.onFailure();
            }
          }

          // The conditional remove and the copy both happen under the list's lock. A caller
          // therefore either joins before the snapshot and is notified, or sees the mapping gone
          // and retries.
          private List<CacheCallback<V>> detachCallbacks() {
            synchronized (finalCallbacks) {
              callbacksPerKey.remove(key, finalCallbacks);
              return new ArrayList<CacheCallback<V>>(finalCallbacks);
            }
          }
        };

        callbackList = finalCallbacks;
        // The list is registered before load is called, so a loader that answers synchronously
        // still finds and removes it.
        callbacksPerKey.put(key, callbackList);

        loader.load(key, compositeCallback);
      } else {
        boolean joined;
        synchronized (callbackList) {
          joined = callbacksPerKey.get(key) == callbackList;
          if (joined) {
            callbackList.add(callback);
          }
        }
        // A finished load has already detached this list, so the call is retried and will hit the
        // cache or start a fresh load.
        if (!joined) {
          get(key, callback);
        }
      }
    }
  }

  public void garbageCollection() {
    Set<K> toRemove = new HashSet<K>();
    long now = System.currentTimeMillis();
    for (final CacheItem<K, V> item : items.values()) {

      Long lastUse = item.useTime;
      long createTime = item.createTime;

      Long lastUseAgo = lastUse != null ? (now - lastUse) : null;
      long createAgo = now - createTime;

      // With the defaults, an item last used 4 minutes ago is removed because that exceeds 3
      // minutes. An item created 11 minutes ago is removed however recently it was used.
      if ((lastUseAgo != null && lastUseAgo > lastUseThresholdMs) || (createAgo > createThresholdMs)) {
        toRemove.add(item.key);
      }
    }

    items.keySet().removeAll(toRemove);
  }
}
