package unnamed;

/**
 * Facts about the platform the MIDlet runs on.
 */
public final class SystemInfo {
    private SystemInfo() {
    }

    public static String getPlatformName() {
        // Null when the platform does not define the property.
        return System.getProperty("microedition.platform");
    }

    public static void cleanup() {
        // Only a request; the runtime decides whether to collect.
        System.gc();
    }
}
