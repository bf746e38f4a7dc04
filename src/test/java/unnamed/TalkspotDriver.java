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
    public static String text(ListPanel panel) {
        StringBuilder s = new StringBuilder();
        try { // items: ListItems, or the wrapped lines (Strings) of a text panel
            java.lang.reflect.Field items = ListPanel.class.getDeclaredField("items");
            items.setAccessible(true);
            for (Object o : (java.util.Vector<?>) items.get(panel)) {
                s.append(s.length() > 0 ? " " : "").append(o instanceof ListItem ? ((ListItem) o).label : o);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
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

    /** Moves the focus to the form item with this label. */
    public static void select(String label) {
        FormScreen form = canvas.mainScreen;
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
        EmuHarness.screen(); // painted: the soft keys are the announcement's
        if (canvas.getState() == 20) EmuHarness.press("SOFT2"); // Continue past the announcement
        waitForScreen(10);
        return canvas;
    }

    /** The popup on screen (state 1 contact menu, 20 notice, 24 IM menu, …). */
    public static ListPanel popup() {
        try {
            java.lang.reflect.Method m = MainCanvas.class.getDeclaredMethod("currentMenu");
            m.setAccessible(true);
            return (ListPanel) m.invoke(canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** In the popup on screen, moves to the item with this label and selects it. */
    public static void pick(String label) {
        EmuHarness.await("popup with " + label, 15000, () -> canvas.getState() != 0 && canvas.getState() != 23);
        EmuHarness.screen(); // painted: the soft keys are the popup's
        ListPanel menu = popup();
        for (int i = 0; i < 2 * menu.getItemCount() && !label.equals(menu.getLabel(menu.getSelected())); i++) {
            EmuHarness.press("DOWN");
        }
        if (!label.equals(menu.getLabel(menu.getSelected()))) throw new AssertionError("no item " + label + " in " + menu.title);
        EmuHarness.press("SOFT2");
    }

    /** A row of the contact list: a group's or contact's name, "Chat Rooms" or "Mail". */
    static String rowName(ListItem2 row) {
        return row.variant == 0 ? row.linkUrl : row.variant == 1 ? row.text : row.variant == 3 ? "Chat Rooms" : "Mail";
    }

    /** On the contact list: moves to this row (see rowName), opens its menu and picks the item. */
    public static void contactMenu(String contact, String item) {
        waitForScreen(10);
        ContactList2 list = canvas.contactList;
        for (int i = 0; i < 2 * list.size() && !contact.equals(rowName(list.itemAt(list.getPendingIndex()))); i++) {
            EmuHarness.press("DOWN");
        }
        EmuHarness.screen();
        EmuHarness.press("SOFT2"); // Menu
        pick(item);
    }

    /** Types into the text box on screen and presses its OK (to the canvas or the next text box). */
    public static void typeText(String text) {
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        TextBox box = (TextBox) EmuHarness.current();
        box.setString("");
        EmuHarness.type(text);
        EmuHarness.press("SOFT2");
        EmuHarness.await("away from the text box", 5000, () -> EmuHarness.current() != box);
    }
}
