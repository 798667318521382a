package unnamed;

/**
 * The MIDlet side that a ThreadTask drives.
 */
public interface HandlerUIIFace {
    void showScreen();

    void onTick();
}
