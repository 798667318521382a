package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser's main canvas: its windows, the layout of the screen, the painting of the current
 * window with its menu, prompt and the window list, and the routing of keys and the pointer.
 */
public final class MainApp extends Canvas implements CommandListener {
    /** The key that opens the window list. */
    public static final int WINDOW_LIST_KEY = '#';
    /** The platform the browser is made for. */
    public static String platformId = "j2me";
    public static final String defaultHelpUrl = "ext:help";
    /** Help is not shown at the start. */
    public static int helpMode = 0;
    public static String primaryText = "";
    public static String secondaryText = "";
    public static String extraText = "";
    public static String inputText = "";
    public static String statusText = "";
    /** The search addresses to choose from. */
    public static Object[] choices = {WebClient.searchUrl};
    public static int themeColor;
    /** The stored entries (store "G"), the link store. */
    public static Hashtable entries = new Hashtable();
    /** The pages loaded this session, by address. */
    public static Hashtable pageCache = new Hashtable();
    private static final Hashtable images = new Hashtable();
    public static int screenWidth = 176;
    public static int screenHeight = 176;
    public static int availWidth = 176;
    public static int contentTop;
    public static int marginLeft = 2;
    public static int fontId;
    /** [0] the top and [1] the bottom of the soft key bar. */
    public static int[] contentBounds = {176, 176};
    /** [1] the top of the content. */
    public static int[] marginBounds = {0, 0};
    public static boolean mirrored = false;
    private static MainApp instance;

    public final WebClient midlet;
    public Vector screens = new Vector();
    public int activeIndex = -1;
    public MenuHost currentPage;
    public MenuHost homeView;
    public int dirtyFlags;
    public int inputState;
    public MenuItem backButton = new MenuItem();
    public SoftLabel backLabel = new SoftLabel(Messages.get(8), (short) -1);
    public SoftLabel homeLabel = new SoftLabel(Messages.get(6), (short) -1);
    /** The message shown over the page until the next key. */
    public String message;
    private final SessionState session = new SessionState();
    private BookmarkScreen bookmarkScreen;
    private TextBox editor;
    private String[] editing;

    public MainApp(WebClient midlet) {
        this.midlet = midlet;
        instance = this;
    }

    public static MainApp getInstance() {
        return instance;
    }

    public SessionState getSession() {
        return session;
    }

    // ---- start and exit ----

    public static void setScreenSize(int width, int height) {
        // The title bar and the soft key bar are each one default font line plus 4 pixels. With a
        // 14-pixel font on a 176x208 screen, contentTop is 18 and the soft key bar runs from 190
        // to 208.
        int bar = Font.getDefaultFont().getHeight() + 4;
        screenWidth = availWidth = width;
        screenHeight = height;
        contentTop = marginBounds[1] = bar;
        contentBounds[0] = height - bar;
        contentBounds[1] = height;
    }

    public static boolean isWide() {
        return screenWidth > screenHeight;
    }

    /**
     * Loads what the last session kept: unknown stores are deleted, then the settings (defaults
     * when there are none), the theme, the stored entries and the bookmarks (the defaults when
     * none are stored). Returns the record count of the named store, negative when the record
     * stores cannot be used.
     */
    public int loadStore(String name, int themeCount) {
        RecordSettings.deleteUnknownStores();
        if (!RecordSettings.readSettings()) {
            RecordSettings.resetSettings();
        }
        // The stored theme is clamped to the last available one, so a stored 7 with 5 themes
        // becomes 4.
        RecordSettings.themeIndex = (byte) RecordSettings.applyTheme(Math.min(RecordSettings.themeIndex, themeCount - 1));
        RecordSettings.loadEntries(entries);
        BookmarkScreen.loadBookmarks();
        // When no bookmarks are stored, the defaults are written and then read back in.
        if (BookmarkScreen.bookmarks.size() == 0) {
            BookmarkScreen.writeBookmarks(BookmarkScreen.bookmarks,
                    BookmarkScreen.loadDefaults(BookmarkScreen.bookmarks, (short) 1));
            BookmarkScreen.loadBookmarks();
        }
        return RecordSettings.getRecordCount(name);
    }

    /** Opens the home window with the bookmarks page. */
    public void start() {
        homeView = createScreen((byte) 1);
        bookmarkScreen = new BookmarkScreen(this, homeView, 4);
        bookmarkScreen.showRootFolder(bookmarkScreen.itemData);
        homeView.showItemData(bookmarkScreen.itemData);
    }

    /** Full-screen mode follows the help flag. */
    public void startup(boolean help, boolean restored) {
        setFullScreenMode(help);
    }

