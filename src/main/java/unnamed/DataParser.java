package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Decodes raw page data.
 */
public final class DataParser {
    private DataParser() {
    }

    /** The raw bytes as text (mode 2: UTF-8, else ISO-8859-1), or null when there are none. */
    public static Object parse(Object resources, byte[] raw, int mode) {
        if (raw == null) {
            return null;
        }
        try {
            // Any mode but 2, negatives included, decodes as ISO-8859-1, one char per byte.
            return new String(raw, mode == 2 ? "UTF-8" : "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
