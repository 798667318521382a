package unnamed;

/**
 * Default names for downloads.
 */
public final class DefaultNames {
    private DefaultNames() {
    }

    public static String getDefault() {
        // Every call gives the same fixed name, whatever is downloaded.
        return "download";
    }
}
