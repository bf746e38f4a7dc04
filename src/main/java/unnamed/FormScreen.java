/*
 * Holds the items of one full-screen form as parallel arrays, filled in order by the constructor,
 * whose switch on the screen id picks the fields, checkboxes, texts and actions, some checkboxes
 * starting from saved MainCanvas settings. Callers read and change items by index and move the
 * focus with selectNext and selectPrevious, which pass over text items. paint works in two passes:
 * the first measures each item, pulls scroll so the focused item is in view and clamps it, the
 * second draws the items inside a clip below the header with InputField, CheckBox and
 * GradientButton. The title bar and scroll arrows are drawn last, over the items, with sizes and
 * the font taken from MainCanvas's statics.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.ClientState;

import multime.MultiME;

/**
 * A full-screen form or notice, built by screen id. Item types: 0 text field, 1 password
 * field, 3 text, 5 action, 6 checkbox (its value is the checkbox id)
 */
public class FormScreen {

    /**
     * Chooses the item set in the constructor; an id with no case of its own gets a single text
     * item holding extra.
     */
    public int screenId;
    public String title;

    /**
     * Number of items and also the next free slot; the arrays hold 12, and the largest sets built
     * here, for screens 9 and 15, have eight.
     */
    private int count;
    private int[] types = new int[12];
    private String[] labels = new String[12];
    private String[] values = new String[12];
    private boolean[] checked = new boolean[12];
    /**
     * Index of the focused item; on a screen made only of text items the constructor leaves it on
     * the last one, which paint never draws as focused.
     */
    private int selected;
    // pixels scrolled
    private int scroll;

    static {
        MultiME.classLoaded("FormScreen");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("FormScreen");
    }

    public static void staticSuperCleaningRoutine() {}

    public FormScreen(String title, int screenId, String extra) {
        this.title = title;
        this.screenId = screenId;
        // An item that should start checked is set through checked[count - 1] right after its add,
        // count - 1 being the slot just filled.
        switch (screenId) {
        case 1:
            add(3, "Talkspot " + ClientState.version + ". Chat with your friends on Talkspot, MSN, Yahoo!, AIM and Google Talk.", null);
            break;
        case 3:
            add(5, "nar-isat", null);
            add(5, "Mobile Number", null);
            add(5, "MSN", null);
            add(5, "Yahoo!", null);
            add(5, "AIM", null);
            add(5, "Google Talk", null);
            break;
        case 4:
            add(0, "Talkspot Username", extra);
            add(6, "Share Mobile", "Share Mobile");
            add(5, "Add", null);
            break;
        case 8:
            add(3, extra + " wants to add you to their contact list.", null);
            add(6, "Add to Contact List", "Add to Contact List");
            checked[count - 1] = true;
            add(6, "Share Mobile", "Share Mobile");
            add(5, "Allow", null);
            add(5, "Reject", null);
            add(5, "View User", null);
            break;
        case 9:
            add(0, "Display Name", null);
            add(0, "Talkspot Username", null);
            add(0, "Mobile Number", null);
            add(0, "MSN Username", null);
            add(0, "Yahoo! ID", null);
            add(0, "AIM Username", null);
            add(0, "Gtalk Username", null);
            add(5, "Update", null);
            break;
        case 11:
        // Screens 11 and 34 share one layout and differ only in the label of their first action.
        case 34:
            add(0, "Room Name", null);
            add(5, screenId == 11 ? "Create" : "Search", null);
            add(5, "Help?", null);
            break;
        case 13:
            add(0, "Server", null);
            add(0, "Port", null);
            add(5, "Connect", null);
            break;
        case 14:
        case 40:
            add(0, "Mobile Number", null);
            add(5, "Send", null);
            break;
        case 15:
            add(0, "Username", null);
            add(1, "Password", null);
            add(6, "Save Password", "Save Password");
            // These checkboxes start from saved settings 1 and 13; only a stored value of 1 checks
            // them.
            checked[count - 1] = MainCanvas.loadSetting(1) == 1;
            add(6, "Sign in as Invisible", "Sign in as Invisible");
            checked[count - 1] = MainCanvas.loadSetting(13) == 1;
            add(5, "Login", null);
            add(5, "Forgot Details", null);
            add(5, "Register", null);
            add(5, "Connection Type", null);
            break;
        case 17:
            add(0, "Destination Number", null);
            add(0, "Origin Number", null);
            add(5, "Call", null);
            add(5, "Help?", null);
            break;
        case 22:
            add(0, "Username", null);
            add(1, "Password", null);
            // sign in to this IM automatically
            add(6, extra, extra);
            // The setting number follows the IM name in extra: MSN 4, Yahoo! 5, AIM 7, anything
            // else 3; extra "AIM" reads setting 7.
            checked[count - 1] = MainCanvas.loadSetting("MSN".equals(extra) ? 4 : "Yahoo!".equals(extra) ? 5 : "AIM".equals(extra) ? 7 : 3) == 1;
            add(6, "Show offline contacts", "Show offline contacts");
            checked[count - 1] = MainCanvas.loadSetting(6) == 1;
            add(5, "Save", null);
            break;
        case 23:
            add(0, "Mobile Number", null);
            add(0, "Your name", null);
            add(5, "Invite", null);
            break;
        case 30:
            add(0, "Username", null);
            add(0, "Password", null);
            add(0, "Mobile Number", null);
            // Here the checkbox value, its id, is "TC" rather than the label.
            add(6, "I agree to the Terms and Conditions", "TC");
            add(5, "Submit", null);
            add(5, "Help?", null);
            break;
        case 41:
            add(3, "Your account is not activated yet. Enter the code that was sent to your mobile.", null);
            add(5, "Enter Code", null);
            add(5, "Resend Code", null);
            add(5, "Remind me later", null);
            break;
        case 42:
            add(3, "How do you want to connect?", null);
            add(5, "TCP", null);
            add(5, "HTTP", null);
            add(5, "Manual", null);
            break;
        case 43:
            add(5, "Login", null);
            add(5, "Registration", null);
            break;
        case 49:
            add(3, "Welcome to Talkspot! Chat with your friends on Talkspot, MSN, Yahoo!, AIM and Google Talk. Select Continue to set up your connection.", null);
            break;
        default:
            // help notices
            add(3, extra, null);
            break;
        }
        // Focus starts on the first item that is not text; the loop stops at the last item, so
        // selected stays a valid index even when every item is text.
        while (selected < count - 1 && types[selected] == 3) {
            selected++;
        }
    }

