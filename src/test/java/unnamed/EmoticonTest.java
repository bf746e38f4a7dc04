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
        EmuHarness.await("emoticon " + code, 10000, () -> EmoticonPicker.lookupEntry(code) != null);
    }

    @Test
    public void receivedEmoticonsAndThePickerFetchTheirImages() throws Exception {
        startServer();
        ChatPeer bob = new ChatPeer("bob", "bob1");
        signIn("alice", "alice1");
        // Sign-in brings a list of 8 hot-keys.
        EmuHarness.await("hot-keys", 5000, () -> EmoticonPicker.hotKeys.size() == 8);

        // an emoticon in a received message (an alias here) is fetched and drawn from the cache
        bob.say(1, "alice", "hi :-)");
        EmuHarness.await("a tab", 5000, () -> blinking(0));
        EmuHarness.press("RIGHT");
        // A received emoticon code is shown between two U+00B1 marks in the chat line.
        awaitLine("Bob: hi \u00b1:-)\u00b1");
        awaitCached(":-)");
        Emoticon smile = EmoticonPicker.lookupEntry(":-)");
        // The alias ":-)" resolves to the entry named ":)".
        assertEquals(":)", smile.name);
        assertEquals("Smile", smile.description);
        // Index 6 * 12 + 6 = 78 is the pixel at (6, 6) of a 12-pixel-wide image. It must not be
        // opaque white.
        assertNotEquals(0xFFFFFFFF, smile.pixels[6 * 12 + 6]); // the GIF's face, not blank

        // the picker fetches each missing image; a code the server does not know is shown "not found"
        server.sessionOf("alice").push(new Frame(916).put(1, ":) :( ;) :D :P :O :* (y) zz").put(2, ":-) :-("));
        EmuHarness.press("SOFT1");
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        EmuHarness.command("Insert Emoticon");
        assertEquals(7, MainCanvas.currentScreenId);
        awaitCached("zz");
        assertEquals("not found", EmoticonPicker.lookupEntry("zz").description);
        for (Object code : EmoticonPicker.hotKeys) awaitCached((String) code);
        EmuHarness.press("RIGHT");
        EmuHarness.command("Insert");
        // One RIGHT from the first hot-key lands on ":(". Insert adds the code followed by a
        // space.
        assertEquals(":( ", ((TextBox) EmuHarness.current()).getString());
        EmuHarness.command("Send");
        assertTrue(bob.await(500).getEntryString((short) 11).equals(":("));

        // the picker's cursor stays on a hot-key: down onto or right past a partial last row, left up a page
        int c = EmoticonPicker.columns;
        // c + 2 hot-keys fill one row of c and two places of the next, a partial last row.
        pushHotKeys(c + 2);
        EmuHarness.press("SOFT1");
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof TextBox);
        for (String keys : new String[] {"RIGHT DOWN", "LEFT DOWN RIGHT", "9 LEFT UP"}) {
            if (keys.startsWith("9")) pushHotKeys(c * EmoticonPicker.rows + 1);
            EmuHarness.command("Insert Emoticon");
            for (String key : keys.split(" ")) EmuHarness.press(key);
            EmuHarness.command("Insert");
        }
        // For example, with c = 4 the text reads "e3 e6 e4 ".
        assertEquals("e3 e" + (c + 2) + " e" + c + " ", ((TextBox) EmuHarness.current()).getString());
    }

    /** Hot-keys e1 … eN, as the server sends them (916). */
    private static void pushHotKeys(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= n; i++) s.append(" e").append(i);
        // substring(1) drops the leading space of the first code.
        server.sessionOf("alice").push(new Frame(916).put(1, s.substring(1)));
        EmuHarness.await("hot-keys", 5000, () -> EmoticonPicker.hotKeys.size() == n);
    }
}
