package unnamed;

import static org.junit.Assert.*;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class BookmarksTest {
    /**
     * Every test begins from empty stores and a fresh start, so the counts below are those of a
     * first launch.
     */
    @Before
    public void firstLaunch() {
        Host.clearStores();
        Host.start();
    }

    private static ItemData page() {
        return WebClient.browser.currentPage.itemData();
    }

    private static MenuItem bookmark(String title) {
        // Element 0 is never searched.
        for (int i = 1; i < BookmarkScreen.bookmarks.size(); i++) {
            MenuItem item = (MenuItem) BookmarkScreen.bookmarks.elementAt(i);
            if (title.equals(item.title)) {
                return item;
            }
        }
        return null;
    }

    /** Moves the focus to the row of the bookmark. */
    private static void focus(String title) {
        ItemData page = page();
        // Each row is focused in turn until the screen reports the wanted bookmark as selected.
        for (int i = 0; i < page.table.count; i++) {
            page.focus(page.table, i, 0);
            if (((BookmarkScreen) page.screen).getSelectedItem() == bookmark(title)) {
                return;
            }
        }
        fail(title + " not listed");
    }

    /** Fills the add form that shows with the name (and address) and submits it. */
    private static void submit(String name, String url) {
        // FIRE edits the name field. DOWN and FIRE edit the address field, and -6 submits the
        // form.
        Host.key(Canvas.FIRE);
        Host.type(name);
        if (url != null) {
            Host.key(Canvas.DOWN);
            Host.key(Canvas.FIRE);
            Host.type(url);
        }
        Host.key(-6);
    }

    private static MenuItem add(String title, String url, int parentId, int flags) {
        MenuItem item = new MenuItem();
        item.title = title;
        item.url = url;
        // Ids of 100 plus the list size keep the items added in one test distinct.
        item.id = (short) (100 + BookmarkScreen.bookmarks.size());
        item.parentId = (short) parentId;
        item.flags = (byte) flags;
        BookmarkScreen.bookmarks.addElement(item);
        return item;
    }

    private static void reload() {
        // The list is written to the store and the root reopened, so the screen lists the new
        // items.
        BookmarkScreen.writeBookmarks(BookmarkScreen.bookmarks, 200);
        ((BookmarkScreen) page().screen).goToRoot();
    }

    @Test
    public void bookmarkAddedByTheFormIsKeptAcrossARestart() {
        Host.key(-6);
        Host.key('5');
        Host.key('1');
        assertEquals("ext:bmk-add-bookmark", page().url);
        submit("Local", "http://127.0.0.1/");
        assertEquals("ext:bmk", page().url);
        // Seven rows once the new bookmark is added; the same count must come back after the
        // restart.
        assertEquals(7, page().table.count);
        Host.start();
        MenuItem kept = bookmark("Local");
        assertEquals("http://127.0.0.1/", kept.url);
        assertEquals(7, page().table.count);
    }

    @Test
    public void emptyNameIsRefusedAndADuplicateReplacedAfterYes() {
        Host.dispatch(21);
        // Submitting an empty name leaves a message up, keeps the form open and adds nothing.
        Host.key(-6);
        assertNotNull(WebClient.browser.message);
        assertEquals("ext:bmk-add-bookmark", page().url);
        assertEquals(7, BookmarkScreen.bookmarks.size());

        Host.dispatch(21);
        submit("Mod Team", "http://127.0.0.1/mod");
        // A name that is already stored asks first. The old address stays until -6 answers yes.
        assertTrue(WebClient.browser.currentPage.isConfirming());
        assertEquals("www.modteam.example", bookmark("Mod Team").url);
        Host.key(-6);
        assertEquals("http://127.0.0.1/mod", bookmark("Mod Team").url);
        assertEquals(7, BookmarkScreen.bookmarks.size());
    }

    @Test
    public void folderTakesABookmarkAndIsDeletedWithItAfterYes() {
        Host.dispatch(22);
        submit("Folder", null);
        MenuItem folder = bookmark("Folder");
        // Folders carry flags 5, the same value the tests use when they add folders themselves.
        assertEquals(5, folder.flags);
        focus("Mod Team");
        Host.dispatch(15);
        assertEquals("ext:bmk-list-catalog", page().url);
        Host.key(Canvas.DOWN);
        Host.key(Canvas.FIRE);
        Host.key(-6);
        assertEquals(folder.id, bookmark("Mod Team").parentId);
        assertEquals(folder.id, ((BookmarkScreen) page().screen).currentFolder);

        // Firing row 0 leaves the folder, so that Folder is listed again.
        page().focus(page().table, 0, 0);
        Host.key(Canvas.FIRE);
        focus("Folder");
        // -8 asks to delete and -7 answers no, so the folder stays. The second -8 followed by -6
        // deletes it together with its bookmark.
        Host.key(-8);
        Host.key(-7);
        assertNotNull(bookmark("Folder"));
        Host.key(-8);
        Host.key(-6);
        assertNull(bookmark("Folder"));
        assertNull(bookmark("Mod Team"));
        assertEquals(6, BookmarkScreen.bookmarks.size());
    }

    @Test
    public void movingOntoASameTitledEntryKeepsOnlyOneAcrossARestart() {
        Host.serially(new Runnable() {
            public void run() {
                // One Twin sits at the root and one in G. Moving the root one into G keeps one
                // Twin, with the moved entry's address.
                add("Twin", "http://127.0.0.1/new", -1, 4);
                add("Twin", "http://127.0.0.1/old", add("G", "", -1, 5).id, 4);
                reload();
            }
        });
        focus("Twin");
        Host.dispatch(15);
        Host.key(Canvas.DOWN);
        Host.key(Canvas.FIRE);
        Host.key(-6);
        Host.key(-6);
        Host.start();
        MenuItem kept = bookmark("Twin");
        assertEquals("http://127.0.0.1/new", kept.url);
        assertEquals(bookmark("G").id, kept.parentId);
        assertEquals(9, BookmarkScreen.bookmarks.size());
    }

    @Test
    public void viewSourceAndDeleteWithNoBookmarkFocusedDoNothing() {
        Host.dispatch(22);
        submit("Empty", null);
        focus("Empty");
        Host.key(Canvas.FIRE);
        // Command 9 and the delete do nothing while no bookmark has the focus, so the screen and
        // bookmark counts stay the same.
        Host.dispatch(9);
        assertEquals(1, WebClient.browser.screens.size());
        Host.dispatch(4);
        Host.key(-6);
        Host.dispatch(12);
        Host.dispatch(9);
        assertEquals(1, WebClient.browser.screens.size());
        assertEquals(1, BookmarkScreen.bookmarks.size());
    }

    @Test
    public void moveListLeavesOutTheFolderAndItsSubfolders() {
        Host.serially(new Runnable() {
            public void run() {
                MenuItem a = add("A", "", -1, 5);
                add("B", "", a.id, 5);
                add("C", "", -1, 5);
                reload();
            }
        });
        focus("A");
        Host.dispatch(15);
        ItemData list = page();
        Vector targets = new Vector();
        for (int i = 0; i < list.table.count; i++) {
            // Only RADIO rows are move targets. A itself and its subfolder B are left out, so the
            // root (-1) and C remain.
            if (list.table.tokenAt(i)[0] == ItemData.RADIO) {
                targets.addElement(((Object[]) list.rowData.elementAt(i))[1]);
            }
        }
        assertEquals(2, targets.size());
        assertEquals("-1", targets.elementAt(0));
        assertEquals(String.valueOf(bookmark("C").id), targets.elementAt(1));
    }

    @Test
    public void reorderSkipsOtherFoldersAndSystemItems() {
        Vector all = BookmarkScreen.bookmarks;
        Host.serially(new Runnable() {
            public void run() {
                // Keeps only element 0, so the indexes below count from a known start.
                BookmarkScreen.bookmarks.setSize(1);
                add("a", "http://a/", -1, 4);
                add("x", "http://x/", add("F", "", -1, 5).id, 4);
                // Flags 12 mark an item that reorder and delete must leave in place.
                add("sys", "http://s/", -1, 12);
                add("b", "http://b/", -1, 4);
                reload();
            }
        });
        MenuItem a = bookmark("a");
        MenuItem folder = bookmark("F");
        MenuItem b = bookmark("b");
        focus("F");
        // Moving F past b must not shift x, which is inside F, or sys.
        Host.dispatch(14);
        assertTrue(all.indexOf(folder) > all.indexOf(b));
        assertEquals(3, all.indexOf(bookmark("x")));
        assertEquals(4, all.indexOf(bookmark("sys")));
        focus("a");
        Host.dispatch(3);
        assertEquals(all.size() - 1, all.indexOf(a));
        // Deleting everything leaves element 0 and the system item.
        Host.dispatch(4);
        Host.key(-6);
        assertEquals(2, all.size());
        assertEquals("sys", ((MenuItem) all.elementAt(1)).title);
    }

    @Test
    public void importOfAnExportGivesTheSameBookmarks() throws Exception {
        Host.serially(new Runnable() {
            public void run() {
                // The bars in the title and address test escaping. On import the title gets a
                // fullwidth bar and the address gets %7C.
                add("In|side", "http://h/a|b", add("Sub", "", -1, 5).id, 20);
                reload();
            }
        });
        String[] exported = BookmarkScreen.exportBookmarks();
        assertEquals(1, exported.length);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(bytes);
        deflater.write(exported[0].getBytes("UTF-8"));
        deflater.close();
        byte[] data = bytes.toByteArray();
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // & 0xFF keeps each char from 0 to 255. Example: byte -1 gives 255, not 65535.
            chars[i] = (char) (data[i] & 0xFF);
        }
        BookmarkScreen.decodeInto(new String(chars));
        assertTrue(BookmarkScreen.finishImport());
        assertEquals(9, BookmarkScreen.bookmarks.size());
        assertEquals("http://h/a%7Cb", bookmark("In｜side").url);
        assertEquals(bookmark("Sub").id, bookmark("In｜side").parentId);
        assertEquals(20, bookmark("In｜side").flags);
        // Exporting again gives the same text, apart from the escaped bar.
        assertEquals(exported[0].replace("a|b", "a%7Cb"), BookmarkScreen.exportBookmarks()[0]);
    }
}
