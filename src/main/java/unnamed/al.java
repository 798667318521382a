package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The licence check on the bundled resource "/uc.bin". No resource is accepted, so a start
 * without a verified resource ends at the check.
 */
public final class al {
    public static Class cachedClass;

    private al() {
    }

    public static Class classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked ClassNotFoundException becomes an Error, so callers need no catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static boolean verify(InputStream in) {
        // The stream is closed in every case, and a failed close does not change the result.
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return false;
    }
}
