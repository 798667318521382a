package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    private static void waitForCurrent(final WebClient midlet, final Displayable screen) {
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() == screen;
            }
        });
        assertSame(screen, midlet.display.getCurrent());
    }

    @Test
    public void realStartEndsAtTheLicenceCheck() {
        Host.boot();
        assertTrue(Host.realStartEnded);
    }

    @Test
    public void browserShowsTheBookmarksPageInItsHomeWindow() {
        Host.clearStores();
        WebClient midlet = Host.start();
        MainApp browser = WebClient.browser;
        waitForCurrent(midlet, browser);
        assertEquals(0, midlet.canvas.state);
        assertEquals(1, browser.getSession().getConfig().launchCount);
        assertSame(browser.homeView, browser.currentPage);
        ItemData page = browser.currentPage.itemData();
        assertEquals("ext:bmk", page.url);
        assertEquals(6, page.table.count);
        assertEquals(0, page.focusIndex);

        Image image = Host.paint();
        int[] row = new int[1];
        byte[] second = page.table.tokenAt(1);
        image.getRGB(row, 0, 1, 5, MainApp.contentTop + BytesUtil.readSecond(second, 1) + 1, 1, 1);
        assertEquals(RecordSettings.themeColors[309], row[0] & 0xFFFFFF);

        Host.key(Canvas.DOWN);
        Host.key(Canvas.DOWN);
        assertEquals(2, page.focusIndex);
        Host.key(Canvas.UP);
        assertEquals(1, page.focusIndex);
    }

    @Test
    public void resumeShowsTheBrowserOrTheTextBeingEdited() throws Exception {
        WebClient midlet = Host.start();
        Field firstRun = WebClient.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.setBoolean(midlet, false);
        midlet.pauseApp();
        midlet.startApp();
        waitForCurrent(midlet, WebClient.browser);

        Host.dispatch(21);
        Host.key(Canvas.FIRE);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return WebClient.instance.pendingScreen;
            }
        });
        Displayable editor = midlet.display.getCurrent();
        midlet.pauseApp();
        midlet.startApp();
        waitForCurrent(midlet, editor);
    }
}
