package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import chatserver.ChatServer;

/** Sign-in errors show the server's text; the transport stays usable for the next try, even if the link dropped
 * (also after sign-in, before the contact list came). */
public class WrongPasswordTest {

    @Test
    public void unknownUserAndWrongPasswordShowTheServersErrorThenTheRightOneSignsIn() throws Exception {
        // a returning user: a login saved by an earlier session, no connection type stored (setting 10 unset)
        EmuHarness.init();
        // Two DataOutputStreams over one buffer still write in turn: username, then password.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF("bob");
        new DataOutputStream(bytes).writeUTF("");
        RecordStore store = RecordStore.openRecordStore("SignIn", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        TalkspotDriver.startServer();
        TalkspotDriver.startApp();

        TalkspotDriver.login("nobody", "nope"); // refused at once (0 for 200): the socket is closed
        assertEquals("Invalid username or password.", TalkspotDriver.text(TalkspotDriver.waitForPopup(21)));
        TalkspotDriver.backTo(15);
        TalkspotDriver.login("bob", "nope"); // refused after the challenge (0 for 202)
        assertEquals("Invalid username or password.", TalkspotDriver.text(TalkspotDriver.waitForPopup(21)));
        TalkspotDriver.backTo(15);
        TalkspotDriver.server.stop(); // the socket left open drops while the user types
        // Cleared so that startServer builds a new server on the same ports.
        TalkspotDriver.server = null;
        TalkspotDriver.startServer();
        // The server's own handler for 400 is kept, to be put back later.
        ChatServer.Handler contacts = TalkspotDriver.server.handler(400);
        TalkspotDriver.server.handle(400, r -> r.server.end(r.session, null)); // signed in, the link drops before the contact list
        TalkspotDriver.login("bob", "bob1");
        assertEquals("Connection to server is lost. Please reconnect.", TalkspotDriver.text(TalkspotDriver.waitForPopup(21)));
        TalkspotDriver.backTo(15);
        // With that handler back, the same login reaches the contact list over the transport used
        // before.
        TalkspotDriver.server.handle(400, contacts);
        TalkspotDriver.login("bob", "bob1");
        TalkspotDriver.waitForScreen(10);
    }
}
