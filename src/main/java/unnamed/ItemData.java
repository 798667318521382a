package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page's document: the tokens of its text, links, images, form fields and rows in one table,
 * the row data they point at, the focus, the styles and the layout. Token coordinates are
 * document coordinates; the view scrolls by originY.
 */
public final class ItemData {
    public static final byte TEXT = 1;
    public static final byte BREAK = 2;
    public static final byte IMAGE = 8;
    public static final byte LINK = 14;
    public static final byte FIELD = 20;
    public static final byte SELECT = 21;
    public static final byte RADIO = 22;
    public static final byte HIDDEN = 23;
    public static final byte BLOCK = 24;
    public static final byte END = 25;
    /** Offsets in a token after the row-data index: the style index and a row's indent. */
    private static final int STYLE = 11;
    private static final int INDENT = 13;
    private static final String[] SIDES = {"top", "right", "bottom", "left"};
    private static final Object CELL = new Object();
    /** The style of links, set from the theme. */
    public static String linkStyle = "";
    /** The tag of the content type in raw data. */
    public static int typeTag = 1;
    /** The style pool that every document's styles are interned in. */
    public static final StylePropertyCache styles = new StylePropertyCache();

    public BytesUtil table = new BytesUtil();
    public Vector rowData = new Vector();
    public BytesUtil focusTable;
    public int focusIndex = -1;
    public int anchorIndex;
    /** The document holds its own form fields. */
    public ItemData form = this;
    /** The document answers requests for its cached entries. */
    public ItemData store = this;
    public BaseScreen screen;
    public Font font = Font.getDefaultFont();
    public String url;
    public String pageId;
    public String containerName;
    private String title;
    public int options;
    public int attributes;
    public int styleFlags;
    public int loadCount;
    public int baseX;
    public int originX;
    public int originY;
    public int scrollPos;
    public int scrollTarget;
    public int contentHeight;
    public int bottomOffset;
    public short scrollX;
    public short idValue;
    public Object attachment;
    public Object selection;
    public Object resources;
    /** The raw response the page was made from, or null. */
    public byte[] raw;
    private byte[] payload;
    private int top;
    /**
     * Taken from the screen size when the document is made. Later size changes need setBounds.
     */
    private int width = MainApp.screenWidth;
    private int height = MainApp.screenHeight;
    private int marginLeft = 2;
    private int marginBottom;
    /**
     * -1 means no style, and painting then uses theme colours.
     */
    private int style = -1;
    private int baseStyle = -1;
    private String link;
    /**
     * Open blocks and cells; endBlock pops them in reverse order.
     */
    private final Stack blocks = new Stack();
    private Vector selectOptions;
    private boolean updating;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean ready;
    private int mode;
    private int layoutType;
    private boolean layoutMode;

    public static ItemData create() {
        return new ItemData();
    }

    public static ItemData getInstance() {
        return new ItemData();
    }

    // ---- building ----

    public void clear() {
        // The table is replaced, not emptied, and focusTable is dropped, so the focus never points
        // into the old table. baseStyle and the title are kept; reset also clears the title and
        // scroll.
        table = new BytesUtil();
        rowData.removeAllElements();
        focusTable = null;
        focusIndex = -1;
        payload = null;
        style = -1;
        link = null;
        blocks.removeAllElements();
    }

    public void clearContent(boolean all) {
        clear();
    }

    public void reset() {
        clear();
        title = null;
        ready = false;
        resetScroll();
    }

    public void resetScroll() {
        setScroll(0);
    }

    public void dispose() {
        clear();
    }

    /** Adds a token of the given size; the pending style applies to it. */
    int addToken(int type, int width, int height, Object data) {
        // INDENT + 2 bytes holds every field, from the type byte up to the indent.
        byte[] token = new byte[INDENT + 2];
        token[0] = (byte) type;
        // A width of -1 is sized by layout. The height of text tokens is replaced by layout too.
        BytesUtil.writeValue(token, 5, width);
        BytesUtil.writeValue(token, 7, height);
        // The token and its row data share an index, because rowData.size() equals table.count
        // here. rowData.elementAt(i) is always token i's data.
        BytesUtil.writeValue(token, MenuHost.dataOffset, rowData.size());
        BytesUtil.writeValue(token, STYLE, style);
        // The pending style applies once. The next token has none unless a style is added again.
        style = -1;
        rowData.addElement(data);
        return table.add(token);
    }

