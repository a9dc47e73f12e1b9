/*
 * Stores a String-to-String map on the device as JSON bytes, using the device's storage command,
 * pointer and data-chunk properties. A write serializes the map with Gson and sends the clear
 * command. Only after the clear succeeds does it send the bytes in chunks of at most 64 bytes, and
 * a CompoundWriteCallback turns the many chunk results into one. A read first writes the pointer
 * back to zero, then reads chunks one after another until an empty one arrives, and parses the
 * joined bytes back into a map. Each public call returns its handler at once, and the result
 * arrives later through the callback wrapped by that handler.
 */
package com.estimote.mgmtsdk.feature.settings;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.api.CallbackHandlerImpl;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.protocol.packet.DevicePropertyIds;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternalLink;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class StorageManagerImpl implements StorageManager {

    /**
     * Device link shared by every operation; each public method checks isAttached before any
     * device call goes through get().
     */
    protected final DeviceConnectionInternalLink connection;
    protected final SettingId settingId = SettingId.STORAGE;

    /**
     * Single-byte command written to the storage command property to clear stored data before new
     * data is written.
     */
    private static final byte[] CLEAR_STORAGE_CMD = {0x01};
    /**
     * Four zero bytes written to the pointer-position property, so the chunk reads that follow
     * start from the beginning of storage.
     */
    private static final byte[] RESET_POINTER_CMD = {0x00, 0x00, 0x00, 0x00};
    /**
     * Chunk size for writes; for example, 150 bytes of JSON go out as chunks of 64, 64 and 22
     * bytes.
     */
    private static final int MAX_BUFFER_SIZE = 64;

    StorageManagerImpl(DeviceSettingBuilder builder) {
        this.connection = builder.connection;
    }

    StorageManagerImpl(DeviceConnectionInternalLink connection) {
        this.connection = connection;
    }

    @Override
    public CallbackHandler readStorage(ReadCallback callback) {

        // The handler is returned before any device work finishes, and every outcome is reported
        // through wrappedCallback rather than the raw callback.
        final CallbackHandlerImpl handler = new CallbackHandlerImpl();
        final ReadCallback wrappedCallback = handler.wrap(callback);

        // A detached connection fails at once and returns without sending anything to the device.
        if (!connection.isAttached()) {
            wrappedCallback.onFailure(new DeviceConnectionException(
                    "Cannot write values - your DeviceConnection object was destroyed."));
            return handler;
        }

        // Reading only starts after the pointer reset is confirmed, so the chunk reads begin at
        // position zero.
        resetDataPointerOnDevice(new Protocol.WriteCallback() {
            public void onSuccess() {
                readBufferedDataFromDevice(new Protocol.ReadCallback() {
                    // readBytes holds all chunks joined in the order they were read.
                    public void onSuccess(byte[] readBytes) {
                        try {
                            // Gson reports malformed or non-object JSON as a parse, cast or
                            // state exception, which is turned into a connection failure here.
                            wrappedCallback.onSuccess(convertBytesToMap(readBytes));
                        } catch (IllegalStateException | JsonParseException | ClassCastException e) {
                            wrappedCallback.onFailure(new DeviceConnectionException(
                                    "Cannot read values - unable to convert bytes to map."));
                        }
                    }

                    public void onFailure(DeviceConnectionException exception) {
                        wrappedCallback.onFailure(exception);
                    }
                });
            }

            public void onFailure(DeviceConnectionException exception) {
                wrappedCallback.onFailure(exception);
            }

        });

        return handler;
    }

    @Override
    public CallbackHandler writeStorage(Map<String, String> map, WriteCallback callback) {

        CallbackHandlerImpl handler = new CallbackHandlerImpl();
        final WriteCallback wrappedCallback = handler.wrap(callback);

        // The null check comes before the attached check, so a null map reports this error even on
        // a detached connection.
        if (map == null) {
            wrappedCallback.onFailure(new DeviceConnectionException("Data to save cannot be null"));
            return handler;
        }

        if (!connection.isAttached()) {
            wrappedCallback.onFailure(new DeviceConnectionException(
                    "Cannot write value - your DeviceConnection object was destroyed."));
            return handler;
        }

        try {

            // Serializing before the clear command means a JsonIOException is caught below before
            // the device's existing data is touched.
            final byte[] bytes = convertMapToBytes(map);

            // The chunk writes are issued only after the clear succeeds, so a failed clear leaves
            // no partial new data behind.
            clearAllDataOnDevice(new Protocol.WriteCallback() {
                public void onSuccess() {

                    writeBufferedDataToDevice(MAX_BUFFER_SIZE, bytes, new Protocol.WriteCallback() {
                        public void onSuccess() {
                            wrappedCallback.onSuccess();
                        }

                        public void onFailure(DeviceConnectionException exception) {
                            wrappedCallback.onFailure(exception);
                        }
                    });
                }

                public void onFailure(DeviceConnectionException exception) {
                    wrappedCallback.onFailure(exception);
                }

            });

        } catch (JsonIOException e) {
            wrappedCallback.onFailure(new DeviceConnectionException("Invalid data type to store on "
                    + "device."));
        }

        return handler;
    }

    /**
     * Gson writes the map as a JSON object, and getBytes encodes it in the platform's default
     * charset; for example, a map with key a and value 1 becomes the 9 bytes of {"a":"1"}, and an
     * empty map becomes {}.
     */
    private byte[] convertMapToBytes(Map<String, String> map) {

        Gson gson = new Gson();
        String json = gson.toJson(map);
        return json.getBytes();
    }


    /**
     * An empty array gives an empty HashMap without calling Gson. Otherwise the text is parsed as
     * a JsonObject and then converted to Map<String, String>, and the exceptions from non-object
     * or malformed JSON are caught by readStorage.
     */
    private Map convertBytesToMap(byte[] readBytes) {

        if (readBytes.length > 0) {
            Gson gson = new Gson();
            JsonObject jobject = gson.fromJson(new String(readBytes), JsonObject.class);

            // The anonymous TypeToken subclass keeps the generic Map<String, String> type, which a
            // plain class literal would lose.
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            return gson.fromJson(jobject, type);
        }
        return new HashMap();
    }

    private void clearAllDataOnDevice(Protocol.WriteCallback writeCallback) {
        connection.get().writeProperty(DevicePropertyIds.ESTISTORAGE_CMD,
                CLEAR_STORAGE_CMD, writeCallback);
    }

    private void resetDataPointerOnDevice(Protocol.WriteCallback callback) {
        connection.get().writeProperty(DevicePropertyIds.ESTISTORAGE_POINTER_POSITION, RESET_POINTER_CMD,
                callback);
    }

    /**
     * Issues every chunk write inside the loop without waiting for earlier ones. Each write gets
     * its own counted callback from compoundCallback, and the outer callback hears about the whole
     * write only through that compound callback.
     */
    private void writeBufferedDataToDevice(int bufferSize, byte[] rawData, Protocol.WriteCallback callback) {

        CompoundWriteCallback compoundCallback = new CompoundWriteCallback(callback);

        InputStream is = new ByteArrayInputStream(rawData);
        int readBytes;
        byte[] buffer = new byte[bufferSize];

        try {
            // ByteArrayInputStream.read returns -1 at the end, which ends the loop. Every chunk is
            // full except possibly the last.
            while ((readBytes = is.read(buffer)) > 0) {

                // The one buffer is reused on each pass, so each chunk is copied with only its
                // readBytes valid bytes before it is handed to writeProperty.
                connection.get().writeProperty(DevicePropertyIds.ESTISTORAGE_DATA_CHUNK, Arrays.copyOfRange(buffer, 0, readBytes), compoundCallback.createCallback());
            }
        } catch (IOException e) {
            callback.onFailure(new DeviceConnectionException("Unable to write buffered data to storage"));
        }
    }

    /**
     * The anonymous callback passes itself back to readProperty after each non-empty chunk, so
     * each read starts only after the previous one succeeds. A null or empty chunk ends the loop
     * and delivers everything gathered so far.
     */
    private void readBufferedDataFromDevice(final Protocol.ReadCallback callback) {

        connection.get().readProperty(DevicePropertyIds.ESTISTORAGE_DATA_CHUNK, new Protocol.ReadCallback() {

            // A field of the single callback instance, so every chunk read in the loop appends to
            // the same stream.
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            public void onSuccess(byte[] readBytes) {
                if (readBytes != null && readBytes.length > 0) {

                    try {
                        os.write(readBytes);
                        // Passing this keeps the same accumulator for the next chunk.
                        connection.get().readProperty(DevicePropertyIds.ESTISTORAGE_DATA_CHUNK, this);
                    } catch (IOException e) {
                        callback.onFailure(new DeviceConnectionException("Unable to write buffered data to storage"));
                    }

                } else {
                    callback.onSuccess(os.toByteArray());
                }
            }

            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        });
    }


    /**
     * Counts outstanding sub-callbacks: createCallback adds one, and each result removes one. The
     * master gets success when the count returns to zero with no failure, for example three chunks
     * count 3, 2, 1 and then 0, which reports success.
     */
    private class CompoundWriteCallback {

        private int counter = 0;
        private boolean failed = false;
        private Protocol.WriteCallback masterCallback;

        CompoundWriteCallback(Protocol.WriteCallback callback) {
            this.masterCallback = callback;
        }

        /**
         * Same as the overload with no inner callback to notify.
         */
        synchronized Protocol.WriteCallback createCallback() {
            return createCallback(null);
        }

        /**
         * The optional internalCallback is told of each result before the count changes. Once a
         * failure has set failed, a later return to zero no longer reports success, so the master
         * hears a single failure.
         */
        synchronized Protocol.WriteCallback createCallback(final Protocol.WriteCallback internalCallback) {
            counter++;
            return new Protocol.WriteCallback() {
                public void onSuccess() {

                    if (internalCallback != null) {
                        internalCallback.onSuccess();
                    }
                    counter--;
                    if (counter == 0 && !failed) {
                        masterCallback.onSuccess();
                    }
                }

                public void onFailure(DeviceConnectionException e) {
                    if (internalCallback != null) {
                        internalCallback.onFailure(e);
                    }
                    counter--;
                    // The first failed write forwards its error to the master callback right
                    // away, whatever the count is.
                    if (!failed) {
                        failed = true;
                        masterCallback.onFailure(e);
                    }
                }
            };
        }
    }

}
