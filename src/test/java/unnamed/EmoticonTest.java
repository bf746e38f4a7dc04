package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TalkspotDriver.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import chatserver.Frame;

/** Emoticons: the hot-key lists after sign-in, images fetched on demand (913 → 914), the picker. */
public class EmoticonTest {

    private static void awaitCached(String code) {
        EmuHarness.await("emoticon " + code, 10000, () -> ImageBrowser.lookupEntry(code) != null);
    }

    @Test
    public void receivedEmoticonsAndThePickerFetchTheirImages() throws Exception {
        startServer();
        ChatPeer bob = new ChatPeer("bob", "bob1");
        signIn("alice", "alice1");
        EmuHarness.await("hot-keys", 5000, () -> ImageBrowser.labels.size() == 8);

        // an emoticon in a received message (an alias here) is fetched and drawn from the cache
        bob.say(1, "alice", "hi :-)");
        EmuHarness.await("a tab", 5000, () -> blinking(0));
        EmuHarness.press("RIGHT");
        awaitLine("Bob: hi \u00b1:-)\u00b1");
        awaitCached(":-)");
        TextSpan smile = ImageBrowser.lookupEntry(":-)");
        assertEquals(":)", smile.name);
        assertEquals("Smile", smile.value);
        assertNotEquals(0xFFFFFFFF, smile.offsets[6 * 12 + 6]); // the GIF's face, not blank

        // the picker fetches each missing image; a code the server does not know is shown "not found"
        server.sessionOf("alice").push(new Frame(916).put(1, ":) :( ;) :D :P :O :* (y) zz").put(2, ":-) :-("));
        EmuHarness.press("SOFT1");
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        EmuHarness.command("Insert Emoticon");
        assertEquals(7, MainCanvas.currentScreenId);
        awaitCached("zz");
        assertEquals("not found", ImageBrowser.lookupEntry("zz").value);
        for (Object code : ImageBrowser.labels) awaitCached((String) code);
        EmuHarness.press("RIGHT");
        EmuHarness.command("Insert");
        assertEquals(":( ", ((TextBox) EmuHarness.current()).getString());
        EmuHarness.command("Send");
        assertTrue(bob.await(500).getEntryString((short) 11).equals(":("));
    }
}
