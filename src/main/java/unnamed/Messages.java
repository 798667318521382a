package unnamed;

/**
 * The numbered UI strings. Their text is kept in the bundled resource that the licence check
 * reads; it is not decoded here, so every id gives an empty string.
 */
public final class Messages {
    private Messages() {
    }

    public static String get(int id) {
        // Every id gives the same result, and no id is checked.
        return "";
    }
}
