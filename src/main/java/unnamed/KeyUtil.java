package unnamed;

/**
 * Key code tests.
 */
public final class KeyUtil {
    private KeyUtil() {
    }

    /** Digits, '*' and '#'. */
    public static boolean isDigitKey(int keyCode) {
        // Key codes of the number keys equal their characters, so KEY_NUM5 is '5', which is 53.
        return (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#';
    }
}
