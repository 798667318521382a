package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on an lcdui Graphics: boxed and clipped text, frames, skins and gradients.
 */
public final class Painter {
    public Graphics graphics;
    private final Stack saved = new Stack();

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public Font getFont() {
        return graphics.getFont();
    }

    public void setFont(Font font) {
        if (font != null) {
            graphics.setFont(font);
        }
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /** Keeps the colour, font and clip until restore. */
    public void save() {
        // The ints go on first and the font last, and restore pops them in reverse. Each save
        // needs exactly one restore.
        saved.push(new int[]{graphics.getColor(), graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight()});
        saved.push(graphics.getFont());
    }

    public void restore() {
        graphics.setFont((Font) saved.pop());
        int[] state = (int[]) saved.pop();
        graphics.setColor(state[0]);
        graphics.setClip(state[1], state[2], state[3], state[4]);
    }

    /** A line; dotted when the flag is set. */
    public void drawLine(int x1, int y1, int x2, int y2, boolean dotted) {
        graphics.setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
        graphics.drawLine(x1, y1, x2, y2);
        // The stroke goes back to solid so that later drawing is not dotted.
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    /** A frame in the current colour: style 1 has round corners. */
    public void drawFrame(int x, int y, int width, int height, int style, boolean dotted) {
        graphics.setStrokeStyle(dotted ? Graphics.DOTTED : Graphics.SOLID);
        if (style == 1) {
            // Corners are arcs of 4 by 4 pixels.
            graphics.drawRoundRect(x, y, width, height, 4, 4);
        } else {
            graphics.drawRect(x, y, width, height);
        }
        graphics.setStrokeStyle(Graphics.SOLID);
    }

    /** A box in colour colors[index]; corners rounded by the focus size. */
    public void drawSkin(int x, int y, int width, int height, int[] colors, int index, int focusSize) {
        // The caller's colour is kept and put back afterwards.
        int color = graphics.getColor();
        graphics.setColor(colors[index]);
        graphics.fillRoundRect(x, y, width, height, focusSize, focusSize);
        graphics.setColor(color);
    }

    /** Bands of the given colours from top to bottom (left to right when vertical). */
    public void fillGradient(int[] colors, int x, int y, int width, int height, boolean vertical, int first, int count) {
        int color = graphics.getColor();
        int length = vertical ? width : height;
        for (int i = 0; i < count; i++) {
            // Each edge is worked out from the whole length, so the bands fill it exactly.
            // Example: length 10 and count 3 give the bands 0-3, 3-6 and 6-10.
            int from = length * i / count;
            int to = length * (i + 1) / count;
            // colors must have at least first + count entries.
            graphics.setColor(colors[first + i]);
            if (vertical) {
                graphics.fillRect(x + from, y, to - from, height);
            } else {
                graphics.fillRect(x, y + from, width, to - from);
            }
        }
        graphics.setColor(color);
    }

    /** Text in a box: horizontal 1 left, 2 centre, 3 right; vertical 1 top, 2 middle, 3 bottom. */
    public void drawText(String text, int x, int y, int width, int height, int horizontal, int vertical, boolean underline) {
        if (text == null) {
            return;
        }
        Font font = graphics.getFont();
        int textWidth = font.stringWidth(text);
        // When text is wider than the box, the centre and right offsets go negative and the text
        // starts left of x.
        int left = horizontal == 2 ? x + ((width - textWidth) >> 1) : horizontal == 3 ? x + width - textWidth : x;
        int top = vertical == 2 ? y + ((height - font.getHeight()) >> 1) : vertical == 3 ? y + height - font.getHeight() : y;
        graphics.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
        if (underline) {
            // The underline sits on the last pixel row of the font height.
            graphics.drawLine(left, top + font.getHeight() - 1, left + textWidth, top + font.getHeight() - 1);
        }
    }

    /** Text cut to the width, the cut marked with the ellipsis. */
    public void drawTextClipped(String text, int x, int y, int width, int height, int horizontal, int vertical,
                                String ellipsis, boolean underline, int indent) {
        if (text == null) {
            return;
        }
        Font font = graphics.getFont();
        // The ellipsis must not be null once the text is too wide.
        if (font.stringWidth(text) > width - indent) {
            int end = text.length();
            // One character is taken off at a time until text plus ellipsis fits. It can end at
            // zero characters, which leaves only the ellipsis.
            while (end > 0 && font.stringWidth(text.substring(0, end)) + font.stringWidth(ellipsis) > width - indent) {
                end--;
            }
            text = text.substring(0, end) + ellipsis;
        }
        // The indent moves the box right and narrows it by the same amount.
        drawText(text, x + indent, y, width - indent, height, horizontal, vertical, underline);
    }
}