    /** Adds a row of the given type; it is as wide as its style's width, else the line. */
    void addRow(int type, int indent, Object data) {
        // Rows are 8 pixels taller than the font. Their -1 width is sized in layout from style
        // property 42, else from the rest of the line.
        byte[] token = table.tokenAt(addToken(type, -1, font.getHeight() + 8, data));
        BytesUtil.writeValue(token, INDENT, indent);
    }

    public void setStyle(String css) {
        PropertySource source = new PropertySource();
        // Empty declarations, such as the one after a trailing ';', are dropped.
        String[] declarations = FontUtil.splitKeep(css, ";", false);
        for (int i = 0; i < declarations.length; i++) {
            int colon = declarations[i].indexOf(':');
            // colon > 0 skips declarations with no name.
            if (colon > 0) {
                putStyle(source, declarations[i].substring(0, colon).trim(),
                        declarations[i].substring(colon + 1).trim());
            }
        }
        addElement(source);
    }

    private static void putStyle(PropertySource source, String name, String value) {
        int color = parseColor(value);
        // Only color, background-color, the four border colours and border-width are read; every
        // other property is ignored.
        if (name.equals("color") && color != -1) {
            source.put(0, color, (byte) 17);
        } else if (name.equals("background-color") && color != -1) {
            source.put(4, color, (byte) 17);
        } else if (name.startsWith("border-") && name.endsWith("-color") && color != -1) {
            // Cuts "border-" (7 chars) and "-color" (6): "border-left-color" gives "left", which
            // is property 29.
            String side = name.substring(7, name.length() - 6);
            for (int i = 0; i < SIDES.length; i++) {
                if (SIDES[i].equals(side)) {
                    source.put(26 + i, color, (byte) 17);
                }
            }
        } else if (name.equals("border-width")) {
            // one to four widths: top, right, bottom, left as in CSS
            String[] widths = FontUtil.splitKeep(value, " ", false);
            int n = widths.length;
            for (int side = 0; side < 4; side++) {
                // Two widths, as in "1px 2px", give top and bottom 1 and right and left 2. With
                // three widths, the left takes the right's value.
                String w = widths[n == 1 ? 0 : n == 2 ? side % 2 : n == 3 && side == 3 ? 1 : side];
                // Widths are stored times 1000, so "2px" becomes 2000.
                source.put(38 + side, FontUtil.toInt(w.endsWith("px") ? w.substring(0, w.length() - 2) : w) * 1000,
                        (byte) 9);
            }
        }
    }

