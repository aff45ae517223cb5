import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Packs bytes into a zlib stream, as PNG's IDAT chunk wants them.
 */
public final class ZlibCompressor
{
    public static byte[] compress(byte[] data)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        // finish marks the input complete, so deflate flushes it all and finished() turns true.
        deflater.finish();
        // This is only a starting size; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
        {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        // Frees the native zlib memory now rather than at finalisation.
        deflater.end();
        return out.toByteArray();
    }
}