    private void add(int type, String label, String value) {
        // No bounds check: a thirteenth item would throw ArrayIndexOutOfBoundsException.
        types[count] = type;
        labels[count] = label;
        values[count] = value;
        count++;
    }

    public int getItemCount() {
        return count;
    }

    public int getItemType(int i) {
        return types[i];
    }

    public String getItemLabel(int i) {
        return labels[i];
    }

    public String getItemValue(int i) {
        return values[i];
    }

    public void setItemValue(int i, String value) {
        values[i] = value;
    }

    public boolean isChecked(int i) {
        return checked[i];
    }

    public void setChecked(int i, boolean check) {
        checked[i] = check;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int i) {
        selected = i;
    }

    public void selectNext() {
        // Moves to the next item that is not text; when there is none the focus stays where it is,
        // and selectPrevious does the same backwards.
        for (int i = selected + 1; i < count; i++) {
            if (types[i] != 3) {
                selected = i;
                return;
            }
        }
    }

    public void selectPrevious() {
        for (int i = selected - 1; i >= 0; i--) {
            if (types[i] != 3) {
                selected = i;
                return;
            }
        }
    }

    public void scrollUp() {
        // Stops at 0; scrollDown has no upper bound, and paint first pulls scroll back to keep the
        // focused item in view and then clamps it to the content.
        scroll = Math.max(0, scroll - MainCanvas.lineHeight);
    }

    public void scrollDown() {
        scroll += MainCanvas.lineHeight;
    }

    // fills the username and password fields
    public void setFieldValues(String user, String password) {
        // Every type 0 item gets user and every type 1 item gets password, so on a screen with
        // several text fields each of them receives user.
        for (int i = 0; i < count; i++) {
            if (types[i] == 0) {
                values[i] = user;
            } else if (types[i] == 1) {
                values[i] = password;
            }
        }
    }

