package com.estimote.sdk.connection.settings;

import com.estimote.sdk.connection.errors.ErrorCode;
import com.estimote.sdk.connection.exceptions.DeviceConnectionException;
import com.estimote.sdk.connection.internal.CallbackHandlerImpl;
import com.estimote.sdk.connection.internal.CloudSyncEngine;
import com.estimote.sdk.connection.internal.DeviceConnectionInternalLink;
import com.estimote.sdk.connection.internal.ReadHandler;
import com.estimote.sdk.connection.internal.SettingId;
import com.estimote.sdk.connection.internal.ValueValidator;
import com.estimote.sdk.connection.internal.WriteHandler;
import com.estimote.sdk.connection.internal.protocols.PropertyDescriptor;

/**
 * The class represents connection from SDK to a single Estimote device's setting.
 * It provides methods for reading and writing the associated value asynchronously.
 * <p>
 * The type parameter T is the type of setting value.
 */
public class DeviceSetting<T> extends ReadableDeviceSetting<T> {

    private final WriteHandler<T> write;
    private final ValueValidator<T> valueValidator;

    /**
     * A null write handler makes the setting read-only, and set then throws; a null validator
     * makes checkValue report an error.
     */
    public DeviceSetting(DeviceConnectionInternalLink link, SettingId<T> settingId, ReadHandler<T> read, final WriteHandler<T> write, CloudSyncEngine syncEngine, final ValueValidator<T> valueValidator, boolean alwaysAvailable) {
        super(link, settingId, read, syncEngine, alwaysAvailable);

        this.write = write;
        this.valueValidator = valueValidator;
    }


    /**
     * Attempts to write the value to setting on a device asynchronously.
     * <p>
     * The method returns {@link CallbackHandler} that can be used to drop the callback
     *
     * @param value value to be set
     * @param callback callback to be notified when write operation completes
     * @return {@link CallbackHandler} that can be used to drop the callback
     * @throws UnsupportedOperationException if the setting cannot be written
     */
    public CallbackHandler set(T value, SettingCallback<T> callback) {
        final CallbackHandlerImpl handler = new CallbackHandlerImpl();

        // The write handler is checked before the connection, so a read-only setting throws even
        // while the connection is detached.
        if(write != null) {
            if(connection.isAttached()) {
                // The callback is wrapped first by the connection and then by the handler, so
                // dropping the handler suppresses delivery however the write ends.
                write.write(this, connection.get(), syncEngine, value, handler.wrap(connection.wrap(callback)));
            }

            // When the connection is detached, nothing is written and the callback is not invoked.
            return handler;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Checks, if the provided value is valid.
     *
     * @param value value to be validated
     * @param validationCallback callback to be notified when validation operation completes
     */
    public void checkValue(T value, ValidationCallback validationCallback) {
        // Validation needs both an available setting and a validator; otherwise the callback gets
        // onError with the same message whichever of the two is missing.
        if(isAvailable() && valueValidator != null) {
            // The raw cast lets the descriptor map's value be handed to the typed validator; the
            // lookup goes through connection.get(), so this is reached only while isAvailable()
            // holds.
            valueValidator.isValid(value, (PropertyDescriptor) connection.get().getPropertyDescriptors().get(settingId), validationCallback);
        } else {
            validationCallback.onError(new DeviceConnectionException("Setting is not available on a device, or it exists only in a cloud."));
        }
    }

    /**
     * Callback notified with the result of validating a value for a setting.
     */
    public static interface ValidationCallback {

        /**
         * Called when validation completes.
         *
         * @param valid      true, if the set value is valid, false otherwise
         * @param errorCode  code of validation error
         */
        void onSuccess(boolean valid, ErrorCode errorCode);
        /**
         * Called when error occurs while validating value.
         *
         * @param error error that occurs while validating the value.
         */
        void onError(DeviceConnectionException error);
    }
}
