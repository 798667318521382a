package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SettingsTest {
    private Hashtable kept = new Hashtable();
    private Hashtable entries = new Hashtable();

    /** Keeps every store's record (store "G": its entries) to put back after the test. */
    @Before
    public void keepStores() throws Exception {
        Host.boot();
        String[] names = names();
        for (int i = 0; i < names.length; i++) {
            byte[] data = RecordSettings.readStore(names[i]);
            kept.put(names[i], data == null ? new byte[0] : data);
        }
        RecordSettings.loadEntries(entries);
    }

    @After
    public void restoreStores() throws Exception {
        String[] now = names();
        for (int i = 0; i < now.length; i++) {
            RecordSettings.deleteStore(now[i]);
        }
        for (Enumeration e = kept.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            byte[] data = (byte[]) kept.get(name);
            if (!(name.equals("G") ? RecordSettings.saveEntries(entries)
                    : data.length > 0 && RecordSettings.writeStoreDefault(name, data))) {
                RecordSettings.closeStore(RecordSettings.openStore(name));
            }
        }
        if (!RecordSettings.readSettings()) {
            RecordSettings.resetSettings();
        }
    }

    @Test
    public void changedSettingsComeBackAfterExitAndStart() {
        WebClient midlet = Host.start();
        RecordSettings.fontSize = 5;
        RecordSettings.extraMode = 2;
        MainApp.primaryText = "home";
        Strings.savedPath = "/e/";
        key(3)[1] = 'x';
        midlet.destroyApp(true);
        assertFalse(RecordSettings.isFirstLaunch());
        RecordSettings.resetSettings();
        Host.start();
        assertEquals(5, RecordSettings.fontSize);
        assertEquals(2, RecordSettings.extraMode);
        assertEquals("home", MainApp.primaryText);
        assertEquals("/e/", Strings.savedPath);
        assertEquals('x', key(3)[1]);
    }

    @Test
    public void aStartWithNothingStoredHasTheDefaults() {
        RecordSettings.deleteStore("A");
        assertTrue(RecordSettings.isFirstLaunch());
        assertFalse(RecordSettings.readSettings());
        IconTable.init();
        key(0)[1] = 'x';
        MainApp.primaryText = "a";
        MainApp.inputText = "b";
        Strings.savedName = "c";
        Strings.savedMode = 2;
        RecordSettings.fontSize = 9;
        RecordSettings.flags = 2;
        RecordSettings.choiceIndex = 5;
        SessionState.counter = 5;
        Host.start();
        assertEquals('1', key(0)[1]);
        assertEquals("", MainApp.primaryText);
        assertEquals("", MainApp.inputText);
        assertEquals("", Strings.savedName);
        assertEquals(0, Strings.savedMode);
        assertEquals(3, RecordSettings.fontSize);
        assertEquals(MainApp.choices.length - 1, RecordSettings.choiceIndex);
        assertEquals(0, SessionState.counter);
        assertTrue(RecordSettings.isFirstFlagSet());
        assertFalse(RecordSettings.isSecondFlagSet());
        RecordSettings.clearFlag(0);
        RecordSettings.setFlag(1);
        assertFalse(RecordSettings.isFirstFlagSet());
        assertTrue(RecordSettings.isSecondFlagSet());
        SessionState.counter = 5;
        assertTrue(RecordSettings.saveSettingsAndResetCounter());
        assertEquals(0, SessionState.counter);
        assertFalse(RecordSettings.isFirstLaunch());
    }

    @Test
    public void entriesComeBackWithTheirDataButType1KeepsNone() {
        MenuItem page = entry("page", 0, new byte[]{9, 8, 7});
        MenuItem link = entry("link", 1, new byte[]{1, 2, 3});
        MenuItem bare = entry("bare", 2, null);
        page.size = 3;
        page.enabled = false;
        page.state = 2;
        Hashtable table = new Hashtable();
        table.put("kp", page);
        table.put("kl", link);
        table.put("kb", bare);
        assertTrue(RecordSettings.saveEntries(table));
        assertNull(link.data);
        assertEquals(3, RecordSettings.getRecordCount("G"));

        Hashtable loaded = new Hashtable();
        MenuItem known = entry("known", 0, null);
        loaded.put("kp", known);
        assertTrue(RecordSettings.loadEntries(loaded));
        assertEquals(3, loaded.size());
        assertSame(known, loaded.get("kp"));
        assertArrayEquals(new byte[]{9, 8, 7}, (byte[]) known.data);
        MenuItem back = (MenuItem) loaded.get("kl");
        assertEquals("link", back.title);
        assertEquals("u:link", back.url);
        assertEquals("m:link", back.meta[0]);
        assertEquals(new Long(42), back.meta[1]);
        assertEquals(1, back.type);
        assertFalse(Arrays.equals(new byte[]{1, 2, 3}, (byte[]) back.data));
        assertEquals("bare", ((MenuItem) loaded.get("kb")).title);

        back = RecordSettings.loadEntry("kp");
        assertEquals("page", back.title);
        assertEquals(3, back.size);
        assertFalse(back.enabled);
        assertEquals(2, back.state);
        assertArrayEquals(new byte[]{9, 8, 7}, (byte[]) back.data);
        assertEquals("bare", RecordSettings.loadEntry("kb").title);
        assertNull(RecordSettings.loadEntry("none"));
        assertTrue(RecordSettings.deleteEntryStore());
        assertNull(RecordSettings.loadEntry("kp"));
    }

    @Test
    public void unknownStoresAreDeletedAndKnownOnesKept() throws Exception {
        assertTrue(RecordSettings.writeStoreDefault("stray", new byte[]{1}));
        assertTrue(RecordSettings.saveStoreD(new byte[]{4}, true));
        assertTrue(RecordSettings.saveStoreD(new byte[]{5, 6}, false));
        RecordSettings.deleteUnknownStores();
        assertFalse(Arrays.asList(names()).contains("stray"));
        assertEquals(1, RecordSettings.getRecordCount("D"));
        assertArrayEquals(new byte[]{5, 6}, RecordSettings.loadStoreD());
        assertTrue(RecordSettings.getSizeAvailable("D") > 0);
        assertTrue(RecordSettings.getFreeSpace() > 0);
    }

    private static MenuItem entry(String title, int type, byte[] data) {
        MenuItem item = new MenuItem();
        item.title = title;
        item.url = "u:" + title;
        item.meta = new Object[]{"m:" + title, new Long(42)};
        item.type = (byte) type;
        item.data = data;
        return item;
    }

    private static short[] key(int index) {
        return (short[]) ((Object[]) IconTable.entries[index])[1];
    }

    private static String[] names() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }
}
