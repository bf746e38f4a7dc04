/*
 * Draws a bevelled push button sized to its label, filled with a row-by-row colour gradient and
 * given a focus frame when selected.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class GradientButton {
    public String label;
    public String name;
    public boolean highlighted = false;

    static {
        MultiME.classLoaded("ag");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ag");
    }

    public static void staticSuperCleaningRoutine() {}

    public GradientButton(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /**
     * The width is the label width plus 10 pixels. Fill rows run from y+2 to bottom-2, each passed
     * to ChatTabs.interpolateColor with its place between y+1 and bottom-1. Selection also sets
     * the shared HtmlPage.statusText.
     */
    public void drawButton(Graphics g, int x, int y, int maxX, int bottom, boolean selected) {
        int right;
        int row;
        int rgb[];
        g.setColor(0, 0, 0);
        // 64 and 0 are the proportional face and plain style.
        g.setFont(Font.getFont(64, 0, Font.SIZE_SMALL));
        // the button width follows the label, not maxX
        right = (x + g.getFont().stringWidth(label)) + 10;
        Utils.drawBevelFrame(g, x, right, y, bottom);
        for (row = y + 2; row <= bottom - 2; row++) {
            rgb = ChatTabs.interpolateColor(255, 255, 255, 188, 212, 246, row, y + 1, bottom - 1);
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(x + 1, row, right - 1, row);
        }

        if (selected) {
            Utils.drawFocusedFrame(g, x, right, y, bottom);
            HtmlPage.statusText = "Go!";
        }
        g.setFont(Font.getFont(64, 0, Font.SIZE_SMALL));

        g.setColor(0, 0, 0);
        g.drawString(label, x + 6, y + 1, Graphics.LEFT | Graphics.TOP);
    }
}
