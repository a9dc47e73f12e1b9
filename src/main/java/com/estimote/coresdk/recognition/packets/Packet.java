package com.estimote.coresdk.recognition.packets;

import android.os.Parcelable;

/**
 * A recognized advertisement. Packets travel to clients in Bundles, so each is Parcelable; the
 * tracker keeps the latest packet per unique key.
 */
public interface Packet extends Parcelable {

    /** Tells apart what the tracker must keep apart: one device's packets of one kind. */
    String getUniqueKey();

    /**
     * Mirror and Nearable keys omit this type, while the other packets add it.
     */
    PacketType getPacketType();
}
