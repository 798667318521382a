package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a zlib stream. At most limit bytes are given out.
 */
public final class InflateStream extends InputStream {
    private final InflaterInputStream in;
    /**
     * Caps the inflated size. Change it before reading starts.
     */
    public int limit = 65536;
    private int count;

    public InflateStream(InputStream compressed) {
        in = new InflaterInputStream(compressed);
    }

    public int read() throws IOException {
        // At the limit, reads report end of stream even when more inflated data remains.
        if (count >= limit) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (count >= limit) {
            return -1;
        }
        // Asks for no more than is left, so count never passes limit.
        int n = in.read(buffer, offset, Math.min(length, limit - count));
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
