/*
 * Reads and writes an NDEF message through an array of device registers of equal size, treated as
 * one buffer of register size times register count bytes. A write encodes the message with
 * NfcUtils, then clears every register, and only after the clears succeed splits the bytes into
 * register-sized chunks written from the first register on. A read walks the registers in order,
 * appending each value, and stops at the first empty one or after the last. Clearing first is what
 * lets a later read stop at the end of a shorter message.
 */
package com.estimote.mgmtsdk.feature.nfc.internal;

import android.nfc.NdefMessage;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;
import com.estimote.mgmtsdk.connection.protocol.CompoundWriteCallback;
import com.estimote.mgmtsdk.connection.protocol.CustomReadHandler;
import com.estimote.mgmtsdk.connection.protocol.CustomWriteHandler;
import com.estimote.mgmtsdk.connection.protocol.Protocol;
import com.estimote.mgmtsdk.connection.strategy.DeviceConnectionInternal;
import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefMessage;
import com.estimote.mgmtsdk.feature.settings.SettingCallback;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyDescriptor;
import com.estimote.mgmtsdk.feature.settings.mapping.PropertyId;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Provides read and write handlers for NFC related PropertyId's
 *
 */
public class NfcReadWriteHandler implements CustomWriteHandler<EstimoteNdefMessage>, CustomReadHandler<EstimoteNdefMessage> {

    /**
     * Order matters: chunk i is written to and read back from index i.
     */
    private PropertyId[] nfcRegisters;
    private final int REGISTER_SIZE_BYTES;
    private final int NUMBER_OF_REGISTERS;
    private final int MAX_DATA_SIZE;

    public NfcReadWriteHandler(PropertyId[] registers, int registerSize) {
        this.nfcRegisters = registers;
        NUMBER_OF_REGISTERS = registers.length;
        REGISTER_SIZE_BYTES = registerSize;
        // Example: four registers of 32 bytes give 128 bytes; a larger encoded message is refused
        // by wrapNdefMessage.
        MAX_DATA_SIZE = REGISTER_SIZE_BYTES * NUMBER_OF_REGISTERS;
    }

    @Override
    public void write(final DeviceConnectionInternal connection, PropertyDescriptor<EstimoteNdefMessage> propertyDescriptor, EstimoteNdefMessage value, final CustomWriteHandler.CustomWriteHandlerCallback callback) {

        try {
            // Throws IllegalArgumentException when the encoded message exceeds MAX_DATA_SIZE; the
            // catch below turns that into a failure callback before any register is touched.
            final byte[] data = NfcUtils.wrapNdefMessage(value.toNdefMessage(), MAX_DATA_SIZE);

            // reset all registers so that there's no remembered state
            resetAllRegisters(connection, NUMBER_OF_REGISTERS, new Protocol.WriteCallback() {
                @Override
                public void onSuccess() {
                    // write all the data to registers
                    writeDataToRegisters(connection, data, REGISTER_SIZE_BYTES, new Protocol.WriteCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }
                        @Override
                        public void onFailure(DeviceConnectionException exception) {
                            callback.onFailure(exception);
                        }
                    });
                }

                @Override
                public void onFailure(DeviceConnectionException exception) {
                    callback.onFailure(exception);
                }
            });

        }
        catch (IllegalArgumentException e) {
            callback.onFailure(new DeviceConnectionException(e.getMessage()));
        }
    }

    @Override
    public void read(DeviceConnectionInternal connection, PropertyDescriptor<EstimoteNdefMessage> propertyDescriptor, SettingCallback<EstimoteNdefMessage> callback) {
        // Starts with the first register; the returned callback issues reads for the following
        // registers itself.
        connection.readProperty(nfcRegisters[0], createReadCallback(connection, callback));
    }

    /**
     * Writes an empty value to each of the first numOfRegisters registers, all sharing one
     * CompoundWriteCallback built with that count.
     */
    private void resetAllRegisters(DeviceConnectionInternal connection, int numOfRegisters, Protocol.WriteCallback callback) {
        CompoundWriteCallback compoundCallback = new CompoundWriteCallback(numOfRegisters, callback);
        for (int i = 0; i < numOfRegisters; i++) {
            connection.writeProperty(nfcRegisters[i], new byte[]{}, compoundCallback);
        }
    }

    private void writeDataToRegisters(DeviceConnectionInternal connection, byte[] data, int sizeOfRegister, Protocol.WriteCallback callback) {
        // Example: 70 bytes in 32-byte registers give ceil(70/32) = 3 chunks of 32, 32 and 6
        // bytes; registers past the last chunk stay empty from the reset.
        int chunks = (int) Math.ceil((double) data.length/sizeOfRegister);
        CompoundWriteCallback compoundCallback = new CompoundWriteCallback(chunks, callback);
        for (int i = 0; i < chunks; i++) {
            connection.writeProperty(nfcRegisters[i], NfcUtils.getChunkFromData(data, i, sizeOfRegister), compoundCallback);
        }
    }

    /**
     * Each read call builds its own callback, so the buffer, byte count and register index belong
     * to the chained reads of one message only.
     */
    private Protocol.ReadCallback createReadCallback(final DeviceConnectionInternal connection, final SettingCallback<EstimoteNdefMessage> callback) {
        return new Protocol.ReadCallback() {

            ByteBuffer buffer  = ByteBuffer.allocate(MAX_DATA_SIZE);
            int readDataSize = 0;
            int currentRegisterNumber = 0;

            @Override
            public void onSuccess(byte[] data) {
                // Incremented before the check, so it both counts registers already read and
                // indexes the next one to read.
                currentRegisterNumber++;
                readDataSize += data.length;
                buffer.put(data);
                // if the register was empty or if there are no more registers after this one
                if (data.length == 0 || currentRegisterNumber >= NUMBER_OF_REGISTERS) {
                    // we're done reading, return success with whatever was read
                    NdefMessage ndefMessage = NfcUtils.toNdefMessage(Arrays.copyOfRange(buffer.array(), 0, readDataSize));
                    // Only the readDataSize bytes actually received are parsed; if they hold no
                    // record or fail to parse, NfcUtils yields null and null is passed to
                    // onSuccess.
                    callback.onSuccess(NfcUtils.toEstimoteNdefMessage(ndefMessage));
                } else { // continue reading
                    // Passing this keeps the accumulated buffer and counters for the next
                    // register.
                    connection.readProperty(nfcRegisters[currentRegisterNumber], this);
                }
            }

            @Override
            public void onFailure(DeviceConnectionException exception) {
                callback.onFailure(exception);
            }
        };
    }
}
