package unnamed;

/**
 * A soft key command: its label and id. Commands are compared by reference.
 */
public final class SoftLabel {
    /**
     * Compare labels with ==. Two labels with the same text and id are still different commands.
     */
    public final String label;
    public final short id;

    public SoftLabel(String label, short id) {
        this.label = label;
        this.id = id;
    }
}
