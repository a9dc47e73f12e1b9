/*
 * Recognizes packets in raw scan records. recognize takes each record, and recognized packets
 * reach the Listener given to setListener together with their timestamps; turnOn and turnOff take
 * a PacketType.
 */
package com.estimote.coresdk.recognition.internal.module;

import com.estimote.coresdk.recognition.internal.parsers.UnparsedScanRecord;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;

public interface RecognitionModule {
    interface Listener {
        void onRecognized(Packet packet, long timestamp);
    }

    boolean turnOn(PacketType packetType);

    boolean turnOff(PacketType packetType);

    boolean recognize(UnparsedScanRecord unparsedScanRecord);

    void setListener(Listener listener);
}
