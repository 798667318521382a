package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenusTest {
    private MainApp browser;
    private MenuHost home;

    @Before
    public void start() {
        Host.clearStores();
        Host.start();
        browser = WebClient.browser;
        home = browser.homeView;
    }

    @After
    public void popupStyle() {
        RecordSettings.menuLayout = 0;
    }

    private BookmarkScreen screen() {
        return (BookmarkScreen) home.itemData().screen;
    }

    private static String title(int index) {
        return ((MenuItem) BookmarkScreen.bookmarks.elementAt(index)).title;
    }

    /** A menu of the window with count plain items, shown as its context menu. */
    private Menu open(final int count) {
        final Menu menu = new Menu(count, -120, browser, (byte) 0);
        for (int i = 0; i < count; i++) {
            menu.addItem("", 60 + i, (byte) (60 + i), null);
        }
        Host.serially(new Runnable() {
            public void run() {
                home.showContextMenu(home.itemData(), -1, -1, menu);
            }
        });
        Host.paint();
        return menu;
    }

    private static void tap(final MenuItem item) {
        Host.serially(new Runnable() {
            public void run() {
                WebClient.browser.pointerPressed(item.x + 2, item.y + 2);
                WebClient.browser.pointerReleased(item.x + 2, item.y + 2);
            }
        });
    }

    private static MenuItem selected(Menu menu) {
        try {
            java.lang.reflect.Field field = Menu.class.getDeclaredField("selected");
            field.setAccessible(true);
            return (MenuItem) field.get(menu);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** The item's x and y, read on the event thread, which lays them out when it paints. */
    private static int[] position(final MenuItem item) {
        final int[] position = new int[2];
        Host.serially(new Runnable() {
            public void run() {
                position[0] = item.x;
                position[1] = item.y;
            }
        });
        return position;
    }

    private static MenuItem item(Menu menu, int command) {
        for (MenuItem item = selected(menu).parent.firstChild;; item = item.next) {
            if (item.command == command) {
                return item;
            }
        }
    }

    @Test
    public void optionsMenuMovesABookmarkDown() {
        String first = title(1);
        Host.key(-6);
        Menu menu = screen().menu;
        assertEquals(1, menu.state);
        assertSame(browser.backLabel, home.rightLabel());
        Host.key(Canvas.DOWN);
        Host.key(Canvas.DOWN);
        assertEquals(14, selected(menu).command);
        Host.key(Canvas.FIRE);
        assertEquals(0, menu.state);
        assertSame(screen().leftLabel, home.leftLabel());
        assertEquals(first, title(2));
    }

    @Test
    public void pointerSkipsDisabledItemsAndATapOutsideCloses() {
        Host.key(-6);
        Menu menu = screen().menu;
        Host.paint();
        tap(item(menu, 13));
        assertEquals(1, menu.state);
        assertEquals(11, selected(menu).command);
        tap(item(menu, 7));
        assertEquals(1, menu.state);
        Host.serially(new Runnable() {
            public void run() {
                WebClient.browser.pointerReleased(MainApp.screenWidth - 2, MainApp.contentTop + 2);
            }
        });
        assertEquals(0, menu.state);
    }

    @Test
    public void digitsPickItemsAndBackLeavesALevelThenTheMenu() {
        Host.key(-6);
        Menu menu = screen().menu;
        Host.key('7');
        assertEquals(11, selected(menu).command);
        Host.key('5');
        assertEquals(21, selected(menu).command);
        Host.key(Canvas.LEFT);
        assertEquals(0, selected(menu).command);
        assertEquals(1, menu.state);
        Host.key(-7);
        assertEquals(0, menu.state);
        Host.key(-6);
        Host.key(Canvas.LEFT);
        assertEquals(0, menu.state);
    }

    @Test
    public void gridStyleMovesByColumn() {
        RecordSettings.menuLayout = 1;
        Menu menu = open(8);
        int[] first = position(selected(menu));
        Host.key(Canvas.DOWN);
        int[] now = position(selected(menu));
        assertEquals(first[0], now[0]);
        assertTrue(now[1] > first[1]);
        MenuItem below = selected(menu);
        Host.key(Canvas.RIGHT);
        assertSame(below.next, selected(menu));
        Host.key(Canvas.FIRE);
        assertEquals(0, menu.state);
    }

    @Test
    public void longLevelScrollsByItsMarkers() {
        Menu menu = open(20);
        final MenuItem first = selected(menu);
        assertEquals(1, first.parent.type);
        Host.serially(new Runnable() {
            public void run() {
                MenuItem last = first;
                while (last.next.x >= 0) {
                    last = last.next;
                }
                WebClient.browser.pointerReleased(last.x + 4, last.y + last.height + 1);
            }
        });
        assertSame(first.next, selected(menu));
        assertEquals(1, menu.state);
    }
}
