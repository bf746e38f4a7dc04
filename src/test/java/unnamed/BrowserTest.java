package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatserver.ChatServer;

/** The built-in browser: the web menu items (910 → URL → page) and browsing a page with a form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    /**
     * Counts the 910 requests the server receives; it is static so the wrapping handler lambda can
     * increment it.
     */
    static int urlRequests;

    @Test
    public void a_webMenuItemsOpenTheirPagesAndKeepTheUrl() throws Exception {
        ChatServer server = TalkspotDriver.startServer();
        // The existing 910 handler is captured and wrapped, so each request is counted while the
        // usual answer still goes back.
        ChatServer.Handler urls = server.handler(910);
        server.handle(910, r -> {
            urlRequests++;
            urls.handle(r);
        });
        TalkspotDriver.signIn("alice", "alice1");
        // Each pair is a menu item and the page title it must open; the last pair repeats the
        // first, to check that the URL is reused.
        String[][] visits = {{"My Scrapbook", "alice's Scrapbook"}, {"My Profile", "alice's Profile"},
                {"My Account", "My Account"}, {"Talkspot Community", "Talkspot Community"}, {"My Scrapbook", "alice's Scrapbook"}};
        for (String[] v : visits) {
            PageDriver.fromMenu(v[0]);
            PageDriver.awaitPage(v[1]);
            EmuHarness.press("SOFT1"); // Close
        }
        assertEquals(4, urlRequests); // the second visit uses the kept URL
        assertEquals("http://wap.chatservice.example/wap/alice/scrapbook.html", MainCanvas.scrapbookUrl);

        // a contact's profile (910 kind 2) opens on screen 44
        TalkspotDriver.waitForScreen(10);
        // Focuses Bob's row so the menu acts on that contact.
        PageDriver.row("Bob");
        PageDriver.fromMenu("View Profile");
        PageDriver.awaitPage("bob's Profile");
        assertEquals(44, MainCanvas.currentScreenId);
        assertEquals(1, PageDriver.loadedImages()); // the GIF logo
        EmuHarness.press("SOFT1");
        TalkspotDriver.waitForScreen(10);
    }

    @Test
    public void b_aFormIsFilledSubmittedAndTheServerSavesIt() throws Exception {
        PageDriver.fromMenu("Talkspot Community");
        PageDriver.awaitPage("Talkspot Community");
        assertEquals(2, PageDriver.loadedImages()); // GIF and PNG
        PageDriver.follow("alice"); // an absolute link
        PageDriver.awaitPage("alice's Profile");
        PageDriver.follow("Scrapbook"); // a relative link
        PageDriver.awaitPage("alice's Scrapbook");
        EmuHarness.press("SOFT1");

        PageDriver.fromMenu("My Account");
        PageDriver.awaitPage("My Account");
        // The values typed here reappear in the server's echo of the submitted form.
        type("mobile", "0400 123 456");
        type("password", "alice1");
        PageDriver.go("share");
        EmuHarness.press("SELECT"); // ticks the box
        PageDriver.go("lang");
        // The drop-down must be open before the arrow keys move inside it; down, down, up ends one
        // place below the start and submits lang=id.
        EmuHarness.press("SELECT"); // opens the drop-down
        assertTrue(MainCanvas.dropDownOpen);
        EmuHarness.press("DOWN");
        EmuHarness.press("DOWN");
        EmuHarness.press("UP");
        EmuHarness.press("SELECT"); // Bahasa
        type("about", "I like photos");
        EmuHarness.press("UP"); // back up, then down to the button
        PageDriver.go("Save");
        EmuHarness.press("SELECT");
        PageDriver.awaitPage("My Account");
        // The server's page echoes every submitted field in form order, including share=on from
        // the ticked box and the button's own name and value, followed by the confirmation and the
        // page's links.
        assertEquals("Received form=account mobile=0400 123 456 password=alice1 share=on lang=id about=I like photos "
                + "save=Save Your details have been saved. My Account My Profile", String.join(" ", PageDriver.texts()));
        assertEquals("0400 123 456", TalkspotDriver.server.accounts.get("alice").mobile);
        PageDriver.follow("My Profile");
        PageDriver.awaitPage("alice's Profile");
        assertTrue(PageDriver.texts().contains("Language: Bahasa"));
        EmuHarness.press("SOFT1"); // Close
        TalkspotDriver.waitForScreen(10);
    }

    @Test
    public void c_aWrongPasswordChangesNothing() throws Exception {
        PageDriver.fromMenu("My Account");
        PageDriver.awaitPage("My Account");
        type("mobile", "0400 999");
        type("password", "wrong");
        type("about", "R&D = 50% + 5"); // reaches the server as typed
        PageDriver.go("Save");
        EmuHarness.press("SELECT");
        PageDriver.awaitPage("My Account");
        // The echo shows the characters &, =, % and + arriving unchanged.
        assertTrue(String.join(" ", PageDriver.texts()).contains("about=R&D = 50% + 5 save=Save"));
        assertTrue(String.join(" ", PageDriver.texts()).contains("The password is not right. Nothing was changed."));
        // The number is still the one b_ saved, so this test depends on b_ having run first.
        assertEquals("0400 123 456", TalkspotDriver.server.accounts.get("alice").mobile);
        EmuHarness.press("SOFT1"); // Close
    }

    @Test
    public void d_aPageInASubfolderLaysOutAPercentWideImageAndFollowsARootRelativeLink() throws Exception {
        PageDriver.fromMenu("Talkspot Community");
        PageDriver.awaitPage("Talkspot Community");
        PageDriver.follow("Help"); // help/index.html
        PageDriver.awaitPage("Help");
        assertTrue(PageDriver.texts().contains("Profile")); // the whole page is laid out
        // The first laid-out item is the banner image, and its width is half of the page's text
        // width.
        HtmlItem banner = (HtmlItem) HtmlPage.items.firstElement();
        assertEquals(HtmlPage.textWidth / 2, banner.right - banner.left); // width="50%"
        PageDriver.follow("Profile"); // href="/wap/alice/profile.html"
        PageDriver.awaitPage("alice's Profile");
        EmuHarness.press("SOFT1");
        TalkspotDriver.waitForScreen(10);
    }

    /** A text field or textarea: Select opens a text box; the text typed goes into the page. */
    static void type(String field, String text) {
        // Moves focus to the named field; Select then opens the text box.
        PageDriver.go(field);
        EmuHarness.press("SELECT");
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        ((TextBox) EmuHarness.current()).setString("");
        EmuHarness.type(text);
        EmuHarness.press("SOFT2");
        // Waits until the canvas is current again, so the next key press reaches the page and not
        // the text box.
        EmuHarness.await("the page", 5000, () -> EmuHarness.current() == TalkspotDriver.canvas);
    }
}
