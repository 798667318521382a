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
        if (WebClient.browser.loadStore(RecordSettings.stateM, 5) < 0) {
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

    /** Paints the browser into an image of the screen's size. */
    static Image paint() {
        Image image = Image.createImage(MainApp.screenWidth, MainApp.screenHeight);
        WebClient.browser.paint(image.getGraphics());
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
