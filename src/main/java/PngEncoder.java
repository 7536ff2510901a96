/*
 * Converts an Image into a complete in-memory PNG byte array. Pixels are read row by row into an
 * unfiltered RGBA buffer and compressed with a ZStream. The result is framed as signature, IHDR,
 * IDAT and a prebuilt IEND chunk. writeImageData leaves the CRC fields zeroed and records, in the
 * static bytesWritten, where IDAT starts. encode then patches the CRCs with updateCrc on the
 * finished array.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngEncoder {
    private static int bytesWritten;
    private static byte[] signature;
    private static byte[] iendChunk;
    private static int[] crcTable;

    public static byte[] toPng(Image image) {
        return encode(image);
    }

    private static byte[] encode(Image image) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();

            // four bytes per pixel plus one filter byte per row
            byte[] raw = new byte[(width << 2 | 0x1) * height];
            // With width 2 and height 3, the buffer is (8|1)*3 = 27 bytes: each 9-byte row holds a
            // filter byte and then two 4-byte pixels.
            int offset = 0;

            int[] pixels = new int[width];
            for (int row = 0; row < height; row++) {
                image.getRGB(pixels, 0, width, 0, row, width, 1);

                int column = 0;
                for (int count = pixels.length; column < count; column++) {
                    int pixel = pixels[column];
                    int alpha = pixel >> 24;
                    int red = pixel >> 16 & 0xFF;
                    int green = pixel >> 8 & 0xFF;
                    int blue = pixel & 0xFF;

                    // skip the row's filter byte, left as 0 (no filter)
                    if (column % width == 0) {
                        offset++;
                    }
                    // Bytes are stored in R, G, B, A order rather than the packed ARGB order, so
                    // 0x80FF0000 is stored as FF 00 00 80.
                    raw[offset] = ((byte) red);
                    offset++;
                    raw[offset] = ((byte) green);
                    offset++;
                    raw[offset] = ((byte) blue);
                    offset++;
                    raw[offset] = ((byte) alpha);
                    offset++;
                }
            }
            System.gc();

            System.gc();

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            writeImageData(dataStream, width, height, raw);

            byte[] png = byteStream.toByteArray();

            // IHDR starts after the 8-byte signature and IDAT starts after 8 + 25 bytes.
            // bytesWritten also equals 33 after writeImageData.
            updateCrc(png, 8);
            updateCrc(png, 33);
            updateCrc(png, bytesWritten);

            System.gc();

            return png;
        } catch (IOException e) {
        }
        // An IOException is swallowed and reported as null.
        return null;
    }

    // computes the CRC-32 of the chunk starting at offset and stores it after the chunk data
    private static void updateCrc(byte[] data, int offset) {
        // Reads the big-endian chunk length. The CRC covers the 4 type bytes plus length data
        // bytes, starting right after the length field.
        int length = data[offset] & 0xFF;
        length <<= 24;
        length |= ((data[(offset + 1)] & 0xFF) << 16);
        length |= ((data[(offset + 2)] & 0xFF) << 8);
        length |= (data[(offset + 3)] & 0xFF);

        int count = length + 4;
        int start = offset + 4;
        int crc = -1;
        int i;
        int bit;
        int value;
        if (crcTable == null) {
            crcTable = new int[256];
            for (i = 0; i < 256; i++) {
                value = i;
                for (bit = 0; bit < 8; bit++) {
                    if ((value & 0x1) == 1)
                        value = -306674912 ^ value >>> 1;
                    else {
                        value >>>= 1;
                    }
                }
                crcTable[i] = value;
            }
        }
        // & 0xFF drops the sign extension of each byte. The crc starts as all ones and is inverted
        // at the end, as CRC-32 requires.
        for (i = start; i < count + start; i++)
            crc = crcTable[((crc ^ data[i]) & 0xFF)] ^ crc >>> 8;
        crc ^= -1;

        // For IHDR at offset 8 with length 13, the CRC lands at 8+8+13 = 29, just before IDAT at
        // 33.
        int crcOffset = offset + 8 + length;
        data[crcOffset] = ((byte) (crc >> 24));
        data[(crcOffset + 1)] = ((byte) (crc >> 16));
        data[(crcOffset + 2)] = ((byte) (crc >> 8));
        data[(crcOffset + 3)] = ((byte) crc);
    }

    private static void writeImageData(DataOutputStream stream, int width, int height, byte[] raw)
            throws IOException {
        // Reset on each call, then set to signature plus IHDR (8 + 25), so encode can locate IDAT.
        bytesWritten = 0;

        stream.write(signature);
        bytesWritten += signature.length;

        stream.writeInt(13);
        // "IHDR"
        stream.writeInt(1229472850);

        stream.writeInt(width);
        stream.writeInt(height);

        // Bit depth 8 with colour type 6 (truecolour with alpha) matches the four bytes per pixel.
        // The three zeros are the compression, filter and interlace methods.
        stream.writeByte(8);

        stream.writeByte(6);

        stream.writeByte(0);

        stream.writeByte(0);

        stream.writeByte(0);

        // CRC placeholder, filled in later
        stream.writeInt(0);

        bytesWritten += 25;

        // Sized by zlib's deflateBound, as poorly compressible data comes out larger than the raw
        // data; the loop below stops once this buffer is full.
        byte[] output = new byte[raw.length + (raw.length >> 12) + (raw.length >> 14) + (raw.length >> 25) + 13];

        ZStream zstream = new ZStream();
        zstream.state = new DeflateState();
        zstream.state.init(zstream);

        zstream.nextIn = raw;
        zstream.nextInIndex = 0;

        zstream.nextOut = output;
        zstream.nextOutIndex = 0;
        // Each deflate(0) gets one input byte and one output byte of space, repeating until raw is
        // consumed or output is full. For 27 raw bytes, output holds 27 + 13 = 40.
        while ((zstream.totalIn != raw.length) && (zstream.totalOut < output.length)) {
            zstream.availOut = 1;
            zstream.availIn = 1;
            zstream.deflate(0);
        }

        // Flush mode 4 is repeated one output byte at a time until deflate returns 1.
        do {
            zstream.availOut = 1;
        }
        while (zstream.deflate(4) != 1);

        // release the deflater's buffers
        if (zstream.state != null) {
            DeflateState state = zstream.state;
            if (state.status == 42 || state.status == 113 || state.status == 666) {
                state.pendingBuf = null;
                state.head = null;
                state.prev = null;
                state.window = null;
            }
            zstream.state = null;
        }

        // Only the totalOut bytes actually produced are copied from the oversized buffer.
        byte[] compressed = new byte[(int) zstream.totalOut];
        System.arraycopy(output, 0, compressed, 0, compressed.length);

        // updateCrc later reads this length back to find the IDAT CRC slot.
        stream.writeInt(compressed.length);
        // "IDAT"
        stream.writeInt(1229209940);

        stream.write(compressed, 0, compressed.length);

        // CRC placeholder, filled in later
        stream.writeInt(0);

        // IEND carries no data, so its CRC is constant and prebuilt rather than patched.
        stream.write(iendChunk);
    }

    static {
        signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};

        // tRNS chunk, built but not used
        byte[] chunk = new byte[13];
        chunk[3] = 1;
        chunk[4] = 116;
        chunk[5] = 82;
        chunk[6] = 78;
        chunk[7] = 83;
        chunk[9] = 64;
        chunk[10] = -26;
        chunk[11] = -40;
        chunk[12] = 102;

        // IEND chunk with its CRC
        chunk = new byte[12];
        chunk[4] = 73;
        chunk[5] = 69;
        chunk[6] = 78;
        chunk[7] = 68;

        chunk[8] = -82;
        chunk[9] = 66;
        chunk[10] = 96;
        chunk[11] = -126;

        iendChunk = chunk;
    }
}