    /** The start is over: the browser takes the screen from the start canvas. */
    public void finish() {
        if (midlet.canvas != null) {
            midlet.canvas.setMode(0);
        }
        midlet.display.setCurrent(this);
        repaint();
    }

    /** Saves the settings and the stored entries. */
    public void shutdown() {
        RecordSettings.saveSettings();
        RecordSettings.saveEntries(entries);
    }

    /** Deletes temporary stores until the bytes are free. */
    public void freeStorage(int bytes) {
        String[] temporary = {"TMP", "GD", "NAV"};
        // Stores are deleted in the order TMP, GD, NAV, stopping as soon as enough space is free.
        // Space can still be short after all three are gone.
        for (int i = 0; i < temporary.length && RecordSettings.getFreeSpace() < bytes; i++) {
            RecordSettings.deleteStore(temporary[i]);
        }
    }

    // ---- windows ----

    public MenuHost createScreen(byte type) {
        MenuHost screen = new MenuHost(this, type);
        screen.setSoftLabels(homeLabel, backLabel);
        screens.addElement(screen);
        showScreen(screens.size() - 1);
        return screen;
    }

    public void showScreen(int index) {
        // Out-of-range indexes, including the -1 that indexOf returns for an unknown window, are
        // ignored.
        if (index >= 0 && index < screens.size()) {
            activeIndex = index;
            currentPage = (MenuHost) screens.elementAt(index);
            dirtyFlags |= 0x3E;
            refresh();
        }
    }

    /** Closes a window; the last one stays. */
    public void closeScreen(int index) {
        // The only remaining window can never be closed.
        if (index < 0 || index >= screens.size() || screens.size() == 1) {
            return;
        }
        screens.removeElementAt(index);
        // The active index moves down when a window before it was removed, or when it pointed at
        // the old last slot. With four windows and 3 active, closing 1 leaves 2 active. With three
        // windows and 2 active, closing 2 leaves 1 active.
        showScreen(activeIndex > index || activeIndex == screens.size() ? activeIndex - 1 : activeIndex);
    }

    /** A new window may be opened while there are fewer than nine. */
    public static boolean canOpen() {
        // Nine windows at most.
        return instance.screens.size() < 9;
    }

    /** No page is loading in the current window. */
    public static boolean isReady() {
        // This is false before any MainApp exists.
        return instance != null && !instance.currentPage.isBusy();
    }

    public static boolean isTargetSupported(String target) {
        return target != null && (target.startsWith("http://") || target.startsWith("https://"));
    }

    /** 11 shows the next page of the window's history, 12 the previous one. */
    public void showPage(byte page) {
        // Only 11 and 12 move through the history; other values do nothing.
        if (page == 11 || page == 12) {
            currentPage.go(page == 11 ? 1 : -1);
        }
    }

    public void notifyBookmarksChanged(boolean changed) {
        if (changed && bookmarkScreen != null) {
            bookmarkScreen.goToRoot();
        }
    }

    // ---- commands ----

    public void dispatch(byte mode, byte command, Object params) {
        BaseScreen screen = currentPage.itemData().screen;
        // Commands of mode -120 reach only bookmark screens; others are dropped.
        if (mode == -120 && screen instanceof BookmarkScreen) {
            ((BookmarkScreen) screen).dispatchAction(command, params);
        }
    }

    /** Commands 11 and 12 of the main menu: forward and back. */
    public void execute(byte command) {
        showPage(command);
    }

    public MainApp getLinkStore() {
        return this;
    }

    /** Keeps a link in the stored entries. */
    public void add(String title, String url, Object data, int type) {
        MenuItem entry = new MenuItem();
        entry.title = title;
        entry.url = url;
        entry.data = data;
        entry.type = (byte) type;
        // Meta holds an empty string and the time of adding in milliseconds.
        entry.meta = new Object[]{"", new Long(System.currentTimeMillis())};
        // Entries are keyed by address, so adding the same address replaces the earlier entry. The
        // whole store is then saved again.
        entries.put(url, entry);
        RecordSettings.saveEntries(entries);
    }

    public void showMessage(String text) {
        message = text;
        dirtyFlags |= 0x3E;
        refresh();
    }

    public void showHint(String text) {
        showMessage(text);
    }

    // ---- pages ----

    /** "u:" commands return to the bookmarks page; other addresses load in the current window. */
    public void navigate(String address) {
        if (address.startsWith("u:")) {
            openUrl("ext:bmk", 0, 0, homeView);
        } else {
            loadUrl(address, 0);
        }
    }

    public void loadUrl(String url, int type) {
        openUrl(url, 0, type, currentPage);
    }

    /** Shows the raw response in a new window. */
    public void showSource(String url) {
        openUrl(url, 1, 0, createScreen((byte) 1));
    }

