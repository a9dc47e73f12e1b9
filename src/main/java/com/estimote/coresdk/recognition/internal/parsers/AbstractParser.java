/*
 * Base for scan-record parsers: a subclass supplies tryParse, and parse forwards any non-null
 * result with the record's timestamp to the listener. The RSSI cache is only stored here for
 * subclasses.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;

public abstract class AbstractParser<T> implements Parser {

  public interface Listener<T> {
    void onParsed(T parsed, long timestamp);
  }

  public Listener<T> listener;
  public RssiCache rssiCache;

  /**
   * Returns true only when a value was parsed and a listener is set; a parsed value with no
   * listener is dropped and reported as false.
   */
  @Override
  public boolean parse(UnparsedScanRecord scanRecord) {
    T parsed = tryParse(scanRecord);
    if (parsed != null && listener != null) {
      listener.onParsed(parsed, scanRecord.timestamp);
      return true;
    }
    return false;
  }

  protected abstract T tryParse(UnparsedScanRecord scanRecord);

  public void setListener(Listener<T> listener) {
    this.listener = listener;
  }

  public void setRssiCache(RssiCache rssiCache) {
    this.rssiCache = rssiCache;
  }

  public AbstractParser(RssiCache rssiCache, Listener<T> listener) {
    this.rssiCache = rssiCache;
    this.listener = listener;
  }
}
