package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/** Drives Talkspot's popup menus, built-in browser and camera; and a second user over the wire. */
public final class PageDriver {
    private PageDriver() {
    }

    /**
     * Reads a private field of the canvas the tests drive.
     */
    static Object field(String name) {
        return field(MainCanvas.class, TalkspotDriver.canvas, name);
    }

    static Object field(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Unchecked, so callers and the lambdas passed to await need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** In the open popup: moves down to the item with this label and presses Select. */
    static void pick(String label) throws Exception {
        ListPanel menu = TalkspotDriver.popup();
        // At most item count plus one presses, so a missing label ends the loop instead of
        // pressing forever.
        for (int i = 0; i <= menu.getItemCount() && !label.equals(menu.getLabel(menu.getSelected())); i++) EmuHarness.press("DOWN");
        // Checked again because the loop also stops when the presses run out.
        if (!label.equals(menu.getLabel(menu.getSelected()))) throw new AssertionError("no " + label + " in " + menu.title);
        EmuHarness.press("SOFT2");
    }

    /** Menu on the contact list, then the item. */
    static void fromMenu(String label) throws Exception {
        TalkspotDriver.waitForScreen(10);
        EmuHarness.press("SOFT2");
        pick(label);
    }

    /** Moves down the contact list to this contact (its display name). */
    static void row(String name) {
        TalkspotDriver.waitForScreen(10);
        ContactList list = TalkspotDriver.canvas.contactList;
        // Bounded by the list size, so a missing contact fails instead of looping.
        for (int i = 0; i < list.size() && !name.equals(list.itemAt(list.getSelectedIndex()).displayName); i++) EmuHarness.press("DOWN");
        if (!name.equals(list.itemAt(list.getSelectedIndex()).displayName)) throw new AssertionError("no contact " + name + " in " + TalkspotDriver.contactRows());
    }

    /** Waits until the browser shows this page with its images loaded. */
    static void awaitPage(String title) {
        // The description is built when the wait starts, so it shows the page and status from
        // then. Screens 48 and 44 both count as the browser.
        EmuHarness.await("page " + title + " (on " + HtmlPage.title + ", " + HtmlPage.statusText + ")", 15000,
                () -> (MainCanvas.currentScreenId == 48 || MainCanvas.currentScreenId == 44) && MainCanvas.loadStage == 3
                        && title.equals(HtmlPage.title));
    }

    static HtmlItem item(int link) {
        // A link holds the index of its first item; that item is what the selection shows.
        return (HtmlItem) HtmlPage.items.elementAt(((PageLink) HtmlPage.links.elementAt(link)).firstItem);
    }

    /** The selected link's text, or the widget's name. */
    static String selected() {
        HtmlItem item = item(HtmlPage.selectedIndex);
        // A text run wins over widgets; an item with none of these counts as "image", which
        // go("image") can select.
        return item.text != null ? item.text.text : item.input != null ? item.input.name : item.field != null ? item.field.name
                : item.checkbox != null ? item.checkbox.name : item.textArea != null ? item.textArea.name
                : item.button != null ? item.button.label : "image";
    }

    /** Moves the selection down (DOWN: link by link) to the link or widget with this text. */
    static void go(String text) {
        // DOWN moves link by link, so the number of links bounds the presses.
        for (int i = 0; i < HtmlPage.links.size() && !selected().equals(text); i++) EmuHarness.press("DOWN");
        if (!selected().equals(text)) throw new AssertionError("no link " + text + " on " + HtmlPage.title);
    }

    /** Selects the link and presses Menu, Continue. */
    static void follow(String text) throws Exception {
        go(text);
        EmuHarness.press("SOFT2");
        pick("Continue");
    }

    /** The texts of the page's text runs. */
    static List<String> texts() {
        List<String> t = new ArrayList<>();
        // Images and widgets have no text run and are skipped.
        for (Object o : HtmlPage.items) if (((HtmlItem) o).text != null) t.add(((HtmlItem) o).text.text);
        return t;
    }

    /** The page's images: how many have loaded. */
    static int loadedImages() {
        int n = 0;
        // Type 5 items are images; only those whose image is set have loaded.
        for (Object o : HtmlPage.items) if (((HtmlItem) o).type == 5 && ((HtmlItem) o).image != null) n++;
        return n;
    }

    /** The open conversation's lines. */
    static String chat() {
        ChatTabs chatTabs = TalkspotDriver.canvas.chatTabs;
        // The lines are private in ScrollingTextView, hence reflection.
        return field(ScrollingTextView.class, chatTabs.getItem(chatTabs.getSelectedIndex()), "lines").toString();
    }

    /** In a chat: Menu, Send Photo (or, from a page, the Upload Photos menu is open), then the source. */
    static void photoFrom(String source) throws Exception {
        // Screen 6 is the chat; from a page the source menu is already open.
        if (MainCanvas.currentScreenId == 6) {
            EmuHarness.press("SOFT2");
            pick("Send Photo");
        }
        pick(source);
    }

    /** The camera: Capture, wait for the picture, Continue. */
    static void capture() throws Exception {
        EmuHarness.await("viewfinder", 5000, () -> EmuHarness.current() == TalkspotDriver.canvas.cameraForm);
        EmuHarness.press("SOFT2");
        // Continue only after state 2, when the picture has been taken.
        EmuHarness.await("picture", 10000, () -> ((PhotoCaptureThread) field("cameraCapture")).state == 2);
        EmuHarness.press("SOFT2");
    }
}
