package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class UrlTest {
    /**
     * The base has a query and a fragment. Path specs drop both, while "#g" keeps the query.
     */
    private static final String BASE = "http://h/a/b/c.html?q=1#f";

    private static String r(String spec) {
        return Url.resolve(BASE, spec);
    }

    @Test
    public void resolvesRelativeUrlAgainstBase() {
        assertEquals("http://h/a/d.html", r("../d.html"));
    }

    @Test
    public void foldsDotSegments() {
        assertEquals("http://h/a/b/d.html", r("./d.html"));
        // Surplus ".." segments stop at the root.
        assertEquals("http://h/d.html", r("../../../d.html"));
        // A trailing ".." or "." resolves to a directory ending in "/".
        assertEquals("http://h/a/b/", r("d/.."));
        assertEquals("http://h/a/", r(".."));
        assertEquals("http://h/a/b/d/", r("d/."));
    }

    @Test
    public void schemesAuthoritiesAndAbsolutePaths() {
        assertEquals("http://h/x/y", r("/x/y"));
        assertEquals("http://other/x", r("//other/x"));
        // A spec with the base's scheme resolves as relative. "ftp:" without slashes is kept as a
        // path segment.
        assertEquals("http://h/a/b/d.html", r("http:d.html"));
        assertEquals("http://h/a/b/ftp:d.html", r("ftp:d.html"));
        // The spec is trimmed and a "url:" prefix is dropped.
        assertEquals("http://h/a/b/d.html", r(" url:d.html\n"));
        // mailto: comes back unchanged, surrounding spaces included.
        assertEquals(" mailto:x@y ", r(" mailto:x@y "));
        assertEquals("http://h/d.html", Url.resolve("http://h", "d.html"));
        assertEquals("http://h/", new Url("http://h").format());
        // A fragment starting with "/" is not read as a path. The host stays "h", and format adds
        // the root "/".
        Url route = new Url("http://h#/a/b");
        assertEquals("h", route.host);
        assertEquals("http://h/#/a/b", route.format());
    }

    @Test
    public void emptyFragmentAndQuerySpecsAndEscaping() {
        // A blank spec gives the base back, fragment included.
        assertEquals(BASE, r("  "));
        assertEquals("http://h/a/b/c.html?q=1#g", r("#g"));
        assertEquals("http://h/a/b/?x=1", r("?x=1"));
        // Spaces in the query become "+"; é is encoded as its UTF-8 bytes in lowercase hex,
        // %c3%a9.
        assertEquals("http://h/a/b/d.html?a+b=c+d&e f&g=%c3%a9", r("d.html?a b=c d&e f&g=\u00e9"));
        assertEquals("http://h/a+b", new Url("http://h/a b", true).format());
    }

    @Test
    public void splitsUserHostAndPort() {
        Url url = new Url("http://u@Host:8080/p?x=1#z");
        assertEquals("Host", url.host);
        assertEquals("u@Host:8080", url.authority);
        assertEquals("/p", url.path);
        assertEquals("http://u@Host:8080/p?x=1#z", url.format());
        // Port 0 stays part of the host, and an empty port is dropped. Non-numeric or negative
        // ports throw.
        assertEquals("host:0", new Url("http://host:0/p").host);
        assertEquals("host", new Url("http://host:/p").host);
        String[] bad = {"http://host:x/p", "http://host:-5/p"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new Url(bad[i]);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void encodesDecodesAndBuildsQueries() throws Exception {
        // urlEncode escapes "/" and "~" and keeps "*"; urlEncodePath keeps "/" and "~".
        assertEquals("a+b%0A%2f%c3%a9%7e*", Url.urlEncode("a b\n/\u00e9~*"));
        assertEquals("a/~%09", Url.urlEncodePath("a/~\t"));
        assertEquals("a b\u00e9/", Url.urlDecode("a+b%C3%A9%2F", "UTF-8"));
        String plain = "plain";
        // With nothing to decode, the same instance is returned, even with a null charset.
        assertSame(plain, Url.urlDecode(plain, null));
        String[] bad = {"ab%4", "%41%", "%zz"};
        for (int i = 0; i < bad.length; i++) {
            try {
                Url.urlDecode(bad[i], null);
                fail(bad[i]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Keys and values are both encoded, and an empty value still keeps its "=".
        assertEquals("a+b=1%262&c=", Url.buildQuery(new String[]{"a b", "c"}, new String[]{"1&2", ""}));
        assertEquals("", Url.buildQuery(new String[0], null));
    }

    private static String name(String url) {
        String[] entry = Url.makeDownloadEntry(url, "L");
        assertEquals("down:lnk", entry[4]);
        return entry[3];
    }

    @Test
    public void namesDownloads() {
        assertEquals("file a.jar", name("http://h/d/file%20a.jar?x=1"));
        // A filename parameter beats the path and is cut at its first "/".
        assertEquals("\u4e2d.jar", name("http://h/get?filename=%E4%B8%AD.jar/more"));
        assertEquals("?x", name("http://h/d/?x"));
        // With no path segment, or one that fails to decode, the name is "download".
        assertEquals("download", name("host"));
        assertEquals("download", name("http://h/d/bad%zz"));
        // The named property supplies the name only when the given name is empty. If the property
        // is unset, the last path segment is used.
        System.setProperty("urltest.name", "Named");
        String[] entry = Url.makeDownloadEntryNamed("http://h/a", "L", "A", "", "urltest.name", "D");
        assertArrayEquals(new String[]{"http://h/a", "L", "A", "Named", "down:lnk", "D"}, entry);
        assertEquals("N", Url.makeDownloadEntryNamed("http://h/a", "L", "A", "N", "urltest.name", "D")[3]);
        assertEquals("a", Url.makeDownloadEntryNamed("http://h/a", "L", "A", "", "urltest.none", "D")[3]);
    }

    @Test
    public void splitsHostPathAndClassifiesUrls() {
        assertArrayEquals(new String[]{"host", "/x/y"}, Url.splitHostPath("https://host:/x/y"));
        assertArrayEquals(new String[]{"host", "?x"}, Url.splitHostPath("host?x"));
        assertArrayEquals(new String[]{"host", "/"}, Url.splitHostPath("host"));
        // An unrecognised scheme splits at its colon as if it were a host.
        assertArrayEquals(new String[]{"abcdef", "//h/x"}, Url.splitHostPath("abcdef://h/x"));
        assertTrue(Url.isWapHost("http://WAP.x.com/"));
        assertTrue(Url.isWapHost("http://m.x.com/"));
        assertTrue(Url.isWapHost("http://3g.x.com/"));
        assertTrue(Url.isWapHost("http://x.com/a.WML"));
        assertTrue(Url.isWapHost("http://x.com/a.xhtml"));
        // "m." counts only at the start of the host, not in the path.
        assertFalse(Url.isWapHost("http://x.com/m.x/a.html"));
        assertTrue(Url.isCommandUrl("ext:bmk"));
        assertTrue(Url.isCommandUrl("http://h/command/x"));
        assertFalse(Url.isCommandUrl("http://h/x"));
    }
}
