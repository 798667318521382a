package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * String, byte and font helpers. Font metrics are passed around as an int handle that getMetrics
 * gives out for a font.
 */
public final class FontUtil {
    /**
     * A font's index in this vector is its metrics handle. Fonts are only added, so a handle stays
     * valid for the whole run.
     */
    private static final Vector fonts = new Vector();
    /** Start-up state bits: 1 not the first launch, 2 debug output. */
    private static int state = 0;

    private FontUtil() {
    }

    // ---- fonts ----

    public static Font getFont(int scaled, int size) {
        // scaled picks the style (0 plain, anything else bold). The face is always the system
        // face.
        return Font.getFont(Font.FACE_SYSTEM, scaled == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, size);
    }

    public static int getFontHeight(Font font) {
        return font.getHeight();
    }

    public static synchronized int getMetrics(Font font) {
        // indexOf compares with equals, so a known font gets its old handle and is not added
        // twice.
        int index = fonts.indexOf(font);
        if (index < 0) {
            fonts.addElement(font);
            index = fonts.size() - 1;
        }
        return index;
    }

    private static Font fontOf(int metrics) {
        return (Font) fonts.elementAt(metrics);
    }

    public static int charWidth(int metrics) {
        // The width of 'W', a wide glyph, stands in for the width of one character.
        return fontOf(metrics).charWidth('W');
    }

    public static int glyphWidth(int metrics, char c) {
        return fontOf(metrics).charWidth(c);
    }

    public static int lineHeight(int metrics) {
        return fontOf(metrics).getHeight();
    }

    public static int stringWidth(int metrics, String text) {
        return text == null ? 0 : fontOf(metrics).stringWidth(text);
    }

    public static int measureWidth(String text) {
        return text == null ? 0 : Font.getDefaultFont().stringWidth(text);
    }

    public static void initFonts() {
        MainApp.fontId = getMetrics(Font.getDefaultFont());
    }

    public static void initGraphics() {
        // Needs WebClient.browser to be set, so call it only once the browser canvas exists.
        MainApp.setScreenSize(WebClient.browser.getWidth(), WebClient.browser.getHeight());
    }

    // ---- start-up state ----

    public static void setDebug(boolean debug) {
        // Only bit 2 changes; bit 1 keeps its value.
        state = debug ? state | 2 : clearBits(state, 2);
    }

    public static void setFlag(boolean notFirstLaunch) {
        // Only bit 1 changes; bit 2 keeps its value.
        state = notFirstLaunch ? state | 1 : clearBits(state, 1);
    }

    /**
     * True when any bit of the mask is set, not only when all are: checkFlag(3) is true with bit 1
     * alone.
     */
    public static boolean checkFlag(int mask) {
        return hasFlag(state, mask);
    }

    public static void reset() {
        state = 0;
    }

