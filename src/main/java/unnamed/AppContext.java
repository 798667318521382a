package unnamed;

import cn.uc.application.app.WebClient;

/**
 * Keeps the MIDlet that the application runs in.
 */
public final class AppContext {
    /**
     * Final: the MIDlet is set once, when the context is made.
     */
    public final WebClient midlet;

    public AppContext(WebClient midlet) {
        this.midlet = midlet;
    }
}
