package unnamed;

/**
 * Configuration strings and the values saved with the settings.
 */
public final class Strings {
    /**
     * The configuration strings. [2] "1" hides the page source command; [9] "0" swaps the
     * shortcut command 126 for the attach command -104.
     */
    public static String[] values = new String[]{"", "", "0", "", "", "", "", "", "", "1"};
    public static String savedName = "";
    public static String savedCode = "";
    public static byte savedMode = 0;
    public static String savedPath = "";
    /** 1 when text input goes to the target of the home view. */
    public static int inputMode = 0;
    public int launchCount;

    /**
     * savedMode, values and launchCount are left unchanged.
     */
    public static void reset() {
        savedName = "";
        savedCode = "";
        savedPath = "";
        inputMode = 0;
    }

    /** Adds a bookmark row whose data is {model index, row number}. */
    public static void addRow(ItemData doc, int modelIndex, int rowNumber) {
        // The row has type 59, and flags and indent 0.
        MenuHost.addRow(doc, 59, 0, 0, new Object[]{new Integer(modelIndex), new Integer(rowNumber)});
    }
}