    /** "#rgb" or "#rrggbb"; -1 for anything else, which the style leaves out. */
    private static int parseColor(String value) {
        // Without a leading '#', hex is "" and the result is -1.
        String hex = value.startsWith("#") ? value.substring(1) : "";
        if (hex.length() == 3) {
            // "#f0a" doubles each digit to "ff00aa".
            hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
                    .append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
        }
        try {
            // A six-char value that is not hex, such as "#zzzzzz", also gives -1.
            return hex.length() == 6 ? Integer.parseInt(hex, 16) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void addElement(PropertySource source) {
        // The pooled index becomes the pending style of the next token, or the document's own
        // style on commit.
        style = styles.internProperty(source, 0);
    }

    /** The style added last becomes the style of the whole document. */
    public void commit() {
        baseStyle = style;
        style = -1;
    }

    public void addFlag(int flag) {
        attributes |= flag;
    }

    public void setProperty(String property) {
        url = property;
    }

    public void addText(char[] text) {
        String s = new String(text);
        // Inside a link the text becomes a LINK token whose data is {url, text}. Outside one it is
        // a TEXT token whose data is the text alone.
        if (link != null) {
            addToken(LINK, -1, -1, new String[]{link, s});
        } else {
            addToken(TEXT, -1, -1, s);
        }
    }

    public void beginLink(String url, String target) {
        // A null url still opens a link, with "" as its address.
        link = url == null ? "" : url;
    }

    public void endLink() {
        link = null;
    }

    public void newLine() {
        addToken(BREAK, 0, 0, null);
    }

    public void addImage(byte[] key, String alt, byte[] data, int width, int height, int align) {
        String name = FontUtil.bytesToString(key);
        // Data that fails to decode leaves a null image, which paint skips.
        Image image = data != null && data.length > 0 ? FontUtil.createImage(data, data.length) : null;
        // A name "ext:li:" plus a number, with no data, takes the theme image of that number.
        if (data == null && name.startsWith("ext:li:")) {
            image = RecordSettings.getThemeImage(FontUtil.toInt(name.substring(7)));
        }
        addToken(IMAGE, width, height, new Object[]{name, alt, image});
    }

    public void addTextField(int kind, String name, String label, String value, Font font, int rows,
                             int maxLength, int format, int size, int flags, boolean password) {
        // Only the name and value are kept. A null value is stored as "".
        addToken(FIELD, -1, this.font.getHeight() + 4, new String[]{name, value == null ? "" : value});
    }

    public void addField(int kind, String name, String label, String value) {
        // Hidden fields have zero size; they take part in getValues but show nothing.
        addToken(HIDDEN, 0, 0, new String[]{name, value});
    }

    public void addSelect(int kind, String name, Font font, boolean multiple) {
        selectOptions = new Vector();
        addToken(SELECT, -1, this.font.getHeight() + 4, new Object[]{name, selectOptions, new int[1]});
    }

    public void addOption(String label, String value, boolean selected) {
        if (selected) {
            ((int[]) ((Object[]) rowData.lastElement())[2])[0] = selectOptions.size();
        }
        // A null label shows as ""; the value may be null.
        selectOptions.addElement(new String[]{label == null ? "" : label, value});
    }

    public void endSelect(int kind) {
        selectOptions = null;
    }

    public void addRadio(int kind, String name, String value, boolean checked) {
        int size = font.getHeight();
        addToken(RADIO, size, size, new Object[]{name, value, new boolean[]{checked}});
    }

    public void beginTable(int columns) {
        beginBlock();
    }

    public void beginRow() {
        beginBlock();
    }

    /** Cells flow on the line of their row. */
    public void beginCell() {
        // A cell is only a marker. It adds no token, and endBlock pops it without adding an END.
        blocks.push(CELL);
    }

    public void beginBlock() {
        // The stack holds the BLOCK's token index. The matching END keeps it as its row data so
        // layout can set the block's height.
        blocks.push(new Integer(addToken(BLOCK, -1, 0, null)));
    }

    public void endBlock() {
        // An endBlock with nothing open adds an END with null data, which layout treats as a plain
        // line end.
        Object block = blocks.isEmpty() ? null : blocks.pop();
        if (block != CELL) {
            addToken(END, 0, 0, block);
        }
    }

    public void beginUpdate(boolean hold) {
        // While updating is set, layout does nothing; endUpdate(true) lays out once at the end.
        updating = hold;
    }

    public void endUpdate(boolean relayout) {
        updating = false;
        if (relayout) {
            layout();
        }
    }

    public void finish() {
        visible = true;
        layout();
    }

    public void refresh(boolean relayout) {
        if (relayout) {
            layout();
        }
    }

    // ---- page state ----

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** A disabled document takes no focus from keys. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isComplete() {
        return ready;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLayout(int layoutType) {
        this.layoutType = layoutType;
    }

    public void setLayoutMode(boolean fit) {
        layoutMode = fit;
    }

    public boolean hasOption(int bit) {
        return FontUtil.hasFlag(options, 1 << bit);
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] rawData() {
        return raw;
    }

    // ---- geometry ----

    public void setBounds(int top, int width, int height) {
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void setMargins(int left, int bottom) {
        marginLeft = left;
        marginBottom = bottom;
    }

    /** The width, at most max and at least min. */
    public void setWidth(int max, int min) {
        // max comes first here, the reverse of setHeight. Screen 240, margin 4, max 200, min 100
        // give min(200, 232) = 200. When min exceeds max, min wins.
        width = Math.max(min, Math.min(max, MainApp.screenWidth - (MainApp.marginLeft << 1)));
    }

    /** The height: the given one, at most max. */
    public void setHeight(int max, int height) {
        this.height = Math.min(max, height);
    }

    public int getTop() {
        return top;
    }

    private void setScroll(int y) {
        // Clamps to 0..contentHeight - height, and content shorter than the view stays at 0.
        // Content 500, height 300 and y 400 give 200. All three scroll fields get the same value.
        originY = scrollPos = scrollTarget = Math.max(0, Math.min(y, contentHeight - height));
    }

    public void scroll(int dx, int dy) {
        setScroll(originY + dy);
    }

    /** Places every token: tokens flow left to right and wrap at the width. */
    public void layout() {
        if (updating) {
            return;
        }
        // Text lines are 2 pixels taller than the font.
        int lineHeight = font.getHeight() + 2;
        int right = width - marginLeft;
        int x = marginLeft;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < table.count; i++) {
            byte[] token = table.tokenAt(i);
            int type = token[0];
            int w = BytesUtil.readFirst(token, 5);
            int h = BytesUtil.readSecond(token, 5);
            // Breaks, block starts and block ends each end the current line.
            if (type == BREAK || type == BLOCK || type == END) {
                // A BREAK on an empty line still moves down one line height. A block edge on an
                // empty line does not move y.
                if (x > marginLeft || type == BREAK) {
                    y += Math.max(rowHeight, type == BREAK ? lineHeight : 0);
                }
                x = marginLeft;
                rowHeight = 0;
                // The END points back at its BLOCK, whose height becomes the distance from its top
                // to here. A block's height is known only once its END is laid out.
                if (type == END && rowData.elementAt(i) != null) {
                    byte[] start = table.tokenAt(((Integer) rowData.elementAt(i)).intValue());
                    BytesUtil.writeValue(start, 7, y - BytesUtil.readSecond(start, 1));
                }
                // A BLOCK spans the usable width with height 0 until its END. BREAK and END keep
                // their own height at the left margin.
                place(token, x, y, type == BLOCK ? right - marginLeft : 0, type == BLOCK ? 0 : h);
                continue;
            }
            if (type == TEXT || type == LINK) {
                String text = textOf(i);
                w = font.stringWidth(text);
                h = lineHeight;
                // Text that overflows starts a new line unless it is already first on one. It then
                // wraps within the full width, one line height per wrapped line.
                if (x + w > right) {
                    if (x > marginLeft) {
                        y += rowHeight;
                        x = marginLeft;
                        rowHeight = 0;
                    }
                    w = Math.min(w, right - x);
                    h = lineHeight * wrap(text, w).size();
                }
            } else if (w < 0) {
                // A -1 width comes from property 42 when its value type is 1, scaled against the
                // usable width. Otherwise it takes the rest of the line, or the full width when
                // fewer than 40 pixels are left, which the next check moves to a new line.
                int s = BytesUtil.readValue(token, STYLE, 0);
                w = s >= 0 && styles.getValueType(s, 42) == 1 ? styles.toPixels(s, 42, right - marginLeft)
                        : x > marginLeft && right - x < 40 ? right - marginLeft : right - x;
            }
            // Anything that does not fit, and is not first on its line, moves to the next line.
            if (x + w > right && x > marginLeft) {
                y += rowHeight;
                x = marginLeft;
                rowHeight = 0;
            }
            place(token, x, y, w, h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        // The last line's height counts toward contentHeight.
        contentHeight = y + rowHeight;
        // Re-clamps the scroll to the new content height, keeping the target.
        setScroll(scrollTarget);
    }

    private static void place(byte[] token, int x, int y, int w, int h) {
        BytesUtil.writeValue(token, 1, x);
        BytesUtil.writeValue(token, 3, y);
        BytesUtil.writeValue(token, 5, w);
        BytesUtil.writeValue(token, 7, h);
    }

    /** The lines of the text within the width, broken at spaces where it can. */
    private Vector wrap(String text, int w) {
        Vector lines = new Vector();
        while (text.length() > 0) {
            int end = text.length();
            // Cuts back to the last space, else by one char. A line always keeps at least one
            // char, so a glyph wider than w still moves the loop on.
            while (end > 1 && font.stringWidth(text.substring(0, end)) > w) {
                int space = text.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            lines.addElement(text.substring(0, end));
            // Leading blanks of the next line are trimmed, so text that is all blanks ends the
            // loop.
            text = text.substring(end).trim();
        }
        return lines;
    }

    private String textOf(int index) {
        Object data = rowData.elementAt(index);
        // LINK data is {url, text}; TEXT data is the text itself.
        return data instanceof String[] ? ((String[]) data)[1] : (String) data;
    }

    // ---- tokens and focus ----

    public static byte[] getToken(BytesUtil table, int index) {
        // Null for a null table or an index outside 0..count - 1.
        return table == null || index < 0 || index >= table.count ? null : table.tokenAt(index);
    }

    public boolean isSelectable(BytesUtil table, int index) {
        byte[] token = getToken(table, index);
        if (token == null) {
            return false;
        }
        switch (token[0]) {
            case LINK:
            case FIELD:
            case SELECT:
            case RADIO:
            case 49:
            case 50:
            case 59:
                return true;
            default:
                return false;
        }
    }

    public boolean isAvailable(BytesUtil table, int index) {
        return getToken(table, index) != null;
    }

    /** A link whose page this session has loaded. */
    public boolean isCached(BytesUtil table, int index) {
        byte[] token = getToken(table, index);
        return token != null && token[0] == LINK
                && MainApp.pageCache.containsKey(((String[]) rowData.elementAt(dataIndex(token)))[0]);
    }

    /** {0} when the entry's page is cached, {1} when it is not. */
    public byte[] request(BytesUtil table, long kind, BytesUtil[] tables, int[] indexes) {
        // Needs at least one element in tables and indexes; the answer is about tables[0] at
        // indexes[0].
        return new byte[]{(byte) (isCached(tables[0], indexes[0]) ? 0 : 1)};
    }

    public static boolean isMediaType(byte type) {
        return type == IMAGE;
    }

    public static boolean isViewable(byte type) {
        return type == IMAGE || type == LINK;
    }

    /** The images that follow the entry on its line. */
    public Vector attachments(BytesUtil table, int index, int kind) {
        Vector result = new Vector();
        byte[] token;
        // Starts after index, and stops at the first token that is not an image or at the end of
        // the table.
        while ((token = getToken(table, ++index)) != null && token[0] == IMAGE) {
            result.addElement(token);
        }
        return result;
    }

    /** The address of the focused link, "img" for a focused image, else null. */
    public String linkUrl() {
        byte[] token = getToken(focusTable, focusIndex);
        if (token == null) {
            return null;
        }
        return token[0] == LINK ? ((String[]) rowData.elementAt(dataIndex(token)))[0] : token[0] == IMAGE ? "img" : null;
    }

    static int dataIndex(byte[] token) {
        return BytesUtil.readValue(token, MenuHost.dataOffset, 0);
    }

    /** Focuses the first selectable token from index on (-1: from the start). */
    public void activate(boolean on, int index) {
        if (on) {
            // Starts one before index so that moveFocus(1) can pick index itself. -1 and 0 both
            // start at token 0.
            focusIndex = Math.max(index, 0) - 1;
            focusTable = table;
            if (!moveFocus(1)) {
                // With no selectable token, nothing is focused.
                focusIndex = -1;
            }
        }
    }

    public void focus(BytesUtil table, int index, int mode) {
        focusTable = table;
        focusIndex = index;
        byte[] token = getToken(table, index);
        if (token != null) {
            int y = BytesUtil.readSecond(token, 1);
            int h = BytesUtil.readSecond(token, 5);
            if (mode == 2) {
                // Mode 2 centres the token: y 400, h 20 and height 300 give 400 - 140 = 260, then
                // clamped. Other modes scroll only as far as needed to show the token.
                setScroll(y - ((height - h) >> 1));
            } else if (y < originY) {
                setScroll(y);
            } else if (y + h > originY + height) {
                setScroll(y + h - height);
            }
        }
    }

    /** Moves the focus to the next selectable token in the direction; false at the end. */
    public boolean moveFocus(int direction) {
        if (!enabled) {
            return false;
        }
        // Searches this document's table from the current focus index, whatever focusTable held.
        for (int i = focusIndex + direction; i >= 0 && i < table.count; i += direction) {
            if (isSelectable(table, i)) {
                focus(table, i, 0);
                return true;
            }
        }
        return false;
    }

    /** The index of the token at the document point, or -1. */
    public int hit(int x, int y) {
        for (int i = 0; i < table.count; i++) {
            byte[] token = table.tokenAt(i);
            // BLOCK tokens are passed over so that a point inside a block finds its content. The
            // first match in table order wins.
            if (token[0] != BLOCK && FontUtil.inRect(x, y, BytesUtil.readFirst(token, 1), BytesUtil.readSecond(token, 1),
                    BytesUtil.readFirst(token, 5), BytesUtil.readSecond(token, 5))) {
                return i;
            }
        }
        return -1;
    }

    /** Remembers the token at the point as the touched one. */
    public int touch(int x, int y) {
        int index = hit(x, y);
        // payload is the touched token array itself; a miss sets it to null.
        payload = index < 0 ? null : table.tokenAt(index);
        return index;
    }

    // ---- form ----

    /** [0] the names and [1] the values of the fields. */
    public String[][] getValues() {
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < table.count; i++) {
            Object data = rowData.elementAt(i);
            // Table order gives page order. Text and hidden fields always count, a select only
            // with a valid choice, a radio only when checked.
            switch (table.tokenAt(i)[0]) {
                case FIELD:
                case HIDDEN:
                    names.addElement(((String[]) data)[0]);
                    values.addElement(((String[]) data)[1]);
                    break;
                case SELECT: {
                    Object[] select = (Object[]) data;
                    Vector options = (Vector) select[1];
                    int chosen = ((int[]) select[2])[0];
                    // With no options, choice 0 is past the end and the select is left out.
                    if (chosen < options.size()) {
                        names.addElement(select[0]);
                        values.addElement(((String[]) options.elementAt(chosen))[1]);
                    }
                    break;
                }
                case RADIO: {
                    Object[] radio = (Object[]) data;
                    if (((boolean[]) radio[2])[0]) {
                        names.addElement(radio[0]);
                        values.addElement(radio[1]);
                    }
                    break;
                }
            }
        }
        // Both arrays have the same length, and result[1][i] belongs to result[0][i]. A name can
        // appear more than once.
        String[][] result = new String[2][names.size()];
        names.copyInto(result[0]);
        values.copyInto(result[1]);
        return result;
    }

    /** Acts on a focused select (next option) or radio (checked, the others of its name not). */
    public void choose(int index) {
        Object[] data = (Object[]) rowData.elementAt(index);
        if (table.tokenAt(index)[0] == SELECT) {
            int[] chosen = (int[]) data[2];
            // Cycles through the options: with 3, choice 2 goes back to 0. An empty select stays
            // at 0.
            chosen[0] = (chosen[0] + 1) % Math.max(1, ((Vector) data[1]).size());
            return;
        }
        // A radio group is every radio of that name in the whole document.
        for (int i = 0; i < table.count; i++) {
            if (table.tokenAt(i)[0] == RADIO && ((Object[]) rowData.elementAt(i))[0].equals(data[0])) {
                ((boolean[]) ((Object[]) rowData.elementAt(i))[2])[0] = i == index;
            }
        }
    }

    // ---- painting ----

    private static int color(int style, int property, int fallback) {
        if (style < 0) {
            return fallback;
        }
        int value = styles.readPropertyValue(style, property);
        // -1 from the pool means the property is not set, so the fallback is used.
        return value == -1 ? fallback : value;
    }

    /** Paints the view with its top left corner at x, y. */
    public void paint(Painter p, int x, int y) {
        if (!visible) {
            return;
        }
        Graphics g = p.graphics;
        int[] colors = RecordSettings.themeColors;
        // save and restore wrap the clip and translate changes made below.
        p.save();
        g.clipRect(x, y, width, height);
        g.setColor(color(baseStyle, 4, colors[3]));
        g.fillRect(x, y, width, height);
        // From here tokens paint in document coordinates, until the translate is undone near the
        // end.
        g.translate(x - originX, y - originY);
        g.setFont(font);
        int text = color(baseStyle, 0, colors[4]);
        for (int i = 0; i < table.count; i++) {
            byte[] token = table.tokenAt(i);
            int tx = BytesUtil.readFirst(token, 1);
            int ty = BytesUtil.readSecond(token, 1);
            int w = BytesUtil.readFirst(token, 5);
            int h = BytesUtil.readSecond(token, 5);
            // Tokens wholly above or below the view are skipped.
            if (ty + h < originY || ty > originY + height) {
                continue;
            }
            int s = BytesUtil.readValue(token, STYLE, 0);
            int background = color(s, 4, -1);
            if (background != -1) {
                g.setColor(background);
                g.fillRect(tx, ty, w, h);
            }
            paintBorders(g, s, tx, ty, w, h, text);
            Object data = rowData.elementAt(i);
            g.setColor(color(s, 0, text));
            switch (token[0]) {
                case TEXT:
                case LINK: {
                    // Links without a style of their own use theme colour 142.
                    if (token[0] == LINK && s < 0) {
                        g.setColor(colors[142]);
                    }
                    // Wraps again at the laid-out width so the line count matches layout's. The
                    // minimum of 1 keeps the width positive.
                    Vector lines = wrap(textOf(i), Math.max(w, 1));
                    for (int line = 0; line < lines.size(); line++) {
                        p.drawText((String) lines.elementAt(line), tx, ty + line * (font.getHeight() + 2), w,
                                font.getHeight() + 2, 1, 2, token[0] == LINK);
                    }
                    break;
                }
                case IMAGE: {
                    Image image = (Image) ((Object[]) data)[2];
                    if (image != null) {
                        g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                case FIELD:
                case SELECT: {
                    String value = token[0] == FIELD ? ((String[]) data)[1] : selectedLabel((Object[]) data);
                    g.setColor(colors[4]);
                    g.drawRect(tx, ty + 1, w - 2, h - 3);
                    p.drawTextClipped(value, tx + 2, ty, w - 6, h, 1, 2, "...", false, 0);
                    break;
                }
                case RADIO:
                    g.drawArc(tx + 1, ty + 1, w - 3, h - 3, 0, 360);
                    if (((boolean[]) ((Object[]) data)[2])[0]) {
                        g.fillArc(tx + 4, ty + 4, w - 8, h - 8, 0, 360);
                    }
                    break;
                case 59:
                    BookmarkScreen.paintItem(p, this, token, data);
                    break;
                case 49:
                case 50:
                    p.drawTextClipped(data instanceof Object[] ? (String) ((Object[]) data)[1] : "x",
                            tx, ty, w, h, token[0] == 49 ? 2 : 1, 2, "...", false,
                            BytesUtil.readValue(token, INDENT, 0));
                    break;
            }
            // The focus frame is drawn after the token, so it sits on top.
            if (focusTable == table && i == focusIndex) {
                g.setColor(colors[5]);
                g.drawRect(tx, ty, w - 1, h - 1);
            }
        }
        // Undoes the translate, so the document's own borders are drawn in view coordinates, over
        // the content.
        g.translate(originX - x, originY - y);
        paintBorders(g, baseStyle, x, y, width, height, text);
        p.restore();
    }

    private static String selectedLabel(Object[] select) {
        Vector options = (Vector) select[1];
        int chosen = ((int[]) select[2])[0];
        // An out-of-range choice shows "".
        return chosen < options.size() ? ((String[]) options.elementAt(chosen))[0] : "";
    }

    /** The borders of a style: widths from properties 38-41, colours from 26-29. */
    private static void paintBorders(Graphics g, int s, int x, int y, int w, int h, int fallback) {
        if (s < 0) {
            return;
        }
        for (int side = 0; side < 4; side++) {
            // Only widths of value type 9, the type border-width stores, draw. Each pixel of width
            // is one more line inward from the edge.
            int size = styles.getValueType(s, 38 + side) == 9 ? styles.toPixels(s, 38 + side, 0) : 0;
            g.setColor(color(s, 26 + side, fallback));
            for (int i = 0; i < size; i++) {
                switch (side) {
                    case 0:
                        g.drawLine(x, y + i, x + w - 1, y + i);
                        break;
                    case 1:
                        g.drawLine(x + w - 1 - i, y, x + w - 1 - i, y + h - 1);
                        break;
                    case 2:
                        g.drawLine(x, y + h - 1 - i, x + w - 1, y + h - 1 - i);
                        break;
                    default:
                        g.drawLine(x + i, y, x + i, y + h - 1);
                }
            }
        }
    }

    // ---- style pool ----

    public static void writeVector(DataOutputStream out, Vector values) throws IOException {
        // Format: the count, then each value's length and bytes. readVector reads the same layout.
        out.writeInt(values.size());
        for (int i = 0; i < values.size(); i++) {
            byte[] value = (byte[]) values.elementAt(i);
            out.writeInt(value.length);
            out.write(value);
        }
    }

    public static Vector readVector(DataInputStream in) throws IOException {
        int size = in.readInt();
        Vector values = new Vector(size);
        for (int i = 0; i < size; i++) {
            // A negative length throws, and a stream that ends early throws EOFException.
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            values.addElement(value);
        }
        return values;
    }
}
