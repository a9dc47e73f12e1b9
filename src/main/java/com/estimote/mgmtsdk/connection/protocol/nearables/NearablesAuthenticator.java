/*
 * Runs a two-round exchange over the nearable's AUTH_SEED and AUTH_VECTOR properties. authenticate
 * writes a seed derived from a random aAuth, onSeedWriteComplete waits 500 ms and reads the
 * device's reply from AUTH_SEED, and onSeedResponse turns that reply into bAuth, derives a vector
 * from both values, the byte-reversed device id and the key, writes it, and reports success 500 ms
 * later. Any failed read or write ends the exchange by passing its exception to the callback.
 */
package com.estimote.mgmtsdk.connection.protocol.nearables;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;

import com.estimote.coresdk.common.internal.utils.AuthMath;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.ByteUtils;
import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.connection.strategy.security.DeviceAuthenticator;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.AUTH_SEED;
import static com.estimote.mgmtsdk.connection.protocol.nearables.NearableProperty.AUTH_VECTOR;

public class NearablesAuthenticator implements DeviceAuthenticator {

    private DeviceId deviceId;
    private Handler handler;
    private byte[] key;
    /**
     * Values from the current round, kept as instance state so later asynchronous steps can use
     * them; a new authenticate call on the same instance overwrites aAuth.
     */
    private long aAuth;
    private long bAuth;

    public NearablesAuthenticator(Context context, DeviceId deviceId) {
        this.deviceId = deviceId;
        // Bound to the main looper, so both delayed steps and the final success callback run on
        // the main thread.
        handler = new Handler(context.getMainLooper());
        key = AuthMath.FIXED_KEY;
    }

    @Override
    public void authenticate(final DeviceConnectionInternal connection, final AuthCallback callback) {
        aAuth = AuthMath.randomUnsignedInt();
        // The seed is packed as a 32-bit unsigned value using the FORMAT_UINT32 layout.
        byte[] seed = ByteUtils.toByteArray(AuthMath.firstStepSecret(aAuth), BluetoothGattCharacteristic.FORMAT_UINT32);
        connection.writeProperty(new PropertyId(AUTH_SEED), seed, new Protocol.WriteCallback() {
            @Override
            public void onSuccess() {
                onSeedWriteComplete(connection, callback);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        });
    }

    private void onSeedWriteComplete(final DeviceConnectionInternal connection, final AuthCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connection.readProperty(new PropertyId(AUTH_SEED), new Protocol.ReadCallback() {
                    @Override
                    public void onSuccess(byte[] value) {
                        onSeedResponse(value, connection, callback);
                    }

                    @Override
                    public void onFailure(DeviceConnectionException exception) {
                        callback.onFailure(exception);
                    }
                });
            }
        }, 500);
    }

    private void onSeedResponse(byte[] seedResponse, final DeviceConnectionInternal connection, final AuthCallback callback) {
        bAuth = getUnsignedInt32(seedResponse);
        // revertBytes reverses the array returned by deviceId.toBytes in place before it is read
        // as a MAC address.
        byte[] vector = AuthMath.secondStepSecret(aAuth, bAuth, MacAddress.fromBytes(revertBytes(deviceId.toBytes())), key);
        connection.writeProperty(new PropertyId(AUTH_VECTOR), vector, new Protocol.WriteCallback() {
            @Override
            public void onSuccess() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                }, 500);
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        });
    }

    /**
     * Reverses the array in place and returns that same array, e.g. {1,2,3} becomes {3,2,1}; empty
     * and one-byte arrays come back unchanged.
     */
    public static byte[] revertBytes(byte[] in) {
        for (int i = 0, j = in.length - 1; i < j; i++, j--) {
            byte temp = in[i];
            in[i] = in[j];
            in[j] = temp;
        }
        return in;
    }

    private static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    /**
     * Reads the first four bytes as a little-endian unsigned 32-bit value: {0x01,0x00,0x00,0x80}
     * sums to the int -2147483647, and the mask turns it into 2147483649. Fewer than four bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    private static long getUnsignedInt32(byte[] b) {
        return (long) (
                unsignedByteToInt(b[0])
                        + (unsignedByteToInt(b[1]) << 8)
                        + (unsignedByteToInt(b[2]) << 16)
                        + (unsignedByteToInt(b[3]) << 24)
        ) & 0xFFFFFFFFL;
    }
}