    private static Vector wrap(String text, Font font, int width) {
        // Greedy word wrap on single spaces: a word joins the line while the line, a space and the
        // word fit width, and a word wider than width stays whole on a line of its own. Empty text
        // yields one empty line, so a text item is at least one font height plus 4 pixels tall.
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            // end + 1 steps past the space; after the last word it lands one past the length,
            // which ends the loop.
            start = end + 1;
        }
        lines.addElement(line);
        return lines;
    }

    public void paint(Graphics g) {
        int width = MainCanvas.screenWidth;
        int top = MainCanvas.headerHeight + 2;
        int visible = MainCanvas.screenHeight - top - 2;
        g.setClip(0, 0, width, MainCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, MainCanvas.screenHeight);
        g.setFont(MainCanvas.smallFont);
        int fontHeight = g.getFont().getHeight();

        // item heights; keep the focused item in view
        int[] heights = new int[count];
        Vector[] texts = new Vector[count];
        int total = 0;
        // Heights: a text item is its wrapped lines times the font height plus 4, a text or
        // password field two font heights plus 8 for label and box, a checkbox or action one font
        // height plus 6; with a 12-pixel font a field is 32 and a button 18.
        for (int i = 0; i < count; i++) {
            if (types[i] == 3) {
                texts[i] = wrap(labels[i] != null ? labels[i] : "", g.getFont(), width - 8);
                heights[i] = texts[i].size() * fontHeight + 4;
            } else {
                heights[i] = types[i] <= 1 ? 2 * fontHeight + 8 : fontHeight + 6;
            }
            if (i == selected && types[i] != 3) {
                // If the focused item starts above the view, scroll moves up to its top; if it
                // ends below, scroll moves down just far enough to show its bottom.
                if (total < scroll) {
                    scroll = total;
                } else if (total + heights[i] > scroll + visible) {
                    scroll = total + heights[i] - visible;
                }
            }
            total += heights[i];
        }
        // Clamped so the last item's bottom never rises above the view's bottom; when everything
        // fits, total - visible is negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, total - visible));

        // Items are clipped to the area from below the header to 2 pixels above the bottom, so
        // scrolled items cannot draw over the title bar, which is painted after the clip is reset.
        g.setClip(0, top, width, visible);
        // y starts scroll pixels above the top, so items before the view fall outside the clip.
        int y = top - scroll;
        for (int i = 0; i < count; i++) {
            boolean focused = i == selected && types[i] != 3;
            g.setColor(0, 0, 0);
            g.setFont(MainCanvas.smallFont);
            if (types[i] == 3) {
                for (int line = 0; line < texts[i].size(); line++) {
                    g.drawString((String) texts[i].elementAt(line), 4, y + 2 + line * fontHeight, Graphics.LEFT | Graphics.TOP);
                }
            } else if (types[i] <= 1) {
                g.drawString(labels[i], 4, y + 2, Graphics.LEFT | Graphics.TOP);
                // A new InputField is made on each paint, with the password flag set for type 1
                // items; its box sits one font height below the label.
                new InputField(null, values[i], null, types[i] == 1).drawInputField(g, 4, y + fontHeight + 2, width - 5, y + 2 * fontHeight + 6, focused);
            } else if (types[i] == 6) {
                new CheckBox(values[i], checked[i]).drawCheckbox(g, 4, y + 2, focused);
                g.drawString(labels[i], 20, y + 2, Graphics.LEFT | Graphics.TOP);
            } else {
                new GradientButton(null, labels[i]).drawButton(g, 4, y + 1, width - 5, y + fontHeight + 4, focused);
            }
            y += heights[i];
        }

        g.setClip(0, 0, width, MainCanvas.screenHeight);
        Utils.drawTitleBar(g, title, MainCanvas.headerHeight, false);
        // The up arrow shows whenever the view is scrolled, the down arrow while content reaches
        // past the bottom of the view.
        if (scroll > 0) {
            MainCanvas.drawArrowUp(g, width - 8, top + 6);
        }
        if (total - scroll > visible) {
            MainCanvas.drawArrowDown(g, width - 8, MainCanvas.screenHeight - 4);
        }
    }
}
