/*
 * Holds a named on/off flag and draws it as a 12x12 pixel icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class CheckBox {
    public String name;
    public boolean checked = false;

    static {
        MultiME.classLoaded("ba");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ba");
    }

    public static void staticSuperCleaningRoutine() {}

    public CheckBox(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    /**
     * The icon index is 1 when checked, plus 2 when selected. It is taken from
     * MainCanvas.getEmoticonPixels and drawn one pixel below y with alpha.
     */
    public void drawCheckbox(Graphics g, int x, int y, boolean selected) {
        if (selected) {
            g.drawRGB(MainCanvas.getEmoticonPixels(checked ? 3 : 2), 0, 12, x, y + 1, 12, 12, true);
        } else {
            g.drawRGB(MainCanvas.getEmoticonPixels(checked ? 1 : 0), 0, 12, x, y + 1, 12, 12, true);
        }
    }
}
