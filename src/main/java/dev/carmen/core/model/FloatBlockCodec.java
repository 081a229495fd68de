/*
 * Decodes a gzip-compressed stream into a byte array whose declared regions were stored split into
 * byte lanes and XOR-delta coded down their rows. The stream holds four header ints (magic,
 * decoded size, block count, CRC-32), then an offset, row count and row width in 4-byte words for
 * each block, then exactly the decoded number of payload bytes. The payload is read straight into
 * the output, each block is rebuilt in place in table order, and the CRC of the whole result is
 * checked last. Every malformed field ends in an IOException raised through require.
 */
package dev.carmen.core.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

public final class FloatBlockCodec {
    private static final int MAGIC = 1178747697;
    private static final int MAX_BYTES = 16000000;
    private static final int MAX_BLOCKS = 4096;

    private FloatBlockCodec() {
    }

    public static byte[] decode(InputStream input, int maxBytes) throws IOException {
        // The caller's limit must lie in 1..MAX_BYTES, so an allocation of at most 16,000,000
        // bytes is the largest this method can make.
        if (input == null || maxBytes <= 0 || maxBytes > MAX_BYTES) {
            throw new IOException("Invalid FBC1 input limit");
        }
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(input))) {
            require(in.readInt() == MAGIC, "header");
            int size = in.readInt();
            int blockCount = in.readInt();
            int checksum = in.readInt();
            require(size > 0 && size <= maxBytes && blockCount >= 0 && blockCount <= MAX_BLOCKS, "size or block count");
            int[][] blocks = new int[blockCount][3];
            long nextOffset = 0L;
            int maximumBlock = 0;
            for (int[] block : blocks) {
                int offset = in.readInt();
                int count = in.readInt();
                int width = in.readInt();
                // Offsets must not go below the previous block's end, so blocks are sorted and
                // never overlap; gaps between blocks stay as raw payload bytes.
                require(offset >= nextOffset && offset % 4 == 0 && count > 0 && width > 0, "block order or dimensions");
                // Bounds are checked by division so nothing overflows int, e.g. size 64 and offset
                // 16 leave 48 bytes, allowing width up to 12 and, for width 3, count up to 4.
                require(offset <= size && width <= (size - offset) / 4 && count <= (size - offset) / (width * 4),
                    "block bounds");
                // The block end is computed in long, and the largest block length found here sizes
                // the scratch buffer below.
                nextOffset = offset + (long) count * width * 4L;
                maximumBlock = Math.max(maximumBlock, (int) (nextOffset - offset));
                block[0] = offset;
                block[1] = count;
                block[2] = width;
            }
            byte[] output = new byte[size];
            in.readFully(output);
            // Any byte after the payload fails the stream, so the declared size must match
            // exactly.
            require(in.read() == -1, "payload length");
            byte[] transposed = new byte[maximumBlock];
            for (int[] block : blocks) {
                int offset = block[0];
                int count = block[1];
                int width = block[2];
                int bytes = width * 4;
                // The block is copied out first because the loop below overwrites the same output
                // bytes.
                System.arraycopy(output, offset, transposed, 0, count * bytes);
                int source = 0;
                // Stored order is lane-major: for each of the 4 byte lanes and each column, all
                // rows follow in turn, and each stored byte is the XOR with the row above, so a
                // running XOR restores it; stored 5 then 3 decode to 5 then 6.
                for (int lane = 0; lane < 4; lane++) {
                    for (int column = 0; column < width; column++) {
                        byte delta = 0;
                        for (int row = 0; row < count; row++) {
                            delta ^= transposed[source++];
                            output[offset + row * bytes + column * 4 + lane] = delta;
                        }
                    }
                }
            }
            CRC32 crc = new CRC32();
            crc.update(output);
            // The CRC covers the decoded bytes, so a wrong block table fails here even when the
            // stored payload is intact.
            require((int) crc.getValue() == checksum, "decoded checksum");
            return output;
        }
    }

    private static void require(boolean valid, String detail) throws IOException {
        if (!valid) {
            throw new IOException("Invalid FBC1 " + detail);
        }
    }
}
