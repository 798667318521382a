package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThemesTest {
    private MainApp browser;

    /**
     * Slots recorded here are deleted after each test. A test that deletes its own theme must
     * clear this list so the slot is not deleted twice.
     */
    private final Vector installed = new Vector();

    @Before
    public void start() {
        // Stores are cleared before start, so every test sees the same free slots and the first
        // install lands on slot 2.
        Host.clearStores();
        Host.start();
        browser = WebClient.browser;
    }

    @After
    public void deleteInstalled() {
        for (int i = 0; i < installed.size(); i++) {
            RecordSettings.deleteTheme(((Integer) installed.elementAt(i)).intValue());
        }
    }

    private int install(byte[] data) {
        int slot = RecordSettings.installTheme(data, "theme");
        // Negative results are refusal codes (-1, -2, -3 below), not slots, so they are not
        // recorded.
        if (slot >= 0) {
            installed.addElement(new Integer(slot));
        }
        return slot;
    }

    /** A theme whose colours are all the given one; a broken one has a cut compressed part. */
    static byte[] theme(String name, int color, boolean broken) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The bad-theme test zeroes bad[3], the last byte of this first int, to get a header the
        // installer refuses.
        out.writeInt(64700);
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF(name);
        out.writeUTF("");
        out.writeUTF("");
        out.writeShort(0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream colors = new DataOutputStream(new DeflaterOutputStream(body));
        // 381 colours follow, then one zero byte. Only entries 3 and 142 take the given colour;
        // the rest are i * 4099 (entry 1 is 4099), so the given colour stands out.
        colors.writeShort(381);
        for (int i = 0; i < 381; i++) {
            colors.writeInt(i == 3 || i == 142 ? color : i * 4099);
        }
        colors.writeByte(0);
        colors.close();
        // A broken theme keeps only the first half of the deflated bytes, so inflating stops
        // partway through the colours.
        out.write(body.toByteArray(), 0, broken ? body.size() / 2 : body.size());
        return bytes.toByteArray();
    }

    private void open(String url) {
        browser.openUrl(url, 0, 0, browser.currentPage);
    }

    /** Fires the link to the address on the page that shows. */
    private void follow(String url) {
        ItemData page = browser.currentPage.itemData();
        for (int i = 0; i < page.table.count; i++) {
            Object data = page.rowData.elementAt(i);
            if (page.table.tokenAt(i)[0] == ItemData.LINK && url.equals(((String[]) data)[0])) {
                page.focus(page.table, i, 0);
                Host.key(Canvas.FIRE);
                return;
            }
        }
        fail(url + " not on the page");
    }

    @Test
    public void installedThemeIsAppliedFromTheManagerPageAndDeleted() throws IOException {
        assertEquals(2, install(theme("Red", 0xAA0000, false)));
        open("ext:themes");
        assertEquals("ext:themes", browser.currentPage.itemData().url);
        follow("ext:use_theme:2");
        assertEquals(2, RecordSettings.themeIndex);
        assertEquals(0xAA0000, RecordSettings.themeColors[3]);
        assertEquals("color:#aa0000;", ItemData.linkStyle);

        follow("ext:use_theme:1");
        assertEquals(1, RecordSettings.themeIndex);
        follow("ext:delete_theme:2");
        // Theme 2 was already deleted through the link, so the list is emptied to keep the
        // teardown from deleting it again.
        installed.removeAllElements();
        assertEquals(2, RecordSettings.getThemeCount());
        follow("ext:bmk");
        assertEquals("ext:bmk", browser.currentPage.itemData().url);
    }

    @Test
    public void badThemesAreRefusedWithAMessage() throws IOException {
        assertEquals(-1, RecordSettings.installTheme(null, "none"));
        byte[] bad = theme("Bad", 0, false);
        bad[3] = 0;
        browser.message = null;
        assertEquals(-2, install(bad));
        assertNotNull(browser.message);
        // Slots 2 to 4 fill here; with slots 0 to 4 in use, the next install is refused with -3.
        for (int i = 2; i < 5; i++) {
            assertEquals(i, install(theme("T" + i, i, false)));
        }
        browser.message = null;
        assertEquals(-3, install(theme("Sixth", 6, false)));
        assertNotNull(browser.message);
    }

    @Test
    public void brokenThemeFallsBackToTheFirst() throws IOException {
        RecordSettings.applyTheme(1);
        assertEquals(2, install(theme("Broken", 0x123456, true)));
        // A theme that fails to load falls back to theme 0, and that is the index returned.
        assertEquals(0, RecordSettings.applyTheme(2));
        int[] first = (int[]) RecordSettings.themeColors.clone();
        RecordSettings.applyTheme(1);
        // Themes 1 and 0 must differ in these entries, or the fallback check below would pass no
        // matter which theme was applied.
        assertFalse(first[3] == RecordSettings.themeColors[3] && first[1] == RecordSettings.themeColors[1]);
        RecordSettings.applyTheme(0);
        assertArrayEquals(first, RecordSettings.themeColors);
    }
}
