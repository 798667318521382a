package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PagesTest {
    private HttpServer server;
    private String site;
    private MainApp browser;

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = ("Page " + path + "\nsecond line").getBytes("UTF-8");
                exchange.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        Host.clearStores();
        Host.start();
        browser = WebClient.browser;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void open(final String title, final String url) {
        Host.serially(new Runnable() {
            public void run() {
                MenuItem first = (MenuItem) BookmarkScreen.bookmarks.elementAt(1);
                first.title = title;
                first.url = url;
            }
        });
        Host.key(Canvas.FIRE);
        loaded();
    }

    private void loaded() {
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return !browser.currentPage.isBusy();
            }
        });
    }

    private String text() {
        ItemData page = browser.currentPage.itemData();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < page.table.count; i++) {
            if (page.table.tokenAt(i)[0] == ItemData.TEXT) {
                text.append(page.rowData.elementAt(i)).append('|');
            }
        }
        return text.toString();
    }

    @Test
    public void bookmarkOpensItsPageInTheWindow() {
        open("Local", site + "/a/index.html");
        assertSame(browser.homeView, browser.currentPage);
        ItemData page = browser.currentPage.itemData();
        assertEquals(site + "/a/index.html", page.getTitle());
        assertEquals("Page /a/index.html|second line|", text());

        browser.loadUrl("b.txt", 0);
        loaded();
        assertEquals("Page /a/b.txt|second line|", text());
        Host.key(-7);
        assertSame(page, browser.currentPage.itemData());
        Host.key(-6);
        assertEquals("ext:bmk", browser.currentPage.itemData().url);
        assertSame(((BaseScreen) browser.currentPage.itemData().screen).leftLabel, browser.currentPage.leftLabel());
    }

    @Test
    public void failingAddressShowsAMessageAndTheWindowStaysUsable() {
        open("Missing", site + "/missing");
        assertNotNull(browser.message);
        assertTrue(browser.currentPage.isOffline());
        assertEquals("ext:bmk", browser.currentPage.itemData().url);
        Host.key(Canvas.DOWN);
        assertEquals(1, browser.homeView.itemData().focusIndex);
        Host.key(Canvas.UP);
        Host.dispatch(6);
        loaded();
        assertEquals(2, browser.screens.size());
        assertNotSame(browser.homeView, browser.currentPage);
        assertNotNull(browser.message);
    }
}
