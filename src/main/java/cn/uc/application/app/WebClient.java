package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppContext;
import unnamed.BrowserCanvas;
import unnamed.HandlerUIIFace;
import unnamed.Highlighter;
import unnamed.MainApp;
import unnamed.RecordSettings;
import unnamed.FontUtil;
import unnamed.SystemInfo;
import unnamed.ThreadTask;
import unnamed.al;

/**
 * MIDlet entry point. The whole startup runs inside showScreen on its first call; later calls only
 * bring back a screen after a pause.
 */
public class WebClient extends MIDlet implements HandlerUIIFace {
    public Display display;
    private boolean paused;
    private boolean firstRun;
    public boolean pendingScreen;
    public boolean fullScreen;
    public static MainApp browser;
    public BrowserCanvas canvas;
    public static WebClient instance;
    private static boolean licensed;
    public static AppContext helper;
    /**
     * Both site arrays hold six entries, listed in the same order of sites.
     */
    public static final String[] nextPageLabels;
    public static final String[] siteNames;
    public static final String[] siteUrls;
    public static String searchUrl;
    public static ThreadTask startupTask;

    static {
        WebClient.browser = null;
        WebClient.instance = null;
        // The application only starts when the bundled resource passes verification.
        WebClient.licensed = al.verify(
                ((al.cachedClass == null) ? (al.cachedClass = al.classFor("unnamed.al")) : al.cachedClass)
                        .getResourceAsStream("/uc.bin"));

        nextPageLabels = new String[]{"下页", "[下页]", "下一页", "[下一页]", "下页|", ">>下页", ">>下页|",
                "下一张", "[下一张]", "[->>]", ">>", "[>>]", ">", "[>]", "下章", "[下章]", "下一章", "[下一章]",
                "下节", "[下节]", "Next", "NEXT", "next", "More", "MORE", "more", "Next>", "NEXT>", "next>",
                "Next>>", "NEXT>>", "next>>", "Next part", "Next Part", "NEXT PART", "next part", "See more",
                "See More", "SEE MORE", "see more", "Next page", "Next Page", "NEXT PAGE", "next page", "Next topic",
                "Next Topic", "NEXT TOPIC", "next topic", "Last", "LAST", "last", "Last topic", "Last Topic",
                "LAST TOPIC", "last topic", "Предыдущая", "[Следующая]", "Первая ", "[Последняя]", "Ещё|",
                ">>Далее", ">>Назад|", "Похожие", "[Подробнее]", "[->>]", ">>", "[>>]", ">", "[>]", "Другие",
                "[ДРУГИЕ]", "Пред.", "[Пред]", "След.", "[След]", "Дальше", "Стр.", "Посл.", "Посл", "Вперёд",
                "Selanjutnya", "Lainnya...", "Lainnya >", "Tiếp theo", "[Trang sau]", "Trang tiếp theo", "[Trang kế]",
                "Chương tiếp|", ">>Chương sau", ">>Chương kế|", "Đoạn tiếp", "[Đoạn sau]", "[->>]", ">>", "[>>]", ">",
                "[>]", "Đoạn kế", "[Nhiều hơn]", "Tiếp theo>", "[Tiếp theo>>]", "Phần tiếp theo", "[Phần sau]"};
        siteNames = new String[]{"Official Website", "Official Forum", "portal-one.example", "Mod Team",
                "Partner One", "Partner Two"};
        siteUrls = new String[]{"wap.vendor.example", "http://forum.vendor.example", "www.portal-one.example",
                "www.modteam.example", "partner-one.example", "partner-two.example"};
        WebClient.searchUrl = "http://mw.vendor.example/s?e=g_en&q=%s";
    }

    /**
     * The constructor publishes itself in the static instance so other classes can reach the
     * MIDlet, for example for platformRequest.
     */
    public WebClient() {
        this.display = Display.getDisplay(this);
        this.paused = false;
        this.firstRun = true;
        this.pendingScreen = false;
        this.fullScreen = false;
        this.canvas = null;
        WebClient.instance = this;
    }

