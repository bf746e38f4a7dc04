/*
 * Drives Roshan in the emulator through EmuHarness. fileSystem builds one emulated file tree for
 * all tests: a 100x400 PNG, a file that is not an image, and a 160 KB jpg, all under root c/. Each
 * test starts the MIDlet with start(), which waits for the Renderer canvas. The test then presses
 * keys and menu items and checks private fields read by reflection, or pixels of the screen. open
 * reads the browser's rows and selection the same way to work out how many key presses it needs.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import multime.MultiME;
import unnamed.CameraCaptureThread;
import unnamed.EmuHarness;
import unnamed.FileBrowser;
import unnamed.ListEntry;

/** Roshan as its user drives it: the start screen, the file browser, the camera. */
public class RoshanAppTest {
    private static final int CANVAS_TOP = 22; // the status bar above the canvas

    @BeforeClass
    public static void fileSystem() throws IOException {
        EmuHarness.init();
        // The tree lives under user.home/fs, and the folder c/pics shows up in the browser as root
        // c/ and then pics/.
        File root = new File(System.getProperty("user.home"), "fs");
        File pics = new File(root, "c/pics");
        pics.mkdirs();
        ImageIO.write(new BufferedImage(100, 400, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "tall.png"));
        Files.write(new File(pics, "broken.png").toPath(), "not a picture".getBytes());
        try (RandomAccessFile big = new RandomAccessFile(new File(pics, "big.jpg"), "rw")) {
            // 160 * 1024 = 163840 bytes, which the browser is expected to decline as too large: it
            // shows string resource 125 and leaves imageData null.
            big.setLength(160 * 1024);
        }
        Map<String, String> config = new HashMap<>();
        config.put("fsRoot", root.getAbsolutePath() + "/");
        new FileSystem().registerImplementation(config);
    }

    private static Renderer start() {
        EmuHarness.start(Roshan.class);
        EmuHarness.await("Roshan's canvas", 5000, () -> EmuHarness.current() instanceof Renderer);
        return (Renderer) EmuHarness.current();
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            // setAccessible lets the tests read private fields such as files, entries,
            // selectedIndex, scrollY, currentPath and camera.
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> rows(FileBrowser files) {
        List<String> rows = new ArrayList<>();
        for (Object row : (Vector<?>) field(files, "entries")) {
            rows.add(((ListEntry) row).name);
        }
        return rows;
    }

    /** Moves the selection to the row shown as name and opens it. */
    private static void open(FileBrowser files, String name) {
        // A state of -1 is taken as the browser being idle with its listing complete, so the row
        // index read next is final.
        EmuHarness.await(name + " listed", 5000, () -> files.state == -1 && rows(files).contains(name));
        // The step count is the target row minus the selected row; a name on row 3 with row 1
        // selected gives 2 DOWN presses, and a negative count gives UP presses.
        int steps = rows(files).indexOf(name) - (Integer) field(files, "selectedIndex");
        for (int i = 0; i < Math.abs(steps); i++) {
            EmuHarness.press(steps > 0 ? "DOWN" : "UP");
        }
        EmuHarness.press("SELECT");
    }

    private static int rgb(BufferedImage lcd, int x, int y) {
        // The screen image includes the status bar, so y is shifted down by CANVAS_TOP, and the
        // mask drops the alpha byte before comparison.
        return lcd.getRGB(x, CANVAS_TOP + y) & 0xffffff;
    }

    @Test
    public void startsOnItsScreenInTheSkinsColoursAndTitle() {
        start();
        assertEquals(Renderer.PAGE, Renderer.state);
        BufferedImage lcd = EmuHarness.screen();
        // The pixels at these fixed points must equal the skin colours held in int resources 62,
        // 123 and 124.
        assertEquals(UiUtil.getIntResource(62), rgb(lcd, 4, 0));
        assertEquals(UiUtil.getIntResource(123), rgb(lcd, 88, 100));
        assertEquals(UiUtil.getIntResource(124), rgb(lcd, 0, 100));
        int titleText = 0;
        // Counts title-bar pixels in the text colour of resource 64, and more than 20 is taken to
        // mean that the title text was drawn.
        for (int x = 0; x < Renderer.screenWidth; x++) {
            for (int y = 0; y < Renderer.titleBarHeight; y++) {
                titleText += rgb(lcd, x, y) == UiUtil.getIntResource(64) ? 1 : 0;
            }
        }
        assertTrue("the title \"" + UiUtil.getStringResource(193) + "\" is drawn", titleText > 20);
    }

    @Test
    public void fileBrowserWalksTheFoldersAndShowsAPicture() throws Exception {
        Renderer renderer = start();
        EmuHarness.press("SOFT2");
        FileBrowser files = (FileBrowser) field(renderer, "files");
        open(files, "c/");
        open(files, "pics/");
        open(files, "big.jpg");
        // Mode 1 is the file view; for the oversized jpg it holds a notice instead of an image,
        // and SOFT1 returns to the listing in mode 0.
        EmuHarness.await("the too large notice", 5000, () -> files.mode == 1 && files.state == -1);
        assertEquals(UiUtil.getStringResource(125), files.statusText);
        assertNull(files.imageData);
        EmuHarness.press("SOFT1");
        assertEquals(0, files.mode);

        open(files, "tall.png");
        EmuHarness.await("the picture", 5000, () -> files.imageData != null && files.state == -1);
        // On Linux, /proc/self/fd lists the open descriptors as symbolic links, so no link ending
        // in tall.png means the file was closed after it was read; link returns "" for a
        // descriptor that closes during the listing.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) { // the file is closed again
            assertFalse(fds.anyMatch(fd -> link(fd).endsWith("tall.png")));
        }
        EmuHarness.press("DOWN");
        // One DOWN in the picture view scrolls the 400 px tall image by 20 px.
        assertEquals(20, field(files, "scrollY"));
        EmuHarness.press("SOFT1");
        open(files, "broken.png"); // what cannot be decoded is not shown as a picture
        EmuHarness.await("the error", 5000, () -> files.mode == 1 && files.state == -1);
        assertNull(files.imageData);
        EmuHarness.press("SOFT1");
        // The "..." row goes up to the parent folder, so the browser lists c/ again.
        open(files, "...");
        EmuHarness.await("folder c/", 5000, () -> rows(files).contains("pics/"));
        assertEquals("c/", field(files, "currentPath"));
        EmuHarness.press("DOWN");
        EmuHarness.press("SOFT1");
        assertEquals(Renderer.PAGE, Renderer.state);
        // Files again: the roots, with the first selected
        EmuHarness.press("SOFT2");
        // Reopening the browser lists only the roots again, so the folder it was in before is not
        // kept.
        EmuHarness.await("the roots", 5000, () -> files.state == -1 && rows(files).equals(List.of("c/")));
        EmuHarness.press("SELECT");
        EmuHarness.await("folder c/ again", 5000, () -> files.state == -1 && rows(files).contains("pics/"));
    }

