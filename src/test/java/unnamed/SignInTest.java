package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sign in over TCP: welcome → connection type TCP → login form → contact list with the seed contacts. */
public class SignInTest {

    @Test
    public void signsInOverTcpAndShowsTheContactList() throws Exception {
        TalkspotDriver.signIn("alice", "alice1");
        assertTrue(TalkspotDriver.server.sessionOf("alice") != null);
        // The group Friends, then its contact Bob, indented by two spaces (see contactRows).
        assertEquals("[Friends,   Bob]", TalkspotDriver.contactRows().toString());
    }
}
