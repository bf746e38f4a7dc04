/*
 * Drives photo sending end to end against the in-process chat server: a one-time setup gives the
 * emulated phone a camera and a file root, then three tests run in name order and share state.
 * Test a uploads a camera shot to the scrapbook, test b sends photos into a chat from the camera,
 * from storage and from the scrapbook, and test c feeds the storage picker a file that is not an
 * image. The server numbers photos in upload order, so b's expected listings and page names depend
 * on a having run first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Photos: uploaded to the scrapbook from a page link, sent into a chat from the camera, storage and the scrapbook. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotoTest {
    static ChatPeer bob;

    @BeforeClass
    public static void phoneWithCameraAndFiles() throws Exception {
        // These two properties declare Mobile Media API 1.1 with video capture, which a MIDlet
        // reads to learn that it may use the camera; they are set before the harness and the app
        // start.
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
        File dir = new File("target/fs/c");
        dir.mkdirs();
        new File(dir, "bad.jpg").delete(); // c_'s, if a run was cut short
        // A blank 90x60 JPEG; this size shows up as the third photo in test b's server listing.
        ImageIO.write(new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB), "jpeg", new File(dir, "pic.jpg"));
        EmuHarness.init();
        Map<String, String> fs = new HashMap<>();
        // The root is the parent of target/fs/c with a trailing slash, so "c" appears as a storage
        // root the picker can open.
        fs.put("fsRoot", dir.getParentFile().getAbsolutePath() + "/");
        new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
        // bob connects at the protocol level before alice signs in, so his row is already present
        // when test b looks for it.
        bob = new ChatPeer("bob", "bob1");
        TalkspotDriver.signIn("alice", "alice1");
    }

    @Test
    public void a_aPhotoFromTheCameraIsUploadedToTheScrapbook() throws Exception {
        PageDriver.fromMenu("My Scrapbook");
        PageDriver.awaitPage("alice's Scrapbook");
        PageDriver.follow("Upload a photo"); // <tag type="3">
        PageDriver.photoFrom("From Camera");
        PageDriver.capture();
        PageDriver.awaitPage("alice's Scrapbook");
        assertTrue(PageDriver.texts().contains("alice has 1 photo(s)."));
        assertEquals(1, PageDriver.loadedImages());
        // The camera's default resolution here is 320x240.
        assertEquals("1 alice scrapbook 320x240", TalkspotDriver.server.runCommand("photos"));
        // Back off the page so that test b, next in name order, finds the contact list.
        EmuHarness.press("SOFT1");
    }

    @Test
    public void b_photosSentIntoAChatReachTheOtherUser() throws Exception {
        PageDriver.row("Bob");
        EmuHarness.press("SOFT2");
        PageDriver.pick("Chat");
        TalkspotDriver.waitForScreen(6);

        PageDriver.photoFrom("From Camera");
        PageDriver.capture();
        // bob's peer receives this notice as entry 4 of the frame it waits for.
        assertEquals("alice sent you a photo.", bob.await(502).getEntryString((short) 4));
        EmuHarness.await("Photo Sent!", 5000, () -> PageDriver.chat().contains("Photo Sent!"));

        PageDriver.photoFrom("From Storage");
        EmuHarness.press("SOFT2"); // into c/
        EmuHarness.press("DOWN");
        EmuHarness.press("SOFT2"); // pic.jpg
        // Continue only once the picker has decoded pic.jpg into a preview image.
        EmuHarness.await("preview", 5000, () -> ((FilePicker) PageDriver.field("storagePicker")).image != null);
        EmuHarness.press("SOFT2");
        // This is photo 3: test a's upload is 1 and the camera shot just sent is 2.
        assertTrue(bob.await(502).getEntryString((short) 5).endsWith("/wap/alice/photo-3.html"));

        PageDriver.photoFrom("From Scrapbook");
        PageDriver.awaitPage("My Photos");
        PageDriver.follow("image"); // <tag type="2"> around the photo
        // photo-1 is test a's scrapbook upload, picked again from My Photos.
        assertEquals("http://wap.chatservice.example/wap/alice/photo-1.html", bob.await(502).getEntryString((short) 5));
        TalkspotDriver.waitForScreen(6);
        // The order is the upload order: test a's scrapbook shot, b's camera shot, then pic.jpg at
        // its own 90x60.
        assertEquals("1 alice scrapbook 320x240\n2 alice sent 320x240\n3 alice sent 90x60", TalkspotDriver.server.runCommand("photos"));

        // Close Window returns to the chat and stops the page's spinner
        PageDriver.photoFrom("From Scrapbook");
        PageDriver.awaitPage("My Photos");
        // Holds on to the page that was shown, so its animation thread can be checked after the
        // window has closed.
        Object page = PageDriver.field("browserPage");
        EmuHarness.press("SOFT2");
        PageDriver.pick("Close Window");
        TalkspotDriver.waitForScreen(6);
        assertNull(PageDriver.field(HtmlPage.class, page, "animThread"));
    }

    @Test(timeout = 30000) // a key that fails stops the phone's event thread
    public void c_aFileThatIsNoPictureShowsTheErrorAndIsNotSent() throws Exception {
        File bad = new File("target/fs/c/bad.jpg");
        Files.write(bad.toPath(), "no picture".getBytes());
        try {
            PageDriver.photoFrom("From Storage");
            EmuHarness.press("SOFT2"); // into c/
            FilePicker picker = (FilePicker) PageDriver.field("storagePicker");
            java.util.Vector<?> entries = (java.util.Vector<?>) PageDriver.field(FilePicker.class, picker, "entries");
            while (!"bad.jpg".equals(((ListEntry) entries.elementAt((Integer) PageDriver.field(FilePicker.class, picker, "selected"))).name)) EmuHarness.press("DOWN");
            EmuHarness.press("SOFT2");
            // "Processing..." stays up while the picker tries to decode the file; any other status
            // means it has given up.
            EmuHarness.await("the error", 5000, () -> !"Processing...".equals(picker.statusText));
            assertNull(picker.fileBytes); // no Continue: nothing to send
            EmuHarness.press("DOWN"); // no picture to scroll
            EmuHarness.press("RIGHT");
            EmuHarness.press("SOFT1"); // Back to the list, which still answers the keys
            int at = (Integer) PageDriver.field(FilePicker.class, picker, "selected");
            EmuHarness.press("UP");
            assertEquals(at - 1, PageDriver.field(FilePicker.class, picker, "selected"));
        } finally {
            // The file is deleted even when an assertion fails, so later runs do not list it.
            bad.delete();
        }
    }
}
