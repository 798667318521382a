package unnamed;

/**
 * State of the running session.
 */
public final class SessionState {
    /** Requests since the settings were last saved. */
    public static int counter = 0;
    /**
     * Each session object has its own config, created together with it.
     */
    private final Strings config = new Strings();

    public Strings getConfig() {
        return config;
    }
}
