package unnamed;

/**
 * Runs the handler's showScreen on a thread of its own, away from the MIDlet lifecycle thread.
 */
public final class ThreadTask implements Runnable {
    private final HandlerUIIFace handler;

    public ThreadTask(HandlerUIIFace handler) {
        this.handler = handler;
        // The thread starts inside the constructor, so the handler must be ready before the task
        // is built.
        new Thread(this).start();
    }

    public void run() {
        handler.showScreen();
    }
}
