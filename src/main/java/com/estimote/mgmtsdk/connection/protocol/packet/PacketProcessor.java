/*
 * Turns register reads and writes into small framed packets, and reassembles incoming packets into
 * one payload for a listener. Outgoing frames are built by assemblePacket. createPacketChain
 * splits a payload into 16-byte chunks and appends a CRC16 of the whole payload after the last
 * chunk. Incoming bytes go through dataReceived, which parses each frame into packetBuffer until
 * the chunk count in the header is reached; processPacketBuffer then joins, checks and delivers
 * them. Listeners registered per register id are one-shot: after a successful delivery their group
 * is removed, while the notifications listener stays set.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.mgmtsdk.connection.protocol.ProtocolUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PacketProcessor {
    /**
     * Payload bytes per chunk, not counting the four-byte header or the CRC that only the final
     * chunk carries.
     */
    private static final int MAX_BYTES_PER_PACKET = 16;

    private static final int HEADER_LENGTH = 4;
    private static final int CRC_LENGTH = 2;

    /**
     * One listener group per register id. A group is removed after it receives a payload, so each
     * registration serves a single response.
     */
    private Map<Integer, AggregatedPacketListeners> packetListeners = new HashMap<>();
    private PacketListener notificationsListener;
    /**
     * Frames received so far for the current message, in arrival order. The buffer is cleared
     * whenever a message is processed or dropped.
     */
    private List<Packet> packetBuffer = new ArrayList<>();

    /**
     * Creates the group for a register id on first use, so several listeners waiting on the same
     * register all get the same response.
     */
    public synchronized void setPacketListener(int registerId, PacketListener packetListener) {
        AggregatedPacketListeners aggregatedPacketListeners = packetListeners.get(registerId);
        if (aggregatedPacketListeners == null) {
            aggregatedPacketListeners = new AggregatedPacketListeners();
            packetListeners.put(registerId, aggregatedPacketListeners);
        }
        aggregatedPacketListeners.add(packetListener);
    }

    public void reset() {
        packetListeners.clear();
        packetBuffer.clear();
    }

    public void setNotificationsListener(PacketListener packetListener) {
        this.notificationsListener = packetListener;
    }

    /**
     * Frame layout is little-endian. Byte 0 holds the type in its top two bits, and the six error
     * bits stay zero on send. Bytes 1-2 hold the register id. Byte 3 holds the chunk index in the
     * high nibble and the last chunk index in the low nibble, and the payload follows. Both
     * indices are masked to four bits, so only 0-15 fit. Example: chunk 1 of a chain whose last
     * chunk is 2 gives byte 3 = 0x12.
     */
    byte[] assemblePacket(Packet.PacketType type, int registerId, byte chunk, byte lastChunk, byte[] data, int offset, int len) {
        // A negative len counts as zero, which gives a header-only frame.
        int totalLength = HEADER_LENGTH + Math.max(len, 0);
        ByteBuffer buffer = ByteBuffer.allocate(totalLength);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put((byte) (type.id << 6)); // header

        buffer.putShort((short) registerId);

        int chunks = ((chunk & 0x0f) << 4) | (lastChunk & 0x0f);
        buffer.put((byte) chunks);

        // The payload is copied only when the range lies inside data; otherwise the frame keeps
        // its length, with zero bytes after the header.
        if (data.length > 0 && offset + len <= data.length && len > 0) {
            buffer.put(data, offset, len);
        }

        return buffer.array();
    }

    /**
     * Reverses assemblePacket; the caller must pass at least four bytes. Type bits of 3 leave
     * packet.type unset. Every byte after the header becomes packet.data, including the CRC on a
     * final chunk.
     */
    Packet parsePacket(byte[] data) {

        Packet packet = new Packet();

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte typeAndError = buffer.get(); // header

        byte type = (byte) ((typeAndError & 0b11000000) >>> 6);
        switch (type) {
            case 0:
                packet.type = Packet.PacketType.READ;
                break;
            case 1:
                packet.type = Packet.PacketType.WRITE;
                break;
            case 2:
                packet.type = Packet.PacketType.NOTIFY;
                break;
            default:
                break;
        }

        // The low six bits carry a device error code. fromErrorCode maps it to an error type, and
        // processPacketBuffer treats a non-null error as a device failure.
        packet.errorCode = (byte) (typeAndError & 0b00111111);
        packet.error = Packet.ErrorType.fromErrorCode(packet.errorCode);


        // Read as a signed short, so 0xFFFF on the wire becomes -1, the value processPacketBuffer
        // uses for its single-listener fallback.
        packet.registerId = buffer.getShort();

        int chunks = (buffer.get());
        packet.chunk = (byte) ((chunks & 0b11110000) >>> 4);
        packet.lastChunk = (byte) (chunks & 0b00001111);

        int dataLen = buffer.remaining();
        packet.data = new byte[dataLen];

        buffer.get(packet.data, 0, dataLen);

        return packet;
    }


    /**
     * Example with 30 bytes: two chunks of 16 and 14 bytes, and the 2-byte CRC fits after the 14,
     * so the chain is two frames. With 31 bytes the second chunk has only one spare byte, so a
     * third chunk is added. Its length, min(16, 31 - 32), is negative, so it is a header-only
     * frame that then takes the CRC. Empty data gives one header-only frame plus the CRC.
     */
    List<byte[]> createPacketChain(Packet.PacketType type, int registerId, byte[] data) {
        LinkedList<byte[]> packets = new LinkedList<>();

        ByteBuffer buffer = ByteBuffer.allocate(data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);

        // The CRC covers the whole unsplit payload, matching the check processPacketBuffer does on
        // the joined data.
        short crc = ProtocolUtils.calculateCrc16(data);

        int offset = 0;
        int remaining = buffer.array().length;

        int maxChunks = (int) Math.ceil(remaining / (double) MAX_BYTES_PER_PACKET);
        // Adds a chunk when the last 16-byte slot has fewer than two spare bytes for the CRC.
        if (maxChunks * MAX_BYTES_PER_PACKET - data.length < CRC_LENGTH) {
            maxChunks++;
        }

        for (int chunk = 0; chunk < maxChunks; chunk++) {
            // Every frame carries maxChunks - 1 as its last chunk index, which the receiver uses
            // to know how many frames to wait for.
            packets.add(assemblePacket(type, registerId, (byte) chunk, (byte) (maxChunks - 1), buffer.array(), offset, Math.min(MAX_BYTES_PER_PACKET, remaining - offset)));
            offset += MAX_BYTES_PER_PACKET;
        }

        // The CRC is appended as two little-endian bytes after the last frame, so that frame can
        // be two bytes longer than the others.
        byte[] lastChunk = packets.pollLast();
        packets.add(ByteBuffer.allocate(lastChunk.length + CRC_LENGTH).order(ByteOrder.LITTLE_ENDIAN).put(lastChunk).putShort(crc).array());

        return packets;
    }

    void dataReceived(byte[] data) {
        // Frames shorter than the header are dropped without touching packetBuffer.
        if (data == null || data.length < HEADER_LENGTH) {
            L.w("Received packet shorter than header, ignoring");
            return;
        }

        Packet packet = parsePacket(data);

        packetBuffer.add(packet);

        // Processing starts once the buffer holds lastChunk + 1 frames, e.g. on the third frame
        // when the header says the last chunk is 2. Only the count is checked, not the chunk
        // indices or their order.
        if (packet.lastChunk <= packetBuffer.size() - 1) {

            processPacketBuffer();
        }
    }

    /**
     * Joins the buffered chunks, checks the CRC and reports to one listener. NOTIFY packets go to
     * the notifications listener; other packets go to the listener registered for their register
     * id. The buffer is cleared on every path.
     */
    private synchronized void processPacketBuffer() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        try {
            Integer registerId = null;

            short receivedCrc = 0;

            PacketListener listener = null;

            // listener ends up as the one chosen for the last frame, and that one is used for the
            // CRC check and the delivery after the loop.
            for (Packet packet : packetBuffer) {
                if (packet.type == Packet.PacketType.NOTIFY) {
                    listener = notificationsListener;
                } else {
                    listener = packetListeners.get(packet.registerId);
                }

                // Fallback for a register id of -1: when exactly one register has listeners
                // waiting, that group is used.
                if (listener == null && packetListeners.size() == 1 && packet.registerId == -1) {
                    listener = packetListeners.values().iterator().next();
                }

                // A device error with a listener ends processing at once. Without a listener, the
                // error frame falls through and is joined like data.
                if (packet.error != null) {
                    if (listener != null) {
                        listener.onDeviceError(packet.registerId, packet.errorCode, packet.error);
                        packetBuffer.clear();
                        return;
                    }
                } else {
                    if (listener == null) {
                        L.w(String.format("No listener for register %x", packet.registerId));
                        packetBuffer.clear();
                        return;
                    }
                }

                // All frames in one message must share a register id; a mismatch drops the whole
                // message.
                if (registerId != null && registerId != packet.registerId) {
                    listener.onPacketError(PacketError.INCONSICTENT_REGISTER);
                    packetBuffer.clear();
                    return;
                }

                // On the final chunk the last two bytes are the CRC and the rest is payload;
                // earlier chunks are pure payload. A final chunk with no bytes is joined as is.
                if (packet.lastChunk == packet.chunk && packet.data.length > 0) {
                    if (packet.data.length < CRC_LENGTH) {
                        if (listener != null) {
                            listener.onPacketError(PacketError.INVALID_CHECKSUM);
                        }
                        packetBuffer.clear();
                        return;
                    }

                    bout.write(packet.data, 0, packet.data.length - CRC_LENGTH);

                    ByteBuffer buffer = ByteBuffer.allocate(CRC_LENGTH);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.put(packet.data, packet.data.length - CRC_LENGTH, CRC_LENGTH);
                    buffer.rewind();
                    receivedCrc = buffer.getShort();

                } else {
                    bout.write(packet.data);
                }

                registerId = packet.registerId;
            }

            byte[] joinedData = bout.toByteArray();

            // An empty joined payload skips the CRC comparison entirely.
            if (joinedData.length > 0) {
                short computedCrc = ProtocolUtils.calculateCrc16(joinedData);

                if (receivedCrc != computedCrc) {
                    if (listener != null) {
                        listener.onPacketError(PacketError.INVALID_CHECKSUM);
                    }
                    packetBuffer.clear();
                    return;
                }
            }

            if (listener != null) {
                listener.onPacketReceived(registerId, joinedData);
                // The register group is removed by value after delivery, while the notifications
                // listener is kept.
                if (listener != notificationsListener) {
                    packetListeners.values().remove(listener);
                }
            } else {
                L.w(String.format("No listener set for register %x", registerId));
            }
        } catch (IOException e) {
            L.e(e.getMessage(), e);
        }

        packetBuffer.clear();
    }

    /**
     * Fans each callback out to every listener waiting on one register, in registration order; the
     * set keeps a listener instance only once.
     */
    private class AggregatedPacketListeners implements PacketListener {

        Set<PacketListener> listeners = new LinkedHashSet<>();

        public void add(PacketListener packetListener) {
            listeners.add(packetListener);
        }

        @Override
        public void onPacketReceived(int registerId, byte[] data) {
            for (PacketListener listener : listeners) {
                listener.onPacketReceived(registerId, data);
            }
        }

        @Override
        public void onDeviceError(int registerId, byte errorCode, Packet.ErrorType error) {
            for (PacketListener listener : listeners) {
                listener.onDeviceError(registerId, errorCode, error);
            }
        }

        @Override
        public void onPacketError(PacketError error) {
            for (PacketListener listener : listeners) {
                listener.onPacketError(error);
            }
        }
    }

    public interface PacketListener {
        void onPacketReceived(int registerId, byte[] data);

        void onDeviceError(int registerId, byte errorCode, Packet.ErrorType error);

        void onPacketError(PacketError error);
    }
}
