/*
 * Checks that a photo sent to a user who is not signed in waits on the server and reaches them at
 * their next sign-in. alice sends a generated JPEG to bob over a raw peer connection, and the
 * server's photos command shows it pending. The app then signs in as bob, confirms the popup,
 * opens the photo page and follows its relative link to the scrapbook.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;


/** A photo sent to a user who is not signed in reaches them as "File Received" at their next sign-in. */
public class FileReceivedTest {

    @Test
    public void aPhotoKeptForAnOfflineUserOpensInTheBrowserAtSignIn() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64x48 RGB image encoded as JPEG; its size is what the photos command reports
        // back.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        try (ChatPeer alice = new ChatPeer("alice", "alice1")) {
            alice.send(500, 1, (byte) 1, 2, "alice", 3, (byte) 1, 4, "bob", 6, (short) 2, 8, jpeg.toByteArray());
            // Waits for the server's reply before the connection closes, so the photo is stored
            // before the app starts.
            alice.await(1);
        }
        assertEquals("1 alice sent 64x48\nwaiting for bob: 1 file(s)", TalkspotDriver.server.runCommand("photos"));

        TalkspotDriver.startApp();
        TalkspotDriver.chooseConnection("TCP");
        TalkspotDriver.waitForScreen(43);
        TalkspotDriver.choose("Login");
        TalkspotDriver.waitForScreen(15);
        TalkspotDriver.login("bob", "bob1");
        TalkspotDriver.waitForPopup(37);
        assertEquals("[alice sent you a photo.]", PageDriver.field(ListPanel.class, PageDriver.field("activeMenu"), "items").toString());
        EmuHarness.press("SOFT2"); // Ok
        PageDriver.awaitPage("Photo 1");
        assertEquals(1, PageDriver.loadedImages());
        PageDriver.follow("alice's Scrapbook"); // a relative link: resolved against the photo page
        PageDriver.awaitPage("alice's Scrapbook");
        // After delivery the waiting line is gone while the photo itself is still listed.
        assertEquals("1 alice sent 64x48", TalkspotDriver.server.runCommand("photos"));
    }
}
