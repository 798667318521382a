package unnamed;

/**
 * A screen of the browser's own shown in a window: its document, its options menu, its soft keys
 * and the folder state of the list it shows.
 */
public class BaseScreen {
    public MainApp display;
    public MenuHost host;
    public ItemData itemData;
    public Menu menu;
    public SoftLabel leftLabel;
    public SoftLabel rightLabel;
    public short currentFolder = -1;
    public String path = "/";
    public int focusId;
    public int selectedIndex = -1;

    public BaseScreen(MainApp display, MenuHost host) {
        this.display = display;
        this.host = host;
        // The document gets a back reference to the screen that shows it.
        this.itemData = ItemData.create();
        this.itemData.screen = this;
    }

    /** Puts the soft keys on the window that shows the screen. */
    public void setCommand(SoftLabel left, SoftLabel right) {
        // A screen without a window keeps no soft keys, and the call does nothing.
        if (host != null) {
            host.setSoftLabels(left, right);
        }
    }
}
