package unnamed;

/**
 * A set of style properties: per property a value and its value type (1 percent x1000, 9 pixels
 * x1000, 16 a code, 17 a colour, 19 a size class).
 */
public final class PropertySource {
    public static PropertySource defaultSource = new PropertySource();
    public static int dpi = 96;
    /**
     * Property numbers must be from 0 to 63; larger numbers throw ArrayIndexOutOfBoundsException.
     */
    private final int[] values = new int[64];
    private final byte[] types = new byte[64];
    private final boolean[] set = new boolean[64];
    /**
     * The highest property ever put, or -1 while none has been put; put never lowers it.
     */
    public int maxProperty = -1;

    public void put(int property, int value, byte type) {
        values[property] = value;
        types[property] = type;
        set[property] = true;
        if (property > maxProperty) {
            maxProperty = property;
        }
    }

    public boolean isEmpty() {
        return maxProperty < 0;
    }

    public boolean isSet(int property) {
        return set[property];
    }

    public int getValue(int property) {
        return values[property];
    }

    /** The value type, -1 when the property is not set. */
    public int getValueType(int property) {
        return set[property] ? types[property] : -1;
    }
}
