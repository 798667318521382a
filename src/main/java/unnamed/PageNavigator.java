package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

/**
 * Shows the open pages as a numbered overlay list and routes key and touch input to it. It is used
 * as a lazily created singleton.
 */
public final class PageNavigator {
    MainApp app;
    MenuHost pageView;
    ItemData displayList;
    int margin;
    int listTop;
    int selectedIndex;
    int listHeight;
    int listWidth;
    private int lastY;
    private boolean ignoreNext;
    boolean active;
    public static PageNavigator instance;

    private PageNavigator(MainApp app) {
        this.margin = 5;
        this.listTop = 0;
        this.selectedIndex = -1;
        this.listHeight = 0;
        this.listWidth = 0;
        this.lastY = 0;
        this.ignoreNext = false;
        this.active = false;
        this.app = app;
    }

    /**
     * This binds to whatever MainApp.getInstance returns on the first call.
     */
    public static synchronized PageNavigator getInstance() {
        if (PageNavigator.instance == null) {
            PageNavigator.instance = new PageNavigator(MainApp.getInstance());
        }
        return PageNavigator.instance;
    }

    public final void buildPageList() {
        // listWidth is the largest width and height of the list. The smallest is first 1 and later
        // the clipped listHeight.
        this.listWidth = MainApp.screenHeight - 10;
        this.displayList = ItemData.create();
        this.displayList.clear();
        this.displayList.addFlag(2);
        this.displayList.addFlag(8);
        this.displayList.setProperty("ext:lp:windowManager");
        this.displayList.setWidth(this.listWidth, 1);
        this.displayList.setHeight(this.listWidth, 1);
        this.displayList.idValue = (short) this.listWidth;
        this.displayList.setVisible(false);
        final PropertySource propertySource = new PropertySource();
        propertySource.put(0, RecordSettings.themeColors[323], (byte) 17);
        propertySource.put(38, 2000, (byte) 9);
        propertySource.put(39, 2000, (byte) 9);
        propertySource.put(40, 2000, (byte) 9);
        propertySource.put(41, 2000, (byte) 9);
        this.displayList.addElement(propertySource);
        this.displayList.commit();
        // screens must not be empty, because elementAt(size - 1) needs at least one entry.
        final int size = MainApp.getInstance().screens.size();
        final int rowOffset = FontUtil.measureWidth(this.displayList.containerName) + 8;
        // Extra rows are added for every page unless only the current page would get one anyway.
        int markAll = 1;
        final MenuHost lastPage = (MenuHost) this.app.screens.elementAt(size - 1);
        // With one page, or with two pages where the last one is current, only the current page
        // gets the extra row. In every other case each page gets one.
        if (size == 1 || (size == 2 && lastPage == this.app.currentPage)) {
            markAll = 0;
        }
        for (int i = 0; i < size; ++i) {
            final MenuHost page = (MenuHost) this.app.screens.elementAt(i);
            String title = page.itemData().getTitle();
            if (FontUtil.isEmpty(title)) {
                title = Messages.get(162);
            }
            // A page with an empty title at position 3 shows as "3." followed by the Messages.get(162)
            // text.
            final String label = FontUtil.concat(String.valueOf(i + 1), ".", title);
            final PropertySource titleStyle = new PropertySource();
            titleStyle.put(42, 90000, (byte) 1);
            titleStyle.put(60, 115, (byte) 16);
            this.displayList.addElement(titleStyle);
            // Row type 50 carries {Integer index, label}, and row type 49 carries a bare Integer
            // index. onPointer depends on exactly these shapes.
            MenuHost.addRow(this.displayList, 50, 0, rowOffset, new Object[]{new Integer(i), label});
            if (markAll != 0 || page == this.app.currentPage) {
                final PropertySource markStyle = new PropertySource();
                markStyle.put(42, 10000, (byte) 1);
                markStyle.put(60, 115, (byte) 16);
                this.displayList.addElement(markStyle);
                MenuHost.addRow(this.displayList, 49, 0, rowOffset, new Integer(i));
            }
            if (this.app.activeIndex == i) {
                this.displayList.focusTable = this.displayList.table;
                // The focus goes to the last row added for the active page.
                this.displayList.focusIndex = this.displayList.table.count - 1;
            }
        }
        this.displayList.finish();
        this.displayList.setEnabled(false);
        // The list height is clipped to the space between marginBounds[1] and contentBounds[0].
        // For example, a content height of 300 with 200 and 20 gives 180, and then listTop =
        // 200 - 180 - 3 = 17.
        this.listHeight = Math.min(this.displayList.contentHeight, MainApp.contentBounds[0] - MainApp.marginBounds[1]);
        this.listTop = MainApp.contentBounds[0] - this.listHeight - 3;
        this.displayList.setWidth(this.listWidth, this.listHeight);
        this.displayList.setHeight(this.listWidth, this.listHeight);
        this.displayList.form.focus(this.displayList.focusTable, this.displayList.focusIndex, 2);
        (this.pageView = new MenuHost(this.app, (byte) 14)).attach(this.displayList);
        this.active = true;
    }

