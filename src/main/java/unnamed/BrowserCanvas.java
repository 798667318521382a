package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The start canvas shown while the browser starts. It has no art of its own: it shows a blank
 * screen in the theme's background colour.
 */
public final class BrowserCanvas extends Canvas {
    private final WebClient midlet;
    public boolean helpEnabled;
    /** 1 while the start canvas shows. */
    public int state;

    public BrowserCanvas(WebClient midlet) {
        this.midlet = midlet;
    }

    public void setMode(int mode) {
        state = mode;
        // Full screen follows helpEnabled, so set that flag before calling setMode.
        setFullScreenMode(helpEnabled);
        repaint();
    }

    /** Shown again after the start (on a resume), it hands the screen to the browser. */
    protected void showNotify() {
        // While state is 1 the start canvas stays. Without a browser canvas there is nothing to
        // hand the screen to.
        if (state != 1 && WebClient.browser != null) {
            midlet.display.setCurrent(WebClient.browser);
        }
    }

    protected void paint(Graphics g) {
        // Theme colour 3 is the same background that ItemData.paint falls back to.
        g.setColor(RecordSettings.themeColors[3]);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
