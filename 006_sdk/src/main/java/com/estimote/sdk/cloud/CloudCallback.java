/*
 * Receives an asynchronous cloud result: the parsed value or a server exception.
 */
package com.estimote.sdk.cloud;

import com.estimote.sdk.exception.EstimoteServerException;

public interface CloudCallback<T> {
    void success(T info);
    void failure(EstimoteServerException e);
}
