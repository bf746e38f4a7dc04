/*
 * Checks UiUtil's static helpers while a real Roshan instance is running. The areas covered are
 * item records saved and loaded by key, stored text and the store-name map kept across a restart,
 * URL resolution, text wrapping and cutting, colour parsing and gradients, and 12-hour time
 * formatting. The helpers read Renderer statics such as font, measureGraphics, baseUrl and
 * recordStoreNames, so every test needs the canvas up first. Record stores and Renderer statics
 * outlive one start, which is why calling start() again inside a test works as a restart for
 * checking what persists.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import unnamed.CacheEntry;
import unnamed.EmuHarness;

/** UiUtil's public calls, made as a library's calls once Roshan has started. */
public class UiUtilTest {

    /**
     * Runs before each test and is also called mid-test as a restart; the 5000 ms wait fails the
     * test if the current display never becomes a Renderer.
     */
    @Before
    public void start() {
        EmuHarness.start(Roshan.class);
        EmuHarness.await("Roshan's canvas", 5000, () -> EmuHarness.current() instanceof Renderer);
    }

    /**
     * Encodes a blank RGB image of the given size in an ImageIO format (png or gif here), so
     * saveItemRecord receives real bytes it has to decode; only the decoded width is checked
     * afterwards.
     */
    private static byte[] picture(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    @Test
    public void itemRecordsOfEveryTypeComeBack() throws IOException {
        // Type 2 holds one image: loading by key gives back the type, resource, page name and an
        // image decoded to width 5.
        assertTrue(UiUtil.saveItemRecord(2, "logo", "r1", "home", picture("png", 5, 4)));
        CacheEntry logo = UiUtil.loadItemRecord("logo");
        assertEquals(2, logo.type);
        assertEquals("r1", logo.resource);
        assertEquals("home", logo.pageName);
        assertEquals(5, logo.image.getWidth());

        // A type 3 payload is a run of length-prefixed images, each an int length followed by its
        // bytes; here PNGs of width 1 then 2, so images[1] being 2 wide shows the order is kept.
        ByteArrayOutputStream set = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(set);
        for (int width = 1; width <= 2; width++) {
            byte[] one = picture("png", width, 3);
            out.writeInt(one.length);
            out.write(one);
        }
        assertTrue(UiUtil.saveItemRecord(3, "set", "r2", "home", set.toByteArray()));
        assertEquals(2, UiUtil.loadItemRecord("set").images[1].getWidth());

        byte[] gif = picture("gif", 7, 6);
        // For type 4 both a decoded image (width 7) and the raw bytes, compared byte for byte,
        // come back.
        assertTrue(UiUtil.saveItemRecord(4, "anim", "r3", "home", gif));
        CacheEntry anim = UiUtil.loadItemRecord("anim");
        assertEquals(7, anim.image.getWidth());
        assertArrayEquals(gif, anim.data);

        // an alias has no bytes and is stored under its resource (S16)
        assertTrue(UiUtil.saveItemRecord(0, "logo", "logo-alias", null, null));
        CacheEntry alias = UiUtil.loadItemRecord("logo-alias");
        // The alias is loaded by its resource name, and its key field names the record it points
        // to.
        assertEquals(0, alias.type);
        assertEquals("logo", alias.key);

        // what cannot be decoded is not stored, and the answer says so
        assertFalse(UiUtil.saveItemRecord(1, "broken", "r4", "home", new byte[] {1, 2, 3}));
        // After a refused save, a load under that key gives null, so the refused bytes left
        // nothing behind.
        assertNull(UiUtil.loadItemRecord("broken"));
    }

    @Test
    public void storedTextAndTheMapOfStoresOutliveARestart() throws IOException {
        UiUtil.saveStoredText("last page");
        UiUtil.saveItemRecord(2, "pic", "r", "home", picture("png", 2, 2));
        Renderer.recordStoreNames.put("pic", "epic");
        // The map entry is put straight into Renderer's table and only becomes durable through
        // saveMap.
        UiUtil.saveMap();
        // The old reference is kept so the restart can be shown to build a new table, which must
        // still hold "pic" mapped to "epic".
        Hashtable<?, ?> before = Renderer.recordStoreNames;
        start();
        assertNotSame(before, Renderer.recordStoreNames);
        assertEquals("epic", Renderer.recordStoreNames.get("pic"));
        assertEquals("last page", UiUtil.loadStoredText());

        // clearMap reports true and removes the records; after a second restart the map is empty,
        // so the clearing itself was saved.
        assertTrue(UiUtil.clearMap());
        assertNull(UiUtil.loadItemRecord("pic"));
        start();
        assertTrue(Renderer.recordStoreNames.isEmpty());
    }

    @Test
    public void urlsResolveAgainstTheirPageAndTheBase() {
        Renderer.baseUrl = "https://portal.roshan.example/app/pages/v1/";
        // https stays https (S12)
        assertEquals("https://portal.roshan.example/app/pages/v1/news/",
                UiUtil.getBaseUrl("https://portal.roshan.example/app/pages/v1/news/today.html"));
        // The page URL gets a slash added only when it lacks one, so both forms give the same
        // result.
        assertEquals("http://h.example/a/b.png", UiUtil.resolveUrl("b.png", "http://h.example/a"));
        assertEquals("http://h.example/a/b.png", UiUtil.resolveUrl("b.png", "http://h.example/a/"));
        // An absolute link is returned unchanged, whatever the page.
        assertEquals("http://x.example/c.png", UiUtil.resolveUrl("http://x.example/c.png", "http://h.example/a/"));
        // With a null second argument the path is resolved against Renderer.baseUrl.
        assertEquals(Renderer.baseUrl + "img/x.png", UiUtil.resolveImageUrl("img/x.png", null));
        // A %s in the image URL is replaced by the second argument, here "76".
        assertEquals("http://cdn.example/76/x.png", UiUtil.resolveImageUrl("http://cdn.example/%s/x.png", "76"));
    }

    @Test
    public void textIsWrappedCutSplitAndFilledIn() {
        String text = "the quick brown fox jumps over the lazy dog";
        // Wrapping at 60 pixels must give more than two lines, each at most 60 wide, and joining
        // them must rebuild the text exactly, so the spaces stay inside the lines.
        Vector<?> lines = UiUtil.wrapText(text, Renderer.font, 60, " ", 0);
        StringBuilder joined = new StringBuilder();
        for (Object line : lines) {
            assertTrue(line + " fits", Renderer.font.stringWidth((String) line) <= 60);
            joined.append(line);
        }
        assertTrue(lines.size() > 2);
        assertEquals(text, joined.toString());

        // The cut text keeps its start, ends in "..." and fits in 60 pixels; text that already
        // fits comes back unchanged.
        String cut = UiUtil.truncateWithEllipsis(text, 60, Renderer.measureGraphics);
        assertTrue(cut, cut.startsWith("the") && cut.endsWith("...") && Renderer.font.stringWidth(cut) <= 60);
        assertEquals("fox", UiUtil.truncateWithEllipsis("fox", 60, Renderer.measureGraphics));
        // wide letters first, so the first guess is too long
        cut = UiUtil.truncateWithEllipsis("WWWWWWWWWWiiiiiiiiiiiiiiiiiiiiiiii", 60, Renderer.measureGraphics);
        // Even after an overlong first try, the result keeps its start and fits the width.
        assertTrue(cut, cut.startsWith("WW") && Renderer.font.stringWidth(cut) <= 60);

        // separators longer than one character (S15)
        assertArrayEquals(new String[] {"a", "b", "c"}, UiUtil.splitString("a::b::c", "::"));
        // Without the separator, the whole string is the only element.
        assertArrayEquals(new String[] {"abc"}, UiUtil.splitString("abc", "::"));
        // Every occurrence is replaced, not just the first.
        assertEquals("a+b+c", UiUtil.replaceAll("a-b-c", "-", "+"));
        assertEquals("Hi Bob!", UiUtil.fillPlaceholder("Hi %s!", "Bob"));
    }

    @Test
    public void coloursAndTimes() {
        // A "#" prefix and a "0x" prefix are both read as hex, and a colour name is accepted as
        // well.
        assertEquals(0xff8000, UiUtil.parseColor("#FF8000"));
        assertEquals(0x10, UiUtil.parseColor("0x10"));
        assertEquals(0xff0000, UiUtil.parseColor("Red"));
        // From 0 to 0xff in three steps gives the ends plus a middle of 0x7f, so the halfway value
        // of 127.5 rounds down.
        assertArrayEquals(new int[] {0, 0x7f, 0xff}, UiUtil.interpolateColors(0, 0xff, 3));
        // a gradient of one (S14)
        assertArrayEquals(new int[] {0x123456}, UiUtil.interpolateColors(0x123456, 0xffffff, 1));

        // At 13:05 the result is "1:05 PM": the hour is not padded but the minutes are; hour 0
        // shows as 12 AM.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 13);
        time.set(Calendar.MINUTE, 5);
        assertEquals("1:05 PM", UiUtil.formatTime(time));
        time.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals("12:05 AM", UiUtil.formatTime(time));
    }
}
