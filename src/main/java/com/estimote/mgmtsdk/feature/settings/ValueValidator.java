package com.estimote.mgmtsdk.feature.settings;

import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;

/**
 * Represents a custom validation class for values of a particular {@link PropertyDescriptor}.
 *
 * @param <T> value type of a particular {@link PropertyDescriptor}
 */
public interface ValueValidator<T> {

  /**
   * Implements custom validation logic and reports the result to the callback.
   *
   * @param proposedValue proposed value to validate
   * @param setting       descriptor of the property this value belongs to
   * @param callback      {@link com.estimote.mgmtsdk.feature.settings.DeviceSetting.ValidationCallback}
   */
  void isValid(T proposedValue, PropertyDescriptor<T> setting, DeviceSetting.ValidationCallback callback);

}
