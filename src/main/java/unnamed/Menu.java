/*
 * Builds a menu tree in which each item's children form a circular doubly linked list under a
 * hidden root, then paints the level holding the selection either as a grid of cells at the bottom
 * of the screen (paint) or as cascading popup lists (paintPopup, then paintLevel once per level).
 * Painting writes each item's rectangle into its x, y, width and height, and hitTest reads those
 * rectangles back, so pointer input only works after a paint; resetLayout first sets every item's
 * rectangle to -1. show must run before close or updateEnabledStates, since both use the host that
 * show stores. updateEnabledStates re-evaluates which siblings are enabled for the current mode
 * and moves the selection to the first enabled one. Key and pointer handlers move the selection,
 * enter or leave submenus, close the menu, or pass the chosen command to the owner.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class Menu {
    /**
     * Initial capacity of the flat item list used by the one-argument constructor; the Vector can
     * still grow past it.
     */
    private static final int MAX_SIZE = 40;
    private static final int TRIANGLE_HEIGHT = 9;
    /**
     * Used both as a horizontal text inset and as extra header height, and as the popup's added
     * width.
     */
    private static final int BLANK_WIDTH = 10;

    private static final int BLANK_SPACE = 2;
    private static final int LINE_HEIGHT = 3;

    private static final int ITEM_SPACE = 12;
    /**
     * In paintLevel this also serves as the width kept free for the submenu arrow at a row's right
     * edge.
     */
    private static final int SLIDER_HEIGHT = 6;

    // hit test results
    private static final int SCROLL_UP   = 998;
    private static final int SCROLL_DOWN = 999;
    private static final int ITEM_HIT    = 1000;

    /**
     * Flat list of every node ever added; clear walks it to unlink nodes, while paint and input
     * code follow the tree links instead.
     */
    private Vector items = null;
    private MainApp owner = null;
    private MenuHost controller = null;

    public SoftLabel leftLabel = null;
    public SoftLabel rightLabel = null;

    private static String keyChars = "0123456789*#";
    /**
     * Drives both drawing and enabling: -125 picks siblings by key index and selects a page id, 0
     * and 1 show shortcut boxes, other negative values send commands through owner.dispatch, and
     * non-negative values through owner.execute.
     */
    private byte mode = 0;
    /**
     * Set to 1 by show and back to 0 by close and clear.
     */
    public  byte state = 0;

    /**
     * Hidden parent of the top level; its text is never drawn, and reaching it with
     * moveSelection(-1) closes the menu.
     */
    private MenuItem rootNode = null;
    private MenuItem selected = null;

    /**
     * True when updateEnabledStates found no enabled sibling; handleKey then accepts only the keys
     * that leave the level, and moveCursor refuses to move.
     */
    private boolean selectionLost = false;

    /**
     * Anchor of the popup's first level, -1 meaning unset; paint sets it to the grid panel's
     * top-left, and handlePointer uses it as the origin of its catch-all area.
     */
    public int cursorX = -1;
    public int cursorY = -1;

    /**
     * Running drawing position shared by paint, paintPopup and every paintLevel call; each level
     * leaves it where the next, deeper level should start.
     */
    private int panelX = -1;
    private int panelY = -1;

    /**
     * Cleared after the first hint is shown in activate, so each Menu shows at most one hint.
     */
    private boolean hintPending = true;

    /**
     * Overwritten by each paintLevel call with three character widths of the current font.
     */
    public static int minWidth = 60;

    public Menu(MainApp owner) {
        this(MAX_SIZE, 0, owner);
    }

    /**
     * The byte argument only tells this signature apart from the three-int one; the new root has
     * no parent and no siblings.
     */
    public Menu(int maxSize, int mode, MainApp owner, byte reserved) {
        items = new Vector(maxSize);
        rootNode = new MenuItem();
        this.owner = owner;
        this.mode = (byte) mode;
        this.rootNode.text = "root";
    }

    public Menu(int maxSize, int mode, MainApp owner) {
        this(maxSize, mode, owner, (byte) 0);
    }

    /**
     * Strings.values[9] must hold a decimal integer, since Integer.parseInt throws
     * NumberFormatException otherwise; when it is 0, key 126 is stored as -104.
     */
    public final MenuItem addItem(String text, byte key, MenuItem parent) {
        if ((Integer.parseInt(Strings.values[9]) == 0) && (key == 126)) {
            key = (byte) -104;
        }
        return addItem(text, 0, key, parent);
    }

    /**
     * Appends the node as the last child of parent, or of the hidden root when parent is null, and
     * returns it so callers can nest further items under it.
     */
    public final MenuItem addItem(String text, int id, byte key, MenuItem parent) {
        MenuItem node = new MenuItem();

        node.text = text;
        node.id = (short) id;
        node.command = key;

        if (null == parent) {
            parent = rootNode;
        }

        MenuItem parentNode = parent;
        MenuItem sibling = node;

        node.parent = parentNode;

        // children form a circular doubly linked list
        if (parentNode.firstChild == null) {
            parentNode.firstChild = sibling;
            sibling.next = sibling;
            sibling.prev = sibling;
        } else {
            // Walks to the current tail, the member whose next is the first child, and splices the
            // new node between tail and head; for children A,B, adding C gives B.next=C, C.next=A,
            // A.prev=C, C.prev=B.
            MenuItem member = parentNode.firstChild;
            do {
                if (member.next == member.parent.firstChild) {
                    member.next = sibling;
                    parentNode.firstChild.prev = sibling;
                    sibling.prev = member;
                    sibling.next = parentNode.firstChild;
                    break;
                }
                member = member.next;
            } while (member != member.parent.firstChild);
        }

        // The node also goes into the flat list so that clear can reach it.
        items.addElement(node);
        return node;
    }

    /**
     * Grid layout: the selected item's siblings fill a table of equal cells in a panel that sits
     * just above contentBounds[0], with a header showing the parent's text when the level is a
     * submenu.
     */
    public final void paint(Painter g) {
        // Clears every stored rectangle, so items on other levels can no longer be hit after this
        // paint.
        resetLayout();

        // Defaults to the first top-level item; the root must already have at least one child or
        // the next lines dereference null.
        if (null == selected) {
            selected = rootNode.firstChild;
        }
        
        int metrics = FontUtil.getMetrics(g.getFont());
        int charW = FontUtil.charWidth(metrics);
        int lineH = FontUtil.lineHeight(metrics);

        int paintW = MainApp.screenWidth - 8;
        // Each cell is four character widths plus padding; with screenWidth 240 and charWidth 8,
        // paintW=232, cellW=44, cols=5.
        int cellW = (charW << 2) + ITEM_SPACE;
        int cols = paintW / cellW;

        int count = 0;
        MenuItem iterator = selected.parent.firstChild;
        do {
            count++;
        } while ((iterator = iterator.next) != selected.parent.firstChild);
        // Ceiling division: 7 siblings in 5 columns give 2 rows.
        int rows = (count + cols - 1) / cols;

        int itemsTotalHeight;

        int border = ITEM_SPACE;
        int itemH;
        int headerH = lineH + BLANK_WIDTH + LINE_HEIGHT;
        // The grid may take up to three quarters of the screen height before the padding is
        // shrunk.
        int maxHeight = (3 * MainApp.screenHeight) / 4;

        // shrink the item padding until the grid fits
        do {
            itemH = lineH + (border << 1);
            itemsTotalHeight = itemH * rows + LINE_HEIGHT * (rows - 1);
            if (((null != selected.parent) && (selected.parent != rootNode))) {
                itemsTotalHeight += headerH;
            }
            border -= BLANK_SPACE;
        } while (itemsTotalHeight > maxHeight && border > 2);

        cursorX = panelX = 1;
        // Places the panel so that its bottom, including the slider strip and a small gap, ends at
        // contentBounds[0].
        panelY = MainApp.contentBounds[0] - itemsTotalHeight - BLANK_SPACE - SLIDER_HEIGHT;
        cursorY = panelY;

        // Leftover width is spread over the cells: 232-44*5=12 gives 2 more per cell and 2 left
        // over, so the first two cells of each row get one extra pixel.
        int extra = paintW - cellW * cols;
        int extraPerCell = extra / cols;
        int extraRemainder = extra % cols;

        cellW += extraPerCell;

        g.setColor(RecordSettings.themeColors[335]);
        g.graphics.fillRect(panelX + 1, panelY + 1, MainApp.screenWidth - 4, itemsTotalHeight + (SLIDER_HEIGHT - 2));

        // Only a submenu gets a header, and only there is the back button given a rectangle in the
        // top-right corner.
        if (null != selected.parent && selected.parent != rootNode) {
            int headerYOffset = 1;

            g.drawSkin(panelX + headerYOffset, panelY + headerYOffset, MainApp.screenWidth - 4, headerH, RecordSettings.themeColors, 337, 8);
            g.setColor(RecordSettings.themeColors[345]);
            g.drawLine(panelX + headerYOffset, panelY + headerYOffset, panelX - 1 + MainApp.screenWidth - 4, panelY + headerYOffset, false);

            g.setColor(RecordSettings.themeColors[346]);
            g.drawText(selected.parent.text, panelX + BLANK_WIDTH + 1, panelY + headerYOffset, MainApp.screenWidth - 4, headerH, 1, 2, false);

            int squareSize = (charW << 1) + ITEM_SPACE;
            int squareH = lineH + BLANK_WIDTH;
            owner.backButton.x = (short) (panelX + 3 + paintW - squareSize - 1);
            owner.backButton.y = (short) (panelY + 3);
            owner.backButton.width = (short) squareSize;
            owner.backButton.height = (short) squareH;

            paintItem(g, owner.backButton);
        }

        g.setColor(RecordSettings.themeColors[336]);
        g.drawFrame(panelX, panelY, MainApp.screenWidth - 2, itemsTotalHeight + SLIDER_HEIGHT, 1, false);

        // Moves the drawing cursor below the header, or just below the top border, to the first
        // row of cells.
        if (null != selected.parent && selected.parent != rootNode) {
            panelY += (headerH + LINE_HEIGHT);
        } else {
            panelY += LINE_HEIGHT;
        }

        panelX = 4;
        int counter = 0;

        iterator = selected.parent.firstChild;
        int extraCounter = extraRemainder;
        // Stores each cell's rectangle in the item itself, which is what hitTest and the column
        // search in handleKey compare against.
        do {
            iterator.x = (short) panelX;
            iterator.y = (short) panelY;

            int currentExtra = (extraCounter-- > 0) ? 1 : 0;

            iterator.height = (short) itemH;
            iterator.width = (short) (cellW + currentExtra - BLANK_SPACE - 1);

            paintItem(g, iterator);

            iterator = iterator.next;
            panelX += (cellW + currentExtra + BLANK_SPACE - 1);
            counter++;
            // Starts a new row every cols cells and resets the one-pixel remainder for that row.
            if (counter % cols == 0) {
                panelX = 4;
                panelY += (itemH + LINE_HEIGHT);
                extraCounter = extraRemainder;
            }
        } while (iterator != selected.parent.firstChild);
    }

    /**
     * Draws one grid cell with four looks: selected or not, combined with type 16 or any other
     * type; unselected items of other types also show whether they are enabled through the text
     * colour.
     */
    private void paintItem(Painter g, MenuItem item) {
        int textColor, bgImageId, focusSize;

        if (item == selected) {
            if (item.type == 16) {
                textColor = RecordSettings.themeColors[356];
                bgImageId = 357;
                focusSize = 8;
            } else {
                textColor = RecordSettings.themeColors[379];
                bgImageId = 369;
                focusSize = BLANK_WIDTH;
            }
        } else if (item.type == 16) {
            textColor = RecordSettings.themeColors[347];
            bgImageId = 348;
            focusSize = 8;
        } else {
            textColor = item.enabled ? RecordSettings.themeColors[366] : RecordSettings.themeColors[367];
            bgImageId = 365;
            focusSize = 1;
        }

        g.drawSkin(item.x, item.y, item.width, item.height, RecordSettings.themeColors, bgImageId, focusSize);
        g.setColor(textColor);

        g.drawText(item.text, item.x, item.y, item.width, item.height, 2, 2, false);

        // A filled triangle in the bottom-right corner marks an item that has children, except for
        // type 16.
        if (item.firstChild != null && item.type != 16) {
            int triX = item.x + item.width - BLANK_SPACE;
            int triY = item.y + item.height - TRIANGLE_HEIGHT - BLANK_SPACE;
            int colorIdx = (item == selected) ? 380 : 368;
            g.setColor(RecordSettings.themeColors[colorIdx]);
            g.graphics.fillTriangle(triX, triY, triX, triY + TRIANGLE_HEIGHT, triX - TRIANGLE_HEIGHT, triY + TRIANGLE_HEIGHT);
        }
    }

    /**
     * Draws every open level from the top level down to the selected item's level, each as its own
     * list starting at cursorX/cursorY.
     */
    public final void paintPopup(Painter g) {
        resetLayout();
        panelX = cursorX;
        panelY = cursorY;

        // Collects the selected item and each ancestor below the root; popping them paints the
        // outermost level first, and only the final, innermost level is drawn as active.
        Stack path = new Stack();
        if (null == selected) {
            selected = rootNode.firstChild;
        }
        MenuItem iterator = selected;
        do {
            path.push(iterator);
        } while (((iterator = iterator.parent) != null) && (iterator != rootNode));

        while (path.size() != 0) {
            paintLevel((MenuItem) path.pop(), g, path.size() == 0);
        }
    }

    /**
     * Draws the list of siblings of selectedItem, highlighting selectedItem, scrolled if needed so
     * that it is visible, then moves panelX/panelY to where the next level's list should open.
     */
    private void paintLevel(MenuItem selectedItem, Painter g, boolean active) {
        if (null == selectedItem) {
            return;
        }
        MenuItem selected = selectedItem;
        MenuItem iterator = selectedItem.parent.firstChild;
        Vector visible = new Vector(8);
        int metrics = FontUtil.getMetrics(g.getFont());
        // Row height is the font line height plus 2, raised by one more below, so a 16-pixel font
        // gives rows of 19.
        int lineHeight = 2 + FontUtil.lineHeight(metrics);
        // Stays at 99999 only if selectedItem is not among its own siblings, so no row is
        // highlighted.
        int selectionIndex = 99999;
        int maxWidth = 0;
        int indexWidth = FontUtil.stringWidth(metrics, "9.");
        int arrowWidth = (FontUtil.charWidth(metrics) << 1) + 7;
        // The list width is that of the widest row: text, plus a "9." index prefix unless mode is
        // -125, plus room for shortcut boxes in modes 0 and 1, plus 7 for a submenu arrow.
        do {
            int itemWidth = FontUtil.stringWidth(metrics, iterator.text);
            if (mode != -125) {
                itemWidth += indexWidth;
            }
            if ((mode == 0 || mode == 1)
                    && IconTable.shortcutFor(iterator.command) != null) {
                itemWidth += arrowWidth;
            }
            if (iterator.firstChild != null) {
                itemWidth += 7;
            }

            if (maxWidth < itemWidth) {
                maxWidth = itemWidth;
            }

            if (iterator == selected) {
                selectionIndex = visible.size();
            }
            visible.addElement(iterator);
        } while ((iterator = iterator.next) != selectedItem.parent.firstChild);

        // The width is raised to at least three character widths, then 10 of padding is added, and
        // the result is capped at availWidth-2.
        minWidth = FontUtil.charWidth(metrics) * 3;
        if (maxWidth < minWidth) {
            maxWidth = minWidth;
        }
        maxWidth += BLANK_WIDTH;
        lineHeight++;

        if (maxWidth > MainApp.availWidth - 2) {
            maxWidth = MainApp.availWidth - 2;
        }

        int itemCount = visible.size();
        int totalHeight = lineHeight * itemCount;
        // In mirrored, non-wide layouts the lists grow leftwards, and 10 pixels less height is
        // available.
        boolean reverse = MainApp.mirrored && !MainApp.isWide();
        int availableHeight = reverse ? (MainApp.contentBounds[0] - BLANK_WIDTH) : MainApp.contentBounds[0];
        boolean scrolling = totalHeight > availableHeight;

        int visibleCount = availableHeight / lineHeight;
        if (!scrolling) {
            visibleCount = itemCount;
            availableHeight = totalHeight;
        } else {
            visibleCount--;
            // one extra row is left for the scroll markers
            availableHeight = (visibleCount + 1) * lineHeight;
            // Marks the parent as scrolling so that hitTest checks the marker strips above and
            // below the rows.
            selectedItem.parent.type = 1;
        }

        // A first level without an anchor hugs the right edge; later levels step left by the new
        // list's width minus 2, never past x=1.
        if (reverse) {
            if (panelX == -1) {
                panelX = MainApp.screenWidth - maxWidth - 1;
            } else {
                panelX -= maxWidth - 2;
            }
            if (panelX <= 0) {
                panelX = 1;
            }
        } else {
            if (panelX < 0) {
                panelX = 1;
            }
            // In the normal direction the list is pushed left only as far as needed to keep its
            // right edge one pixel inside the screen.
            if (panelX + maxWidth > MainApp.screenWidth - 1) {
                panelX = MainApp.screenWidth - maxWidth - 1;
            }
        }

        // Without a vertical anchor the list sits directly on contentBounds[0]; with one, it is
        // lifted so that it ends 4 pixels above that line.
        if (panelY == -1) {
            panelY = MainApp.contentBounds[0] - availableHeight;
        } else if (panelY + availableHeight > MainApp.contentBounds[0] - 4) {
            panelY = MainApp.contentBounds[0] - 4 - availableHeight;
        }

        if (panelX < 0) {
            panelX = 0;
        }
        if (panelY < 0) {
            panelY = 0;
        }

        int[] colors = RecordSettings.themeColors;
        // Fill, inner border and outer border each take one colour for the active level and
        // another for levels behind it.
        g.graphics.setColor(active ? colors[26] : colors[30]);
        g.graphics.fillRect(panelX, panelY, maxWidth, availableHeight);

        int borderColor = active ? 27 : 37;
        g.graphics.setColor(colors[borderColor]);
        g.graphics.drawRect(panelX + 1, panelY + 1, maxWidth - 2, availableHeight - 2);

        borderColor = active ? 28 : 38;
        g.graphics.setColor(colors[borderColor]);
        g.graphics.drawRect(panelX, panelY, maxWidth, availableHeight);

        // Starts at the list's top and later takes the y of the selected row when that row is
        // enabled, so the next level opens level with it.
        int savedY = panelY;
        int startIndex = 0;

        // Draws an upward triangle in the top half-row and shifts the rows down by half a row.
        if (scrolling) {
            int markerX = 0;
            int markerY = 0;

            markerX = panelX + (maxWidth >> 1);
            markerY = panelY + (lineHeight >> 2);

            int markerColor = active ? 33 : 34;
            g.graphics.setColor(colors[markerColor]);
            g.graphics.drawLine(markerX, markerY, markerX, markerY);
            g.graphics.drawLine(markerX - 1, markerY + 1, markerX + 1, markerY + 1);
            g.graphics.drawLine(markerX - 2, markerY + 2, markerX + 2, markerY + 2);
            g.graphics.drawLine(markerX - 3, markerY + 3, markerX + 3, markerY + 3);

            panelY += (lineHeight >> 1);
            // Scrolls just far enough to show the selection in the last row: with 9 rows and
            // selection index 12, rows 4 to 12 are drawn.
            startIndex = (selectionIndex - (visibleCount - 1) > 0)
                    ? (selectionIndex - (visibleCount - 1))
                    : 0;
        }
        int itemIndex = startIndex;
        // Visible items are labelled "1.", "2." and so on from the first shown row; only nine
        // digits fit before the character after '9'.
        int hotkeyLeft = itemIndex + '1';

        while (itemIndex < visibleCount + startIndex) {
            MenuItem item = (MenuItem) visible.elementAt(itemIndex);
            item.x = (short) panelX;
            item.y = (short) panelY;
            item.width = (short) maxWidth;
            item.height = (short) lineHeight;

            // The gradient highlight is drawn only when the selected row is enabled; a disabled
            // selected row uses the disabled text colour.
            boolean generalSelected = itemIndex == selectionIndex;
            if (generalSelected) {
                if (item.enabled) {
                    savedY = panelY;

                    g.save();
                    g.fillGradient(new int[]{
                            colors[29],
                            colors[53],
                            colors[54],
                            colors[55],
                            colors[56]
                    }, panelX + 2, panelY + 2, maxWidth - 3, lineHeight - 3, false, 0, 5);
                    g.restore();
                }
            }

            int textColorIdx;
            if (!item.enabled) {
                textColorIdx = active ? 31 : 39;
                g.setColor(colors[textColorIdx]);
            } else if (generalSelected) {
                textColorIdx = active ? 32 : 52;
                g.setColor(colors[textColorIdx]);
            } else {
                textColorIdx = active ? 33 : 34;
                g.setColor(colors[textColorIdx]);
            }

            String label = item.text;
            if (mode != -125) {
                // The prefix is built from two raw bytes, the hotkey character and a dot.
                label = FontUtil.concat(new String(new byte[]{(byte) hotkeyLeft, '.'}), label);
            }

            // The text width shrinks by the shortcut box area and the arrow area so that long
            // labels end in "..." before them.
            int maxTextWidth = maxWidth - LINE_HEIGHT;
            if (mode == 0 || mode == 1) {
                if (IconTable.shortcutFor(item.command) != null) {
                    maxTextWidth -= (2 * FontUtil.glyphWidth(metrics, '\u56fd') + 6);
                }
                if (null != item.firstChild) {
                    maxTextWidth -= SLIDER_HEIGHT;
                }
            }
            g.drawTextClipped(label, panelX + 4, panelY + BLANK_SPACE, maxTextWidth, lineHeight - LINE_HEIGHT, 1, 2, "...", false, 0);

            // Each character of the shortcut text gets its own small framed box, placed from the
            // row's right side and stepping right by colW+3.
            char[] shortcutText;
            if ((mode == 0 || mode == 1)
                    && (shortcutText = IconTable.shortcutFor(item.command)) != null) {
                int colW = FontUtil.charWidth(metrics);
                int colH = lineHeight - LINE_HEIGHT - 2;

                int baseX = panelX + maxWidth - (colW << 1) - SLIDER_HEIGHT;
                int baseY = panelY + LINE_HEIGHT;
                int fillColor;
                int edgeColor;
                int glyphColor;

                if (!item.enabled) {
                    fillColor = colors[49];
                    edgeColor = colors[50];
                    glyphColor = colors[51];
                } else if (generalSelected) {
                    fillColor = colors[46];
                    edgeColor = colors[47];
                    glyphColor = colors[48];
                } else {
                    fillColor = colors[43];
                    edgeColor = colors[44];
                    glyphColor = colors[45];
                }

                for (int i = 0; i < shortcutText.length; i++) {
                    g.setColor(fillColor);
                    g.graphics.fillRect(baseX + 1, baseY + 1, colW - 2, colH - 2);

                    g.drawFrame(baseX, baseY, colW, colH, 0, false);

                    g.setColor(edgeColor);
                    g.graphics.drawLine(baseX + 1, baseY + 1, baseX + colW - 2, baseY + 1);

                    g.setColor(glyphColor);
                    g.drawText(new String(shortcutText, i, 1), baseX, baseY, colW, colH, 2, 2, false);
                    baseX += colW + BLANK_SPACE + 1;
                }
            }

            hotkeyLeft++;

            // A right-pointing triangle at the row's right edge marks a submenu, in the selected
            // text colour on the selected row.
            if (item.firstChild != null) {
                int arrowLength = 3;
                int arrowHeight = 3;

                int triangleColor = 0;
                int triangleX = panelX + maxWidth - SLIDER_HEIGHT + arrowLength;
                int triangleY = panelY + (lineHeight >> 1);
                g.save();
                if (generalSelected) {
                    triangleColor = colors[32];
                    g.setColor(triangleColor);
                } else {
                    triangleColor = active ? colors[33] : colors[34];
                    g.setColor(triangleColor);
                }

                g.graphics.fillTriangle(triangleX, triangleY, triangleX - (arrowLength + 1), triangleY - (arrowHeight + 1), triangleX - (arrowLength + 1), triangleY + (arrowHeight + 1));
                g.restore();
            }

            itemIndex++;
            panelY += lineHeight;
        }

        // A downward triangle in the half-row below the last shown row completes the scroll
        // markers.
        if (scrolling) {
            int markerX = 0;
            int markerY = 0;

            markerX = panelX + (maxWidth >> 1);
            markerY = panelY + (lineHeight >> 2);

            int markerColorIdx = active ? 33 : 34;
            g.setColor(colors[markerColorIdx]);
            g.graphics.drawLine(markerX, markerY, markerX, markerY);
            g.graphics.drawLine(markerX - 1, markerY - 1, markerX + 1, markerY - 1);
            g.graphics.drawLine(markerX - 2, markerY - 2, markerX + 2, markerY - 2);
            g.graphics.drawLine(markerX - 3, markerY - 3, markerX + 3, markerY - 3);
        }

        // Both directions return to the selected row's y; only the normal direction also moves
        // right by the list width minus 2, so the next list overlaps this one by two pixels.
        if (reverse) {
            panelY = savedY;
        } else {
            panelY = savedY;
            panelX += (maxWidth - 2);
        }

        visible.removeAllElements();
    }

    /**
     * Types 0, 1 and 2 all hit-test and may change the selection, but only type 2 closes the menu
     * or acts on the hit; other types are ignored.
     */
    public final void handlePointer(int x, int y, int type) {
        int retInfo = -1;
        int[] hits = new int[2];
        switch (type) {
            case 0:
            case 1:
            case 2: {
                if (null != this.selected) {
                    MenuItem cmpNode = null;
                    Vector cmpNodes = new Vector();
                    // For a type 16 item the search starts from its first sibling; then each
                    // ancestor below the root is added, so the innermost level is tested first.
                    cmpNode = selected.type == 16
                            ? this.selected.parent.firstChild : this.selected;

                    do {
                        cmpNodes.addElement(cmpNode);
                    } while (((cmpNode = cmpNode.parent) != null) && (cmpNode != rootNode));

                    // The grid layout also tests the back button of a submenu, and last a type 32
                    // area from the cursor to contentBounds[0] across the screen, which catches
                    // any press inside the panel.
                    if (RecordSettings.menuLayout == 1) {
                        if (null != this.selected.parent && this.selected.parent != rootNode) {
                            cmpNodes.addElement(owner.backButton);
                        }

                        MenuItem tmpNode = new MenuItem();
                        tmpNode.x = (short) cursorX;
                        tmpNode.y = (short) cursorY;
                        tmpNode.width = (short) MainApp.screenWidth;
                        tmpNode.height = (short) (MainApp.contentBounds[0] - tmpNode.y);
                        tmpNode.type = 32;
                        cmpNodes.addElement(tmpNode);
                    }

                    hits[1] = 0;
                    hits[0] = 0;
                    // Tests candidates in order until one returns a non-negative code; hits[0]
                    // notes that at least one earlier candidate missed, and a later hit then sets
                    // hits[1].
                    while (cmpNodes.size() != 0) {
                        retInfo = hitTest((MenuItem) cmpNodes.elementAt(0), x, y);

                        if ((hits[0] == 0) && (retInfo == -1)) {
                            hits[0] = 1;
                        }

                        if (retInfo < 0) {
                            cmpNodes.removeElementAt(0);
                            continue;
                        } else if (hits[0] == 1) {
                            hits[1] = 1;
                            break;
                        } else {
                            break;
                        }
                    }
                    cmpNodes.removeAllElements();
                    // From here hits[0] holds the final code and hits[1] says whether the larger
                    // redraw is needed.
                    hits = new int[]{retInfo, hits[1]};

                    // A type 2 release outside every candidate closes the menu; the scroll codes
                    // and item hits reuse the key paths for keys 1, 6 and 8.
                    if (hits[0] == -1 && type == 2) {
                        close();
                        hits[1] = 1;
                    } else if (hits[0] == Menu.SCROLL_UP && type == 2) {
                        handleKey(1);
                    } else if (hits[0] == Menu.SCROLL_DOWN && type == 2) {
                        handleKey(6);
                    } else if (hits[0] == Menu.ITEM_HIT && type == 2) {
                        handleKey(8);
                    }

                    // A hit on the innermost level redraws with bit 16 only; a hit on an outer
                    // level, or a close, sets bits 62.
                    if (hits[1] == 0) {
                        owner.dirtyFlags |= 16;
                    } else {
                        owner.dirtyFlags |= 62;
                    }
                    owner.refresh();
                }
                break;
            }
        }
    }

    /**
     * Returns -1 for a miss, ITEM_HIT after selecting an enabled row, 1001 for a disabled row or
     * the type 32 area, and SCROLL_UP, SCROLL_DOWN or 10001 for the scroll strips; for ordinary
     * items it tests all siblings of item.
     */
    private final int hitTest(MenuItem item, int x, int y) {
        if (null == item) {
            return -1;
        }

        int retInfo = -1;

        // Type 16 and type 32 items are tested by their own rectangle only; a type 16 hit also
        // becomes the selection.
        if (item.type == 16) {
            if (FontUtil.inRect(x, y, item.x, item.y, item.width, item.height)) {
                retInfo = Menu.ITEM_HIT;
                selected = item;
                selectionLost = false;
            }
            return retInfo;
        } else if (item.type == 32) {
            if (FontUtil.inRect(x, y, item.x, item.y, item.width, item.height)) {
                retInfo = 1001;
            }
            return retInfo;
        }

        MenuItem first = null;
        MenuItem tmp = first = item.parent.firstChild;
        boolean scrolling = item.parent.type == 1;
        boolean atFirst = true;
        // The scroll strips are half a line high, matching the half-row offsets used when the
        // markers are drawn.
        int margin = FontUtil.lineHeight(MainApp.fontId) >> 1;

        do {
            // In a do-while, continue jumps to the condition, so this still advances to the next
            // sibling; rows that were not drawn keep x=-1 and are skipped.
            if (tmp.x < 0) {
                continue;
            }

            if (scrolling) {
                // Only the first drawn row has the up strip above it, and only a drawn row whose
                // next sibling was not drawn has the down strip below it; when item's own children
                // are drawn, both strips return 10001.
                if (atFirst && y >= tmp.y - margin && y < tmp.y) {
                    if (null == item.firstChild || item.firstChild.x < 0) {
                        retInfo = SCROLL_UP;
                    } else {
                        retInfo = 10001;
                    }
                    return retInfo;
                } else if (tmp.next.x < 0
                        && y >= tmp.y + tmp.height && y < tmp.y + tmp.height + margin) {
                    if (null == item.firstChild || item.firstChild.x < 0) {
                        retInfo = Menu.SCROLL_DOWN;
                    } else {
                        retInfo = 10001;
                    }
                    return retInfo;
                } else {
                    atFirst = false;
                }
            }


            if (!FontUtil.inRect(x, y, tmp.x, tmp.y, tmp.width, tmp.height)) {
                continue;
            }

            if (tmp.enabled) {
                retInfo = Menu.ITEM_HIT;
                selected = tmp;

                selectionLost = false;
                return retInfo;
            } else {
                return 1001;
            }
        } while (((tmp = tmp.next) != first));
        return retInfo;
    }

    /**
     * Key handling runs in four modes: a level with no enabled item, digit selection, grid arrow
     * keys when menuLayout is 1, and list arrow keys otherwise; every path ends by asking the
     * owner to refresh.
     */
    public final void handleKey(int c) {
        // Without a selection, a shown menu is closed and nothing else happens.
        if (null == this.selected) {
            if (this.state == 1) {
                close();
            }
            return;
        }

        int i;
        Vector items;
        boolean update = true;
        // With no enabled sibling only key 2 or '*', which go up a level, and -7, which closes,
        // are acted on.
        if (selectionLost) {
            switch (c) {
                case 2:
                case '*':
                    moveSelection(-1);
                    selectionLost = false;
                    break;
            }
            if (-7 == c) {
                close();
                selectionLost = false;
            }
        } else if (KeyUtil.isDigitKey(c)) {
            // Outside mode -125, '*' goes up a level and '#' enters the selected item's submenu.
            if ((mode != -125) && ((c == '#') || (c == '*'))) {
                moveSelection((c == '*' ? -1 : 1));
            } else {
                items = siblingsOf(selected);

                // Mode -125 maps "0".."9","*","#" to sibling indexes 0 to 11; other modes map
                // '1'..'9' to indexes 0 to 8, so '5' picks the fifth sibling counted over the
                // whole level, not the visible window.
                if ((i = ((mode == -125) ? keyChars.indexOf(c) : "123456789".indexOf(c))) == -1) {
                    return;
                } else if (i >= items.size()) {
                    return;
                }

                MenuItem chosen = (MenuItem) items.elementAt(i);
                if (!chosen.enabled) {
                    return;
                }

                selected = chosen;

                // Mode -125 always closes and asks the current page to select the chosen id; other
                // modes close and run a leaf's command, except -128, or enter a submenu.
                if (mode == -125) {
                    close();
                    owner.currentPage.select(selected.id);
                } else {
                    byte result = selected.command;
                    if (selected.firstChild == null) {
                        close();

                        if (result != -128) {
                            if (mode >= 0) {
                                owner.execute(result);
                            } else {
                                owner.dispatch(mode, result, null);
                            }
                        }
                    } else {
                        moveSelection(1);
                    }
                }
                items.removeAllElements();
            }
        } else if (RecordSettings.menuLayout == 1) {
            // Grid navigation: keys 2 and 5 step to the previous or next enabled sibling, while 1
            // and 6 step to the previous or next enabled sibling in the same column, judged by
            // equal x; each search stops after a full circle back to the current item.
            if (!selectionLost && this.selected != null) {
                switch (c) {
                    case -6:
                    case 8:
                        activate();
                        break;
                    case 2:
                        MenuItem s = this.selected.prev;
                        while (true) {
                            if (selected == s) {
                                break;
                            } else if (s.enabled) {
                                this.selected = s;
                                break;
                            } else {
                                s = s.prev;
                            }
                        }
                        break;
                    case 1:
                        s = this.selected.prev;
                        while (true) {
                            if (selected == s) {
                                break;
                            } else if (s.x != this.selected.x) {
                                s = s.prev;
                            } else if (s.enabled) {
                                this.selected = s;
                                break;
                            } else {
                                s = s.prev;
                            }
                        }
                        break;
                    case 5:
                        s = this.selected.next;
                        while (true) {
                            if (selected == s) {
                                break;
                            } else if (s.enabled) {
                                this.selected = s;
                                break;
                            } else {
                                s = s.next;
                            }
                        }
                        break;
                    case 6:
                        s = this.selected.next;
                        while (true) {
                            if (selected == s) {
                                break;
                            } else if (s.x != this.selected.x) {
                                s = s.next;
                            } else if (s.enabled) {
                                this.selected = s;
                                break;
                            } else {
                                s = s.next;
                            }
                        }
                        break;
                    case -7:
                        this.close();
                        break;
                }
                this.owner.dirtyFlags |= 0x10;
            }
        } else {
            // In the list layout, moves within the level and entering a submenu redraw only
            // through bit 16; going up, activating and closing keep update set for bits 62.
            switch (c) {
                case 5:
                case '6':
                    moveSelection(1);
                    update = false;
                    break;
                case 6:
                case '8':
                    moveCursor(1);
                    update = false;
                    break;
                case 2:
                case '4':
                    moveSelection(-1);
                    break;
                case 1:
                case '2':
                    moveCursor(-1);
                    update = false;
                    break;
                case -6:
                case 8:
                case '5':
                    activate();
                    break;

                case -7:
                    close();
                    break;
            }
        }

        if (update) {
            this.owner.dirtyFlags |= 0x3e;
        }
        owner.refresh();
    }

    /**
     * Acts on the selection only when it is enabled: in mode -125 it closes and opens the page
     * with the item's id; otherwise a type 16 item goes up a level, a submenu is entered, and a
     * leaf closes the menu and runs its command unless that is -128.
     */
    private void activate() {
        if (null != selected && selected.enabled) {
            if (mode == -125) {
                close();
                owner.currentPage.open(selected.id, new int[1]);
            } else {
                byte result = selected.command;
                if (selected.type == 16) {
                    moveSelection(-1);
                    return;
                } else if (selected.firstChild == null) {
                    close();

                    if (result != -128) {
                        if (mode >= 0) {
                            owner.execute(result);
                        } else {
                            owner.dispatch(mode, result, null);
                        }
                        if (mode == 0) {

                            // the hint is shown only once
                            if (hintPending) {
                                // Parallel arrays: the command at index i shows message
                                // hintIds[i], so command 23 at index 4 shows message 383.
                                int[] shortcutIds = new int[]{
                                        1, 11, 12, 14,
                                        23, 21, 4, 28,
                                        13
                                };
                                int[] hintIds = new int[]{
                                        379, 380, 381, 382,
                                        383, 384, 385, 383,
                                        386
                                };
                                boolean match = false;
                                int hintIdx = -1;
                                for (int i = 0; i < shortcutIds.length; i++) {
                                    if (result == shortcutIds[i]) {
                                        match = true;
                                        hintIdx = i;
                                        break;
                                    }
                                }
                                if (match) {
                                    owner.showHint(Messages.get(hintIds[hintIdx]));
                                    hintPending = false;
                                }
                            }
                        }
                    }
                } else {
                    moveSelection(1);
                }
            }
        }
    }

    /**
     * Direction 1 enters the selection's submenu, if any, and re-evaluates enabled states, which
     * moves the selection to the first enabled sibling even when there is no submenu; direction -1
     * goes to the parent or closes the menu at the top level.
     */
    private void moveSelection(int direction) {
        if (direction != -1 && direction != 1) {
            return;
        } else if (null == selected) {
            return;
        }

        if (direction == 1) {
            if (null != selected.firstChild) {
                selected = selected.firstChild;
            }
            updateEnabledStates();
            owner.dirtyFlags |= 0x10;
        } else if (direction == -1) {
            if (null != selected.parent) {
                if (selected.parent != rootNode) {
                    selected = selected.parent;
                } else {
                    close();
                    owner.dirtyFlags |= 0x3e;
                }
            }
        }

        // Keeps the back button's parent in step with the level shown, since the grid header uses
        // it.
        if (RecordSettings.menuLayout == 1) {
            owner.backButton.parent = selected.parent;
        }
    }

    /**
     * Steps around the circular sibling list until an enabled item is found; this relies on
     * selectionLost being set when no sibling is enabled, since otherwise the loop would not end.
     */
    private void moveCursor(int direction) {
        if (this.selectionLost) {
            return;
        }
        if (direction != -1 && direction != 1) {
            return;
        } else if (null == selected) {
            return;
        }

        do {
            if (direction == 1) {
                selected = selected.next;
            } else if (direction == -1) {
                selected = selected.prev;
            }
        } while (!selected.enabled);
        owner.dirtyFlags |= 0x10;
    }

    /**
     * Restores the soft labels saved by show and detaches from the host; the host must be set, and
     * resetting the cursor makes the next popup use default placement.
     */
    public final void close() {
        state = 0;
        controller.setSoftLabels(leftLabel, rightLabel);
        if (controller.activeMenu == this) {
            controller.activeMenu = null;
        }
        controller = null;
        cursorY = cursorX = -1;
    }

    /**
     * Remembers the host's current soft labels for close and shows the owner's back label on the
     * right.
     */
    public final void show(MenuHost host) {
        controller = host;
        selected = rootNode.firstChild;
        leftLabel = host.leftLabel();
        rightLabel = host.rightLabel();
        host.setSoftLabels(leftLabel, owner.backLabel);
        state = 1;
        // Needs the root to have children, since it lists the selection's siblings.
        updateEnabledStates();
    }

    private final void resetLayout() {
        clearLayout(rootNode);
    }

    /**
     * Recursion covers children and then the following siblings, stopping when a sibling's next
     * wraps to the first child; the root passes because its next is null, and the depth grows with
     * the number of siblings.
     */
    private final void clearLayout(MenuItem item) {
        if (item == null) {
            return;
        }
        if (item.firstChild != null) {
            clearLayout(item.firstChild);
        }
        if (item.next != null && item.next != item.parent.firstChild) {
            clearLayout(item.next);
        }
        item.width = -1;
        item.height = -1;
        item.y = -1;
        item.x = -1;
    }

    /**
     * Unlinks every node added so far and empties the tree, closing the menu first if it is shown.
     */
    public final void clear() {
        if (state == 1) {
            close();
        }
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            item.text = null;
            item.next = null;
            item.firstChild = null;
            item.parent = null;
        }
        items.removeAllElements();
        rootNode.firstChild = null;
        state = 0;
    }

    /**
     * Returns a new Vector of the item's siblings in list order, starting from the first child,
     * including the item itself.
     */
    private static Vector siblingsOf(MenuItem item) {
        Vector items = new Vector(10);

        MenuItem tmp = item.parent.firstChild;
        do {
            items.addElement(tmp);
        } while (((tmp = tmp.next) != item.parent.firstChild));
        return items;
    }

    /**
     * Sets enabled on every sibling of the selection using the rules of the current mode, then
     * selects the first enabled sibling or records that none is enabled.
     */
    private final void updateEnabledStates() {
        int i;
        int pick = 0;

        Vector items = siblingsOf(selected);

        // Fetched once here for modes -120, 0 and 1; modes -125 and -121 read their own data.
        ItemData doc = controller.itemData();
        MenuItem item = null;

        for (int index = 0; index < items.size(); index++) {
            item = (MenuItem) items.elementAt(index);
            switch (mode) {
                case -126: {
                    item.enabled = true;
                    switch (item.command) {
                        case 1:
                        case 3:
                        case 5:
                            // Commands 1, 3 and 5 need typed input, unless the owner's input state
                            // is 2.
                            if (MainApp.inputText.length() <= 0 && owner.inputState != 2) {
                                item.enabled = false;
                            }
                            break;
                    }
                    break;
                }
                case -125:
                    updateTitleItem(item);
                    break;
                case -122:
                    updateSoftKey(item);
                    break;
                case -121: {
                    item.enabled = true;
                    switch (item.command) {
                        case 0:
                        case 102:
                            if (!((ComposeView) owner.currentPage.content).canSave()) {
                                item.enabled = false;
                            }
                            break;
                        case 3:
                            if (!((ComposeView) owner.currentPage.content).canSend()) {
                                item.enabled = false;
                            }
                            break;
                        case 103: {
                            ItemData data = owner.currentPage.host.itemData();
                            byte[] raw = data.rawData();
                            if (raw == null) {
                                item.enabled = false;
                            }
                            // Both a present raw record and a successful parse with type 2 are
                            // needed for command 103.
                            if (DataParser.parse(data.resources, raw, 2) == null) {
                                item.enabled = false;
                            }
                            break;
                        }
                    }
                    break;
                }
                case -120:
                    updateMenuItem(item, doc);
                    break;
                case 0:
                case 1: {
                    item.enabled = true;
                    // The token for the focused entry is read before the command switch; only
                    // command 47 uses it.
                    byte[] token = ItemData.getToken(doc.focusTable, doc.focusIndex);
                    switch (item.command) {
                        case -104:
                            if (!controller.canAttach()) {
                                item.enabled = false;
                            }
                            break;
                        case 8:
                            if (MainApp.entries.size() <= 0) {
                                item.enabled = false;
                            }
                            break;
                        case 9:
                            if (doc.url == null || doc.url.startsWith("ext:")
                                    || FontUtil.isEnabled(Strings.values[2])) {
                                item.enabled = false;
                            }
                            break;
                        case 11:
                            if (controller.isBusy()
                                    || (doc.attachment == null && controller.findAttachment(1) == -1)) {
                                item.enabled = false;
                            }
                            break;
                        case 12:
                            if (controller.isBusy() || controller.findAttachment(-1) == -1) {
                                item.enabled = false;
                            }
                            break;
                        case 14:
                        case 64:
                            if (controller.isBusy() || (doc == null) || (doc.selection == null)) {
                                item.enabled = false;
                            }
                            break;
                        case 21:
                        case 22:
                            if (owner.screens.size() <= 1) {
                                item.enabled = false;
                            }
                            break;
                        case 24:
                            if (owner.screens.size() > 1) {
                                // With exactly two screens, command 24 stays disabled when the
                                // first screen is active and the second is the home view.
                                if (owner.screens.size() == 2
                                        && owner.activeIndex == 0
                                        && owner.screens.elementAt(1).equals(owner.homeView)) {
                                    item.enabled = false;
                                }
                            } else {
                                item.enabled = false;
                            }
                            break;
                        case 25:
                            if (!(owner.screens.size() > 1 && owner.currentPage != owner.homeView)) {
                                item.enabled = false;
                            }
                            break;
                        case 28:
                        case 91: {
                            String url = doc.linkUrl();
                            if (url == null || !Url.isNotImage(url)) {
                                item.enabled = false;
                            }
                            break;
                        }
                        case 30: {
                            byte[] raw = doc.rawData();
                            if (raw != null && raw[0] == 7
                                    && BytesUtil.lookup(raw, ItemData.typeTag, 2) == 3) {
                                item.enabled = false;
                            }
                            break;
                        }
                        case 36: {
                            if ((doc == null) || (doc.focusTable == null) || doc.focusIndex == -1) {
                                item.enabled = false;
                                break;
                            }
                            Vector attachments = doc.attachments(doc.focusTable, doc.focusIndex, 0);
                            if (attachments != null && attachments.size() > 0) {
                                byte[] attach = (byte[]) attachments.elementAt(0);
                                int attachSize = BytesUtil.readFirst(attach, 5);
                                // Since && binds tighter than ||, the last clause reads
                                // isComplete() || (not offline && attachSize > availWidth); all
                                // four parts must hold for the item to stay enabled.
                                if (!(ItemData.isMediaType(attach[0])
                                        && !doc.hasOption(3)
                                        && RecordSettings.remoteMode != 0
                                        && (doc.isComplete() || !controller.isOffline()
                                        && attachSize > MainApp.availWidth))) {
                                    item.enabled = false;
                                }
                            } else {
                                item.enabled = false;
                            }
                            break;
                        }
                        case 47:
                            if (!(doc != null && doc.focusTable != null && doc.focusIndex != -1
                                    && token[0] == ItemData.LINK
                                    && !controller.isOffline()
                                    && !doc.hasOption(14))) {
                                item.enabled = false;
                            }
                            break;
                        case 48:
                            if (!(doc.url != null && doc.focusTable != null && doc.focusIndex != -1
                                    && !doc.url.startsWith("ext:"))) {
                                item.enabled = false;
                            }
                            break;
                        case 56:
                            if (RecordSettings.sizeMode == 2) {
                                item.enabled = false;
                            }
                            break;
                        case 57:
                            if (RecordSettings.sizeMode == 1) {
                                item.enabled = false;
                            }
                            break;
                        case 58:
                            if (RecordSettings.sizeMode == 0) {
                                item.enabled = false;
                            }
                            break;
                        case 61:
                            if (RecordSettings.remoteMode != 0
                                    && doc != null
                                    && doc.focusTable != null
                                    && doc.focusIndex != -1) {
                                if (!(ItemData.getToken(doc.focusTable, doc.focusIndex)[0] == ItemData.LINK
                                        && doc.isCached(doc.focusTable, doc.focusIndex))) {
                                    item.enabled = false;
                                }
                            } else {
                                item.enabled = false;
                            }
                            break;
                        case 63: {
                            String link = doc.url;
                            if (link == null || Url.isCommandUrl(link)) {
                                item.enabled = false;
                            }
                            break;
                        }
                        case 67:
                            if (RecordSettings.messageMode == 0) {
                                item.enabled = false;
                            }
                            break;
                        case 68:
                            if (RecordSettings.messageMode == 1) {
                                item.enabled = false;
                            }
                            break;
                        case 72:
                            if (RecordSettings.shrinkMode == 0) {
                                item.enabled = false;
                            }
                            break;
                        case 73:
                            if (RecordSettings.shrinkMode == 1) {
                                item.enabled = false;
                            }
                            break;
                        case 89:
                            if (!Platform.getInstance().isFeatureEnabled()) {
                                item.enabled = false;
                            }
                            break;
                        case 90: {
                            // Starts disabled and is enabled for an available entry whose token
                            // starts with IMAGE or 7, or for a LINK entry whose store request
                            // returns a record starting with 0.
                            item.enabled = false;
                            if (doc.isAvailable(doc.focusTable,
                                    doc.focusIndex)) {
                                byte[] entry = ItemData.getToken(doc.focusTable,
                                        doc.focusIndex);
                                if ((entry[0] == ItemData.IMAGE)
                                        || (entry[0] == 7)) {
                                    item.enabled = true;
                                } else if (entry[0] == ItemData.LINK) {
                                    BytesUtil[] tables = new
                                            BytesUtil[]{doc.focusTable};
                                    int[] indexes = new int[]{
                                            doc.focusIndex};
                                    entry = doc.store.request(doc.focusTable,
                                            32769L, tables, indexes);
                                    if ((entry != null) && (entry[0] == 0)) {
                                        item.enabled = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 96:
                            if (!FontUtil.isPresent(Platform.getInstance()
                                    .getSettings())) {
                                item.enabled = false;
                            }
                            break;
                    }
                }
                // Cases 0 and 1 fall through to here without effect; other modes leave items as
                // they were.
                default:
                    break;
            }
        }

        // The first enabled sibling becomes the selection, so leaving a level and entering it
        // again starts at its top.
        pick = 0;
        for (i = 0; i < items.size(); i++) {
            if (((MenuItem) items.elementAt(i)).enabled) {
                this.selected = (MenuItem) items.elementAt(i);
                pick = 1;
                break;
            }

        }
        selectionLost = pick == 0;

        items.removeAllElements();
    }

    /**
     * Enables bookmark commands from the selected bookmark, ignored when it has flag 2; most cases
     * return at once, while 6 and 9 fall through to the final check, which also needs a link
     * without flag 1.
     */
    private final void updateMenuItem(MenuItem item, ItemData state) {
        item.enabled = true;
        MenuItem link = null;
        if (null != state.screen &&
                state.screen instanceof BookmarkScreen) {
            link = ((BookmarkScreen) state.screen).getSelectedItem();
            if (link != null && FontUtil.hasFlag(link.flags, 2)) {
                link = null;
            }
        }
        switch (item.command) {
            case 2:
            case 13:
                // Commands 2 and 13 need a bookmark with a neighbour in direction -1.
                if (null == link || null == BookmarkScreen.findSibling(link, -1)) {
                    item.enabled = false;
                }
                return;
            case 3:
            case 14:
                // Commands 3 and 14 need a bookmark that is not the last focused entry in its
                // table: with count 5, index 4 disables them.
                if (null == link || state.focusTable.count <= 1
                        || (state.focusIndex) >= (state.focusTable.count - 1)) {
                    item.enabled = false;
                }
                return;
            case 4:
                if (BookmarkScreen.bookmarks.size() < 2) {
                    item.enabled = false;
                }
                return;
            case 6:
                break;
            case 7:
                if (controller.isBusy()
                        || controller.findAttachment(-1) == -1) {
                    item.enabled = false;
                }
                return;
            case 8:
                if (null == link || FontUtil.hasFlag(link.flags, 1)) {
                    item.enabled = false;
                } else if (Url.isWapHost(link.url)) {
                    item.enabled = false;
                }
                return;
            case 9:
                if (null == link || null == link.url
                        || Url.isCommandUrl(link.url)) {
                    item.enabled = false;
                }
                break;
            case 11:
            case 12:
            case 15:
                if (null == link) {
                    item.enabled = false;
                }
                return;
            default:
                return;
        }
        if (null == link || FontUtil.hasFlag(link.flags, 1)) {
            item.enabled = false;
        }
    }

    /**
     * Enables commands from the state reported by the home view's device state; each case lists
     * the values that disable it.
     */
    private final void updateSoftKey(MenuItem item) {
        item.enabled = true;
        byte networkState = ((DeviceState) owner.homeView.content).getState();
        switch (item.command) {
            case 1:
            case 3:
            case 13:
                if (networkState == -2) {
                    item.enabled = false;
                }
                break;
            case 10:
                if (networkState == -2 || networkState == 1 || networkState == 3) {
                    item.enabled = false;
                }
                break;
            case 11:
            case 12:
                if (networkState == -2 || networkState == -1 || networkState == 0) {
                    item.enabled = false;
                }
                break;
            case 14:
                if (!DeviceState.isAllowed(2)) {
                    item.enabled = false;
                }
                break;
            case 17:
            case 18:
                if (!DeviceState.isAllowed(1)) {
                    item.enabled = false;
                }
                break;
            case 34:
                // Disabled unless the state is 2 and the home view can resume or the view is ready.
                if (!((networkState == 2) &&
                        (((DeviceState) owner.homeView.content).canResume(null)
                                || MainApp.isReady()))) {
                    item.enabled = false;
                }
                break;
            case 63:
                if ((Strings.inputMode != 1)) {
                    item.enabled = false;
                }
                // Command 63 needs both input mode 1 and a target that the app supports.
                if (!MainApp.isTargetSupported(((DeviceState) owner.homeView.content).getTarget())) {
                    item.enabled = false;
                }
                break;
        }
    }

    /**
     * Enables page commands by item id instead of command byte; ids that no case lists stay
     * enabled.
     */
    private final void updateTitleItem(MenuItem item) {
        item.enabled = true;
        ItemData state = controller.itemData();
        switch (item.id) {
            case -1021:
            case -1020:
            case -1013:
            case -1012:
            case -1011:
            case -1006:
            case -1005:
            case -1003:
            case -1001:
                // These ids need the host to be idle.
                if (!controller.isIdle(false)) {
                    item.enabled = false;
                }
                break;
            case -1019:
            case -1018:
            case -1017:
            case -1016:
            case -1015:
            case -1014:
            case -1010:
                break;
            case -1009:
                if (!(Platform.getInstance().isFeatureEnabled() && controller.isIdle(false))) {
                    item.enabled = false;
                }
                break;
            case -1008:
                if (!(MainApp.canOpen() && controller.isIdle(false))) {
                    item.enabled = false;
                }
                break;
            case -1007:
            case -1004:
                if (owner.screens.size() <= 1) {
                    item.enabled = false;
                }
                break;
            case -1002:
                // Id -1002 needs a focused entry whose token type counts as viewable.
                if (state.focusTable == null
                        || state.focusIndex == -1) {
                    item.enabled = false;
                    break;
                }
                if (!ItemData.isViewable(ItemData.getToken(
                        state.focusTable,
                        state.focusIndex)[0])) {
                    item.enabled = false;
                }
                break;
        }
    }
}
