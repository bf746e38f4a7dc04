/*
 * Checks what carol gets at sign-in: a contact request dave made while she was away, and the
 * notices seeded on the server, such as the welcome text, a contact-menu link, unread count, a
 * setting, background width and emoticon pixels. She rejects the request. Two live alerts follow:
 * a text one shows as a popup, and a URL one opens screen 48.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TalkspotDriver.*;

import org.junit.Test;

import chatserver.Account;

/** carol signs in: a contact request made while she was away, and the seed's server notices (issue 5 jobs 7, 11). */
public class NoticesTest {

    @Test
    public void signInBringsTheWaitingRequestAndTheServerNotices() throws Exception {
        startServer();
        Account carol = server.accounts.get("carol");
        // dave is made here with a Friends group and sends 405 naming carol; waiting for 402
        // before closing lets the request be stored before the app starts.
        server.accounts.add(new Account("dave", "dave1", "0400 000 004")).addGroup(1, "Friends");
        ChatPeer dave = new ChatPeer("dave", "dave1");
        dave.send(405, 12, "carol");
        dave.await(402);
        dave.close();

        startApp();
        chooseConnection("TCP");
        waitForScreen(43);
        choose("Login");
        waitForScreen(15);
        login("carol", "carol1");
        assertEquals("Welcome back, carol! You have new mail.", text(waitForPopup(20)));
        EmuHarness.press("SOFT2");
        waitForScreen(8);
        choose("Reject");
        waitForScreen(10);
        // Rejecting must clear the request on the server and leave no dave row in her list.
        assertTrue(carol.requests.isEmpty());
        assertNull(row("dave"));

        assertEquals("Send a Gift", canvas.contactMenu.getLabel(2));
        assertEquals("http://wap.chatservice.example/gift?", canvas.contactMenu.getItemUrl(2));
        assertEquals(3, MainCanvas.unreadCount);
        assertEquals(7, MainCanvas.loadSetting(14));
        assertEquals(64, MainCanvas.backgroundWidth);
        assertEquals(0xffccddff, MainCanvas.getEmoticonPixels(42)[0]);

        assertEquals("alert sent to carol", server.runCommand("alert carol The server restarts at noon."));
        assertEquals("The server restarts at noon.", text(waitForPopup(20)));
        EmuHarness.press("SOFT2");
        server.runCommand("alert carol http://wap.chatservice.example/news");
        waitForScreen(48);
    }
}
