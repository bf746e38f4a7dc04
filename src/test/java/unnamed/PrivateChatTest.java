package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TalkspotDriver.*;

import org.junit.Test;

/** Private chat between alice (the app) and bob (a second user at the protocol level). */
public class PrivateChatTest {

    private static int[] pixels() {
        // The whole 176x220 screen, compared pixel by pixel to detect scrolling.
        return EmuHarness.screen().getRGB(0, 0, 176, 220, null, 0, 176);
    }

    @Test
    public void receivesStartsSendsSwitchesScrollsAndClosesAChat() throws Exception {
        startServer();
        ChatPeer bob = new ChatPeer("bob", "bob1");
        signIn("alice", "alice1");

        // J23: bob's message opens a tab that blinks; it is shown under his name in alice's list
        bob.say(1, "alice", "hi alice :-)");
        EmuHarness.await("a blinking tab", 10000, () -> blinking(0));
        assertEquals(10, MainCanvas.currentScreenId);
        // J24: RIGHT shows the conversation and stops the blinking, LEFT goes back to the contact list
        EmuHarness.press("RIGHT");
        // The view wraps emoticons in ± signs: ":-)" is stored as "±:-)±".
        awaitLine("Bob: hi alice \u00b1:-)\u00b1");
        assertFalse(blinking(0));
        EmuHarness.press("LEFT");
        assertEquals(10, MainCanvas.currentScreenId);

        // J21: Chat on Bob's row (FIRE) opens his conversation
        focusRow("Bob");
        EmuHarness.press("SELECT");
        waitForScreen(6);
        // J22: the line is shown; bob gets it with the sender, his contact id for her, the hot-key
        write("hello bob :)");
        assertTrue(chat(), chat().contains("alice: hello bob \u00b1:)\u00b1"));
        PagePacket m = bob.await(500);
        assertEquals("alice", m.getEntryString((short) 2));
        assertEquals(2, m.getEntryInt((short) 5).intValue());
        assertEquals("hello bob :)", m.getEntryString((short) 8));
        assertEquals(":)", m.getEntryString((short) 11));

        // J24: a long conversation scrolls up and back down
        for (int i = 1; i <= 15; i++) bob.say(1, "alice", "line " + i);
        awaitLine("Bob: line 15");
        int[] end = pixels();
        EmuHarness.press("UP");
        EmuHarness.press("UP");
        // Two UPs change the screen and two DOWNs bring back exactly the same pixels.
        assertFalse(java.util.Arrays.equals(end, pixels()));
        EmuHarness.press("DOWN");
        EmuHarness.press("DOWN");
        assertArrayEquals(end, pixels());

        // J22: once bob has gone, the server's error comes back inside the chat
        bob.close();
        // Waits until the server has dropped bob's session, so the message draws the offline error
        // instead of being delivered.
        EmuHarness.await("bob gone", 5000, () -> server.sessionOf("bob") == null);
        write("are you there?");
        awaitLine("Error: bob is offline. Your message was not delivered.");

        // J25: Menu, Close Chat
        EmuHarness.press("SOFT2");
        // Close Chat is picked from popup 29.
        pick(29, "Close Chat");
        waitForScreen(10);
        // No tab stays selected after closing.
        assertEquals(-1, canvas.chatTabs.getSelectedIndex());
        canvas.chatTabs.removeSelected(); // no tab selected (a late 704/753 answer): nothing to remove
        assertEquals(10, MainCanvas.currentScreenId);

        // J21: a contact on two networks (here also on MSN, signed in through its gateway): choose one
        new ChatPeer("bob", "bob1");
        // The row selected after closing the chat is taken as Bob's.
        ContactItem bobRow = canvas.contactList.itemAt(canvas.contactList.getSelectedIndex());
        EmuHarness.await("bob back online", 5000, () -> bobRow.mig33Presence != 99);
        // Set directly, without a gateway sign-in; the MSN entry on the row makes the network
        // choice appear.
        MainCanvas.msnSignedIn = true;
        bobRow.msnId = "bob@msn.example";
        bobRow.msnPresence = 1;
        EmuHarness.press("SELECT");
        // Popup 25 offers the networks Bob is on.
        pick(25, "MSN chat");
        assertEquals("[Talkspot chat, MSN chat]", items().toString());
        waitForScreen(6);
        write("hi on msn"); // goes to bob@msn.example as an MSN message; alice is not signed in to MSN
        awaitLine("Error: You are not signed in to MSN.");
    }
}
