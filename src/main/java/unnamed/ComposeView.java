package unnamed;

/**
 * A message being written: it can be saved once it has text and sent once it also has an
 * address.
 */
public final class ComposeView {
    public String text = "";
    public String address = "";

    public boolean canSave() {
        return FontUtil.isNotEmpty(text);
    }

    public boolean canSend() {
        // Sending needs both text and an address.
        return canSave() && FontUtil.isNotEmpty(address);
    }
}