    public static int clearBits(int value, int mask) {
        return value & ~mask;
    }

    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static boolean inRect(int x, int y, int left, int top, int width, int height) {
        // The left and top edges are inside, the right and bottom ones are not: x = left + width
        // misses.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    // ---- strings ----

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** "1" switches a configuration value on. */
    public static boolean isEnabled(String value) {
        return "1".equals(value);
    }

    public static boolean isPresent(String value) {
        return isNotEmpty(value);
    }

    public static boolean startsWith(String text, String prefix) {
        // Ignores case. A prefix longer than the text gives false.
        return text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static String concat(String a, String b) {
        // A null a throws. A null b is appended as "null".
        return new StringBuffer(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer(a).append(b).append(c).toString();
    }

    /** Puts the argument in place of "%s", or after the pattern when it has none. */
    public static String format(String pattern, String argument) {
        // Only the first "%s" is replaced: format("%s of %s", "1") gives "1 of %s".
        int index = pattern.indexOf("%s");
        if (index < 0) {
            // With no "%s": format("Page ", "2") gives "Page 2".
            return concat(pattern, argument);
        }
        return concat(pattern.substring(0, index), argument, pattern.substring(index + 2));
    }

    /** The text without control characters and outer blanks; "" for null. */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Drops every char below a space, tabs and line breaks included, before the trim.
            if (c >= ' ') {
                buffer.append(c);
            }
        }
        return buffer.toString().trim();
    }

    /** Splits at each separator; empty parts are kept. */
    public static String[] split(String text, String separator) {
        return splitKeep(text, separator, true);
    }

    public static String[] splitKeep(String text, String separator, boolean keepEmpty) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        // With keepEmpty, "a;;b" gives "a", "", "b" and "" gives one empty part. Without it, ""
        // gives no parts.
        while ((index = text.indexOf(separator, start)) >= 0) {
            addPart(parts, text.substring(start, index), keepEmpty);
            start = index + separator.length();
        }
        addPart(parts, text.substring(start), keepEmpty);
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static void addPart(Vector parts, String part, boolean keepEmpty) {
        if (keepEmpty || part.length() > 0) {
            parts.addElement(part);
        }
    }

    public static int toInt(String text) {
        try {
            // Blanks around the number are allowed. Null and non-numbers give -1, which is also
            // what "-1" gives.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** The port number; -2 when the text is not a number. */
    public static int parsePort(String text) {
        try {
            // There is no trim here, unlike toInt: " 80" gives -2. A null text also gives -2.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -2;
        }
    }

    /** A relative path resolved against the base address. */
    public static String joinPath(String base, String path) {
        // Searches for the first '/' after "://", or from the start when there is none.
        int hostEnd = base.indexOf("://");
        hostEnd = base.indexOf('/', hostEnd < 0 ? 0 : hostEnd + 3);
        if (path.startsWith("/")) {
            return hostEnd < 0 ? base + path : base.substring(0, hostEnd) + path;
        }
        return hostEnd < 0 ? base + "/" + path : base.substring(0, base.lastIndexOf('/') + 1) + path;
    }

    // ---- bytes ----

    public static byte[] toBytes(String text) {
        try {
            // Falls back to the default encoding when UTF-8 is not supported.
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static String bytesToString(byte[] data) {
        StringBuffer buffer = new StringBuffer();
        appendChars(data, 0, data.length, buffer);
        return buffer.toString();
    }

    public static void appendChars(byte[] data, int offset, int length, StringBuffer buffer) {
        try {
            buffer.append(new String(data, offset, length, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            buffer.append(new String(data, offset, length));
        }
    }

    /** Each character of an imported chunk carries one byte. */
    public static byte[] decodeChars(char[] chars) {
        byte[] data = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // Keeps the low 8 bits of each char, so a char above 0xFF loses its high byte.
            data[i] = (byte) chars[i];
        }
        return data;
    }

    public static int readInt(byte[] data, int offset) {
        // Big-endian; the top byte carries the sign.
        return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    public static int readShort(byte[] data, int offset) {
        // Unsigned: 0xFF, 0xFF gives 65535, where BytesUtil.readValue gives -1.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static String readUtf(byte[] data, int offset) {
        try {
            // readUTF expects a 2-byte length first. A short or malformed record gives null.
            return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads up to max bytes (all when max is -1) in chunks. */
    public static byte[] readFully(InputStream in, int max, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[chunk];
        int n;
        // With max >= 0 each read asks only for what is left, so the result never passes max. A
        // read of 0 or -1 ends the loop. Example: max 1500 and chunk 1024 read 1024, then at most
        // 476.
        while ((max < 0 || out.size() < max)
                && (n = in.read(buffer, 0, max < 0 ? chunk : Math.min(chunk, max - out.size()))) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readResource(String name, Class owner) throws IOException {
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            // a class of the platform's own library may not see the application's resources
            in = FontUtil.class.getResourceAsStream(name);
        }
        if (in == null) {
            // The exception message is the resource name.
            throw new IOException(name);
        }
        try {
            return readFully(in, -1, 1024);
        } finally {
            in.close();
        }
    }

    /** A stored entry record: key, title, url, meta text, meta time, size, type, enabled, state, data. */
    public static Object[] readFields(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // Array elements are evaluated left to right, so the reads follow the record layout.
        // Reordering them breaks the format.
        Object[] fields = new Object[]{in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                new Long(in.readLong()), new Integer(in.readInt()), new Byte(in.readByte()),
                new Boolean(in.readBoolean()), new Byte(in.readByte()), null};
        // The data comes last, after an int length. A negative length or a short record throws.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        fields[9] = data;
        return fields;
    }

    /** Compresses a theme body that comes without the theme header. */
    public static byte[] prepareData(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater());
        try {
            deflater.write(body);
            // close finishes the deflate stream; without it the output lacks its final block.
            deflater.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    // ---- images ----

    public static Image loadImage(String name) {
        try {
            // Takes the name without slash or extension: "logo" loads "/logo.png". A missing or
            // unreadable image gives null.
            return Image.createImage(concat("/", name, ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    public static Image createImage(byte[] data, int length) {
        try {
            // Decodes only the first length bytes. Bad data gives null instead of an exception.
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }
}
