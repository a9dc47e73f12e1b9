package com.estimote.mgmtsdk.feature.settings.mapping;

/**
 * Wrapper for a property identifier.
 */
public class PropertyId<T> {
  /**
   * The id type is not constrained, so each protocol chooses its own key type.
   */
  public final T id;

  public PropertyId(T id) {
    this.id = id;
  }
}
