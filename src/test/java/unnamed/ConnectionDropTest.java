package unnamed;

import static unnamed.TalkspotDriver.*;

import org.junit.Test;

/** A socket the server closes before sign-in has completed ends its reader: signing in again works. */
public class ConnectionDropTest {

    @Test
    public void signsInAgainAfterTheServerDroppedTheFirstTry() throws Exception {
        // The server ends the session on the 200 sign-in request, so the first try never gets its
        // 201.
        startServer().handle(200, r -> r.server.end(r.session, null)); // drops the socket at sign-in
        startApp();
        chooseConnection("TCP");
        waitForScreen(43);
        choose("Login");
        waitForScreen(15);
        login("alice", "alice1");
        waitForPopup(23); // "Logging in..."
        // Gives the app's reader time to see the closed socket before a server answers again.
        EmuHarness.pause(1000);

        server.stop(); // the same server again, answering sign-in as it should
        server = null;
        startServer();
        EmuHarness.press("SOFT1"); // Back
        waitForScreen(15);
        choose("Login");
        EmuHarness.await("signed in", 15000, () -> server.sessionOf("alice") != null);
    }
}
