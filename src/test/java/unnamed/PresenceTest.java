/*
 * Tests contact requests, presence and blocking, with alice signed in to the app and bob and dave
 * connected as protocol-level peers that send and await raw frames. Setup adds a second group for
 * alice and a dave account; the tests then check both the app's contact list and the server's
 * account state. Because of name order the tests run as j10, then j7, then j9; each closes the
 * peers it opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TalkspotDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatserver.Account;

/** alice in the app, bob and dave as protocol-level peers: contact requests, presence, blocking (issue 5 jobs 7, 9, 10). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PresenceTest {
    /**
     * alice's server-side account, read directly for her contacts, pending requests and block
     * list.
     */
    static Account alice;

    @BeforeClass
    public static void signIn() throws Exception {
        startServer();
        alice = server.accounts.get("alice");
        // A second group for alice, besides her seed group, so that Allow asks which group to use.
        alice.addGroup(0, "Work");
        // dave's mobile number here is what j7 later expects to find on alice's contact for him.
        server.accounts.add(new Account("dave", "dave1", "0400 000 004")).addGroup(1, "Friends");
        TalkspotDriver.signIn("alice", "alice1");
    }

    /** The lines of the open conversation, colour marks left out. */
    static String chat() {
        try {
            java.lang.reflect.Field f = ScrollingTextView.class.getDeclaredField("lines");
            f.setAccessible(true);
            // The class's own chat() shadows the statically imported one; it strips each span from
            // one ¤ to the next, so "¤3¤Bob is away" becomes "Bob is away". The result is the
            // list's toString, brackets and commas included, which is enough for contains checks.
            return f.get(canvas.chatTabs.getItem(canvas.chatTabs.getSelectedIndex())).toString().replaceAll("\u00a4[^\u00a4]*\u00a4", "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void j7AllowsAContactRequestIntoAGroup() throws Exception {
        ChatPeer dave = new ChatPeer("dave", "dave1");
        dave.send(405, 12, "alice", 24, (byte) 1);
        dave.await(402);
        // Screen 8 is the alert form that shows the contact request.
        waitForScreen(8);
        assertEquals("dave wants to add you to their contact list.", canvas.alertScreen.getItemLabel(0));
        choose("Allow");
        waitForPopup(8); // the group picker: there are two groups
        pick("Work");
        // Waits both for dave's row and for the contact list to be back on screen before the rows
        // are compared.
        EmuHarness.await("dave in Work", 5000, () -> row("dave") != null && MainCanvas.currentScreenId == 10);
        assertEquals(row("Work").groupId, row("dave").groupId);
        assertEquals("0400 000 004", alice.contact("dave").mobile); // dave shared his number
        assertTrue(alice.requests.isEmpty());
        dave.close();
    }

    @Test
    public void j9PresenceGoesBothWays() throws Exception {
        ChatPeer bob = new ChatPeer("bob", "bob1");
        // Presence 1 is what this test treats as online, 99 as offline, and 4 as away.
        EmuHarness.await("bob online", 5000, () -> row("Bob").presence == 1);
        focusRow("Bob");
        EmuHarness.press("SELECT"); // Chat
        waitForScreen(6);
        bob.send(600, 1, (byte) 4);
        bob.await(1);
        EmuHarness.await("Bob is away", 5000, () -> chat().contains("Bob is away"));

        EmuHarness.press("SOFT2");
        pick("Close Chat");
        waitForScreen(10);
        rowMenu("Bob");
        pick("Set Presence");
        pick("Away");
        // bob is told about alice under the id his own account gives her, with the same away value
        // 4 he sent himself.
        PagePacket seen = bob.await(404);
        assertEquals(server.accounts.get("bob").contact("alice").id, seen.getEntryInt((short) 1).intValue());
        assertEquals(4, seen.getEntryByte((short) 2).byteValue());
        assertEquals(4, server.sessionOf("alice").presence);

        bob.close();
        EmuHarness.await("bob offline", 5000, () -> row("Bob").presence == 99);
    }

    @Test
    public void j10BlocksAndUnblocksAUser() throws Exception {
        ChatPeer bob = new ChatPeer("bob", "bob1");
        EmuHarness.await("bob online", 5000, () -> row("Bob").presence == 1);
        focusRow("Bob");
        EmuHarness.press("SELECT");
        waitForScreen(6);
        EmuHarness.press("SOFT2");
        pick("Block User");
        EmuHarness.press("SOFT2"); // Continue
        EmuHarness.await("bob blocked", 5000, () -> alice.blocks("bob"));
        // A message frame from bob saying "hello" is pushed straight into alice's session; entry 2
        // is the sender and entry 8 the text, as in a chat message.
        server.sessionOf("alice").push(new chatserver.Frame(500).put(1, (byte) 1).put(2, "bob").put(3, (byte) 1)
                .put(4, "alice").put(6, (short) 1).put(8, "hello"));
        // bob drops alice and adds her again: she is not asked
        bob.send(406, 1, server.accounts.get("bob").contact("alice").id);
        bob.await(1);
        bob.send(405, 12, "alice");
        bob.await(402);
        bob.close();
        // Because alice blocks bob, his new request is not queued for her.
        assertTrue(alice.requests.isEmpty());
        // The blocked message pushed above never reaches the open chat.
        assertFalse(chat().contains("hello"));

        EmuHarness.press("SOFT2");
        pick("Close Chat");
        waitForScreen(10);
        rowMenu("Bob");
        pick("Settings");
        pick("Blocked Users");
        // Popup 34 lists the blocked users, and bob is its first item.
        waitForPopup(34);
        assertEquals("bob", canvas.activeMenu.getLabel(0));
        EmuHarness.press("SOFT2"); // Unblock
        EmuHarness.await("bob unblocked", 5000, () -> !alice.blocks("bob"));
        rowMenu("Bob");
        pick("Settings");
        pick("Blocked Users");
        // Once the list is empty, the app shows the error popup (21) with this text instead.
        assertEquals("Your block list is empty.", text(waitForPopup(21)));
    }
}
