package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Connection type HTTP: the ping, the sign-in and the polls that follow go over HTTP. */
public class HttpConnectionTest {

    @Test
    public void signsInOverHttpAndKeepsPolling() throws Exception {
        TalkspotDriver.toLoginForm("HTTP");
        TalkspotDriver.login("bob", "bob1");
        TalkspotDriver.waitForScreen(10);
        // The session records its transport, so this shows the sign-in itself, not only the ping,
        // went over HTTP.
        assertEquals("http", TalkspotDriver.server.sessionOf("bob").transport);
        assertEquals("[Friends,   Alice]", TalkspotDriver.contactRows().toString());

        // the server ends the session; the next poll brings the news
        TalkspotDriver.server.runCommand("kick bob You were kicked.");
        assertEquals("You were kicked.", TalkspotDriver.text(TalkspotDriver.waitForPopup(21)));
        // Back leads to the login form, screen 15.
        TalkspotDriver.backTo(15);
    }
}