    public final void release() {
        // pageView exists only after buildPageList, so release must not run before it.
        this.pageView.reset();
        if (this.displayList != null) {
            this.displayList.dispose();
            this.displayList = null;
        }
        this.active = false;
        // This sets bits 0x02 through 0x20 and keeps any other bits already set.
        this.app.dirtyFlags |= 0x3E;
    }

    public final void onKey(final int keyCode, final int action) {
        switch (action) {
            case 0: {
                if (keyCode == -6 || keyCode == -7) {
                    this.pageView.handleKey(keyCode, 0, null);
                    // Unlike release, this assignment replaces every other dirty bit with exactly
                    // 0x3E.
                    this.app.dirtyFlags = 0x3E;
                    break;
                }
                break;
            }
        }
        this.app.refresh();
    }

    public final void onPointer(final int x, final int y, final byte action) {
        // Touches inside the content band go straight to the page view.
        if (y > MainApp.contentBounds[0] && y < MainApp.contentBounds[1]) {
            this.pageView.handlePointer(x, y, action);
            return;
        }
        this.displayList.scrollX = (short) this.listTop;
        final int localX = x - this.displayList.baseX;
        // localY is measured from listTop, which has just been copied into scrollX.
        final int localY = y - this.displayList.scrollX;
        switch (action) {
            case 0: {
                this.lastY = y;
                // A press inside the list rectangle picks a page index. A press outside it closes
                // the overlay.
                if (FontUtil.inRect(x, y, this.margin + 2, this.listTop, this.listWidth - 4, this.listHeight)) {
                    this.pageView.handleTouch(localX + this.displayList.originX, localY + this.displayList.originY, 0, this.displayList);
                    final byte[] payload = this.displayList.getPayload();
                    if (payload != null) {
                        final int readIndex = BytesUtil.readValue(payload, MenuHost.dataOffset, 0);
                        final Object element = this.displayList.rowData.elementAt(readIndex);
                        // A type-49 row stores a bare Integer. Any other row stores an Object[]
                        // whose first element is the index.
                        if (payload[0] == 49) {
                            this.selectedIndex = ((Integer) element).intValue();
                        } else {
                            this.selectedIndex = ((Integer) ((Object[]) element)[0]).intValue();
                        }
                        this.app.dirtyFlags |= 0x2;
                        break;
                    }
                    break;
                } else {
                    this.release();
                    break;
                }
            }
            case 1: {
                // The list scrolls by the finger movement with the sign reversed. A move from
                // y=120 to y=100 calls scroll(0, 20).
                this.displayList.scroll(0, this.lastY - y);
                this.lastY = y;
                final byte[] payload2 = this.displayList.getPayload();
                if (payload2 != null) {
                    final int left = BytesUtil.readFirst(payload2, 1);
                    final int top = BytesUtil.readSecond(payload2, 1);
                    final int width = BytesUtil.readFirst(payload2, 5);
                    final int height = BytesUtil.readSecond(payload2, 5);
                    // Dragging off the touched item cancels the selection.
                    if (localY + this.displayList.originY < top || localY + this.displayList.originY > top + height || localX + this.displayList.originX < left || localX + this.displayList.originX > left + width) {
                        this.ignoreNext = true;
                        this.selectedIndex = -1;
                        this.app.dirtyFlags |= 0x2;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                // A release that follows a drag off the item is swallowed once, so it neither
                // selects nor closes.
                if (this.ignoreNext) {
                    this.ignoreNext = false;
                    break;
                } else if (FontUtil.inRect(x, y, this.margin + 2, this.listTop, this.listWidth - 4, this.listHeight)) {
                    this.pageView.handleTouch(localX + this.displayList.originX, localY + this.displayList.originY, 2, this.displayList);
                    this.selectedIndex = -1;
                    this.app.dirtyFlags |= 0x2;
                    break;
                } else {
                    this.release();
                    break;
                }
            }
        }
        this.app.refresh();
    }

    /**
     * This constructor leaves app null and margin 0, so only the static helpers are usable through
     * it.
     */
    public PageNavigator() {
    }

    public static boolean invokeFile(final String path) {
        // The result is true only when invoke returns without throwing. Any exception yields
        // false.
        try {
            final Registry registry = Registry.getRegistry("WebClient");
            final Invocation invocation = new Invocation("file://" + path);
            registry.invoke(invocation);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean platformOpen(final String path) {
        // WebClient.instance must already be set. The result is always true, even when
        // platformRequest throws.
        final String url = "file://" + path;
        try {
            WebClient.instance.platformRequest(url);
        } catch (Exception ex) {
        }
        return true;
    }
}
