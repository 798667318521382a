package unnamed;

/**
 * One node of a menu tree, one bookmark, or one stored entry.
 */
public final class MenuItem {
    // menu tree
    public String text;
    public byte command;
    public boolean enabled = true;
    public byte type;
    public MenuItem parent;
    public MenuItem firstChild;
    public MenuItem next;
    public MenuItem prev;
    /**
     * -1 until the item is laid out.
     */
    public short x = -1;
    public short y = -1;
    public short width = -1;
    public short height = -1;
    // bookmark: -1 is the root folder
    public short id;
    /**
     * -1 places a bookmark in the root folder.
     */
    public short parentId = -1;
    public byte flags;
    public String title;
    public String url;
    // stored entry
    public Object[] meta;
    public int size;
    public byte state;
    public Object data;
}
