package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.TalkspotDriver.*;

import org.junit.Test;

import chatserver.Account;

/** Group chat: alice (the app) turns her chat with bob into a group chat with carol, invites dave, leaves. */
public class GroupChatTest {

    @Test
    public void invitesTalksListsAddsAndLeaves() throws Exception {
        startServer();
        for (String user : new String[] {"carol", "dave"}) {
            // Added before the peers sign in as these users.
            server.accounts.add(new Account(user, user + "1", null));
            // carol's display name differs from her username, so Invite User is shown to list
            // usernames.
            server.accounts.get("alice").addContact(0, 1, user.equals("carol") ? "Carol Smith" : "Dave", user, null);
        }
        ChatPeer bob = new ChatPeer("bob", "bob1");
        ChatPeer carol = new ChatPeer("carol", "carol1");
        ChatPeer dave = new ChatPeer("dave", "dave1");
        signIn("alice", "alice1");
        bob.say(1, "alice", "hi alice");
        EmuHarness.await("a tab", 5000, () -> blinking(0));
        EmuHarness.press("RIGHT");

        // J28: Invite User lists the online contacts by username; the chat becomes a group chat (751 → 750)
        EmuHarness.press("SOFT2");
        pick(29, "Invite User");
        // Only online contacts, by username: "carol", not "Carol Smith".
        assertEquals("[bob, carol, dave]", items().toString());
        pick(32, "carol");
        awaitLine("Group Chat: alice has invited carol to a group chat with alice, bob, carol.");
        assertEquals("[Group Chat]", tabs().toString());
        // Entry 1 of 750 is the group chat's id, which later messages use as their destination.
        String id = bob.await(750).getEntryString((short) 1);
        assertEquals("alice", carol.await(750).getEntryString((short) 2));

        // messages go to all members, and come from them
        write("hello group");
        assertEquals(id, bob.awaitMessage("hello group").getEntryString((short) 4));
        // Destination type 2 marks a group chat message.
        assertEquals(2, carol.awaitMessage("hello group").getEntryByte((short) 3).intValue());
        carol.say(2, id, "hi from carol");
        awaitLine("carol: hi from carol");

        // inviting one more in the group chat (752): he gets the unsolicited 750
        EmuHarness.press("SOFT2");
        pick(29, "Invite User");
        pick(32, "dave");
        // dave joins the same group chat id.
        assertEquals(id, dave.await(750).getEntryString((short) 1));
        awaitLine("alice has invited dave.");

        // the participants (754 → 755); Add to Contact List opens the add form with the username
        EmuHarness.press("SOFT2");
        pick(29, "View User's Profile");
        EmuHarness.await("members", 5000, () -> canvas.getState() == 33);
        assertEquals("[alice, bob, carol, dave]", items().toString());
        EmuHarness.press("SOFT1");
        pick(29, "Add to Contact List");
        pick(35, "bob");
        waitForScreen(4);
        assertEquals("bob", canvas.mainScreen.getItemValue(0));
        EmuHarness.press("SOFT1"); // Back
        waitForScreen(6);

        // Close Chat leaves the group chat (753)
        EmuHarness.press("SOFT2");
        pick(29, "Close Chat");
        waitForScreen(10);
        // Closing the group chat leaves no tabs.
        assertEquals("[]", tabs().toString());
        // Members who stay are told that alice left.
        bob.awaitMessage("alice has left the group chat.");

        // the other side: bob turns his chat with alice into a group chat; her tab with him becomes it
        bob.say(1, "alice", "again");
        EmuHarness.await("a tab", 5000, () -> tabs().toString().equals("[Bob]"));
        bob.send(751, 1, "alice", 2, "dave");
        // alice's existing tab with bob becomes the group chat instead of a second tab opening.
        EmuHarness.await("a group chat", 5000, () -> tabs().toString().equals("[Group Chat]"));
        EmuHarness.press("RIGHT");
        awaitLine("Bob: againGroup Chat: bob has invited dave");
    }
}
