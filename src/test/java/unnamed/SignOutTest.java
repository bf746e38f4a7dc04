package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.quavovia.Roshan.ClientState;

/** Menu → Exit on the contact list: the logout reaches the server and the app ends, once. */
public class SignOutTest {

    @Test
    public void exitSignsOutAndEndsTheApp() throws Exception {
        TalkspotDriver.signIn("bob", "bob1");
        TalkspotDriver.menu("Exit");
        // The app counts as ended once ClientState is no longer the current MIDlet.
        EmuHarness.await("app ended", 10000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof ClientState));
        assertNull(TalkspotDriver.server.sessionOf("bob"));
        MIDlet launcher = MIDletBridge.getCurrentMIDlet(); // MicroEmulator's, started when a MIDlet ends
        // A second later the same launcher still runs, so the app was not started again and ended
        // only once.
        EmuHarness.pause(1000);
        assertSame(launcher, MIDletBridge.getCurrentMIDlet());
    }
}
