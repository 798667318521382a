package unnamed;

import java.util.Vector;

/**
 * One browser window: the documents it has shown (its history), its soft labels, its menus and
 * its yes/no prompt, and its key and pointer handling. Type 14 is the view of the window list.
 */
public final class MenuHost {
    /** Where a token keeps the index of its row data. */
    public static int dataOffset = 9;
    private final MainApp app;
    private final byte type;
    private final Vector history = new Vector();
    /**
     * -1 while the history is empty; otherwise the index of the page shown, and any later entries
     * are the forward pages.
     */
    private int historyIndex = -1;
    private ItemData doc = ItemData.create();
    private SoftLabel left;
    private SoftLabel right;
    private SoftLabel screenLeft;
    private SoftLabel screenRight;
    public Menu activeMenu;
    public Menu popupMenu;
    public Menu hostMenu;
    public Object content;
    public MenuHost host;
    /** True while a page loads into the window. */
    public boolean busy;
    /** True after a page failed to load, until one loads. */
    public boolean offline;
    private boolean confirming;
    /**
     * Set only while answer replays the held command, so that requestConfirm lets that one call
     * through.
     */
    private boolean confirmed;
    /**
     * The held mode, command and params are sent back through the app unchanged when yes is
     * chosen.
     */
    private byte confirmMode;
    private byte confirmCommand;
    private Object confirmParams;

    public MenuHost(MainApp app, byte type) {
        this.app = app;
        this.type = type;
    }

    public static void addRow(ItemData doc, int type, int flags, int indent, Object data) {
        doc.addRow(type, indent, data);
    }

    // ---- documents ----

    public ItemData itemData() {
        return doc;
    }

    /** Shows the window list's document. */
    public void attach(ItemData list) {
        doc = list;
    }

    /** Shows a document as the newest page of the window's history. */
    public void showItemData(ItemData page) {
        // Forward pages are dropped before the new page is added. Example: a history of 4 at index
        // 1 keeps 2 entries, and the new page becomes index 2.
        while (history.size() > historyIndex + 1) {
            history.removeElementAt(history.size() - 1);
        }
        history.addElement(page);
        historyIndex++;
        show(page);
    }

    /** A page of the browser's own screen keeps that screen's soft labels; others get home and back. */
    private void show(ItemData page) {
        // When leaving a screen page for a plain page, the screen's labels are kept so they can be
        // given back later.
        if (page.screen == null && doc.screen != null) {
            screenLeft = left;
            screenRight = right;
        }
        if (page.screen == null) {
            left = app.homeLabel;
            right = app.backLabel;
        } else if (doc.screen == null && screenLeft != null) {
            left = screenLeft;
            right = screenRight;
        }
        doc = page;
        // The height runs from the content top down to the soft key bar, which starts at
        // contentBounds[0].
        page.setBounds(MainApp.contentTop, MainApp.screenWidth, MainApp.contentBounds[0] - MainApp.contentTop);
        page.layout();
        repaint();
    }

    /** The history index one step in the direction, or -1. */
    public int findAttachment(int direction) {
        // Example: at index 0, direction -1 gives -1, so go leaves the page as it is.
        int index = historyIndex + direction;
        return index >= 0 && index < history.size() ? index : -1;
    }

    /** Shows the page one step back (-1) or forward (1) in the history. */
    public void go(int direction) {
        int index = findAttachment(direction);
        if (index >= 0) {
            historyIndex = index;
            show((ItemData) history.elementAt(index));
        }
    }

    public void close() {
        app.closeScreen(app.screens.indexOf(this));
    }

    /** Clears the window list's view. */
    public void reset() {
        doc = ItemData.create();
    }

    // ---- state ----

    public boolean isBusy() {
        return busy;
    }

    public boolean isIdle(boolean ignorePrompt) {
        // A pending prompt makes the window not idle, unless the caller asks for the prompt to be
        // ignored.
        return !busy && (ignorePrompt || !confirming);
    }

    public boolean isOffline() {
        return offline;
    }

    /** Something can be attached while a text field has the focus. */
    public boolean canAttach() {
        // The token is null when nothing has the focus; its first byte is the entry kind.
        byte[] token = ItemData.getToken(doc.focusTable, doc.focusIndex);
        return !busy && token != null && token[0] == ItemData.FIELD;
    }

    public boolean hasSelection() {
        return doc.focusIndex >= 0;
    }

    public void selectFirst() {
        doc.activate(true, -1);
    }

    /** Focuses entry number index. */
    public void select(int index) {
        if (doc.isSelectable(doc.table, index)) {
            doc.focus(doc.table, index, 0);
        }
    }

    /** Focuses entry number index and acts on it; result[0] is 1 when it was acted on. */
    public void open(int index, int[] result) {
        select(index);
        // select leaves the focus alone when the entry can't be selected, so the entry is acted on
        // only when the focus really moved to it.
        if (doc.focusIndex == index) {
            // Key 8 goes through handleKey, so an open prompt, the list view or an open menu still
            // gets the key first.
            handleKey(8, 0, null);
            result[0] = 1;
        }
    }

    // ---- soft labels, menus and the prompt ----

    public SoftLabel leftLabel() {
        return left;
    }

    public SoftLabel rightLabel() {
        return right;
    }

    public void setSoftLabels(SoftLabel left, SoftLabel right) {
        this.left = left;
        this.right = right;
        repaint();
    }

    public void setCommands(SoftLabel left, SoftLabel right) {
        setSoftLabels(left, right);
    }

    public void showContextMenu(ItemData page, int x, int y, Menu menu) {
        activeMenu = menu;
        menu.cursorX = x;
        menu.cursorY = y;
        menu.show(this);
    }