    /**
     * Opens an address in the window: the browser's own pages ("ext:"), else the page fetched
     * over HTTP in the background, with the address as its title and the response as its text.
     */
    public void openUrl(String url, int direct, int type, final MenuHost target) {
        showScreen(screens.indexOf(target));
        if (url.startsWith("ext:")) {
            openInternal(url, target);
            return;
        }
        String base = target.itemData().url;
        final String address = url.indexOf("://") > 0 ? url
                : base != null && base.startsWith("http") ? Url.resolve(base, url) : "http://" + url;
        // Busy is set before the thread starts so that isReady is false until load clears it in
        // its finally block.
        target.busy = true;
        new Thread() {
            public void run() {
                load(address, target);
            }
        }.start();
    }

    private void openInternal(String url, MenuHost target) {
        if (url.equals("ext:bmk")) {
            showScreen(screens.indexOf(homeView));
            // The bookmarks page is shown again only when the home window shows some other page.
            if (homeView.itemData() != bookmarkScreen.itemData) {
                homeView.showItemData(bookmarkScreen.itemData);
            }
            return;
        }
        if (url.startsWith("ext:use_theme:")) {
            // 14 is the length of "ext:use_theme:". The index after it is passed to applyTheme,
            // and the theme that applyTheme returns is kept.
            RecordSettings.themeIndex = (byte) RecordSettings.applyTheme(FontUtil.toInt(url.substring(14)));
        } else if (url.startsWith("ext:delete_theme:")) {
            // 17 is the length of "ext:delete_theme:".
            RecordSettings.deleteTheme(FontUtil.toInt(url.substring(17)));
        } else if (!url.equals("ext:themes")) {
            return;
        }
        RecordSettings.backUrl = "ext:bmk";
        ItemData page = RecordSettings.buildManagerPage();
        page.url = "ext:themes";
        // When the rebuilt manager page is the one already shown, a repaint is enough.
        if (target.itemData() == page) {
            target.repaint();
        } else {
            target.showItemData(page);
        }
    }

