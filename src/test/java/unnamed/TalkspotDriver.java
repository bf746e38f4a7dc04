package unnamed;

import javax.microedition.lcdui.TextBox;

import com.quavovia.Roshan.ClientState;

import chatserver.Accounts;
import chatserver.ChatServer;

/**
 * Drives Talkspot as its user does, against the chat server stand-in in-process on the app's own
 * ports (TCP 25 and 9119, HTTP 80; gateway.chatservice.example → loopback by stubs/hosts).
 */
public final class TalkspotDriver {
    public static ChatServer server;
    public static MainCanvas canvas;

    private TalkspotDriver() {
    }

    public static ChatServer startServer() throws Exception {
        if (server == null) {
            server = new ChatServer(Accounts.load(ChatServer.DEFAULT_SEED), System.out).start(80, 25, 9119);
        }
        return server;
    }

    /** Starts Talkspot (first run: the welcome screen; with a saved login: the login form). */
    public static MainCanvas startApp() {
        EmuHarness.start(ClientState.class);
        EmuHarness.await("Talkspot", 15000, () -> {
            EmuHarness.screen();
            return !MainCanvas.loading && (MainCanvas.currentScreenId == 49 || MainCanvas.currentScreenId == 15);
        });
        return canvas = (MainCanvas) EmuHarness.current();
    }

    public static void waitForScreen(int id) {
        EmuHarness.await("screen " + id + " (on " + MainCanvas.currentScreenId + ", state " + canvas.getState() + ")",
                15000, () -> MainCanvas.currentScreenId == id && canvas.getState() == 0 && EmuHarness.current() == canvas);
    }

    /** Waits for a popup: 20 notice, 21 error, 22 confirmation, 23 progress. */
    public static ListPanel waitForPopup(int state) {
        EmuHarness.await("popup " + state + " (on " + canvas.getState() + ")", 15000, () -> canvas.getState() == state);
        return state == 20 ? canvas.noticeScreen : state == 21 ? canvas.errorScreen : state == 22 ? canvas.confirmScreen : canvas.infoScreen;
    }

    /** The text of a notice or error panel. */
    public static String text(ListPanel panel) throws Exception {
        java.lang.reflect.Field items = ListPanel.class.getDeclaredField("items"); // wrapped lines (Strings)
        items.setAccessible(true);
        StringBuilder s = new StringBuilder();
        for (Object line : (java.util.Vector<?>) items.get(panel)) {
            s.append(s.length() > 0 ? " " : "").append(line instanceof ListItem ? ((ListItem) line).label : line);
        }
        return s.toString();
    }

