package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The server goes away while signed in: the app says so and returns to the login form, from which it signs in again. */
public class LostConnectionTest {

    @Test
    public void serverStopsThenErrorAndLoginAgain() throws Exception {
        TalkspotDriver.signIn("bob", "bob1");
        TalkspotDriver.server.stop();
        assertEquals("Connection to server is lost. Please reconnect.", TalkspotDriver.text(TalkspotDriver.waitForPopup(21)));
        TalkspotDriver.backTo(15);

        // The stopped server is dropped before a new one is started.
        TalkspotDriver.server = null;
        TalkspotDriver.startServer();
        // Signing in from the same login form, without restarting the app, shows it recovered.
        TalkspotDriver.login("bob", "bob1");
        TalkspotDriver.waitForScreen(10);
    }
}
