/*
 * Implements a register-based property protocol over one GATT service that has a write
 * characteristic and a notifying read characteristic. processServices must succeed first: it finds
 * the service, stores both characteristics, subscribes to read notifications that feed raw bytes
 * into packetProcessor, and routes unsolicited packets to listeners kept per register in
 * notifications. writeProperty splits data into a packet chain and sends it one write at a time.
 * readProperty sends a single READ packet. For both, the device's reply comes back through a
 * listener registered on packetProcessor for that register. onDisconnected drops the subscription
 * and resets packetProcessor.
 */
package com.estimote.sdk.connection.internal.protocols.packet;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.estimote.sdk.connection.exceptions.BluetoothException;
import com.estimote.sdk.connection.exceptions.OperationException;
import com.estimote.sdk.connection.internal.bluerock.BlueRock;
import com.estimote.sdk.connection.internal.bluerock.GattError;
import com.estimote.sdk.connection.internal.protocols.PropertyId;
import com.estimote.sdk.connection.internal.protocols.Protocol;
import com.estimote.sdk.internal.Objects;
import com.estimote.sdk.internal.Preconditions;
import com.estimote.sdk.internal.utils.L;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PacketProtocol implements Protocol<Short> {

  private static final UUID ESTIMOTE_SERVICE = UUID.fromString("6C371000-D2CC-11E4-9A1F-0002A5D5C51B");
  private static final UUID READ_CHAR_UUID = UUID.fromString("6C371002-D2CC-11E4-9A1F-0002A5D5C51B");
  private static final UUID WRITE_CHAR_UUID = UUID.fromString("6C371001-D2CC-11E4-9A1F-0002A5D5C51B");

  /**
   * Shared by every operation and by the notification path: it turns incoming notification bytes
   * into packet callbacks and also builds outgoing packets.
   */
  private PacketProcessor packetProcessor = new PacketProcessor();

  /**
   * Both characteristics stay null until processServices finds them, so reads, writes and
   * onDisconnected depend on it having run.
   */
  private BluetoothGattCharacteristic writeChar;
  private BluetoothGattCharacteristic readChar;

  /**
   * Keyed by register id, with one listener per register; it is consulted only by the
   * notifications listener installed in processServices.
   */
  private Map<Short, ReadCallback> notifications = new HashMap<Short, ReadCallback>();

  @Override
  public boolean processServices(BlueRock blueRock, List<BluetoothGattService> services) {
    // A linear scan where the first service with the matching UUID wins; an empty list falls
    // through to the not-found branch.
    BluetoothGattService estimoteService = null;
    for (BluetoothGattService service : services) {
      if (Objects.equal(ESTIMOTE_SERVICE, service.getUuid())) {
        estimoteService = service;
        break;
      }
    }

    if (estimoteService == null) {
      L.w("Estimote Service not found on device");
      return false;
    }

    readChar = estimoteService.getCharacteristic(READ_CHAR_UUID);
    if (readChar == null) {
      L.w("Read characteristic not found");
      return false;
    }

    writeChar = estimoteService.getCharacteristic(WRITE_CHAR_UUID);
    if (writeChar == null) {
      L.w("Write characteristic not found");
      return false;
    }

    // blueRock is checked only after the lookups, so the characteristics are already stored even
    // when this returns false.
    if (blueRock == null) {
      L.w("BlueRock is null. DeviceConnection was probably closed.");
      return false;
    }

    blueRock.disableAllNotifications(readChar);
    blueRock.notifyCharacteristic(readChar, new BlueRock.OperationCallback() {

      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // Each notification's raw value is passed on unchanged; packetProcessor decides when a
        // complete packet exists and calls the listeners.
        packetProcessor.dataReceived(characteristic.getValue());
      }

      @Override
      public void onFailure(GattError error, int status) {
        L.e("Unable to register for READ characteristic", new BluetoothException(error, status));
      }

    });

    packetProcessor.setNotificationsListener(new PacketProcessor.PacketListener() {
      @Override
      public void onPacketReceived(int register, byte[] data) {
        // The cast to short is needed because the map keys are Short; looking up an Integer would
        // never equal a Short key, and every lookup would miss.
        ReadCallback readCallback = notifications.get((short) register);
        if (readCallback != null) {
          readCallback.onSuccess(data);
        }
      }

      @Override
      public void onDeviceError(int register, byte error, Packet.ErrorType errorType) {
        // For unsolicited packets, device and packet errors are only logged and are not forwarded
        // to any registered listener.
        L.e("Device error " + errorType + " code=" + error);
      }

      @Override
      public void onPacketError(PacketError error) {
        L.e("Packet error " + error);
      }

    });

    return true;
  }

  @Override
  public void onDisconnected(BlueRock blueRock) {
    blueRock.disableAllNotifications(readChar);
    packetProcessor.reset();
  }

  @Override
  public boolean isAvailable(PropertyId<Short> id) {
    // Every property is reported as available, whatever its id.
    return true;
  }

  @Override
  public void writeProperty(final BlueRock blueRock, final PropertyId<Short> property, final byte[] data, final WriteCallback callback) {
    Preconditions.checkNotNull(data, "Data cannot be null");
    Preconditions.checkNotNull(property, "Property cannot be null");
    // The chain holds one or more packets for property.id; the queue below is drained in order by
    // sendPacket.
    List<byte[]> packetChain = packetProcessor.createPacketChain(Packet.PacketType.WRITE, property.id, data);
    final Queue<byte[]> packetQueue = new LinkedList<byte[]>(packetChain);
    // The reply listener is registered before the first write, so a fast device response cannot
    // arrive with no listener in place.
    packetProcessor.setPacketListener(property.id, new PacketProcessor.PacketListener() {
      @Override
      public void onPacketReceived(int register, byte[] data) {
        // Success is reported when a packet for this register arrives; its payload is ignored.
        callback.onSuccess();
      }

      @Override
      public void onDeviceError(int register, byte error, Packet.ErrorType errorType) {
        callback.onFailure(new OperationException(errorType, register));
      }

      @Override
      public void onPacketError(PacketError error) {
        callback.onFailure(new PacketException(error, property.id));
      }

    });

    sendPacket(blueRock, packetQueue, callback);
  }

  private void sendPacket(final BlueRock blueRock, final Queue<byte[]> packetQueue, final WriteCallback callback) {
    // An empty queue ends the chain silently, because success is reported only by the packet
    // listener above.
    if (packetQueue.isEmpty()) return;

    byte[] packet = packetQueue.poll();
    // writeChar is shared, so the next packet's value is set only after the previous write
    // callback succeeds. With three packets, that makes three sequential writes.
    writeChar.setValue(packet);
    blueRock.writeCharacteristicNoResponse(writeChar, new BlueRock.OperationCallback() {

      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        sendPacket(blueRock, packetQueue, callback);
      }

      @Override
      public void onFailure(GattError error, int status) {
        // A failed write ends the chain, so the remaining queued packets are never sent.
        callback.onFailure(new BluetoothException(error, status));
      }

    });
  }

  @Override
  public void readProperty(BlueRock blueRock, final PropertyId<Short> property, final ReadCallback callback) {
    // A read is a single packet with an empty payload addressed to property.id.
    byte[] packet = packetProcessor.assemblePacket(Packet.PacketType.READ, property.id, (byte) 0, (byte) 0, new byte[0], 0, 0);
    writeChar.setValue(packet);
    packetProcessor.setPacketListener(property.id, new PacketProcessor.PacketListener() {
      @Override
      public void onPacketReceived(int register, byte[] data) {
        callback.onSuccess(data);
      }

      @Override
      public void onDeviceError(int register, byte error, Packet.ErrorType errorType) {
        L.e("Device error " + errorType + " code = " + error);
        callback.onFailure(new OperationException(errorType, register));
      }

      @Override
      public void onPacketError(PacketError error) {
        L.e("Packet error " + error);
        callback.onFailure(new PacketException(error, property.id));
      }

    });
    // A successful write reports nothing here; the callback fires only when the reply packet or an
    // error arrives.
    blueRock.writeCharacteristicNoResponse(writeChar, new BlueRock.OperationCallback() {
      @Override
      public void onSuccess(BluetoothGattCharacteristic characteristic) {
        // The response is delivered through the packet listener
      }

      @Override
      public void onFailure(GattError error, int status) {
        callback.onFailure(new BluetoothException(error, status));
      }

    });
  }

  @Override
  public void setPropertyListener(BlueRock blueRock, PropertyId<Short> property, ReadCallback listener) {
    // Replaces any listener already stored for the same register id.
    notifications.put(property.id, listener);
  }

  @Override
  public void removePropertyListener(BlueRock blueRock, PropertyId<Short> property) {
    notifications.remove(property.id);
  }

}