    /** The contact list as shown: group names and "  display name" of each contact under its group. */
    public static java.util.List<String> contactRows() {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < canvas.contactList.size(); i++) {
            ListItem2 item = canvas.contactList.itemAt(i);
            if (item.variant == 0) rows.add(item.linkUrl);
            else if (item.variant == 1) rows.add("  " + item.text);
        }
        return rows;
    }

    /** The form shown: the contact request (screen 8) is an alert form, the others are the main form. */
    public static FormScreen form() {
        return MainCanvas.currentScreenId == 8 ? canvas.alertScreen : canvas.mainScreen;
    }

    /** Moves the focus to the form item with this label. */
    public static void select(String label) {
        java.util.function.BooleanSupplier made = () -> form() != null && form().screenId == MainCanvas.currentScreenId;
        if (!made.getAsBoolean()) {
            EmuHarness.await("the form of screen " + MainCanvas.currentScreenId, 5000, made);
            EmuHarness.screen(); // the paint that makes the form sets the soft keys after it
        }
        FormScreen form = form();
        for (int tries = 0; tries < 2 * form.getItemCount(); tries++) {
            if (label.equals(form.getItemLabel(form.getSelectedIndex()))) return;
            EmuHarness.press(tries < form.getItemCount() ? "DOWN" : "UP");
        }
        throw new AssertionError("no item " + label + " on screen " + MainCanvas.currentScreenId);
    }

    /** Selects an action item and presses Continue. */
    public static void choose(String label) {
        select(label);
        EmuHarness.press("SOFT2");
    }

    /** Edit on a field, types the text into the text box, Continue. */
    public static void fill(String label, String text) {
        select(label);
        EmuHarness.press("SOFT2");
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        TextBox box = (TextBox) EmuHarness.current();
        box.setString("");
        EmuHarness.type(text);
        EmuHarness.press("SOFT2");
        EmuHarness.await("back from the text box", 5000, () -> EmuHarness.current() == canvas);
    }

    /** From the welcome screen: Continue, then the connection type (TCP, HTTP or Manual). */
    public static void chooseConnection(String type) {
        EmuHarness.press("SOFT2");
        waitForScreen(42);
        choose(type);
    }

    /** Fills the login form and presses Login. */
    public static void login(String user, String password) {
        fill("Username", user);
        fill("Password", password);
        choose("Login");
    }

    /**
     * Starts the server and Talkspot, connects over TCP (on a first run) and signs in; ends on the
     * contact list, past the announcement if the account has one.
     */
    public static MainCanvas signIn(String user, String password) throws Exception {
        startServer();
        startApp();
        if (MainCanvas.currentScreenId == 49) {
            chooseConnection("TCP");
            waitForScreen(43);
            choose("Login");
        }
        waitForScreen(15);
        login(user, password);
        EmuHarness.await("contact list", 15000, () -> canvas.getState() == 20
                || MainCanvas.currentScreenId == 10 && canvas.getState() == 0);
        if (canvas.getState() == 20) EmuHarness.press("SOFT2"); // Continue past the announcement
        waitForScreen(10);
        return canvas;
    }

    /** The popup open over the screen (the canvas's own choice by its state), or null. */
    public static ListPanel popup() throws Exception {
        java.lang.reflect.Method m = MainCanvas.class.getDeclaredMethod("currentMenu");
        m.setAccessible(true);
        return (ListPanel) m.invoke(canvas);
    }

    /** In the open popup menu: moves down to the item with this label and presses Select. */
    public static void pick(String label) throws Exception {
        ListPanel menu = popup();
        for (int tries = 0; !label.equals(menu.getLabel(menu.getSelected())); tries++) {
            if (tries > menu.getItemCount()) throw new AssertionError("no item " + label + " in " + menu.title);
            EmuHarness.press("DOWN");
        }
        EmuHarness.press("SOFT2");
    }

    /** On the contact list: moves the focus to the row of this group or contact name and opens its Menu. */
    public static void menu(String row) {
        focus(row);
        EmuHarness.press("SOFT2");
    }

    /** The contact list's row of this group or contact name, or null. */
    public static ListItem2 row(String name) {
        for (int i = 0; i < canvas.contactList.size(); i++) {
            if (isRow(name, canvas.contactList.itemAt(i))) return canvas.contactList.itemAt(i);
        }
        return null;
    }

    private static boolean isRow(String name, ListItem2 item) {
        return name.equals(item.variant == 0 ? item.linkUrl : item.text);
    }

    /** On the contact list: moves the focus to the row of this group or contact name. */
    public static void focus(String row) {
        for (int tries = 0; ; tries++) {
            if (isRow(row, canvas.contactList.itemAt(canvas.contactList.getPendingIndex()))) break;
            if (tries > canvas.contactList.size()) throw new AssertionError("no row " + row + " in " + contactRows());
            EmuHarness.press("DOWN");
        }
    }

    /** In the text box open now: types the text and presses Continue. */
    public static void enter(String text) {
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        TextBox box = (TextBox) EmuHarness.current();
        box.setString("");
        EmuHarness.type(text);
        EmuHarness.press("SOFT2");
        EmuHarness.await("text box closed", 5000, () -> EmuHarness.current() != box);
    }
}
