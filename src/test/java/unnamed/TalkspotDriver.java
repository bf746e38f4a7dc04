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
    /**
     * Shared by every test in the JVM; a test that stops it sets it to null so startServer builds
     * a new one.
     */
    public static ChatServer server;
    /**
     * Set by startApp; most helpers read it, so they need startApp or signIn first.
     */
    public static MainCanvas canvas;

    private TalkspotDriver() {
    }

    /**
     * Builds the server only once per JVM, on HTTP 80 and TCP 25 and 9119 with the default seed;
     * later calls return the same one.
     */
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
            // Loading must be over and the first screen must be the welcome (49) or the login form
            // (15).
            return !MainCanvas.loading && (MainCanvas.currentScreenId == 49 || MainCanvas.currentScreenId == 15);
        });
        return canvas = (MainCanvas) EmuHarness.current();
    }

    /**
     * Waits for this screen with no popup open (state 0) and the canvas on display rather than a
     * text box, then lets it paint.
     */
    public static void waitForScreen(int id) {
        EmuHarness.await("screen " + id + " (on " + MainCanvas.currentScreenId + ", state " + canvas.getState() + ")",
                15000, () -> MainCanvas.currentScreenId == id && canvas.getState() == 0 && EmuHarness.current() == canvas);
        settle();
    }

    /** Back (left soft key), e.g. off an error, to this screen. */
    public static void backTo(int id) {
        EmuHarness.press("SOFT1");
        waitForScreen(id);
    }

    /** Lets the canvas paint, which sets the soft keys of what it shows. */
    public static void settle() {
        EmuHarness.screen();
        EmuHarness.pause(100);
    }

    /** Waits for a popup: 20 notice, 21 error, 22 confirmation, 23 progress. */
    public static ListPanel waitForPopup(int state) {
        EmuHarness.await("popup " + state + " (on " + canvas.getState() + ")", 15000, () -> canvas.getState() == state);
        settle();
        // Any state other than 20, 21 or 22 returns infoScreen.
        return state == 20 ? canvas.noticeScreen : state == 21 ? canvas.errorScreen : state == 22 ? canvas.confirmScreen : canvas.infoScreen;
    }

    /** The text of a notice or error panel (its wrapped lines, joined). */
    public static String text(ListPanel panel) {
        StringBuilder s = new StringBuilder();
        try { // items: ListItems, or the wrapped lines (Strings) of a text panel
            // items is private, so it is read by reflection; a renamed field ends in
            // IllegalStateException.
            java.lang.reflect.Field items = ListPanel.class.getDeclaredField("items");
            items.setAccessible(true);
            for (Object o : (java.util.Vector<?>) items.get(panel)) {
                // Entries are joined by single spaces: lines "a" and "b" give "a b".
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
            ContactItem item = canvas.contactList.itemAt(i);
            // Rows of any other kind, such as Chat Rooms or Mail, are left out.
            if (item.kind == 0) rows.add(item.groupName);
            else if (item.kind == 1) rows.add("  " + item.displayName);
        }
        return rows;
    }

    /** Menu (right soft key) on the focused row, then the item with this label: Select. */
    public static void menu(String item) throws Exception {
        EmuHarness.press("SOFT2");
        // Any state above 0 counts as the menu being open.
        EmuHarness.await("menu", 5000, () -> canvas.getState() > 0);
        settle();
        ListPanel menu = popup();
        for (int i = 0; i < menu.getItemCount() && !item.equals(menu.getLabel(menu.getSelected())); i++) {
            EmuHarness.press("DOWN");
        }
        // An absent label fails here, before SOFT2 could select whatever item has the focus.
        if (!item.equals(menu.getLabel(menu.getSelected()))) throw new AssertionError("no menu item " + item);
        EmuHarness.press("SOFT2");
    }

    /** The form shown: the contact request (screen 8) is an alert form, the others are the main form. */
    public static FormScreen form() {
        return MainCanvas.currentScreenId == 8 ? canvas.alertScreen : canvas.mainScreen;
    }

    /** Moves the focus to the form item with this label. */
    public static void select(String label) {
        // The form counts as built once its screenId equals the current screen.
        java.util.function.BooleanSupplier made = () -> form() != null && form().screenId == MainCanvas.currentScreenId;
        if (!made.getAsBoolean()) {
            EmuHarness.await("the form of screen " + MainCanvas.currentScreenId, 5000, made);
            EmuHarness.screen(); // the paint that makes the form sets the soft keys after it
        }
        FormScreen form = form();
        // DOWN for the first itemCount tries, then UP, so items above the focus are reached too:
        // with 4 items, 4 DOWN then 4 UP.
        for (int tries = 0; tries < 2 * form.getItemCount(); tries++) {
            if (label.equals(form.getItemLabel(form.getSelectedIndex()))) {
                // Settles only if the focus moved, so the new focus gets painted.
                if (tries > 0) settle();
                return;
            }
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
        // Cleared first, so the typed text replaces the old value instead of adding to it.
        box.setString("");
        EmuHarness.type(text);
        EmuHarness.press("SOFT2");
        EmuHarness.await("back from the text box", 5000, () -> EmuHarness.current() == canvas);
        settle();
    }

    /** The popup menu shown. */
    public static ListPanel menu() {
        int s = canvas.getState();
        // Any state other than 1, 2 or 10 falls back to activeMenu.
        return s == 1 ? canvas.contactMenu : s == 2 ? canvas.groupMenu : s == 10 ? canvas.chatRoomsMenu : canvas.activeMenu;
    }

    /** Waits for the popup of this state, moves its cursor to the item with this label and selects it. */
    public static void pick(int state, String label) {
        EmuHarness.await("popup " + state + " (on " + canvas.getState() + ")", 15000, () -> canvas.getState() == state);
        ListPanel m = menu();
        // At most two passes of DOWN over the items before giving up.
        for (int tries = 0; tries < 2 * m.getItemCount() && !label.equals(m.getLabel(m.getSelected())); tries++) {
            EmuHarness.press("DOWN");
        }
        if (!label.equals(m.getLabel(m.getSelected()))) throw new AssertionError("no item " + label + " in " + m.title);
        EmuHarness.press("SOFT2");
    }

    /** The items of the popup menu shown. */
    public static java.util.List<String> items() {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < menu().getItemCount(); i++) items.add(menu().getLabel(i));
        return items;
    }

    /** Write, types the message, Send. */
    public static void write(String text) {
        EmuHarness.press("SOFT1");
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        EmuHarness.type(text);
        // Send is a command of the text box, not a soft key.
        EmuHarness.command("Send");
        EmuHarness.await("back from the text box", 5000, () -> EmuHarness.current() == canvas);
    }

    /** The text of the conversation shown, its lines joined, colour marks left out ("±code±" marks an emoticon). */
    @SuppressWarnings("unchecked")
    public static String chat() throws Exception {
        java.lang.reflect.Field lines = ScrollingTextView.class.getDeclaredField("lines");
        lines.setAccessible(true);
        ScrollingTextView view = canvas.chatTabs.getItem(canvas.chatTabs.getSelectedIndex());
        // Lines are joined with no separator; a ¤ mark holding digits is dropped whole, then any
        // other ¤ goes: "¤12¤hi ¤:)¤" gives "hi :)".
        return String.join("", (java.util.List<String>) lines.get(view)).replaceAll("\u00a4-?\\d+\u00a4", "").replace("\u00a4", "");
    }

    /** Whether this conversation tab blinks (false while there is no such tab). */
    public static boolean blinking(int tab) {
        try {
            // getItem throws past the last tab, which is read as no such tab.
            return canvas.chatTabs.getItem(tab).isHighlighted();
        } catch (ArrayIndexOutOfBoundsException none) {
            return false;
        }
    }

    /** The conversation tabs: a room's name, "Group Chat", or the other user's name. */
    public static java.util.List<String> tabs() {
        java.util.List<String> tabs = new java.util.ArrayList<>();
        try {
            // No tab count is asked for: the loop runs until getItem throws past the last tab.
            for (int i = 0; ; i++) {
                ScrollingTextView v = canvas.chatTabs.getItem(i);
                tabs.add(v.getDestinationType() == 2 ? "Group Chat" : v.getDestinationType() == 3 ? v.getTitle() : v.getDisplayName());
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return tabs;
        }
    }

    /** Waits until the conversation shown has a line with this text. */
    public static void awaitLine(String text) {
        EmuHarness.await("chat line " + text, 10000, () -> {
            try {
                // Errors while the view changes count as not yet, so the wait keeps trying.
                return MainCanvas.currentScreenId == 6 && chat().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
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

    public static MainCanvas toLoginForm() throws Exception {
        return toLoginForm("TCP");
    }

    /** Starts the server and Talkspot; on a first run connects this way (TCP, HTTP); ends on the login form. */
    public static MainCanvas toLoginForm(String connection) throws Exception {
        startServer();
        startApp();
        // Only a first run shows the welcome screen (49); with a saved login Talkspot opens
        // straight on the login form.
        if (MainCanvas.currentScreenId == 49) {
            chooseConnection(connection);
            waitForScreen(43);
            // Screen 43 offers Login as well as Registration.
            choose("Login");
        }
        waitForScreen(15);
        return canvas;
    }

    /** toLoginForm, then signs in; ends on the contact list, past the announcement if the account has one. */
    public static MainCanvas signIn(String user, String password) throws Exception {
        toLoginForm();
        login(user, password);
        // A notice (state 20) may come up before the contact list (screen 10 with nothing open).
        EmuHarness.await("contact list", 15000, () -> canvas.getState() == 20
                || MainCanvas.currentScreenId == 10 && canvas.getState() == 0);
        if (canvas.getState() == 20) {
            settle();
            EmuHarness.press("SOFT2"); // Continue past the announcement
        }
        waitForScreen(10);
        return canvas;
    }

    /** The popup on screen (state 1 contact menu, 20 notice, 24 IM menu, …). */
    public static ListPanel popup() {
        try {
            // currentMenu is private, so it is called by reflection.
            java.lang.reflect.Method m = MainCanvas.class.getDeclaredMethod("currentMenu");
            m.setAccessible(true);
            return (ListPanel) m.invoke(canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** In the popup on screen, moves to the item with this label and selects it. */
    public static void pick(String label) {
        // Any open popup except the progress one (23) counts.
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
    static String rowName(ContactItem row) {
        // Kind 0 is a group, 1 a contact and 3 Chat Rooms; any other kind is named Mail.
        return row.kind == 0 ? row.groupName : row.kind == 1 ? row.displayName : row.kind == 3 ? "Chat Rooms" : "Mail";
    }

    /** On the contact list: moves to this row (see rowName), opens its menu and picks the item. */
    public static void contactMenu(String contact, String item) {
        focusRow(contact);
        EmuHarness.screen();
        EmuHarness.press("SOFT2"); // Menu
        pick(item);
    }

    /** On the contact list: moves the focus to the row of this group or contact name and opens its Menu. */
    public static void rowMenu(String row) {
        focusRow(row);
        EmuHarness.screen();
        EmuHarness.press("SOFT2");
    }

    /** The contact list's row of this group or contact name (see rowName), or null. */
    public static ContactItem row(String name) {
        for (int i = 0; i < canvas.contactList.size(); i++) {
            if (name.equals(rowName(canvas.contactList.itemAt(i)))) return canvas.contactList.itemAt(i);
        }
        return null;
    }

    /** Moves the contact list's focus to the row of this name. */
    public static void focusRow(String name) {
        waitForScreen(10);
        ContactList list = canvas.contactList;
        // At most two passes; if the name is never reached, the focus stays where it stopped and
        // nothing fails.
        for (int i = 0; i < 2 * list.size() && !name.equals(rowName(list.itemAt(list.getSelectedIndex()))); i++) {
            EmuHarness.press("DOWN");
        }
    }

    /** Types into the text box on screen and presses its OK (to the canvas or the next text box). */
    public static void typeText(String text) {
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        TextBox box = (TextBox) EmuHarness.current();
        box.setString("");
        EmuHarness.type(text);
        EmuHarness.press("SOFT2");
        // Waits only for this box to go, since OK may open a further text box rather than the
        // canvas.
        EmuHarness.await("away from the text box", 5000, () -> EmuHarness.current() != box);
    }
}