    private static String link(Path fd) {
        try {
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return ""; // closed meanwhile
        }
    }

    @Test
    public void cameraShowsTheViewfinderAndCapturesAtTheSettingsSize() throws Exception {
        Renderer renderer = start();
        // Setting 8 starts at 0. It is stored as text in record store s8 of the suite, so writing
        // the single byte "3" makes loadSetting(8) return 3.
        assertEquals(0, Renderer.loadSetting(8));
        RecordStore store = MultiME.openRecordStore("s8", true, "com.quavovia.Roshan.d");
        store.addRecord("3".getBytes(), 0, 1); // 288x352
        store.closeRecordStore();
        assertEquals(3, Renderer.loadSetting(8));

        EmuHarness.menu("Camera");
        EmuHarness.await("the viewfinder", 5000, () -> EmuHarness.current() == renderer.cameraForm);
        assertTrue(renderer.cameraForm.get(0) instanceof ImageItem);
        EmuHarness.press("SOFT2"); // Capture
        CameraCaptureThread camera = (CameraCaptureThread) field(renderer, "camera");
        // A camera state of 2, with the Renderer shown again, is taken as the capture being
        // finished.
        EmuHarness.await("the snapshot", 5000, () -> camera.state == 2 && EmuHarness.current() == renderer);
        assertEquals(Renderer.CAMERA, Renderer.state);
        BufferedImage shot = ImageIO.read(new ByteArrayInputStream(camera.snapshotBytes));
        assertEquals("288x352", shot.getWidth() + "x" + shot.getHeight());
        BufferedImage lcd = EmuHarness.screen();
        int grey = rgb(lcd, Renderer.screenWidth / 2, Renderer.screenHeight / 2); // the preview of the grey frame
        // The centre pixel's red and blue must each lie within 8 of 128, which is the preview of
        // the grey frame.
        assertTrue(Integer.toHexString(grey), Math.abs((grey >> 16) - 128) < 8 && Math.abs((grey & 255) - 128) < 8);
        int titleText = 0;
        for (int x = 0; x < Renderer.screenWidth; x++) {
            // The camera screen's title is searched 6 rows below the title bar as well.
            for (int y = 0; y < Renderer.titleBarHeight + 6; y++) {
                titleText += rgb(lcd, x, y) == UiUtil.getIntResource(64) ? 1 : 0;
            }
        }
        assertTrue("the title \"" + UiUtil.getStringResource(292) + "\" is drawn", titleText > 20);
        EmuHarness.press("SOFT1");
        assertEquals(Renderer.PAGE, Renderer.state);
    }

    @Test
    public void aCameraThatCannotTakeTheSnapshotSaysSo() {
        Renderer renderer = start();
        EmuHarness.menu("Camera");
        EmuHarness.await("the viewfinder", 5000, () -> EmuHarness.current() == renderer.cameraForm);
        CameraCaptureThread camera = (CameraCaptureThread) field(renderer, "camera");
        AtomicReference<Throwable> died = new AtomicReference<>();
        // The handler records any exception that escapes the capture thread, so the assertNull
        // below shows that the failure was handled inside the thread.
        camera.setUncaughtExceptionHandler((t, e) -> died.set(e));
        // The property is cleared in finally so that a failing press or wait cannot leave the
        // missing picture set for later tests.
        System.setProperty("camera.picture", "no-such-picture.jpg"); // the sized and the plain snapshot fail
        try {
            EmuHarness.press("SOFT2"); // Capture
            EmuHarness.await("the capture's end", 5000, () -> camera.getState() == Thread.State.TERMINATED);
        } finally {
            System.clearProperty("camera.picture");
        }
        assertNull(died.get());
        // A capture that fails ends in the NOTICE state instead of returning to the page.
        assertEquals(Renderer.NOTICE, Renderer.state);
    }
}
