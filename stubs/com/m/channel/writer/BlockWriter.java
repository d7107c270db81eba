/*
 * STAND-IN for the channel library's writer that puts the client code into a downloaded APK (the library can't be
 * had here). Not the library's code: it follows the public APK/ZIP layout. The code goes into the APK Signing Block
 * (the block just before the central directory) as an ID-value pair with ID BLOCK_ID, replacing an earlier pair
 * with that ID; the central directory is moved behind the grown block and the end record points at it again. The
 * v2/v3 signatures stay valid, as they leave that block's other pairs and the central directory offset out of the
 * digest. A ZIP without a signing block gets a block holding just this pair. Anything that is not a ZIP is left alone.
 */
package com.m.channel.writer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BlockWriter {

    /** ID of the pair that holds the client code. */
    public static final int BLOCK_ID = 0x74686565;

    static final int EOCD_SIG = 0x06054b50;
    static final int EOCD_MIN = 22;
    static final long MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    static final long MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"

    /** Writes the code into the file; false when the file is not a ZIP or cannot be written. */
    public static boolean write(File file, String code) {
        if (file == null || code == null || !file.isFile()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            return write(raf, code.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static boolean write(RandomAccessFile raf, byte[] value) throws IOException {
        long eocd = findEocd(raf);
        if (eocd < 0) {
            return false;
        }
        long cdSize = readUInt32(raf, eocd + 12);
        long cdOffset = readUInt32(raf, eocd + 16);
        if (cdOffset + cdSize != eocd) {
            return false;
        }
        long blockStart = cdOffset - blockLength(raf, cdOffset);

        // every pair but an earlier one of ours, then ours
        List<byte[]> pairs = new ArrayList<>();
        for (byte[] pair : readPairs(raf, cdOffset)) {
            if (ByteBuffer.wrap(pair).order(ByteOrder.LITTLE_ENDIAN).getInt() != BLOCK_ID) {
                pairs.add(pair);
            }
        }
        byte[] ours = new byte[4 + value.length];
        ByteBuffer.wrap(ours).order(ByteOrder.LITTLE_ENDIAN).putInt(BLOCK_ID).put(value);
        pairs.add(ours);

        int pairsLength = 0;
        for (byte[] pair : pairs) {
            pairsLength += 8 + pair.length;
        }
        long sizeField = pairsLength + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) (sizeField + 8)).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(sizeField);
        for (byte[] pair : pairs) {
            block.putLong(pair.length).put(pair);
        }
        block.putLong(sizeField).putLong(MAGIC_LO).putLong(MAGIC_HI);

        byte[] centralDirectory = readBytes(raf, cdOffset, (int) cdSize);
        byte[] end = readBytes(raf, eocd, (int) (raf.length() - eocd));
        ByteBuffer.wrap(end).order(ByteOrder.LITTLE_ENDIAN).putInt(16, (int) (blockStart + block.capacity()));

        raf.seek(blockStart);
        raf.write(block.array());
        raf.write(centralDirectory);
        raf.write(end);
        raf.setLength(raf.getFilePointer());
        return true;
    }

    /** Offset of the end-of-central-directory record, or -1. */
    static long findEocd(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        if (length < EOCD_MIN) {
            return -1;
        }
        long lowest = Math.max(0, length - EOCD_MIN - 0xffff);
        for (long pos = length - EOCD_MIN; pos >= lowest; pos--) {
            if (readUInt32(raf, pos) == (EOCD_SIG & 0xffffffffL)) {
                raf.seek(pos + 20);
                int commentLength = Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
                if (pos + EOCD_MIN + commentLength == length) {
                    return pos;
                }
            }
        }
        return -1;
    }

    /** Length of the signing block that ends at the central directory, 0 when there is none. */
    static long blockLength(RandomAccessFile raf, long cdOffset) throws IOException {
        if (cdOffset < 32) {
            return 0;
        }
        ByteBuffer footer = ByteBuffer.wrap(readBytes(raf, cdOffset - 24, 24)).order(ByteOrder.LITTLE_ENDIAN);
        long sizeField = footer.getLong();
        if (footer.getLong() != MAGIC_LO || footer.getLong() != MAGIC_HI) {
            return 0;
        }
        if (sizeField < 24 || sizeField + 8 > cdOffset) {
            return 0;
        }
        return sizeField + 8;
    }

    /** The signing block's pairs (ID then value), empty when there is no block. */
    static List<byte[]> readPairs(RandomAccessFile raf, long cdOffset) throws IOException {
        List<byte[]> pairs = new ArrayList<>();
        long length = blockLength(raf, cdOffset);
        if (length == 0) {
            return pairs;
        }
        long pos = cdOffset - length + 8;
        long end = cdOffset - 24;
        while (pos + 8 <= end) {
            raf.seek(pos);
            long pairLength = Long.reverseBytes(raf.readLong());
            if (pairLength < 4 || pos + 8 + pairLength > end) {
                break;
            }
            pairs.add(readBytes(raf, pos + 8, (int) pairLength));
            pos += 8 + pairLength;
        }
        return pairs;
    }

    static long readUInt32(RandomAccessFile raf, long pos) throws IOException {
        raf.seek(pos);
        return Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
    }

    static byte[] readBytes(RandomAccessFile raf, long pos, int count) throws IOException {
        byte[] bytes = new byte[count];
        raf.seek(pos);
        raf.readFully(bytes);
        return bytes;
    }
}
