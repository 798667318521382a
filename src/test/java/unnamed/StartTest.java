package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void realStartEndsAtTheLicenceCheck() {
        Host.boot();
        assertNull(WebClient.browser);
    }

    @Test
    public void browserShowsBookmarksInTheHomeWindow() throws Exception {
        WebClient midlet = Host.start();
        MainApp browser = WebClient.browser;
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return WebClient.instance.display.getCurrent() == WebClient.browser;
            }
        });
        assertSame(browser, midlet.display.getCurrent());
        assertEquals(0, midlet.canvas.state);
        assertSame(browser.homeView, browser.currentPage);
        ItemData page = browser.currentPage.itemData();
        assertEquals("ext:bmk", page.url);
        assertEquals(7, BookmarkScreen.bookmarks.size());
        assertEquals(6, page.table.count);
        Image image = Host.paint();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        javax.imageio.ImageIO.write(toBuffered(image), "png", new java.io.File("/tmp/start.png"));
    }

    static java.awt.image.BufferedImage toBuffered(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, w, h, rgb, 0, w);
        return b;
    }
}
