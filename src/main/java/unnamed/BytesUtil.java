package unnamed;

import java.util.Vector;

/**
 * A table of tokens, and the readers of token bytes. A token is [0] its type, then x, y, width
 * and height (2 bytes each, from offset 1), then its row-data index at MenuHost.dataOffset.
 */
public final class BytesUtil {
    private final Vector tokens = new Vector();
    public int count;

    public int add(byte[] token) {
        tokens.addElement(token);
        // Returns the new token's index. Tokens are only appended, so an index stays valid for the
        // table's life.
        return count++;
    }

    public byte[] tokenAt(int index) {
        return (byte[]) tokens.elementAt(index);
    }

    /** x (offset 1) or width (offset 5). */
    public static int readFirst(byte[] token, int offset) {
        return readValue(token, offset, 0);
    }

    /** y (offset 1) or height (offset 5). */
    public static int readSecond(byte[] token, int offset) {
        return readValue(token, offset, 1);
    }

    /** The signed 2-byte value number index after offset. */
    public static int readValue(byte[] token, int offset, int index) {
        // Each value takes 2 bytes, so index 1 moves 2 on: readSecond(token, 1) reads bytes 3 and
        // 4.
        offset += index << 1;
        // The cast to short brings back negatives: bytes 0xFF, 0xFF give -1.
        return (short) ((token[offset] << 8) | (token[offset + 1] & 0xFF));
    }

    public static void writeValue(byte[] token, int offset, int value) {
        // Only the low 16 bits are kept, so values outside -32768..32767 wrap.
        token[offset] = (byte) (value >> 8);
        token[offset + 1] = (byte) value;
    }

    /**
     * Looks up a tagged field in tag-length-value data that starts after its type byte: the
     * value of tag as a big-endian number of up to size bytes, or -1 when the tag is absent.
     */
    public static int lookup(byte[] data, int tag, int size) {
        // Starts at 1 to skip the type byte. Each entry is tag, length, then that many value
        // bytes.
        int i = 1;
        while (i + 1 < data.length) {
            int length = data[i + 1] & 0xFF;
            if ((data[i] & 0xFF) == tag) {
                int value = 0;
                // Reads at most size bytes and stops at the end of the data, so a cut-off value
                // gives only its leading bytes.
                for (int j = 0; j < Math.min(length, size) && i + 2 + j < data.length; j++) {
                    value = (value << 8) | (data[i + 2 + j] & 0xFF);
                }
                return value;
            }
            i += 2 + length;
        }
        return -1;
    }
}
