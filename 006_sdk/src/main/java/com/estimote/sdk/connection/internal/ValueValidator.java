/*
 * Checks a value against a property descriptor and reports the result through a validation
 * callback instead of a return value.
 */
package com.estimote.sdk.connection.internal;

import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;
import com.estimote.sdk.connection.settings.DeviceSetting;

public interface ValueValidator<T> {

  void isValid(T value, PropertyDescriptor<T> propertyDescriptor, DeviceSetting.ValidationCallback callback);

}
