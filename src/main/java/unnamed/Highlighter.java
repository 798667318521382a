package unnamed;

/**
 * Help page state.
 */
public final class Highlighter {
    /** The help page shown last; the default one until another is shown. */
    public static String lastHelpUrl = MainApp.defaultHelpUrl;

    /**
     * No instances; the help page state is class-wide.
     */
    private Highlighter() {
    }
}
