package unnamed;

/**
 * The shortcut keys of the menu commands. Each entry is {label, short[]{command, key}}; the keys
 * are saved with the settings.
 */
public final class IconTable {
    /**
     * COMMANDS and KEYS run in parallel. Entry i binds COMMANDS[i] to KEYS.charAt(i), so both must
     * have the same length.
     */
    private static final short[] COMMANDS = {1, 11, 12, 14, 23, 21, 4, 28, 13};
    private static final String KEYS = "123456789";
    public static Object[] entries;

    private IconTable() {
    }

    public static void init() {
        entries = new Object[COMMANDS.length];
        reset();
    }

    public static void reset() {
        // Called before init, it sets up the table through init, which calls back here once
        // entries exists.
        if (entries == null) {
            init();
            return;
        }
        for (int i = 0; i < COMMANDS.length; i++) {
            // The key is stored as its char code, so entry 0 holds {1, 49}.
            entries[i] = new Object[]{KEYS.substring(i, i + 1), new short[]{COMMANDS[i], (short) KEYS.charAt(i)}};
        }
    }

    /** The keys to press for a command, or null when it has none. */
    public static char[] shortcutFor(short command) {
        if (entries == null) {
            return null;
        }
        for (int i = 0; i < entries.length; i++) {
            short[] pair = (short[]) ((Object[]) entries[i])[1];
            // A key of 0 means none, and such an entry is skipped.
            if (pair[0] == command && pair[1] != 0) {
                return new char[]{(char) pair[1]};
            }
        }
        return null;
    }
}