    /** The open menu: the window's own, else its screen's. */
    public Menu openMenu() {
        // State 1 marks a menu as open.
        if (activeMenu != null && activeMenu.state == 1) {
            return activeMenu;
        }
        Menu menu = doc.screen == null ? null : doc.screen.menu;
        return menu != null && menu.state == 1 ? menu : null;
    }

    /**
     * Asks yes or no first and returns true. When yes is chosen, the same command is dispatched
     * again and this returns false, so that the command runs.
     */
    public boolean requestConfirm(byte mode, byte command, Object params) {
        // This is the replay from answer: the flag is cleared and this one call is let through to
        // run.
        if (confirmed) {
            confirmed = false;
            return false;
        }
        confirming = true;
        confirmMode = mode;
        confirmCommand = command;
        confirmParams = params;
        repaint();
        return true;
    }

    public boolean isConfirming() {
        return confirming;
    }

    private void answer(boolean yes) {
        // The prompt closes before the replay, so the replayed command is not held again.
        confirming = false;
        if (yes) {
            confirmed = true;
            app.dispatch(confirmMode, confirmCommand, confirmParams);
            // Cleared here as well, in case the replayed command never calls requestConfirm.
            confirmed = false;
        }
        repaint();
    }

    /** The back label goes back in the history, the home label to the bookmarks page. */
    public void handleCommand(SoftLabel command) {
        if (command == app.backLabel) {
            go(-1);
        } else if (command == app.homeLabel) {
            app.openUrl("ext:bmk", 0, 0, this);
        }
    }

    public void repaint() {
        app.dirtyFlags |= 0x3E;
        app.refresh();
    }

    // ---- input ----

    /** A key for the window: the prompt, the list view, the open menu, the screen, the page. */
    public void handleKey(int keyCode, int action, ItemData page) {
        // While the prompt is open, -6 means yes and -7 means no. Every other key is swallowed.
        if (confirming) {
            if (keyCode == -6 || keyCode == -7) {
                answer(keyCode == -6);
            }
        } else if (type == 14) {
            if (keyCode == -6 || keyCode == -7) {
                PageNavigator.getInstance().release();
            }
        } else if (activeMenu != null && activeMenu.state == 1) {
            activeMenu.handleKey(keyCode);
        } else if (doc.screen instanceof BookmarkScreen) {
            ((BookmarkScreen) doc.screen).handleKey(keyCode, new int[1]);
        } else {
            onKey(keyCode, null);
        }
    }

    /** The page's own keys: focus up and down, fire on the focused entry, soft keys. */
    public void onKey(int keyCode, int[] params) {
        switch (keyCode) {
            case 1:
            case 6:
                // Keys 1 and 6 are up and down. When the focus can't move, the page scrolls one
                // font line plus 2 pixels instead.
                if (!doc.moveFocus(keyCode == 1 ? -1 : 1)) {
                    doc.scroll(0, (keyCode == 1 ? -1 : 1) * (doc.font.getHeight() + 2));
                }
                break;
            case 8:
                fire(doc.focusIndex);
                break;
            case -6:
                handleCommand(left);
                break;
            case -7:
                handleCommand(right);
                break;
        }
        // A repaint follows every key, handled or not.
        repaint();
    }

    /** Acts on an entry: opens a link, edits a field, chooses an option. */
    private void fire(int index) {
        byte[] token = ItemData.getToken(doc.table, index);
        if (token == null) {
            return;
        }
        // The row data is found through the index kept in the token, not through the table
        // position.
        Object data = doc.rowData.elementAt(ItemData.dataIndex(token));
        switch (token[0]) {
            case ItemData.LINK:
                app.openUrl(((String[]) data)[0], 0, 0, this);
                break;
            case ItemData.FIELD:
                app.editField((String[]) data);
                break;
            case ItemData.SELECT:
            case ItemData.RADIO:
                doc.choose(index);
                break;
            // Window-list rows: 49 closes the window numbered by the row data, and 50 shows the
            // window in data[0]. Both then call release on the navigator.
            case 49:
                app.closeScreen(((Integer) data).intValue());
                PageNavigator.getInstance().release();
                break;
            case 50:
                app.showScreen(((Integer) ((Object[]) data)[0]).intValue());
                PageNavigator.getInstance().release();
                break;
        }
    }

    /** A pointer event on the screen: the soft key bar, else the page. */
    public void handlePointer(int x, int y, byte action) {
        // Points at or below contentBounds[0] belong to the soft key bar. A release on its left
        // half is the left soft key; anywhere else it is the right one.
        if (y >= MainApp.contentBounds[0]) {
            if (action == 2) {
                handleKey(x < MainApp.screenWidth / 2 ? -6 : -7, 0, null);
            }
        } else if (!confirming) {
            // Screen coordinates become document coordinates: subtract the page's screen position,
            // then add its scroll origin.
            handleTouch(x - doc.baseX + doc.originX, y - doc.getTop() + doc.originY, action, doc);
        }
    }

    /** A touch at a document point: a press focuses the entry, a release on it acts. */
    public void handleTouch(int x, int y, int action, ItemData page) {
        // Action 0 is a press and action 2 is a release; other actions only repaint.
        if (action == 0) {
            int index = page.touch(x, y);
            if (page.isSelectable(page.table, index)) {
                page.focus(page.table, index, 0);
            }
        } else if (action == 2) {
            // The payload is taken before touch runs again. The release acts only when the payload
            // is the same object afterwards.
            byte[] pressed = page.getPayload();
            int index = page.touch(x, y);
            if (index >= 0 && page.getPayload() == pressed && page.isSelectable(page.table, index)) {
                // The list view fires the row directly, because handleKey would send its key 8
                // nowhere there.
                if (type == 14) {
                    fire(index);
                } else {
                    handleKey(8, 0, null);
                }
            }
        }
        repaint();
    }
}
