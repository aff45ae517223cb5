/*
 * Encodes an LCDUI Image as a complete PNG file in memory, 8-bit RGBA with a single IDAT chunk.
 * encode splits each ARGB pixel into four channel arrays and builds the IHDR. buildScanlines then
 * interleaves the channels back into RGBA rows, each led by a filter byte, and compresses them
 * through ZlibCompressor. Every chunk is framed by writeChunk with its length, type and a CRC from
 * updateCrc, whose lookup table is a lazily built static shared by all calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngEncoder
{

    private static int[] crcTable = null;


    public static byte[] encode(Image img)
    {
        try
        {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] rgb = new int[w * h];
            img.getRGB(rgb, 0, w, 0, 0, w, h);
            byte[] a = new byte[rgb.length];
            byte[] r = new byte[a.length];
            byte[] g = new byte[a.length];
            byte[] b = new byte[a.length];
            for (int i = 0; i < a.length; ++i)
            {
                // Each shift and cast keeps only the low byte, so 0x80FF1020 gives a=0x80, r=0xFF,
                // g=0x10, b=0x20.
                a[i] = (byte) (rgb[i] >> 24);
                r[i] = (byte) (rgb[i] >> 16);
                g[i] = (byte) (rgb[i] >> 8);
                b[i] = (byte) rgb[i];
            }
            byte[] PNG_HEADER = new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
            final byte[] IEND = writeChunk("IEND", new byte[0]);
            // The IHDR body is 13 bytes: width and height as big-endian ints, bit depth 8, colour
            // type 6 (RGBA), then zero for compression, filter and interlace.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(13);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(w);
            dos.writeInt(h);
            dos.writeByte(8);
            dos.writeByte(6);
            dos.writeByte(0);
            dos.writeByte(0);
            dos.writeByte(0);
            byte[] IHDR = writeChunk("IHDR", baos.toByteArray());
            byte[] IDAT = buildScanlines(w, h, a, r,  g, b);
            baos = new ByteArrayOutputStream(PNG_HEADER.length + IHDR.length + IDAT.length + IEND.length);
            baos.write(PNG_HEADER);
            baos.write(IHDR);
            baos.write(IDAT);
            baos.write(IEND);
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            // The IOException leaves encode as it is, even though encode declares no throws
            // clause; the return type of rethrow only gives the throw statement something to
            // throw.
            throw PngEncoder.<RuntimeException>rethrow(e);
        }
    }

    private static byte[] buildScanlines(int w, int h, byte[] alpha, byte[] red, byte[] green, byte[] blue)
        throws IOException
    {
        int count = 0, c = 0;
        // Each row takes one filter byte plus 4 bytes per pixel, so a 2x2 image needs 4*4+2 = 18
        // bytes.
        byte[] pixels = new byte[(4 * (w * h)) + h];
        for (int y = 0; y < h; ++y)
        {
            // Filter type 0 (None) leaves the row bytes unchanged.
            pixels[count++] = 0;
            for (int x = 0; x < w; ++x)
            {
                pixels[count++] = red[c];
                pixels[count++] = green[c];
                pixels[count++] = blue[c];
                pixels[count++] = alpha[c++];
            }
        }
        return writeChunk("IDAT", ZlibCompressor.compress(pixels));
    }

    private static byte[] writeChunk(String name, byte[] data) throws IOException
    {
        // Chunk layout is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, hence
        // data.length + 12.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length + 12);
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(data.length);
        byte[] nameBytes = new byte[4];
        for (int i = 0; i < 4; ++i)
        {
            // The chunk type is the low byte of each of the first four chars of name.
            nameBytes[i] = (byte) name.charAt(i);
        }
        dos.write(nameBytes);
        dos.write(data);
        // The PNG CRC-32 covers type and data but not the length; it starts at all ones and is
        // inverted when written.
        int crc = 0xffffffff;
        crc = updateCrc(crc, nameBytes);
        crc = updateCrc(crc, data);
        dos.writeInt(~crc);
        return baos.toByteArray();
    }


    private static synchronized int updateCrc(int crc, byte[] buffer)
    {
        int c = 0;
        // The table is built on first use; the method is synchronized so no caller sees it half
        // built.
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n)
            {
                c = n;
                for (int k = 0; k < 8; ++k)
                {
                    // This is the reflected CRC-32 polynomial; each table entry is n run through
                    // eight shift steps.
                    c = (c & 1) > 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        for (int j = 0; j < buffer.length; ++j)
        {
            // The byte is sign-extended, and masking with 0xff keeps the index in 0..255.
            crc = crcTable[(crc ^ buffer[j]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }

    // Throws a checked exception as it is, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
