/*
 * Converts between whole messages and the small framed chunks that carry them, and routes received
 * messages to listeners. To send, createPacketChain appends a CRC16 to the payload and cuts the
 * result into chunks of at most 16 bytes, each framed by assemblePacket. To receive, dataReceived
 * parses each frame with parsePacket and buffers it until the expected count is reached, then
 * processPacketBuffer joins the chunks, checks the CRC and calls a listener. The packet buffer and
 * the per-register listener map are shared across calls, and a register's listeners must be set
 * before its response arrives because they are removed after one successful delivery.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

import com.estimote.sdk.internal.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for translating byte stream into single packets and notifying packet listeners.
 */
class PacketProcessor {
  /**
   * Payload bytes per chunk, not counting the header, so a framed chunk is at most 20 bytes.
   */
  private static final int MAX_BYTES_PER_PACKET = 16;
  /**
   * Header layout: byte 0 has the type in its top 2 bits and the error code in its low 6; bytes
   * 1–2 hold the register id, little-endian; byte 3 has the chunk index in its high nibble and the
   * last index in its low nibble.
   */
  private static final int HEADER_LENGTH = 4;
  private static final int CRC_LENGTH = 2;
  /**
   * Keyed by register id. An entry is removed after a successful delivery for a register other
   * than the notifications listener.
   */
  private Map<Integer, AggregatedPacketListeners> packetListeners = new HashMap<Integer, AggregatedPacketListeners>();
  /**
   * Receives every NOTIFY message whatever its register, and is never removed after delivery.
   */
  private PacketListener notificationsListener;
  /**
   * Chunks collected since the last dispatch. Every exit from processPacketBuffer clears it.
   */
  private List<Packet> packetBuffer = new ArrayList<Packet>();

  public interface PacketListener {
    public void onPacketReceived(int registerId, byte[] data);

    public void onDeviceError(int registerId, byte errorCode, Packet.ErrorType error);

    public void onPacketError(PacketError error);
  }


  /**
   * Listeners for one register are kept in insertion order, and adding the same listener twice
   * keeps a single entry.
   */
  public synchronized void setPacketListener(int registerId, PacketListener packetListener) {
    AggregatedPacketListeners aggregatedPacketListeners = packetListeners.get(registerId);
    if (aggregatedPacketListeners == null) {
      aggregatedPacketListeners = new AggregatedPacketListeners();
      packetListeners.put(registerId, aggregatedPacketListeners);
    }
    aggregatedPacketListeners.add(packetListener);
  }

  /**
   * Drops all pending register listeners and partial chunks. The notifications listener stays set.
   */
  public void reset() {
    packetListeners.clear();
    packetBuffer.clear();
  }

  public void setNotificationsListener(PacketListener packetListener) {
    this.notificationsListener = packetListener;
  }

  /**
   * Example: type id 1, register 0x2006, chunk 1, last chunk 1 gives header bytes 0x40, 0x06,
   * 0x20, 0x11, followed by len payload bytes. Outgoing error bits are always 0.
   */
  byte[] assemblePacket(Packet.PacketType type, int registerId, byte chunk, byte lastChunk, byte[] data, int offset, int len) {
    byte numberOfChunks = lastChunk;
    byte currentChunk = chunk;
    int packetLength = HEADER_LENGTH + len;
    ByteBuffer buffer = ByteBuffer.allocate(packetLength);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    byte typeAndError = (byte) (type.id << 6);
    buffer.put(typeAndError);
    buffer.putShort((short) registerId);
    // Both values are masked to 4 bits, so chunk indexes 0 to 15 fit; a 16th index would wrap to
    // 0.
    int chunks = ((currentChunk & 0x0f) << 4) | (numberOfChunks & 0x0f);
    buffer.put((byte) chunks);
    if (data.length > 0) {
      buffer.put(data, offset, len);
    }
    return buffer.array();
  }

  Packet parsePacket(byte[] data) {
    Packet packet = new Packet();
    ByteBuffer buffer = ByteBuffer.wrap(data);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    byte typeAndError = buffer.get();
    byte type = (byte) ((typeAndError & 0xc0) >>> 6);

    // A type value of 3 matches no case, so packet.type keeps whatever value new Packet() gave it.
    switch (type) {
      case 0x00:
        packet.type = Packet.PacketType.READ;
        break;
      case 0x01:
        packet.type = Packet.PacketType.WRITE;
        break;
      case 0x02:
        packet.type = Packet.PacketType.NOTIFY;
    }
    packet.errorCode = (byte) (typeAndError & 0x3f);
    packet.error = Packet.ErrorType.fromErrorCode(packet.errorCode);
    // getShort sign-extends, so register 0xFFFF on the wire becomes -1 and 0x8000 becomes -32768.
    packet.registerId = buffer.getShort();
    int chunks = buffer.get();
    // The header byte may be negative once read, but masking before the unsigned shift still
    // yields 0–15; 0xF3 gives chunk 15, last 3.
    packet.chunk = (byte) ((chunks & 0xf0) >>> 4);
    packet.lastChunk = (byte) (chunks & 0x0f);
    // Everything after the 4-byte header is payload; the final chunks also carry the CRC bytes.
    int dataLen = buffer.remaining();
    packet.data = new byte[dataLen];
    buffer.get(packet.data, 0, dataLen);
    return packet;
  }

