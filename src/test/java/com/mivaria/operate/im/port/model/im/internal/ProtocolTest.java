/*
 * Round-trips packets through Protocol.encodePacket and parsePacket, using a callback that records
 * either the parsed fields or an error message. One test reads a framed packet back. The other
 * damages a byte in the body, the length field or the version, and checks that parsePacket reports
 * the matching error.
 */
package com.mivaria.operate.im.port.model.im.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ProtocolTest {

    /** Records what parsePacket hands to its callback. */
    static class Parsed implements Protocol.ParserCallback {
        byte type;
        byte subType;
        int sequence;
        byte[] data;
        /**
         * Stays null unless onError runs, which is how the tests tell a parsed packet from a
         * rejected one.
         */
        String error;

        @Override
        public void onPacket(byte type, byte subType, int sequence, byte[] data) {
            this.type = type;
            this.subType = subType;
            this.sequence = sequence;
            this.data = data;
        }

        @Override
        public void onError(Exception e) {
            error = e.getMessage();
        }
    }

    @Test
    public void framedPacketIsReadBack() {
        byte[] body = "pushed message".getBytes(StandardCharsets.UTF_8);
        // Sequence 0x01020304 has four distinct bytes, so any byte-order mix-up in the header
        // would show in the read-back value.
        byte[] packet = Protocol.encodePacket(Protocol.TYPE_48, (byte) 2, 0x01020304, body);

        // 12-byte header (version, type, sub type, reserved, sequence, length), body, CRC32
        assertEquals(16 + body.length, packet.length);
        assertEquals(Protocol.VERSION, packet[0]);
        // Byte 11 ends the 12-byte header and holds the low byte of the length; the 14-byte body
        // fits there alone, giving 16 + 14 = 30 bytes in all.
        assertEquals(body.length, packet[11]);

        Parsed parsed = new Parsed();
        Protocol.parsePacket(packet, parsed);
        assertNull(parsed.error);
        assertEquals(Protocol.TYPE_48, parsed.type);
        assertEquals(2, parsed.subType);
        assertEquals(0x01020304, parsed.sequence);
        assertArrayEquals(body, parsed.data);
    }

    @Test
    public void damagedPacketsAreRejected() {
        byte[] body = {1, 2, 3, 4};

        byte[] flipped = Protocol.encodePacket(Protocol.TYPE_MESSAGE, (byte) 0, 1, body);
        // Byte 13 lies inside the 4-byte body at bytes 12 to 15, so the stored CRC32 no longer
        // matches.
        flipped[13] ^= 0x10;
        Parsed parsed = new Parsed();
        Protocol.parsePacket(flipped, parsed);
        assertEquals("check code error", parsed.error);
        // On error onPacket is never called, so data stays null.
        assertNull(parsed.data);

        byte[] tooLong = Protocol.encodePacket(Protocol.TYPE_MESSAGE, (byte) 0, 1, body);
        // The header now claims a 5-byte body while only 4 bytes are there.
        tooLong[11] = 5;
        parsed = new Parsed();
        Protocol.parsePacket(tooLong, parsed);
        assertEquals("invalid packet length", parsed.error);

        byte[] otherVersion = Protocol.encodePacket(Protocol.TYPE_MESSAGE, (byte) 0, 1, body);
        // Only the version byte changes, and the error names the version rather than the checksum.
        otherVersion[0] = 0x11;
        parsed = new Parsed();
        Protocol.parsePacket(otherVersion, parsed);
        assertEquals("unresolvable protocol version", parsed.error);
    }
}
