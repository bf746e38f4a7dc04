/*
 * Holds a select's options as StringPair rows together with the chosen index, and draws both the
 * closed field and the open list. A separate cursor moves through the open list, and it becomes
 * the choice only when activate is called. finishOptions must run once the options vector is
 * filled, because it clamps the chosen index into range and places the cursor on it. moveUp and
 * moveDown stop at the first and last options.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A page's drop-down (select) input
 */
public class SelectItem {
    public String name;
    public int width;
    // StringPair: key = shown label, value = submitted value
    public Vector options;
    public int selectedOption;
    // the option under the cursor while the list is open
    private int cursor;

    static {
        MultiME.classLoaded("SelectItem");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("SelectItem");
    }

    public static void staticSuperCleaningRoutine() {}

    public SelectItem(String name, int x, int y, int selectedOption, int width, Vector options) {
        this.name = name;
        this.selectedOption = selectedOption;
        this.width = width;
        this.options = options;
    }

    public void finishOptions() {
        // On an empty list both clamps apply: size-1 gives -1, which is then raised to 0, so
        // drawField checks the size before reading a label.
        if (selectedOption >= options.size()) {
            selectedOption = options.size() - 1;
        }
        if (selectedOption < 0) {
            selectedOption = 0;
        }
        cursor = selectedOption;
    }

    private String optionLabel(int index) {
        String key = ((StringPair) options.elementAt(index)).key;
        return key == null ? "" : key;
    }

    // the closed box with the chosen option
    public void drawField(Graphics g, int x, int y, int maxX, int bottom, boolean selected) {
        Utils.drawBevelFrame(g, x, maxX, y, bottom);
        if (selected) {
            Utils.drawSelectionBorder(g, x, maxX, y, bottom);
            HtmlPage.statusText = "Choose";
        }
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(64, 0, 8));
        if (options.size() > 0) {
            // The label width leaves 14 px at the right for the down arrow, which is drawn at maxX
            // - 6.
            g.drawString(MainCanvas.truncateText(optionLabel(selectedOption), maxX - x - 14, g), x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
        }
        MainCanvas.drawArrowDown(g, maxX - 6, (y + bottom) / 2 + 3);
    }

    // the open list over the page, the cursor highlighted
    public void drawOptions(Graphics g) {
        g.setFont(Font.getFont(64, 0, 8));
        int rowHeight = g.getFont().getHeight() + 2;
        // The list shows every option, but capped so that four row heights of screen stay free; a
        // 320 px screen with 18 px rows fits (320-72)/18 = 13 rows.
        int rows = Math.min(options.size(), (MainCanvas.screenHeight - 4 * rowHeight) / rowHeight);
        // The window scrolls only far enough to keep the cursor on its last row: cursor 15 with 13
        // rows starts at option 3, and any cursor below rows starts at 0.
        int first = Math.max(0, cursor - rows + 1);
        int top = (MainCanvas.screenHeight - rows * rowHeight) / 2;
        // The clip is reset to the whole screen so that the list is not cut by whatever clip an
        // earlier field draw left behind.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Utils.drawBevelFrame(g, 4, MainCanvas.screenWidth - 5, top - 2, top + rows * rowHeight + 2);
        for (int i = 0; i < rows; i++) {
            if (first + i == cursor) {
                g.setColor(0xD5E3FA);
                g.fillRect(6, top + i * rowHeight, MainCanvas.screenWidth - 12, rowHeight);
            }
            g.setColor(0, 0, 0);
            g.drawString(MainCanvas.truncateText(optionLabel(first + i), MainCanvas.screenWidth - 16, g), 8, top + i * rowHeight + 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void activate() {
        selectedOption = cursor;
    }

    public void moveDown() {
        if (cursor < options.size() - 1) {
            cursor++;
        }
    }

    public void moveUp() {
        if (cursor > 0) {
            cursor--;
        }
    }
}