  /**
   * The CRC covers data only. Example: 20 data bytes plus 2 CRC bytes give 22, and ceil(22/16) = 2
   * chunks of 16 and 6 bytes, both marked last index 1. Empty data still yields one chunk carrying
   * just the CRC.
   */
  List<byte[]> createPacketChain(Packet.PacketType type, int registerId, byte[] data) {
    List<byte[]> packets = new ArrayList<byte[]>();
    ByteBuffer buffer = ByteBuffer.allocate(data.length + CRC_LENGTH);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(data);
    short checksum = ProtocolUtils.calculateCrc16(data);
    buffer.putShort(checksum);
    int offset = 0;
    int len = buffer.array().length;
    int chunks = (int) Math.ceil(len / (double) MAX_BYTES_PER_PACKET);
    for (int i = 0; i < chunks; i++) {
      packets.add(assemblePacket(type, registerId, (byte) i, (byte) (chunks - 1), buffer.array(), offset, Math.min(MAX_BYTES_PER_PACKET, len - offset)));
      offset += MAX_BYTES_PER_PACKET;
    }
    return packets;
  }


  /**
   * A message counts as complete when the buffer holds lastChunk + 1 packets; for example, with
   * last index 1, the second packet triggers processing. Chunk indexes are not checked, so chunks
   * join in arrival order.
   */
  void dataReceived(byte[] data) {
    if (data == null || data.length < HEADER_LENGTH) {
      L.w("Received packet shorter than header");
      return;
    }
    Packet packet = parsePacket(data);
    packetBuffer.add(packet);
    if (packet.lastChunk <= packetBuffer.size() - 1) {
      processPacketBuffer();
    }
  }

  /**
   * Synchronized, like setPacketListener, because both read or change packetListeners.
   */
  private synchronized void processPacketBuffer() {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    try {
      Integer registerId = null;
      short receivedCrc = 0;
      PacketListener listener = null;
      for (Packet packet : packetBuffer) {
        // The listener is looked up again for each chunk, and the one from the last chunk receives
        // the final delivery.
        if (packet.type == Packet.PacketType.NOTIFY) {
          listener = notificationsListener;
        } else {
          listener = packetListeners.get(packet.registerId);
        }
        if (listener == null && packetListeners.size() == 1 && packet.registerId == -1) {
          // Fall back to the only registered listener
          listener = packetListeners.values().iterator().next();
        }
        // A device error is reported with that chunk's own register and code, and the rest of the
        // buffer is dropped. The register's listeners stay registered because the removal below is
        // skipped.
        if (packet.error != null) {
          if (listener != null) {
            listener.onDeviceError(packet.registerId, packet.errorCode, packet.error);
            packetBuffer.clear();
            return;
          }
        }
        else if (listener == null) {
          L.w("No listener for register " + packet.registerId);
          packetBuffer.clear();
          return;
        }
        // Every chunk must carry the same register as the chunk before it.
        if (registerId != null && registerId != packet.registerId) {
          listener.onPacketError(PacketError.INCONSICTENT_REGISTER);
          packetBuffer.clear();
          return;
        }
        // The CRC is the last 2 bytes of the message and may span the final two chunks. An empty
        // final chunk leaves receivedCrc at 0.
        if (packet.lastChunk == packet.chunk && packet.data.length > 0) {
          // received holds all chunks joined so far; its last 2 bytes are split off as the CRC.
          // For example, 22 bytes leave 20 bytes of payload and a CRC read from bytes 20–21.
          bout.write(packet.data);
          byte[] received = bout.toByteArray();
          // A message shorter than the 2 CRC bytes is reported as a checksum error.
          if (received.length < CRC_LENGTH) {
            if (listener != null) {
              listener.onPacketError(PacketError.INVALID_CHECKSUM);
            }
            packetBuffer.clear();
            return;
          }
          bout.reset();
          bout.write(received, 0, received.length - CRC_LENGTH);
          ByteBuffer buffer = ByteBuffer.allocate(CRC_LENGTH);
          buffer.order(ByteOrder.LITTLE_ENDIAN);
          buffer.put(received, received.length - CRC_LENGTH, CRC_LENGTH);
          buffer.rewind();
          receivedCrc = buffer.getShort();
        } else {
          bout.write(packet.data);
        }
        registerId = packet.registerId;
      }
      byte[] data = bout.toByteArray();
      // A message made of only the 2 CRC bytes, as sent for empty data, leaves no payload, and its
      // CRC is not compared.
      if (data.length > 0) {
        short calculatedCrc = ProtocolUtils.calculateCrc16(data);
        if (receivedCrc != calculatedCrc) {
          if (listener != null) {
            listener.onPacketError(PacketError.INVALID_CHECKSUM);
          }
          packetBuffer.clear();
          return;
        }
      }
      // Register listeners are one-shot: after one successful delivery the register's entry is
      // removed, so each new request needs setPacketListener again.
      if(listener != null) {
        listener.onPacketReceived(registerId, data);
        if (listener != notificationsListener) {
          packetListeners.remove(registerId);
        }
      } else {
        L.w(String.format("No listener set for register %x", registerId));
      }
    } catch (IOException e) {
      // ByteArrayOutputStream.write(byte[]) declares IOException through OutputStream. It is only
      // logged, and the buffer is still cleared below.
      L.e(e.getMessage(), e);
    }
    packetBuffer.clear();
  }

  /**
   * Lets one map entry stand for several listeners, calling each of them in the order it was
   * added.
   */
  private class AggregatedPacketListeners implements PacketListener {
    Set<PacketListener> listeners = new LinkedHashSet<PacketListener>();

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
    public void onDeviceError(int registerId, byte error, Packet.ErrorType errorType) {
      for (PacketListener listener : listeners) {
        listener.onDeviceError(registerId, error, errorType);
      }
    }

    @Override
    public void onPacketError(PacketError error) {
      for (PacketListener listener : listeners) {
        listener.onPacketError(error);
      }
    }
  }
}
