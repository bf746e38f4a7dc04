package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** HTTP first, a refused password, then Connection Type → TCP from the login form: the ping is answered and TCP signs in. */
public class ConnectionTypeSwitchTest {

    @Test
    public void switchesFromHttpToTcpAfterARefusedPassword() throws Exception {
        TalkspotDriver.toLoginForm("HTTP");
        TalkspotDriver.login("bob", "nope");
        // Popup 21 carries the refusal. backTo(15) returns to the login form.
        TalkspotDriver.waitForPopup(21);
        TalkspotDriver.backTo(15);

        TalkspotDriver.choose("Connection Type");
        TalkspotDriver.waitForScreen(42);
        TalkspotDriver.choose("TCP");
        TalkspotDriver.waitForScreen(15);
        TalkspotDriver.login("bob", "bob1");
        TalkspotDriver.waitForScreen(10);
        // Proves that the second sign-in went over TCP, not over the HTTP chosen first.
        assertEquals("tcp", TalkspotDriver.server.sessionOf("bob").transport);
    }
}
