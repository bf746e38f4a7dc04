/*
 * Keeps link text together with the font style, size and colour that were current on the Graphics
 * when it was created, and redraws the text with them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class LinkText {
    public String text;

    static {
        MultiME.classLoaded("af");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("af");
    }

    public static void staticSuperCleaningRoutine() {}

    public int color;

    public int fontSize;

    public int fontStyle = 0;

    public LinkText(Graphics graphics, String text) {
        this.fontStyle = graphics.getFont().getStyle();
        this.text = text;
        this.color = graphics.getColor();
        this.fontSize = graphics.getFont().getSize();
    }

    /**
     * When selected, it fills a light-blue box the text's width and height, outlines it dotted
     * (stroke 1), sets HtmlPage.statusText and restores the solid stroke before drawing the text.
     */
    public void drawLink(Graphics g, int x, int y, boolean selected) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize));
        if (selected) {
            g.setColor(0xD5E3FA);
            g.fillRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
            g.setColor(0, 0, 0);
            g.setStrokeStyle(1);
            g.drawRect(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
            HtmlPage.statusText = "Open link";
            g.setStrokeStyle(0);
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
