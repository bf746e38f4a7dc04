package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A text announcement sent with the sign-in (203 e3/e4) shows as a notice; Continue goes on to the contact list. */
public class AnnouncementTest {

    @Test
    public void announcementShowsAfterSignIn() throws Exception {
        TalkspotDriver.toLoginForm();
        TalkspotDriver.login("alice", "alice1");
        ListPanel notice = TalkspotDriver.waitForPopup(20);
        assertEquals("Announcement", notice.title);
        // The notice text names the user who signed in.
        assertEquals("Welcome to Talkspot, alice!", TalkspotDriver.text(notice));
        EmuHarness.press("SOFT2"); // Continue
        TalkspotDriver.waitForScreen(10);
    }
}
