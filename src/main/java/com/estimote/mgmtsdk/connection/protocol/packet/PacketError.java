/*
 * Lists the packet-level failure kinds that PacketException reports together with a register id.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

public enum PacketError {
  MISSING_CHUNK,
  INVALID_CHECKSUM,
  WRONG_REGISTER,
  INCONSICTENT_REGISTER
}
