/*
 * Holds one form input's name, value and edit-box title, and draws it as a bevelled box with its
 * text. A password value is drawn as one star per character. Drawing the selected field adds a
 * selection border and sets the page status text to "Edit".
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A page's single-line text or password input
 */
public class InputField {
    public String name;
    public String value;
    // title of the text box that edits it
    public String label;
    public boolean password;

    static {
        MultiME.classLoaded("InputField");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("InputField");
    }

    public static void staticSuperCleaningRoutine() {}

    public InputField(String name, String value, String label, boolean password) {
        this.name = name;
        this.value = value;
        // An absent or empty label falls back to the field name, so the edit box is then titled
        // with the name.
        this.label = label == null || label.length() == 0 ? name : label;
        this.password = password;
    }

    public void drawInputField(Graphics g, int x, int y, int maxX, int bottom, boolean selected) {
        String shown = value == null ? "" : value;
        if (password) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < shown.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        Utils.drawBevelFrame(g, x, maxX, y, bottom);
        if (selected) {
            Utils.drawSelectionBorder(g, x, maxX, y, bottom);
            HtmlPage.statusText = "Edit";
        }
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The text is cut to the frame width less 4 px, which leaves 2 px on each side; for
        // example, x 10 and maxX 90 leave 76 px of text, starting at x 12.
        g.drawString(MainCanvas.truncateText(shown, maxX - x - 4, g), x + 2, y + 1, Graphics.LEFT | Graphics.TOP);
    }
}
