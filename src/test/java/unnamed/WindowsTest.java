package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class WindowsTest {
    private MainApp browser;
    private PageNavigator list;

    @Before
    public void start() {
        Host.clearStores();
        Host.start();
        browser = WebClient.browser;
        list = PageNavigator.getInstance();
    }

    private void windows(final int count) {
        Host.serially(new Runnable() {
            public void run() {
                for (int i = 0; i < count; i++) {
                    browser.createScreen((byte) 1);
                }
            }
        });
    }

    /** The screen point of the row of the type for the window (x, y). */
    private int[] row(int type, int window) {
        ItemData rows = list.displayList;
        for (int i = 0; i < rows.table.count; i++) {
            byte[] token = rows.table.tokenAt(i);
            Object data = rows.rowData.elementAt(i);
            // Row data is either the window index itself or an array holding it first.
            Integer index = (Integer) (data instanceof Object[] ? ((Object[]) data)[0] : data);
            if (token[0] == type && index.intValue() == window) {
                // Token positions are relative to the list content. The scroll origin is taken off
                // and 2 is added to land inside the row.
                return new int[]{rows.baseX + BytesUtil.readFirst(token, 1) - rows.originX + 2,
                        list.listTop + BytesUtil.readSecond(token, 1) - rows.originY + 2};
            }
        }
        return null;
    }

    private static void pointer(final int[] from, final int[] to) {
        Host.serially(new Runnable() {
            public void run() {
                WebClient.browser.pointerPressed(from[0], from[1]);
                // Passing the same array for both points makes a tap, with no drag event.
                if (to != from) {
                    WebClient.browser.pointerDragged(to[0], to[1]);
                }
                WebClient.browser.pointerReleased(to[0], to[1]);
            }
        });
    }

    @Test
    public void tappingAWindowsTitleSwitchesToIt() {
        windows(1);
        // The home window is index 0, so the one created window is 1.
        assertEquals(1, browser.activeIndex);
        Host.key(MainApp.WINDOW_LIST_KEY);
        assertTrue(list.active);
        assertNull(row(49, 0));
        int[] home = row(50, 0);
        pointer(home, home);
        assertFalse(list.active);
        assertSame(browser.homeView, browser.currentPage);
    }

    @Test
    public void cellClosesItsWindowAndATapOutsideClosesTheList() {
        windows(1);
        Host.key('#');
        // Tapping the home row first makes window 0 active before the list is reopened.
        pointer(row(50, 0), row(50, 0));
        Host.key('#');
        int[] cell = row(49, 1);
        // With window 0 active, both windows show a type-49 cell.
        assertNotNull(row(49, 0));
        pointer(cell, cell);
        assertEquals(1, browser.screens.size());
        assertFalse(list.active);

        Host.key('#');
        // A point just below contentTop in mid-screen hits no row, so the list closes without
        // closing a window.
        int[] outside = {MainApp.screenWidth / 2, MainApp.contentTop + 1};
        pointer(outside, outside);
        assertFalse(list.active);
        assertEquals(1, browser.screens.size());
        Host.key('#');
        Host.key(-7);
        assertFalse(list.active);
    }

    @Test
    public void dragScrollsTheListWithTheFinger() {
        windows(8);
        Host.key('#');
        final ItemData rows = list.displayList;
        // Eight windows make the list taller than its area, so it can scroll.
        assertTrue(rows.contentHeight > list.listHeight);
        final int[] from = row(50, 8);
        final int before = rows.originY;
        final int[] dragged = new int[1];
        Host.serially(new Runnable() {
            public void run() {
                WebClient.browser.pointerPressed(from[0], from[1]);
                WebClient.browser.pointerDragged(from[0], from[1] + 15);
                // While pressed, the origin follows the finger: 15 pixels down gives before - 15.
                dragged[0] = rows.originY;
                WebClient.browser.pointerDragged(from[0], from[1] - 40);
                WebClient.browser.pointerReleased(from[0], from[1] - 40);
            }
        });
        assertEquals(before - 15, dragged[0]);
        // Dragging 40 above the press point leaves the origin at its start, and the drag selects
        // no window.
        assertEquals(before, rows.originY);
        assertTrue(list.active);
        assertEquals(8, browser.activeIndex);
    }

    @Test
    public void localFilesOpenThroughTheRegistryOrThePlatform() throws Exception {
        File file = File.createTempFile("page", ".html");
        file.deleteOnExit();
        // Under the Registry stub, success depends only on whether the file exists.
        assertTrue(PageNavigator.invokeFile(file.getPath()));
        assertFalse(PageNavigator.invokeFile(file.getPath() + ".missing"));
        assertTrue(PageNavigator.platformOpen(file.getPath()));
    }
}
