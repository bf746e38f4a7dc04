package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TalkspotDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatserver.Account;

/** IM gateways (J39): set up an IM, sign in, chat through it, sign out; a wrong IM password; remove the IM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImGatewayTest {
    /**
     * The server-side account, kept so tests can seed IM data and then check what the app saved
     * there.
     */
    static Account alice;

    @BeforeClass
    public static void signInAsAlice() throws Exception {
        // Seeded before sign-in: Bob gets an MSN (network 2) address, and a new contact Zoe, with
        // no username, gets addresses on networks 2 and 4.
        alice = startServer().accounts.get("alice");
        alice.contact(2).ims.put(2, "bob@hotmail.example");
        alice.addContact(0, 1, "Zoe", null, null).ims.putAll(java.util.Map.of(2, "zoe@hotmail.example", 4, "zoe_y"));
        signIn("alice", "alice1");
    }

    @Test
    public void a_setUpFetchesTheDetailsAndSavesTheEditedOnes() {
        // These stored details are what the form is expected to show; only the password is then
        // changed, to msn1.
        alice.ims.put(2, new String[] {"alice@hotmail.example", "old"});
        contactMenu("Bob", "Other IM");
        pick("MSN");
        pick("Add/Edit IM");
        waitForScreen(22);
        assertEquals("alice@hotmail.example", canvas.mainScreen.getItemValue(0));
        fill("Password", "msn1");
        choose("Save");
        pick("Other IM"); // back on Bob's menu
        assertArrayEquals(new String[] {"alice@hotmail.example", "msn1"}, alice.ims.get(2));
        assertTrue(MainCanvas.msnConfigured);
    }

    @Test
    public void b_signInShowsTheImContactsAndMessagesGoOutThroughTheGateway() {
        // Starts on Bob's Other IM menu, where a_ ended.
        pick("MSN");
        pick("Sign In");
        // Bob's row is found through account 2 and must show MSN presence 1, not just the
        // signed-in flag.
        EmuHarness.await("Bob on MSN", 10000, () -> MainCanvas.msnSignedIn && canvas.contactList.itemAt(canvas.contactList.indexOfAccount(2)).msnPresence == 1);
        contactMenu("Bob", "Chat");
        EmuHarness.press("SOFT1"); // Write
        typeText("hi Bob");
        EmuHarness.await("the message out", 5000, () -> !server.im.sent().isEmpty());
        assertEquals("[Message[network=2, from=alice@hotmail.example, to=bob@hotmail.example, text=hi Bob]]", server.im.sent().toString());

        EmuHarness.press("LEFT"); // back to the contact list
        contactMenu("Bob", "Other IM");
        pick("MSN");
        pick("Sign Out");
        assertEquals("You have signed out of MSN.", text(waitForPopup(21)));
        assertFalse(MainCanvas.msnSignedIn);
        assertNotNull("Zoe, listed after Bob (MSN only) and also on Yahoo!, stays", row("Zoe"));
        EmuHarness.press("SOFT1");
    }

    @Test
    public void c_aWrongImPasswordShowsTheNetworksReason() {
        contactMenu("Bob", "Other IM");
        pick("MSN");
        pick("Add/Edit IM");
        waitForScreen(22);
        fill("Password", "typo");
        choose("Save");
        pick("Other IM");
        pick("MSN");
        pick("Sign In");
        // The popup's title names the network, so title and text are checked together.
        ListPanel error = waitForPopup(21);
        assertEquals("MSN: The password for alice@hotmail.example is not correct.", error.title + ": " + text(error));
        assertFalse(MainCanvas.msnSignedIn);
        EmuHarness.press("SOFT1");
    }

    @Test
    public void d_removeImClearsTheAccount() {
        contactMenu("Bob", "Other IM");
        pick("MSN");
        pick("Remove IM");
        // screen() lets the confirmation popup paint before SOFT2 is pressed.
        waitForPopup(22);
        EmuHarness.screen();
        EmuHarness.press("SOFT2"); // Continue
        EmuHarness.await("MSN removed", 5000, () -> !alice.ims.containsKey(2));
        assertFalse(MainCanvas.msnConfigured);
    }

}
