/*
 * Draws a framed text field whose text is wrapped character by character at lineWidth pixels and
 * cut off after maxLines lines.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class WrappedText {
    public int maxLines = 1;

    public int lineWidth = 5;
    public String text;
    public String name;
    public String title;

    static {
        MultiME.classLoaded("bc");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bc");
    }

    public static void staticSuperCleaningRoutine() {}

    /**
     * Uses the small plain proportional face (64, 0, 8). On a wrap it moves down one font height
     * plus one pixel and restarts at x+2. With lineWidth 20, maxLines 2 and 6-pixel characters,
     * three fit per line and the seventh ends the loop, so six are drawn.
     */
    public void drawWrappedText(Graphics g, int x, int y, int maxX, int bottom, boolean selected) {
        Font font;
        int i;
        char chars[];
        int usedWidth;
        int lineNo;
        int drawY;
        int drawX;

        Utils.drawBevelFrame(g, x, maxX, y, bottom);
        if (selected) {
            // The selection border spans x to x+lineWidth and is drawn even for empty text.
            Utils.drawSelectionBorder(g, x, x + lineWidth, y, bottom);
        }
        if (text == null || text.length() <= 0) {
            return;
        }
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(64, 0, 8));
        font = g.getFont();

        chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);

        usedWidth = 0;
        lineNo = 1;
        drawY = y + 1;
        drawX = x + 2;

        // wrap when a line exceeds lineWidth, stop after maxLines lines
      outer: for (i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int charWidth = font.charWidth(ch);
            usedWidth += charWidth;
            if (usedWidth > lineWidth) {
                if (lineNo >= maxLines) {
                    break outer;
                }
                lineNo++;
                drawY += font.getHeight() + 1;
                // The new line starts with the width of the character that overflowed.
                usedWidth = charWidth;
                drawX = x + 2;
            }
            g.drawChar(ch, drawX, drawY, Graphics.LEFT | Graphics.TOP);
            drawX = (usedWidth + x) + 2;
        }
    }
}
