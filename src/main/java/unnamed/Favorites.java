package unnamed;

import java.util.Enumeration;

/**
 * The links kept in the link store, shown as a page of links in the current window.
 */
public final class Favorites {
    private static Favorites instance;

    /**
     * Synchronized so that two first callers share one instance.
     */
    public static synchronized Favorites getInstance() {
        if (instance == null) {
            instance = new Favorites();
        }
        return instance;
    }

    public void show() {
        ItemData page = ItemData.create();
        page.setUrl("ext:favorites");
        for (Enumeration e = MainApp.entries.elements(); e.hasMoreElements();) {
            MenuItem entry = (MenuItem) e.nextElement();
            // Each entry becomes a link with its title as text, followed by a line break.
            page.beginLink(entry.url, null);
            page.addText(entry.title.toCharArray());
            page.endLink();
            page.newLine();
        }
        // finish lays the page out, so it must come after the last token.
        page.finish();
        MainApp.getInstance().currentPage.showItemData(page);
    }
}
