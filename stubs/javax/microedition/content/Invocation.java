/*
 * Stand-in for the JSR 211 Invocation, which no package registry serves: it carries the URL of
 * the content to hand on.
 */
package javax.microedition.content;

/**
 * Keeps only the URL; the JSR 211 class also carries type, action and arguments.
 */
public class Invocation {
    private final String url;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
