package com.estimote.sdk.connection;

/**
 * A device property of type T, read synchronously through get or asynchronously through getAsync.
 */
public interface Property<T> {

    /**
     * Gets property value read from the device.
     *
     * @return Property value.
     */
    T get();

    /**
     * @return String with minimum supported app version.
     */
    String getMinimumSupportedAppVersion();

    /**
     * @return True if property is available.
     */
    boolean isAvailable();

    /**
     * Allows to get property value asynchronously.
     *
     * @param callback Interface that will be called after property will be available, or will fails
     *                 if there will be not possible to get property from device
     */
    void getAsync(Callback<T> callback);

    /**
     * Exactly one of these methods is expected per getAsync request; onFailure carries no reason.
     */
    interface Callback<T> {
        /**
         * Called after property value will be retrieve fom beacon.
         *
         * @param value - read property value
         */
        void onValueReceived(T value);

        /**
         * Called if property will not be available for any reason.
         */
        void onFailure();
    }
}
