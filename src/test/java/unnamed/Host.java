package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Boots the host's headless device once, with the browser's own MIDlet, and starts the browser
 * behind the licence check the way showScreen does after it.
 */
final class Host {
    private static boolean booted;
    /** The start in the host ended at the licence check: no browser, the MIDlet destroyed. */
    static boolean realStartEnded;

    private Host() {
    }

    static synchronized void boot() {
        if (!booted) {
            org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", WebClient.class.getName()});
            booted = true;
            final WebClient first = WebClient.instance;
            waitFor(new Condition() {
                public boolean holds() {
                    return MIDletBridge.getCurrentMIDlet() != first;
                }
            });
            realStartEnded = WebClient.browser == null && MIDletBridge.getCurrentMIDlet() != first;
        }
    }

    /** What showScreen creates after the licence check, with the same calls in the same order. */
    static WebClient start() {
        boot();
        WebClient midlet = new WebClient();
        MIDletBridge.setCurrentMIDlet(midlet);
        PageNavigator.instance = null;
        WebClient.browser = new MainApp(midlet);
        FontUtil.initGraphics();
        FontUtil.initFonts();
        FontUtil.setDebug(false);
        boolean notFirstLaunch = !RecordSettings.isFirstLaunch();
        FontUtil.setFlag(notFirstLaunch);
        if (WebClient.browser.loadStore(RecordSettings.startStore, 5) < 0) {
            throw new IllegalStateException("record stores");
        }
        midlet.canvas = new BrowserCanvas(midlet);
        midlet.canvas.helpEnabled = FontUtil.checkFlag(MainApp.helpMode);
        midlet.fullScreen = midlet.canvas.helpEnabled;
        midlet.display.setCurrent(midlet.canvas);
        midlet.canvas.setMode(1);
        WebClient.browser.start();
        WebClient.browser.startup(midlet.canvas.helpEnabled, notFirstLaunch || midlet.canvas.helpEnabled
                || !Highlighter.lastHelpUrl.equals(MainApp.defaultHelpUrl));
        WebClient.browser.getSession().getConfig().launchCount++;
        WebClient.browser.finish();
        return midlet;
    }

    /** Deletes every record store, for a first launch. */
    static void clearStores() {
        boot();
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordSettings.deleteStore(names[i]);
        }
        Runnable forget = new Runnable() {
            public void run() {
                if (WebClient.browser != null) {
                    WebClient.browser.currentPage = null;
                }
                BookmarkScreen.bookmarks.removeAllElements();
                MainApp.entries.clear();
            }
        };
        if (WebClient.browser == null) {
            forget.run();
        } else {
            serially(forget);
        }
    }

    /** Runs the task on the host's event thread, as the host runs key and paint events. */
    static void serially(final Runnable task) {
        final boolean[] done = new boolean[1];
        WebClient.instance.display.callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    done[0] = true;
                }
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
    }

    /** Presses a key on the browser, by game action when it is one. */
    static void key(final int key) {
        serially(new Runnable() {
            public void run() {
                MainApp browser = WebClient.browser;
                browser.keyPressed(key >= 1 && key <= 8 ? browser.getKeyCode(key) : key);
            }
        });
    }

    /** Runs a command of the current window's menu (mode -120). */
    static void dispatch(final int command) {
        serially(new Runnable() {
            public void run() {
                WebClient.browser.dispatch((byte) -120, (byte) command, null);
            }
        });
    }

    /** Types the text into the text box that is showing and accepts it. */
    static void type(String text) {
        final WebClient midlet = WebClient.instance;
        waitFor(new Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() instanceof javax.microedition.lcdui.TextBox;
            }
        });
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) midlet.display.getCurrent();
        box.setString(text);
        WebClient.browser.commandAction(new javax.microedition.lcdui.Command("", javax.microedition.lcdui.Command.OK, 1), box);
    }

    /** Paints the browser into an image of the screen's size. */
    static Image paint() {
        final Image image = Image.createImage(MainApp.screenWidth, MainApp.screenHeight);
        serially(new Runnable() {
            public void run() {
                WebClient.browser.paint(image.getGraphics());
            }
        });
        return image;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) {
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
