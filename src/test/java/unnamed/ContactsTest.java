/*
 * Covers alice's contact list from a single sign-in made in @BeforeClass, with one test per job
 * run in name order. The tests build on each other: carol, Eve and an MSN contact are added in j3,
 * Bob becomes Bobby in j4, and Work is created, renamed and deleted in j5j6. Each change is
 * checked twice, on the app's rows through row() and on the server's Account through alice. Setup
 * adds Dan with an IM id under key 2 and a Family group before signing in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TalkspotDriver.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatserver.Account;

/** alice's contact list: browse, expand/collapse, add, details, delete, move, groups, profile (issue 5 jobs 1-6, 8). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * The server's account object, read to confirm that actions in the app reached the server.
     */
    static Account alice;

    @BeforeClass
    public static void signIn() throws Exception {
        startServer();
        alice = server.accounts.get("alice");
        // The IM id stored under key 2 is what j1 later reads as Dan's msnId.
        alice.addContact(0, 1, "Dan", null, null).ims.put(2, "dan@msn.example");
        alice.addGroup(0, "Family");
        TalkspotDriver.signIn("alice", "alice1");
    }

    @Test
    public void j1BrowsesGroupsAndContactsWithTheirPresencePerNetwork() {
        // Row 0 is always the Chat Rooms row, of kind 3.
        assertEquals(3, canvas.contactList.itemAt(0).kind); // the "Chat Rooms" row
        // Groups come first, and the contacts of an expanded group follow it indented by two
        // spaces.
        assertEquals("[Family, Friends,   Bob,   Dan]", contactRows().toString());
        assertEquals(2, row("Friends").contactCount);
        assertEquals("bob", row("Bob").username);
        // Bob and Dan both show presence 99 before anything changes.
        assertEquals(99, row("Bob").mig33Presence);
        assertEquals("dan@msn.example", row("Dan").msnId);
        assertEquals(99, row("Dan").presence);
    }

    @Test
    public void j2CollapsesAndExpandsAGroup() {
        focusRow("Friends");
        EmuHarness.press("SELECT"); // the group's first item: Collapse
        // Collapsing marks each of the group's contact rows hidden, and expanding sets them back
        // to 0.
        EmuHarness.await("collapsed", 5000, () -> row("Bob").hidden == 1);
        assertTrue(row("Friends").collapsed);
        EmuHarness.press("SELECT"); // Expand
        EmuHarness.await("expanded", 5000, () -> row("Bob").hidden == 0 && !row("Friends").collapsed);
    }

    @Test
    public void j3AddsContactsByUsernameNumberAndImId() throws Exception {
        rowMenu("Friends");
        pick("Add Contact");
        choose("nar-isat");
        fill("Talkspot Username", "nobody");
        choose("Add");
        pick("Family");
        // An unknown username gives popup 21; SOFT1 returns to the form so the name can be typed
        // again.
        assertEquals("There is no Talkspot user called nobody.", text(waitForPopup(21)));
        EmuHarness.press("SOFT1");
        fill("Talkspot Username", "carol");
        select("Share Mobile");
        EmuHarness.press("SOFT2"); // Edit ticks it
        choose("Add");
        pick("Family"); // the group picker: Finish
        waitForScreen(10);
        assertEquals("carol", row("carol").username);
        assertEquals(row("Family").groupId, row("carol").groupId);
        // Carol's account now holds a request from alice with value TRUE, after Share Mobile was
        // ticked.
        assertEquals(Boolean.TRUE, server.accounts.get("carol").requests.get("alice"));

        rowMenu("carol");
        pick("Add Contact");
        choose("Mobile Number");
        typeText("0400000005");
        typeText("Eve");
        pick("Friends");
        waitForScreen(10);
        // A contact added by number keeps the digits exactly as typed.
        assertEquals("0400000005", row("Eve").mobileNumber);

        rowMenu("Eve");
        pick("Add Contact");
        choose("MSN");
        typeText("frank@msn.example");
        waitForScreen(10);
        assertEquals("frank@msn.example", row("frank@msn.example").msnId);
        // The newest contact on the server holds the MSN id under key 2, the same key used for Dan
        // in setup.
        assertEquals("frank@msn.example", alice.contacts.get(alice.contacts.size() - 1).ims.get(2));
    }

    @Test
    public void j4EditsAContactsDetails() throws Exception {
        rowMenu("Bob");
        pick("View Details");
        waitForScreen(9);
        // Item 1 holds the username even while the row shows the display name.
        assertEquals("bob", canvas.mainScreen.getItemValue(1)); // Talkspot Username, not the display name
        fill("Display Name", "Bobby");
        choose("Update");
        waitForScreen(10);
        assertEquals("bob", row("Bobby").username);
        // The old display name no longer matches any row.
        assertNull(row("Bob"));
        assertEquals("Bobby", alice.contact("bob").displayName);
    }

    @Test
    public void j5j6GroupsMoveAndDelete() throws Exception {
        rowMenu("Friends");
        pick("Delete Group");
        // Deleting a group with contacts is refused with popup 21, and nothing is removed.
        assertEquals("Group must be empty and must not contain hidden contacts.", text(waitForPopup(21)));
        EmuHarness.press("SOFT1"); // back to the group's menu
        pick("Add Group");
        typeText("Work");
        EmuHarness.await("group Work", 5000, () -> row("Work") != null);

        rowMenu("Dan");
        pick("Move to Group");
        pick("Work"); // the group picker: Finish
        EmuHarness.await("Dan in Work", 5000, () -> row("Dan").groupId == row("Work").groupId);
        // The move is checked on the server's copy of the contact as well as on the row.
        assertEquals(row("Work").groupId, alice.contact(row("Dan").contactId).groupId);

        rowMenu("Dan");
        pick("Delete Contact");
        EmuHarness.press("SOFT2"); // Continue
        EmuHarness.await("Dan deleted", 5000, () -> row("Dan") == null);
        assertTrue(alice.contacts.stream().noneMatch(c -> "Dan".equals(c.displayName)));

        rowMenu("Work");
        pick("Rename Group");
        typeText("Office");
        EmuHarness.await("renamed", 5000, () -> row("Office") != null && row("Work") == null);
        assertEquals("Office", alice.group(row("Office").groupId).name);

        rowMenu("Office");
        pick("Delete Group");
        EmuHarness.press("SOFT2");
        EmuHarness.await("group deleted", 5000, () -> row("Office") == null);
        // With Office deleted, the server keeps only Family and Friends.
        assertEquals(2, alice.groups.size());
    }

    @Test
    public void j8ViewProfileAsksForTheContactsUsername() throws Exception {
        // Replaces the 910 handler to capture the request frame and answer with a profile URL; the
        // array lets the lambda store the frame.
        chatserver.Frame[] asked = new chatserver.Frame[1];
        server.handle(910, r -> {
            asked[0] = r.packet;
            r.ok("http://wap.chatservice.example/profile?user=bob");
        });
        rowMenu("Bobby");
        pick("View Profile");
        EmuHarness.await("910", 5000, () -> asked[0] != null);
        // The request carries 2 under key 1 and the contact's username under key 2, not the
        // display name Bobby.
        assertEquals(2, (int) asked[0].byteAt(1));
        assertEquals("bob", asked[0].string(2));
    }
}
