package unnamed;

/**
 * Reads submitted form values.
 */
public final class FormParser {
    private FormParser() {
    }

    /** The value of the named field, or null. */
    public static String getValue(String[] names, String[] values, String name) {
        // A null names array gives null. values must be at least as long as names, and the first
        // matching name wins.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return values[i];
            }
        }
        return null;
    }
}
