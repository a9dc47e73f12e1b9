/*
 * Caches values that are loaded asynchronously. get answers at once from the map of loaded items;
 * otherwise it queues the callback for that key, so a request finding a pending load joins it
 * instead of starting another, and the loader's callback stores the value and notifies every
 * queued caller. Entries expire by age since creation or since their last read, and
 * garbageCollection removes them; get runs it at most once per collection interval.
 */
package com.estimote.coresdk.common.internal.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AsyncCache<K, V> {

  private ConcurrentHashMap<K, CacheItem<K, V>> items = new ConcurrentHashMap<>();
  /**
   * Holds a key from the start of its load until the result has been delivered to every waiting
   * callback.
   */
  private ConcurrentHashMap<K, CallbacksPerKey<V>> callbacksPerKey = new ConcurrentHashMap<>();
  private Loader loader;
  /**
   * Null until the first get, which therefore always runs a collection.
   */
  private Long lastGarbageCollection;
  private long garbageCollectionThresholdMs = TimeUnit.SECONDS.toMillis(30);
  /**
   * An item is evicted once older than createThresholdMs, or once it has been read and that read
   * is older than lastUseThresholdMs; an item never read expires only by age.
   */
  private long createThresholdMs = TimeUnit.MINUTES.toMillis(10);
  private long lastUseThresholdMs = TimeUnit.MINUTES.toMillis(3);

  private static class CallbacksPerKey<V> {
    public final List<CacheCallback<V>> list;
    /**
     * The write lock keeps an add from racing the delivery loop, so no callback is added after
     * delivery has finished.
     */
    public final ReadWriteLock lock;

    public CallbacksPerKey(List<CacheCallback<V>> list) {
      this.list = list;
      this.lock = new ReentrantReadWriteLock();
    }

    @Override public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      CallbacksPerKey<?> that = (CallbacksPerKey<?>) o;
      return list != null ? list.equals(that.list) : that.list == null;
    }

    @Override public int hashCode() {
      return list != null ? list.hashCode() : 0;
    }
  }

  private static class CacheItem<K, V> {
    K key;
    V value;
    /**
     * Null until the item is first served from the cache; the callers that waited for the load do
     * not set it.
     */
    Long useTime; // in milliseconds
    long createTime; // in milliseconds
  }

  public interface Loader<K, V> {
    void load(K key, CacheCallback<V> callback);
  }

  public interface CacheCallback<V> {
    void onSuccess(V value);
    void onFailure();
  }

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
    final CacheItem<K, V> cacheItem = items.get(key);
    final long now = System.currentTimeMillis();

    // With the default 30 s, a get at 40 s after a collection at 5 s collects again (35 s > 30 s),
    // while one at 20 s does not.
    if (lastGarbageCollection == null || now - lastGarbageCollection > garbageCollectionThresholdMs) {
      garbageCollection();
      lastGarbageCollection = now;
    }
    // cacheItem was read before the collection above, so an item just evicted is still served this
    // once.
    if (cacheItem != null) {
      callback.onSuccess(cacheItem.value);
      cacheItem.useTime = System.currentTimeMillis();
    } else {
      CallbacksPerKey<V> callbacks = callbacksPerKey.get(key);
      if (callbacks == null) {
        callbacks = new CallbacksPerKey<>(Collections.synchronizedList(new ArrayList<CacheCallback<V>>()));
        // The first callback is added before the entry is published, so it needs no lock.
        callbacks.list.add(callback);

        final CallbacksPerKey<V> finalCallbacks = callbacks;
        // Stores the loaded value and notifies every callback waiting for this key
        CacheCallback<V> compositeCallback = new CacheCallback<V>() {
          @Override public void onSuccess(V value) {
            CacheItem<K, V> newCacheItem = new CacheItem<>();
            newCacheItem.key = key;
            newCacheItem.value = value;
            newCacheItem.createTime = System.currentTimeMillis();
            // Stored before callbacks run, so a get made from inside a callback, or by a caller
            // retrying after the identity check, finds the value.
            items.put(key, newCacheItem);

            finalCallbacks.lock.writeLock().lock();
            try {
              for (CacheCallback<V> cb : finalCallbacks.list) {
                cb.onSuccess(value);
              }
              // Removed while still holding the write lock, so a caller waiting to add sees the
              // entry gone and retries.
              callbacksPerKey.remove(key);
            } finally {
              finalCallbacks.lock.writeLock().unlock();
            }
          }

          // Nothing is cached on failure, so the next get starts a fresh load.
          @Override public void onFailure() {
            finalCallbacks.lock.writeLock().lock();
            try {
              for (CacheCallback<V> cb : finalCallbacks.list) {
                cb.onFailure();
              }
              callbacksPerKey.remove(key);
            } finally {
              finalCallbacks.lock.writeLock().unlock();
            }
          }
        };
        // Published before load is called, since a loader that completes synchronously must find
        // this entry to remove it; the reverse order would leave a stale entry with no load behind
        // it.
        callbacksPerKey.put(key, callbacks);
        loader.load(key, compositeCallback);
      } else {
        boolean added = false;
        callbacks.lock.writeLock().lock();
        try {
          // After delivery removes the entry, a caller holding the old object fails this check and
          // retries, so its callback is not left on a list nobody will notify; on retry it finds
          // the stored value or starts a new load.
          if (callbacksPerKey.get(key) == callbacks) {
            callbacks.list.add(callback);
            added = true;
          }
        } finally {
          callbacks.lock.writeLock().unlock();
        }
        if (!added) {
          get(key, callback);
        }
      }
    }
  }

  public void garbageCollection() {
    Set<K> removalCandidates = new HashSet<>();
    long now = System.currentTimeMillis();

    for (CacheItem<K, V> cacheEntry : items.values()) {
      Long lastUsedMs = cacheEntry.useTime != null ? now - cacheEntry.useTime : null;
      long createdMs = now - cacheEntry.createTime;

      // Read as (read and idle too long) or too old; with defaults, an item created 11 minutes ago
      // is dropped even if read a second ago.
      if (lastUsedMs != null && lastUsedMs > lastUseThresholdMs ||
          createdMs > createThresholdMs) {
        removalCandidates.add(cacheEntry.key);
      }
    }

    // Removes by key, so a value reloaded for a candidate key between the scan and this line is
    // dropped too.
    items.keySet().removeAll(removalCandidates);
  }

}
