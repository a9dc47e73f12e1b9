/*
 * Exercises PacketProcessor on its own, without a device. createPacketChain cuts a payload into
 * packets, and dataReceived is fed them as a device's replies would arrive. A listener set per
 * register id receives the joined payload or a PacketError. The tests cover the checksum check on
 * a joined chain and a reply for a register no listener waits on.
 */
package com.estimote.mgmtsdk.connection.protocol.packet;

import com.estimote.mgmtsdk.connection.protocol.ProtocolUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PacketProcessorTest {

    private static final int REGISTER = 0x1020;

    /** Records what the processor hands on for one register. */
    private static class Received implements PacketProcessor.PacketListener {
        /**
         * The last payload delivered to this listener; it stays null if none is.
         */
        byte[] data;
        final List<PacketError> errors = new ArrayList<>();

        @Override
        public void onPacketReceived(int registerId, byte[] data) {
            this.data = data;
        }

        @Override
        public void onDeviceError(int registerId, byte errorCode, Packet.ErrorType error) {
        }

        @Override
        public void onPacketError(PacketError error) {
            errors.add(error);
        }
    }

    @Test
    public void chainedPacketsJoinWhenTheirChecksumHoldsAndAreRefusedWhenNot() {
        // The checksum variant a device must share: CRC-16/CCITT-FALSE.
        assertEquals((short) 0x29B1, ProtocolUtils.calculateCrc16("123456789".getBytes()));

        // A 40-byte payload of varied bytes needs three packets, which gives a middle packet to
        // corrupt below.
        byte[] payload = new byte[40];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        PacketProcessor processor = new PacketProcessor();
        List<byte[]> chain = processor.createPacketChain(Packet.PacketType.WRITE, REGISTER, payload);
        assertEquals(3, chain.size());

        Received received = new Received();
        // Listeners are keyed by register id, so only a chain written for REGISTER reaches this
        // one.
        processor.setPacketListener(REGISTER, received);
        for (byte[] packet : chain) {
            processor.dataReceived(packet);
        }
        assertArrayEquals(payload, received.data);

        Received corrupted = new Received();
        // A new listener for the same register replaces the first, so only corrupted sees the
        // second pass.
        processor.setPacketListener(REGISTER, corrupted);
        // Flipping one bit in the middle packet changes the joined bytes. The checksum then fails,
        // no data is delivered, and exactly one INVALID_CHECKSUM is reported for the whole chain.
        chain.get(1)[5] ^= 0x01;
        for (byte[] packet : chain) {
            processor.dataReceived(packet);
        }
        assertEquals(null, corrupted.data);
        assertEquals(1, corrupted.errors.size());
        assertEquals(PacketError.INVALID_CHECKSUM, corrupted.errors.get(0));
    }

    @Test
    public void aPacketNoListenerWaitsForDoesNotHoldUpTheNextReply() {
        PacketProcessor processor = new PacketProcessor();
        // A reply for REGISTER + 1, which no listener waits on, arrives first.
        for (byte[] packet : processor.createPacketChain(Packet.PacketType.READ, REGISTER + 1, new byte[]{1})) {
            processor.dataReceived(packet);
        }

        Received received = new Received();
        processor.setPacketListener(REGISTER, received);
        for (byte[] packet : processor.createPacketChain(Packet.PacketType.READ, REGISTER, new byte[]{2})) {
            processor.dataReceived(packet);
        }
        // The REGISTER reply that follows still reaches its listener, so the unclaimed reply was
        // passed over and did not hold up the processor.
        assertArrayEquals(new byte[]{2}, received.data);
    }
}
