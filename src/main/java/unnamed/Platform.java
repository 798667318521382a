package unnamed;

/**
 * Optional services of the platform.
 */
public final class Platform {
    private static Platform instance;

    /**
     * Created on first use. The method is synchronized so that every thread gets the same
     * instance.
     */
    public static synchronized Platform getInstance() {
        if (instance == null) {
            instance = new Platform();
        }
        return instance;
    }

    /** The platform's locale setting. */
    public String getSettings() {
        // Null when the platform does not define the property.
        return System.getProperty("microedition.locale");
    }

    /** True when the platform has the file connection API. */
    public boolean isFeatureEnabled() {
        // The property is defined only on platforms that have the file connection API.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }
}
