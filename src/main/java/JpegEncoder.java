/*
 * Encodes an image as a baseline JPEG entirely inside the constructor. It writes SOI, a JFIF APP0,
 * two quality-scaled DQT segments, SOF0, four DHT segments, SOS, the entropy-coded blocks and EOI.
 * YCbCrPlanes supplies the component count, sampling factors, table selectors and sample planes.
 * Each 8x8 block passes through transform() (DCT plus quantization into zig-zag order), then
 * encodeBlock() (DC difference and AC run lengths), then writeBits(). The bitBuffer and bitCount
 * fields carry partial bytes across all blocks until the final padding.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes a baseline JFIF file of the image to the stream in its constructor: standard luminance
 * and chrominance tables scaled by quality (1..100), standard Huffman tables, the blocks that
 * YCbCrPlanes lays out.
 */
public final class JpegEncoder
{
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27,
        20, 13, 6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };

    // The standard quantization tables in natural order.
    private static final int[][] QUANT = {
        { 16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55,
          14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
          18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
          49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99 },
        { 17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99,
          24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99,
          99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
          99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99 } };

    // Code counts per length 1..16 of the standard tables: DC luminance, AC luminance, DC
    // chrominance, AC chrominance.
    private static final int[][] BITS = {
        { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d },
        { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 },
        { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 } };

    // The leading symbols of the standard AC tables; the rest of each table is every other
    // symbol (run << 4 | size, size 1..10) in ascending order.
    private static final int[][] AC_HEAD = {
        { 0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61,
          0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52,
          0xd1, 0xf0, 0x24, 0x33, 0x62, 0x72, 0x82 },
        { 0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61,
          0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33,
          0x52, 0xf0, 0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1 } };

    /**
     * These are the orthonormal DCT-II factors C(u)/2 * cos((2x+1)u*pi/16), with C(0) = 1/sqrt(2),
     * which gives sqrt(0.125) for u = 0.
     */
    private static final double[][] COS = new double[8][8];

    static
    {
        for (int u = 0; u < 8; u++)
        {
            for (int x = 0; x < 8; x++)
            {
                COS[u][x] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    /**
     * bitBuffer holds the bits not yet written as a byte. bitCount stays 0..7 between writeBits
     * calls.
     */
    private OutputStream out;
    private int bitBuffer;
    private int bitCount;

    public JpegEncoder(Image image, int quality, OutputStream out) throws IOException
    {
        this.out = out;
        YCbCrPlanes planes = new YCbCrPlanes(this, image);
        quality = Math.max(1, Math.min(100, quality));
        // This is the usual quality scaling. Quality 50 gives 100 (tables unchanged), 75 gives 50,
        // and 25 gives 200.
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        int[][] quant = new int[2][64];
        int[][] values = new int[4][];
        int[][][] codes = new int[4][][];
        writeMarker(0xd8);
        // The JFIF APP0 body is the identifier with its zero byte, version 1.1, units 0, density
        // 1x1 and no thumbnail.
        writeSegment(0xe0, new int[] { 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0 });
        for (int t = 0; t < 2; t++)
        {
            int[] dqt = new int[65];
            dqt[0] = t;
            for (int k = 0; k < 64; k++)
            {
                // The quant table is stored in natural order for transform(), and dqt gets the
                // zig-zag order the segment requires. At quality 75, the first luminance entry is
                // (16 * 50 + 50) / 100 = 8. The clamp keeps each entry within an 8-bit table.
                quant[t][ZIGZAG[k]] = Math.max(1, Math.min(255, (QUANT[t][ZIGZAG[k]] * scale + 50) / 100));
                dqt[k + 1] = quant[t][ZIGZAG[k]];
            }
            writeSegment(0xdb, dqt);
        }
        int n = planes.componentCount;
        int[] sof = new int[6 + 3 * n];
        // These are the sample precision (8) and then the height and width as big-endian 16-bit
        // values.
        sof[0] = 8;
        sof[1] = planes.height >> 8;
        sof[2] = planes.height & 0xff;
        sof[3] = planes.width >> 8;
        sof[4] = planes.width & 0xff;
        sof[5] = n;
        for (int c = 0; c < n; c++)
        {
            sof[6 + 3 * c] = planes.componentIds[c];
            sof[7 + 3 * c] = planes.horizontalSampling[c] << 4 | planes.verticalSampling[c];
            sof[8 + 3 * c] = planes.quantTableIndex[c];
        }
        writeSegment(0xc0, sof);
        for (int t = 0; t < 4; t++)
        {
            values[t] = huffmanValues(t);
            codes[t] = huffmanCodes(BITS[t], values[t]);
            int[] dht = new int[17 + values[t].length];
            // Even t is a DC table (class 0) and odd t is an AC table (class 1), and t >> 1 is the
            // table id. So 0 is DC luminance, 1 AC luminance, 2 DC chrominance and 3 AC
            // chrominance, matching the BITS rows.
            dht[0] = (t & 1) << 4 | t >> 1;
            System.arraycopy(BITS[t], 0, dht, 1, 16);
            System.arraycopy(values[t], 0, dht, 17, values[t].length);
            writeSegment(0xc4, dht);
        }
        int[] sos = new int[4 + 2 * n];
        sos[0] = n;
        for (int c = 0; c < n; c++)
        {
            sos[1 + 2 * c] = planes.componentIds[c];
            sos[2 + 2 * c] = planes.dcTableIndex[c] << 4 | planes.acTableIndex[c];
        }
        sos[1 + 2 * n] = planes.spectralStart;
        sos[2 + 2 * n] = planes.spectralEnd;
        sos[3 + 2 * n] = planes.successiveHigh << 4 | planes.successiveLow;
        writeSegment(0xda, sos);

        int[] lastDc = new int[n];
        int[] block = new int[64];
        // The MCU grid follows component 0's block counts. Inside each MCU, every component's
        // vertical x horizontal blocks are coded in turn, so the scan is interleaved.
        for (int row = 0; row < planes.blocksPerColumn[0]; row++)
        {
            for (int col = 0; col < planes.blocksPerRow[0]; col++)
            {
                for (int c = 0; c < n; c++)
                {
                    float[][] plane = (float[][]) planes.componentPlanes[c];
                    for (int v = 0; v < planes.verticalSampling[c]; v++)
                    {
                        for (int h = 0; h < planes.horizontalSampling[c]; h++)
                        {
                            int top = (row * planes.verticalSampling[c] + v) * 8;
                            int left = (col * planes.horizontalSampling[c] + h) * 8;
                            transform(plane, top, left, quant[planes.quantTableIndex[c]], block);
                            // Index dcTableIndex * 2 selects a DC table and acTableIndex * 2 + 1
                            // an AC table, following the t numbering used for the DHT segments.
                            // lastDc is kept per component and starts at 0.
                            lastDc[c] = encodeBlock(block, lastDc[c], codes[planes.dcTableIndex[c] * 2], codes[planes.acTableIndex[c] * 2 + 1]);
                        }
                    }
                }
            }
        }
        if (bitCount > 0)
        {
            // bitCount is 1..7 here, and the low bits of 0x7f are all ones, so the last byte is
            // padded with 1 bits.
            writeBits(0x7f, 8 - bitCount);
        }
        writeMarker(0xd9);
        out.flush();
    }

    private static int[] huffmanValues(int table)
    {
        if ((table & 1) == 0)
        {
            // The DC symbols are the sizes 0..11, twelve in all, which matches the sum of the DC
            // rows of BITS.
            int[] dc = new int[12];
            for (int i = 0; i < 12; i++)
            {
                dc[i] = i;
            }
            return dc;
        }
        int[] head = AC_HEAD[table >> 1];
        // There are 162 AC symbols: EOB 0x00 and ZRL 0xf0, both in the head, plus 16 runs times
        // sizes 1..10. This matches the 162 codes counted in the AC rows of BITS.
        int[] all = new int[162];
        System.arraycopy(head, 0, all, 0, head.length);
        int count = head.length;
        for (int symbol = 1; symbol < 256; symbol++)
        {
            // Size 0 (EOB, ZRL) comes only from the head. Sizes above 10 are not baseline symbols.
            if ((symbol & 15) == 0 || (symbol & 15) > 10)
            {
                continue;
            }
            boolean listed = false;
            for (int i = 0; i < head.length; i++)
            {
                listed |= head[i] == symbol;
            }
            if (!listed)
            {
                all[count++] = symbol;
            }
        }
        return all;
    }

    /** Returns {code, length} for each symbol, in the canonical order of the table. */
    private static int[][] huffmanCodes(int[] bits, int[] values)
    {
        // The codes are indexed by symbol, so symbols absent from the table stay null.
        int[][] codes = new int[256][];
        int code = 0;
        int k = 0;
        for (int length = 1; length <= 16; length++)
        {
            for (int i = 0; i < bits[length - 1]; i++)
            {
                codes[values[k++]] = new int[] { code++, length };
            }
            // This builds canonical codes. For DC luminance, symbol 0 gets 00, symbols 1..5 get
            // 010..110, and symbol 6 gets 1110.
            code <<= 1;
        }
        return codes;
    }

    /** Forward DCT of one 8x8 block, quantized into zig-zag order. */
    private static void transform(float[][] plane, int top, int left, int[] quant, int[] block)
    {
        double[][] rows = new double[8][8];
        for (int y = 0; y < 8; y++)
        {
            for (int u = 0; u < 8; u++)
            {
                double sum = 0;
                for (int x = 0; x < 8; x++)
                {
                    // Subtracting 128 centres the samples on zero before the row pass, and the
                    // column pass below completes the 2D transform.
                    sum += COS[u][x] * (plane[top + y][left + x] - 128);
                }
                rows[y][u] = sum;
            }
        }
        for (int k = 0; k < 64; k++)
        {
            // The natural index holds the row v in its high three bits and the column u in its low
            // three.
            int u = ZIGZAG[k] & 7;
            int v = ZIGZAG[k] >> 3;
            double sum = 0;
            for (int y = 0; y < 8; y++)
            {
                sum += COS[v][y] * rows[y][u];
            }
            // floor(x + 0.5) rounds halves upward, so -2.5 becomes -2.
            block[k] = (int) Math.floor(sum / quant[ZIGZAG[k]] + 0.5);
        }
    }

    private int encodeBlock(int[] block, int lastDc, int[][] dc, int[][] ac) throws IOException
    {
        // DC is coded as the difference from the previous block of the same component.
        writeCoefficient(dc, 0, block[0] - lastDc);
        int run = 0;
        for (int k = 1; k < 64; k++)
        {
            if (block[k] == 0)
            {
                run++;
                continue;
            }
            // A ZRL is written for each 16 zeros, but only when a nonzero coefficient follows.
            // Trailing zeros become a single EOB below, and a block whose last coefficient is
            // nonzero gets no EOB.
            for (; run > 15; run -= 16)
            {
                writeBits(ac[0xf0][0], ac[0xf0][1]);
            }
            writeCoefficient(ac, run, block[k]);
            run = 0;
        }
        if (run > 0)
        {
            writeBits(ac[0][0], ac[0][1]);
        }
        return block[0];
    }

    private void writeCoefficient(int[][] table, int run, int value) throws IOException
    {
        // size is the bit length of |value|, so both 5 and -5 give 3.
        int size = 0;
        for (int magnitude = Math.abs(value); magnitude != 0; magnitude >>= 1)
        {
            size++;
        }
        int[] code = table[run << 4 | size];
        writeBits(code[0], code[1]);
        if (size > 0)
        {
            // A negative value is sent as the low bits of value - 1, its one's complement. For -5,
            // this is -6, whose low three bits are 010.
            writeBits(value < 0 ? value - 1 : value, size);
        }
    }

    private void writeBits(int bits, int length) throws IOException
    {
        for (int i = length - 1; i >= 0; i--)
        {
            // Bits go out most significant first.
            bitBuffer = bitBuffer << 1 | (bits >> i & 1);
            if (++bitCount == 8)
            {
                out.write(bitBuffer);
                if (bitBuffer == 0xff)
                {
                    // A zero byte follows each 0xff in the data, so a decoder does not read it as
                    // a marker.
                    out.write(0);
                }
                bitBuffer = 0;
                bitCount = 0;
            }
        }
    }

    private void writeMarker(int marker) throws IOException
    {
        out.write(0xff);
        out.write(marker);
    }

    private void writeSegment(int marker, int[] body) throws IOException
    {
        writeMarker(marker);
        // The length field counts its own two bytes plus the body, big-endian. Each body entry is
        // written as one byte.
        out.write((body.length + 2) >> 8);
        out.write((body.length + 2) & 0xff);
        for (int i = 0; i < body.length; i++)
        {
            out.write(body[i]);
        }
    }
}
