/*
 * Stand-in for the JSR 211 content handler registry, which no package registry serves. It hands
 * a file:// URL to this machine: the invocation succeeds when the file exists.
 */
package javax.microedition.content;

import java.io.File;
import java.io.IOException;

public class Registry {
    private final String classname;

    private Registry(String classname) {
        this.classname = classname;
    }

    public static Registry getRegistry(String classname) {
        // Any class name gives a registry here, whereas JSR 211 throws for an unregistered one.
        return new Registry(classname);
    }

    /**
     * Only file existence counts here; JSR 211 picks a handler by content.
     */
    public boolean invoke(Invocation invocation) throws IOException {
        String url = invocation.getURL();
        String path = url.startsWith("file://") ? url.substring(7) : url;
        if (!new File(path).exists()) {
            throw new IOException(classname + ": no content at " + url);
        }
        return true;
    }
}
