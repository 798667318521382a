package unnamed;

/**
 * Address tests.
 */
public final class UrlUtil {
    private UrlUtil() {
    }

    /** Empty, internal ("ext:") and command addresses are special. */
    public static boolean isSpecial(String url) {
        // Internal "ext:" addresses count as command addresses here.
        return FontUtil.isEmpty(url) || Url.isCommandUrl(url);
    }
}
