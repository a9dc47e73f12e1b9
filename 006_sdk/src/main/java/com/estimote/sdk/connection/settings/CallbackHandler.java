package com.estimote.sdk.connection.settings;

/**
 * The interface represents handler returned from operations setting any setting value.
 */
public interface CallbackHandler {

    /**
     * Drops a callback registered for a specific setting setter operation.
     * The callback will not be called if an operation is completed.
     */
    void drop();
}
