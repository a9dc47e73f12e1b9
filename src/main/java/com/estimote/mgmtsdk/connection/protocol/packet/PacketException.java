/*
 * Connection exception that carries a PacketError and the register id it concerns.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

import com.estimote.mgmtsdk.common.exceptions.DeviceConnectionException;

public class PacketException extends DeviceConnectionException {

  private PacketError error;
  private Short registerId;

  public PacketException(PacketError error, Short registerId) {
    // %x prints a Short as unsigned hex, so (short)0x8000 shows as 8000 rather than a negative
    // number.
    super(String.format("Packet error: %s register %x", error.name(), registerId));
    this.error = error;
    this.registerId = registerId;
  }

  public PacketError getError() {
    return error;
  }

  public Short getRegisterId() {
    return registerId;
  }
}