    private void load(String address, MenuHost target) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(address);
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                // Any status other than 200 goes to the catch block, so the window is marked
                // offline and the address with the status is shown.
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            InputStream in = connection.openInputStream();
            byte[] raw = FontUtil.readFully(in, -1, 1024);
            in.close();
            ItemData page = ItemData.create();
            page.setUrl(address);
            page.setTitle(address);
            page.raw = raw;
            String[] lines = FontUtil.split(FontUtil.bytesToString(raw), "\n");
            for (int i = 0; i < lines.length; i++) {
                page.addText(lines[i].toCharArray());
                page.newLine();
            }
            page.setReady(true);
            // Pages are cached by the absolute address, so different spellings of one page resolve
            // to a single key.
            pageCache.put(address, page);
            target.offline = false;
            target.showItemData(page);
        } catch (Exception e) {
            target.offline = true;
            // String.valueOf is used so that an exception without a message still shows as the
            // text "null".
            showMessage(FontUtil.concat(address, " ", String.valueOf(e.getMessage())));
        } finally {
            target.busy = false;
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // ---- text fields ----

    /** Edits a form field ({name, value}) in a text box. */
    public void editField(String[] field) {
        editing = field;
        // MIDP refuses a text box whose initial text is longer than its maximum size, so the value
        // must be at most 1024 characters.
        editor = new TextBox(Messages.get(25), field[1], 1024, TextField.ANY);
        editor.addCommand(new Command(Messages.get(26), Command.OK, 1));
        editor.addCommand(new Command(Messages.get(8), Command.CANCEL, 1));
        editor.setCommandListener(this);
        // The flag stays set while the text box covers the canvas.
        midlet.pendingScreen = true;
        midlet.display.setCurrent(editor);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Any command other than OK leaves the field's value as it was. In either case the canvas
        // comes back.
        if (command.getCommandType() == Command.OK) {
            editing[1] = editor.getString();
        }
        midlet.pendingScreen = false;
        midlet.display.setCurrent(this);
        currentPage.repaint();
    }

    // ---- images ----

    public static void cacheImage(String key, Image image) {
        // Hashtable takes no null values, so a null image removes the key instead.
        if (image == null) {
            images.remove(key);
        } else {
            images.put(key, image);
        }
    }

    public static Image getCachedImage(String key) {
        return (Image) images.get(key);
    }

    // ---- input ----

    protected void keyPressed(int keyCode) {
        int key = keyCode;
        // Digits, '*' and '#' keep their own codes even where the phone maps them to game actions.
        // Codes of -6 and below are never mapped.
        if (keyCode > -6 && !KeyUtil.isDigitKey(keyCode)) {
            try {
                int action = getGameAction(keyCode);
                // Zero means the key has no game action, so the raw code stays.
                if (action != 0) {
                    key = action;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        // Any key press dismisses the message.
        message = null;
        PageNavigator navigator = PageNavigator.getInstance();
        if (navigator.active) {
            navigator.onKey(key, 0);
        } else if (key == WINDOW_LIST_KEY && currentPage.openMenu() == null && !currentPage.isConfirming()) {
            navigator.buildPageList();
            navigator.displayList.baseX = navigator.margin + 2;
        } else {
            currentPage.handleKey(key, 0, null);
        }
        dirtyFlags |= 0x3E;
        refresh();
    }

    protected void keyRepeated(int keyCode) {
        // A held key acts as repeated presses.
        keyPressed(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        pointer(x, y, (byte) 0);
    }

    protected void pointerDragged(int x, int y) {
        pointer(x, y, (byte) 1);
    }

    protected void pointerReleased(int x, int y) {
        pointer(x, y, (byte) 2);
    }

    private void pointer(int x, int y, byte action) {
        PageNavigator navigator = PageNavigator.getInstance();
        Menu menu = currentPage.openMenu();
        // The window list takes the pointer first, then an open menu, then the page. Only the page
        // case clears the message.
        if (navigator.active) {
            navigator.onPointer(x, y, action);
        } else if (menu != null) {
            menu.handlePointer(x, y, action);
        } else {
            message = null;
            currentPage.handlePointer(x, y, action);
        }
    }

    // ---- painting ----

    public void refresh() {
        // A repaint happens only when some dirty flag is set, and the flags are cleared first.
        if (dirtyFlags != 0) {
            dirtyFlags = 0;
            repaint();
        }
    }

    protected void sizeChanged(int width, int height) {
        setScreenSize(width, height);
    }

    protected void paint(Graphics g) {
        if (currentPage == null) {
            return;
        }
        int[] colors = RecordSettings.themeColors;
        Painter p = new Painter(g);
        g.setFont(Font.getDefaultFont());
        g.setClip(0, 0, screenWidth, screenHeight);
        ItemData page = currentPage.itemData();
        // title bar
        g.setColor(colors[1]);
        g.fillRect(0, 0, screenWidth, contentTop);
        g.setColor(colors[2]);
        p.drawTextClipped(page.getTitle(), 2, 0, screenWidth - 4, contentTop, 1, 2, "...", false, 0);
        // Parts are painted in this order, so the boxes, the menu and the window list lie over the
        // page.
        page.paint(p, 0, contentTop);
        // soft key bar
        g.setColor(colors[6]);
        g.fillRect(0, contentBounds[0], screenWidth, contentBounds[1] - contentBounds[0]);
        g.setColor(colors[7]);
        SoftLabel left = currentPage.leftLabel();
        SoftLabel right = currentPage.rightLabel();
        int barHeight = contentBounds[1] - contentBounds[0];
        if (left != null) {
            p.drawText(left.label, 2, contentBounds[0], screenWidth / 2, barHeight, 1, 2, false);
        }
        if (right != null) {
            p.drawText(right.label, screenWidth / 2, contentBounds[0], screenWidth / 2 - 2, barHeight, 3, 2, false);
        }
        if (currentPage.isConfirming()) {
            paintBox(p, Messages.get(17));
        }
        if (message != null) {
            paintBox(p, message);
        }
        Menu menu = currentPage.openMenu();
        if (menu != null) {
            if (RecordSettings.menuLayout == 1) {
                menu.paint(p);
            } else {
                menu.paintPopup(p);
            }
        }
        PageNavigator navigator = PageNavigator.getInstance();
        if (navigator.active) {
            navigator.displayList.paint(p, navigator.displayList.baseX, navigator.listTop);
        }
    }

    /** A framed box with a text in the middle of the content. */
    private void paintBox(Painter p, String text) {
        // The box is two bar heights tall and centred between the title bar and the soft key bar.
        // With contentTop 18 and the bar at 190, it is 36 high with its top at 86.
        int height = contentTop * 2;
        int top = (contentTop + contentBounds[0] - height) / 2;
        p.setColor(RecordSettings.themeColors[26]);
        // The box is inset 8 pixels on each side, and its text a further 2.
        p.fillRect(8, top, screenWidth - 16, height);
        p.setColor(RecordSettings.themeColors[28]);
        p.drawFrame(8, top, screenWidth - 16, height, 0, false);
        p.setColor(RecordSettings.themeColors[33]);
        p.drawTextClipped(text, 10, top, screenWidth - 20, height, 2, 2, "...", false, 0);
    }
}
