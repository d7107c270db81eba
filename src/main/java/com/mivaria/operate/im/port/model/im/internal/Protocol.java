/*
 * Encodes and decodes the wire frame. Each frame has a 12-byte header of version byte 0x10, type,
 * subType, a zero byte, a big-endian sequence int and a big-endian payload length, followed by the
 * payload and a trailing CRC32 of the payload alone. encodePacket and parsePacket both walk a
 * Packet cursor that advances with every read or write, so fields must be read in exactly the
 * order they are written.
 */
package com.mivaria.operate.im.port.model.im.internal;

import java.util.zip.CRC32;

public class Protocol {
    public static final byte VERSION = 0x10;
    public static final int HEADER_LENGTH = 12;
    public static final int INT_LENGTH = 4;
    public static final byte TYPE_REQUEST = 0x00;
    public static final byte TYPE_RESPONSE = 0x01;
    public static final byte TYPE_MESSAGE = 0x02;
    public static final byte TYPE_PULSE = 0x03;     //脉冲
    public static final byte TYPE_PULSE_RECEIPT = 0x04;
    public static final byte TYPE_20 = 0x14;
    public static final byte TYPE_21 = 0x15;
    public static final byte TYPE_48 = 0x30;
    public static final byte TYPE_49 = 0x31;
    public static final byte TYPE_50 = 0x32;
    public static final byte TYPE_64 = 0x40;
    public static final byte TYPE_65 = 0x41;
    public static final byte TYPE_ZERO = 0x00;

    /**
     * 编码本地数据包
     *
     * @param type 类型
     * @param subType 子类型
     * @param sequence 序列号
     * @param data 数据
     * @return 数据内容
     */
    public static byte[] encodePacket(byte type, byte subType, int sequence, byte[] data) {
        // Sized exactly as 12 header bytes + payload + 4 checksum bytes, so a 5-byte payload gives
        // a 21-byte packet; data must be non-null because its length is read.
        Packet packet = new Packet(new byte[16 + data.length], 0);
        packet.writeByte(VERSION);//里面会自动将字节后移，所以而后右边不用操作
        packet.writeByte(type);
        packet.writeByte(subType);
        packet.writeByte(TYPE_ZERO);
        packet.writeInt(sequence);
        packet.writeInt(data.length);
        packet.writeBytes(data, 0, data.length);

        CRC32 crc32 = new CRC32();
        crc32.update(data);
        // CRC32 yields an unsigned 32-bit value in a long; the cast keeps its low 32 bits, and
        // parsePacket compares with the same cast.
        packet.writeInt((int) crc32.getValue());

        return packet.toBytes();
    }

    /**
     * 解析包
     *
     * @param data 数据
     * @param callback 解析回调接口
     */
    public static void parsePacket(byte[] data, ParserCallback callback) {
        // Expects data to hold one frame starting at offset 0, which is how Connect slices it.
        Packet p = new Packet(data, 0);
        byte version = p.readByte();
        if (version != VERSION) {
            callback.onError(new Exception("unresolvable protocol version"));
            return;
        }
        byte type = p.readByte();
        byte subType = p.readByte();
        p.readByte();
        int seq = p.readInt();
        int length = p.readInt();
        // Rejects lengths that would read past the end while still leaving 4 bytes for the
        // checksum; a 20-byte frame allows at most 20 - 12 - 4 = 4 payload bytes.
        if (length < 0 || length > data.length - p.position - INT_LENGTH) {
            callback.onError(new Exception("invalid packet length"));
            return;
        }
        byte[] content = p.readBytes(length);
        // On a checksum mismatch only onError is called, and the payload is not delivered.
        int checkCode = p.readInt();
        CRC32 crc32 = new CRC32();
        crc32.update(content);
        if ((int) crc32.getValue() == checkCode) {
            callback.onPacket(type, subType, seq, content);
        } else {
            callback.onError(new Exception("check code error"));
        }
    }


    /**
     * Big-endian: b[0] holds the top byte, so 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int v) {
        byte[] b = new byte[INT_LENGTH];
        b[3] = (byte) (v & 0xff);
        b[2] = (byte) ((v & 0xff00) >> 8);
        b[1] = (byte) ((v & 0xff0000) >> 16);
        b[0] = (byte) ((v & 0xff000000) >> 24);
        return b;
    }

    public interface ParserCallback {
        /**
         * 第一个链接类型（响应，请求...），第二个子类型，第三个序列号，第四个数据实体（指令或者消息）
         */
        void onPacket(byte type, byte subType, int sequence, byte[] data);

        void onError(Exception e);
    }

    public static class Packet {
        public final byte[] data;
        /**
         * Next index to read or write; every method advances it by the bytes handled, and
         * out-of-range access throws from the array access or System.arraycopy.
         */
        public int position;

        public Packet(byte[] data, int offset) {
            this.data = data;
            this.position = offset;
        }

        public void writeByte(byte b) {
            data[position] = b;
            position += 1;
        }

        public void writeInt(int v) {
            byte[] intBytes = intToBytes(v);
            System.arraycopy(intBytes, 0, data, position, INT_LENGTH);
            position += INT_LENGTH;
        }

        /**
         * Returns the backing array itself.
         */
        public byte[] toBytes() {
            return data;
        }

        public void writeBytes(byte[] v, int start, int length) {
            System.arraycopy(v, start, data, position, length);
            position += length;
        }

        public int readInt() {
            byte[] intBytes = new byte[INT_LENGTH];
            System.arraycopy(data, position, intBytes, 0, INT_LENGTH);
            position += INT_LENGTH;
            return bytesToInt(intBytes);
        }

        public byte readByte() {
            byte b = data[position];
            position += 1;
            return b;
        }

        public byte[] readBytes(int length) {
            byte[] result = new byte[length];
            System.arraycopy(data, position, result, 0, length);
            position += length;
            return result;
        }
    }

    /**
     * Each byte is masked with 0xff so sign extension cannot spill into higher bits; {0x00, 0x00,
     * 0x01, 0xFF} gives 511.
     */
    public static int bytesToInt(byte bytes[]) {
        int low = (bytes[3] & 0xff);
        int mlow = (bytes[2] & 0xff) << 8;
        int mhigh = (bytes[1] & 0xff) << 16;
        int high = (bytes[0] & 0xff) << 24;
        return high | mhigh | mlow | low;
    }
}
