/*
 * Wraps the device's NFC payload as one readable and writable EstimoteNdefMessage setting, using
 * the default read and write handlers.
 */
package com.estimote.mgmtsdk.feature.settings.api;

import com.estimote.mgmtsdk.feature.nfc.EstimoteNdefMessage;
import com.estimote.mgmtsdk.feature.settings.DeviceSetting;
import com.estimote.mgmtsdk.feature.settings.DeviceSettingBuilder;
import com.estimote.mgmtsdk.feature.settings.mapping.SettingId;

/**
 * Manipulates device's NFC data.
 */
public class Nfc {

    private final DeviceSettingBuilder builder;

    public Nfc(DeviceSettingBuilder builder) {
        this.builder = builder;
    }

    /**
     * Set or get custom NFC message.
     *
     * @return NFC message
     */
    public DeviceSetting<EstimoteNdefMessage> data() {
        // Builds a new setting on each call; all conversion between the message and device data is
        // left to the builder's default handlers for NFC_DATA.
        return builder.<EstimoteNdefMessage>newBuilder(SettingId.NFC_DATA)
                .defaultRead()
                .defaultWrite()
                .build();
    }
}
