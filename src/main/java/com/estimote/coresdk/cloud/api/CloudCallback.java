package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.common.exception.EstimoteCloudException;

/**
 * Simple mechanism for communicating with cloud requests.
 * If there's some error and, as a result, the requested object cant be returned, you can make use of {@link com.estimote.coresdk.common.exception.EstimoteCloudException}
 *
 * @param <T> type of object that will be passed through request
 */
public interface CloudCallback<T> {
    /**
     * Method called on successful request and object retrieval.
     *
     * @param object {@link T} object
     */
    void success(T object);

    /**
     * Method called on failed request or any other error, according to type of exception you can retrieve some interested information from response.
     *
     * @param exception of type {@link com.estimote.coresdk.common.exception.EstimoteCloudException}
     */
    void failure(EstimoteCloudException exception);
}
