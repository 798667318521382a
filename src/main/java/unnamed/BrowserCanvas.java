package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The start canvas shown while the browser starts. It has no art of its own: it shows a blank
 * screen in the theme's background colour.
 */
public final class BrowserCanvas extends Canvas {
    public boolean helpEnabled;
    /** 1 while the start canvas shows. */
    public int state;

    public BrowserCanvas(WebClient midlet) {
    }

    public void setMode(int mode) {
        state = mode;
        setFullScreenMode(helpEnabled);
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(RecordSettings.themeColors[3]);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
