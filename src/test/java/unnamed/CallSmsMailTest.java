/*
 * Covers help, calls, SMS, mail and invitations from a contact's menu, with checks on the app's
 * popups and on what the server's phone, SMS gateway and mailboxes record. The methods run in name
 * order and share state: a_ starts the server, leaves alice unactivated with code 1234, signs bob
 * in over a raw socket and signs the app in as alice, and b_ activates her. Bob's socket uses the
 * app's own PagePacket and Variant through send and receive, so the tests can see packets pushed
 * to him. dismiss reads a popup's text and closes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.TalkspotDriver.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatserver.Account;

/** Help (J47), make a call (J40), send SMS (J41), send mail and open mail (J42, J43), invite a friend (J44). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallSmsMailTest {
    /**
     * The server's account object, changed directly to set up the scenario.
     */
    static Account alice;
    /** Bob signed in as invisible (alice sees him offline), on the wire. */
    static Socket bob;

    @Test
    public void a_helpOnTheRegistrationFormShowsTheTopicAndCloseReturns() throws Exception {
        // Bob is contact 2 and gets a mobile number here, which the call and SMS tests read back.
        alice = startServer().accounts.get("alice");
        alice.contact(2).mobile = "0400 000 002";
        alice.activated = false;
        alice.activationCode = "1234";
        bob = wireSignIn("bob", "bob1", (byte) 99);
        startApp();
        chooseConnection("TCP");
        waitForScreen(43);
        choose("Registration");
        waitForScreen(30);
        choose("Help?");
        waitForScreen(36);
        // Only the first 31 characters of the topic text are compared.
        assertEquals("Registration: choose a username", canvas.alertScreen.getItemLabel(0).substring(0, 31));
        EmuHarness.screen();
        EmuHarness.press("SOFT1"); // Close
        waitForScreen(30);
        EmuHarness.screen();
        EmuHarness.press("SOFT1"); // Back: to the login form
        waitForScreen(15);
        login("alice", "alice1");
        waitForScreen(41); // not activated
        choose("Remind me later");
        dismiss(20); // the announcement
    }

    @Test
    public void b_aCallNeedsAnActivatedAccountIsQuotedThenPlaced() {
        contactMenu("Bob", "Make Call");
        // Before activation a call is refused with popup 22; entering code 1234 then activates the
        // account.
        assertEquals("You need to activate your account first.", dismiss(22));
        waitForScreen(41);
        choose("Enter Code");
        typeText("1234");
        dismiss(20); // activated
        contactMenu("Bob", "Make Call");
        waitForScreen(17);
        // The form shows Bob's number first and alice's own number second.
        assertEquals("0400 000 002", canvas.mainScreen.getItemValue(0));
        assertEquals("0400 000 001", canvas.mainScreen.getItemValue(1));
        EmuHarness.press("SOFT2"); // Continue on Call
        // The price question is popup 22, which dismiss answers with SOFT2, so the call goes
        // ahead.
        assertEquals("A call to 0400 000 002 costs USD 0.10 a minute. Talkspot will call you on 0400 000 001 and connect you. Continue?", dismiss(22));
        assertEquals("Talkspot is calling you on 0400 000 001. Answer to be connected to 0400 000 002.", dismiss(20));
        assertEquals("[Call[caller=0400 000 001, callee=0400 000 002]]", server.phone.placed().toString());
    }

    @Test
    public void c_anSmsGoesOutThroughTheGateway() {
        contactMenu("Bob", "Send SMS");
        typeText("see you at 8");
        EmuHarness.press("SOFT2"); // the number is Bob's
        assertEquals("Your SMS has been sent.", dismiss(20));
        // The gateway sends the text with the sender's username in front.
        assertEquals("Sms[to=0400 000 002, text=alice: see you at 8]", server.sms.sent().get(server.sms.sent().size() - 1).toString());
    }

    @Test
    public void d_mailToAnOfflineContactGoesToTheMailboxAndTheUnreadCountToTheRecipient() throws Exception {
        contactMenu("Bob", "Send Mail");
        typeText("lunch tomorrow?");
        assertEquals("Your mail has been sent to bob.", dismiss(20));
        // The stored mail is a sender and text pair, here joined as "alice: lunch tomorrow?".
        assertEquals("alice: lunch tomorrow?", String.join(": ", server.accounts.get("bob").mailbox.get(0)));
        // Bob's socket gets a 503 packet whose entry 1 carries his unread count of 1.
        assertEquals(1, receive(bob, 503).getEntryInt((short) 1).intValue());

        contactMenu("Mail", "Open Mail");
        waitForScreen(48);
        // Reads the page request from the canvas's connection through reflection to check which
        // mail URL was asked for.
        PagePacket pageRequest = (PagePacket) field(field(canvas, "connection"), "request");
        assertEquals("http://wap.chatservice.example/wap/alice/mail.html", pageRequest.getEntryString((short) 1));
        EmuHarness.screen();
        EmuHarness.press("SOFT1"); // Close
        waitForScreen(10);
    }

    @Test
    public void e_anInvitationGoesOutBySms() {
        contactMenu("Bob", "Invite Friend");
        waitForScreen(23);
        fill("Mobile Number", "0400 000 009");
        fill("Your name", "Alice");
        choose("Invite");
        assertEquals("Your invitation has been sent to 0400 000 009.", dismiss(20));
        assertEquals("0400 000 009", server.sms.sent().get(server.sms.sent().size() - 1).to());
    }

    /**
     * Waits for the popup, takes its text and closes it: SOFT1 for popup 21, SOFT2 for any other.
     */
    static String dismiss(int popup) {
        String text = text(waitForPopup(popup));
        EmuHarness.screen();
        EmuHarness.press(popup == 21 ? "SOFT1" : "SOFT2");
        return text;
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Signs in over TCP port 9119 on loopback: 200 with the user and presence, then 202 with the
     * hashCode of the 201 challenge string joined with the password, then 400; each step waits for
     * its answer.
     */
    static Socket wireSignIn(String user, String password, byte presence) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), 9119);
        send(s, 200, new Variant((short) 5, user), new Variant((short) 9, presence));
        send(s, 202, new Variant((short) 1, (receive(s, 201).getEntryString((short) 1) + password).hashCode()));
        receive(s, 203);
        send(s, 400);
        receive(s, 403);
        return s;
    }

    static void send(Socket s, int type, Variant... entries) throws Exception {
        // Writes one packet of the given type with the entries in order.
        PagePacket p = new PagePacket((short) type);
        for (Variant v : entries) p.addEntry(v);
        p.writeTo(s.getOutputStream());
    }

    /** Reads packets until one of this type. */
    static PagePacket receive(Socket s, int type) throws Exception {
        // A 10 s timeout makes a missing packet fail the test instead of hanging; packets of other
        // types are read and dropped.
        s.setSoTimeout(10000);
        PagePacket p = new PagePacket();
        // DataInputStream keeps no buffer of its own, so wrapping the socket stream again on each
        // read loses no bytes.
        do p.readFrom(new DataInputStream(s.getInputStream())); while (p.getType() != type);
        return p;
    }
}
