package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.TalkspotDriver.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Chat rooms: alice (the app) browses, searches, creates, joins, talks with bob, kicks him, leaves. */
public class ChatRoomTest {

    /**
     * Starts from the contact list (screen 10), whose first row is Chat Rooms.
     */
    private static void openChatRooms() {
        waitForScreen(10);
        EmuHarness.press("1"); // the first row: Chat Rooms
        EmuHarness.press("SELECT"); // Open Chat Rooms
    }

    @Test
    public void browsesSearchesCreatesJoinsTalksKicksAndLeaves() throws Exception {
        startServer();
        ChatPeer bob = new ChatPeer("bob", "bob1");
        signIn("alice", "alice1");

        // J31: Open Chat Rooms (no recent rooms yet), More Rooms in pages
        openChatRooms();
        pick(7, "More Rooms");
        pick(7, "Next");
        // The rooms come in two pages. The second page holds the last two rooms and a Previous
        // row.
        assertEquals("Chat Rooms (2/2)", menu().title);
        assertEquals("[Travel, Chat Corner, null, Previous]", items().toString());
        pick(7, "Previous");
        assertEquals("[Lobby, Music, Sports, Movies, Games, null, Next]", items().toString());
        // J32: Search
        EmuHarness.press("SOFT1"); // Back to the first list
        pick(7, "Search");
        fill("Room Name", "mov");
        choose("Search");
        pick(7, "Movies"); // J34 from a search
        awaitLine("Movies: Welcome to Movies. In the room: alice");
        // J33: Create Room; J34: it is among the recent rooms ("frms") the next list starts with
        EmuHarness.press("LEFT");
        openChatRooms();
        pick(7, "Create Room");
        fill("Room Name", "Den");
        choose("Create");
        waitForScreen(10);
        openChatRooms();
        // openChatRooms returns before the room list arrives, so this waits for state 7 again.
        EmuHarness.await("rooms", 5000, () -> canvas.getState() == 7);
        // Recent rooms come first, newest first: Den was just created, and Movies was joined
        // before it.
        assertEquals("[Den, Movies, null, More Rooms, Search, Create Room]", items().toString());
        pick(7, "Den");
        awaitLine("Den: Welcome to Den. In the room: alice");

        // J34/J35: messages both ways
        bob.send(703, 1, "Den");
        awaitLine("Den: bob has entered the room.");
        bob.say(3, "Den", "hello room");
        awaitLine("bob: hello room");
        write("hi bob");
        PagePacket m = bob.awaitMessage("hi bob");
        assertEquals("alice", m.getEntryString((short) 2));
        assertEquals("Den", m.getEntryString((short) 4));

        // J36: the users (the creator marked), insert a user name, private chat with a room user
        EmuHarness.press("SOFT2");
        pick(29, "View User's Profile");
        EmuHarness.await("users", 5000, () -> canvas.getState() == 33);
        assertEquals("[alice, bob]", items().toString());
        assertEquals("(Admin)", menu().getItemHint(0));
        EmuHarness.press("SOFT1");
        EmuHarness.press("SOFT1");
        EmuHarness.press("SOFT1"); // Write
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        EmuHarness.command("Insert Username");
        pick(33, "bob");
        // Insert Username adds the name with a leading space.
        assertEquals(" bob", ((TextBox) EmuHarness.current()).getString());
        EmuHarness.command("Back");
        EmuHarness.press("SOFT2");
        pick(29, "Private Chat");
        pick(31, "bob");
        waitForScreen(6);
        assertEquals("bob", canvas.chatTabs.getItem(canvas.chatTabs.getSelectedIndex()).getUsername());
        EmuHarness.press("LEFT");

        // J36: only the creator may kick; the kicked user gets the server's notice
        bob.send(706, 1, "Den", 2, "alice");
        // bob did not create Den, so the server refuses with a type 0 packet whose entry 2 holds
        // the reason.
        assertEquals("Only the owner of Den can kick users.", bob.await(0).getEntryString((short) 2));
        EmuHarness.press("SOFT2");
        pick(29, "Kick User");
        pick(30, "bob");
        awaitLine("Den: bob has been kicked out by alice.");
        bob.awaitMessage("You have been kicked out of Den by alice.");

        // J35: Leave Room closes its tab
        EmuHarness.press("SOFT2");
        pick(29, "Leave Room");
        // Only Den's tab closes. The Movies tab and the private tab with bob stay open.
        EmuHarness.await("room left", 5000, () -> tabs().toString().equals("[Movies, bob]"));
        bob.send(707, 1, "Den");
        assertEquals("", bob.await(708).getEntryString((short) 2));
    }
}
