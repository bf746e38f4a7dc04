package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TalkspotDriver.*;

import java.util.List;

import org.junit.Test;

/**
 * IM auto sign-in when an IM fails: its setting goes off and the chain goes on; with MSN not set
 * up, each reply marks the IM that was really sent.
 */
public class ImAutoSignInFailureTest {

    @Test
    public void aFailedImIsTurnedOffAndTheNextOneSignsIn() throws Exception {
        // MSN (2) is left out, so only Yahoo! (4), Google Talk (6) and AIM (3) are set up.
        ImAutoSignInTest.configure(startServer().accounts.get("alice"), 3, 4, 6);
        // Google Talk is marked down so its sign-in fails with the network's message.
        server.im.down.add(6);
        // Wrapped before the app starts so every sign-in request is recorded.
        List<Byte> asked = ImAutoSignInTest.imSignIns(server);
        startApp();
        chooseConnection("TCP");
        waitForScreen(43);
        choose("Login");
        waitForScreen(15);
        login("alice", "alice1");
        waitForPopup(20); // the announcement
        EmuHarness.screen();
        EmuHarness.press("SOFT2");
        assertEquals("Google Talk is not available at the moment. Please try again later.", text(waitForPopup(21)));
        EmuHarness.screen();
        EmuHarness.press("SOFT1"); // Back
        EmuHarness.await("AIM", 10000, () -> MainCanvas.aimSignedIn);
        EmuHarness.pause(1000);
        // 6 is asked and fails, yet AIM (3) is still asked after it, so the failure does not stop
        // the chain.
        assertEquals("[4, 6, 3]", asked.toString());
        assertTrue(MainCanvas.yahooSignedIn);
        assertFalse(MainCanvas.msnSignedIn || MainCanvas.gtalkSignedIn);
        // Per the class comment, the failed IM's setting has gone off while the other stays on.
        assertEquals(0, MainCanvas.loadSetting(3));
        assertEquals(1, MainCanvas.loadSetting(7));
    }
}
