package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Network and permission state of the device, and the conversion of themes made for other
 * devices.
 */
public final class DeviceState {
    /** Granted permissions, a bit each: 1 data connection, 2 messaging. */
    public static int permissions = 3;
    /** -2 no network, -1 off, 0 idle, 1 connecting, 2 suspended, 3 connected. */
    public byte state = 0;
    public String target;

    public byte getState() {
        return state;
    }

    public String getTarget() {
        return target;
    }

    /** A suspended connection resumes when it has a target. */
    public boolean canResume(Object request) {
        // Only state 2 with a target resumes. An idle or connected state never does.
        return state == 2 && target != null;
    }

    public static boolean isAllowed(int permission) {
        return (permissions & permission) != 0;
    }

    /** A name the platform keeps for the key, or "". */
    public static String lookupName(String key) {
        // System.getProperty gives null for an unknown key. Callers get "" instead and need no
        // null check.
        String name = System.getProperty(key);
        return name == null ? "" : name;
    }

    /** Puts the theme header in front of a compressed theme body. */
    public static byte[] convert(byte[] body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The header fields are written in this order and with these types: three ints, three
            // UTF strings, then a short.
            out.writeInt(64700);
            out.writeInt(1);
            out.writeInt(1);
            out.writeUTF("");
            out.writeUTF("");
            out.writeUTF("");
            out.writeShort(0);
            // The body follows the header as is, with no length before it.
            out.write(body);
        } catch (IOException e) {
            // A write to memory does not fail in practice; null stands for failure.
            return null;
        }
        return bytes.toByteArray();
    }
}