    /**
     * firstRun is cleared before any startup work, so a failing or repeated call never runs the
     * startup a second time.
     */
    public void showScreen() {
        if (this.firstRun) {
            this.firstRun = false;
            if (WebClient.helper == null) {
                WebClient.helper = new AppContext(this);
            }
            final String platformName = SystemInfo.getPlatformName();
            // True unless the reported platform matches the expected one.
            final boolean otherPlatform = FontUtil.isEmpty(platformName)
                    || !platformName.equals(MainApp.platformId);
            try {
                if (this.display == null) {
                    this.display = Display.getDisplay(this);
                }
                // The static initialiser sets browser to null, so on this path the finally block
                // skips launchCount and finish.
                if (!WebClient.licensed) {
                    this.notifyDestroyed();
                } else {
                    WebClient.browser = new MainApp(this);
                    FontUtil.initGraphics();
                    FontUtil.initFonts();
                    FontUtil.setDebug(false);
                    boolean notFirstLaunch = !RecordSettings.isFirstLaunch();
                    FontUtil.setFlag(notFirstLaunch);
                    // A negative result aborts startup. browser is already assigned by then, so
                    // the finally block still counts the launch and calls finish.
                    if (WebClient.browser.loadStore(RecordSettings.startStore,
                            5) < 0) {
                        this.notifyDestroyed();
                    } else {
                        this.canvas = new BrowserCanvas(this);
                        this.canvas.helpEnabled = FontUtil
                                .checkFlag(MainApp.helpMode);
                        // Full-screen mode follows the help flag read into the canvas.
                        this.fullScreen = this.canvas.helpEnabled;
                        boolean helpEnabled = this.canvas.helpEnabled;
                        this.display.setCurrent(this.canvas);
                        this.canvas.setMode(1);
                        WebClient.browser.start();
                        // The second argument is false only on a first launch with help off, on
                        // the expected platform, and with the last help URL equal to the default
                        // one.
                        WebClient.browser.startup(helpEnabled,
                                notFirstLaunch || helpEnabled
                                        || otherPlatform
                                        || !Highlighter.lastHelpUrl
                                        .equals(MainApp.defaultHelpUrl));
                    }
                }
            } catch (Throwable t) {
                // Any failure in the startup block falls back to showing the browser. This
                // includes failures thrown before browser was assigned.
                this.display.setCurrent(WebClient.browser);
            } finally {
                // This runs after both the normal and the failed path, and also after
                // notifyDestroyed.
                if (WebClient.browser != null) {
                    WebClient.browser.getSession().getConfig().launchCount++;
                    WebClient.browser.finish();
                }
            }
            SystemInfo.cleanup();
            return;
        }
        // On resume, pendingScreen chooses between three targets: the canvas when it is in state
        // 1, whatever non-canvas screen was current, or else the browser.
        if (this.paused) {
            if (this.pendingScreen) {
                if (this.canvas != null
                        && this.canvas.state == 1) {
                    this.display.setCurrent(this.canvas);
                } else if (this.display.getCurrent() != null
                        && !(this.display.getCurrent() instanceof BrowserCanvas)) {
                    this.display.setCurrent(this.display.getCurrent());
                } else {
                    this.display.setCurrent(WebClient.browser);
                }
            } else if (this.canvas != null) {
                this.display.setCurrent(this.canvas);
            }
            this.paused = false;
            return;
        }
        // This is reached only when the call is neither the first one nor a resume after pauseApp.
        this.display.setCurrent(WebClient.browser);
    }

    public void pauseApp() {
        // This only marks the pause. showScreen clears it on the next call.
        this.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        if (WebClient.browser != null) {
            WebClient.browser.shutdown();
        }
    }

    public void onTick() {
    }

    public void startApp() {
        // MIDP calls startApp again on every resume. The null check keeps it to a single startup
        // task.
        if (WebClient.startupTask == null) {
            WebClient.startupTask = new ThreadTask(this);
        } else {
            this.showScreen();
        }
    }
}
