/*
 * Runs a loopback HttpServer on a free port and sets the MIDlet's Roshan-Base-URL JAD attribute to
 * it before any test starts the app. The handler counts requests per file and tracks how many PNG
 * responses are open at once. It sends each body in 256-byte chunks, and each chunk follows the
 * file's pause. fresh resets these shared counters before each test. Tests browse with key presses
 * and menu items, then check the current PageEntry, screen pixels and hit counts.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

import com.sun.net.httpserver.HttpServer;

import unnamed.EmuHarness;
import unnamed.PageEntry;

/**
 * Roshan's page browser as its user drives it, against the portal's pages (stubs/roshan-portal)
 * served here; news.html comes with max-age=60, and a page or picture can be made to trickle in.
 */
public class RoshanBrowserTest {
    private static final String PATH = "/roshan-portal/mobile/";
    private static final Path PAGES = Paths.get("stubs/roshan-portal/mobile");
    /**
     * Requests per file name since the last reset, such as index.html=2 after a reload.
     */
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    // ms before each 256 bytes of a file
    private static final Map<String, Integer> pauses = new ConcurrentHashMap<>();
    /**
     * PNG responses in flight, counted up on arrival and down in finally; mostImagesAtOnce keeps
     * the peak.
     */
    private static final AtomicInteger imagesAtOnce = new AtomicInteger();
    private static volatile int mostImagesAtOnce;

    @BeforeClass
    public static void portal() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            // A request for the folder itself is served as index.html.
            name = name.isEmpty() ? "index.html" : name;
            hits.merge(name, 1, Integer::sum);
            boolean image = name.endsWith(".png");
            // The counter is raised only for images, and for other files Math.max with 0 leaves
            // the peak unchanged.
            mostImagesAtOnce = Math.max(mostImagesAtOnce, image ? imagesAtOnce.incrementAndGet() : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] body = Files.readAllBytes(PAGES.resolve(name));
                if (name.equals("news.html")) {
                    exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
                }
                exchange.sendResponseHeaders(200, body.length);
                // A 600-byte body goes out as 256, 256 and 88 bytes, each after the pause, so a
                // 300 ms pause spreads it over about 900 ms.
                for (int at = 0; at < body.length; at += 256) {
                    Thread.sleep(pauses.getOrDefault(name, 0));
                    out.write(body, at, Math.min(256, body.length - at));
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the phone went away
            } finally {
                // Adding -1 only for images balances the earlier increment even when sending
                // failed midway.
                imagesAtOnce.addAndGet(image ? -1 : 0);
            }
        });
        // A thread pool lets requests be served concurrently, so parallel image fetches would show
        // up in the peak count.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        EmuHarness.init();
        // Reflection reaches the harness's private Common instance and its JAD properties, so the
        // base URL points at this server.
        Field common = EmuHarness.class.getDeclaredField("common");
        common.setAccessible(true);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((JadProperties) jad.get(common.get(null))).getMainAttributes().putValue("Roshan-Base-URL",
                "http://localhost:" + server.getAddress().getPort() + PATH);
    }

    @Before
    public void fresh() {
        // The server and maps are static and shared, so each test begins with empty counts and no
        // pauses.
        hits.clear();
        pauses.clear();
        mostImagesAtOnce = 0;
    }

    private static Renderer start() {
        EmuHarness.start(Roshan.class);
        EmuHarness.await("Roshan's canvas", 5000, () -> EmuHarness.current() instanceof Renderer);
        Renderer renderer = (Renderer) EmuHarness.current();
        // start also waits for the home page titled "Roshan Portal" to be ready.
        awaitPage(renderer, "Roshan Portal");
        return renderer;
    }

    private static PageEntry page(Renderer renderer) {
        return renderer.pageCache.current;
    }

    private static void awaitPage(Renderer renderer, String title) {
        // The wait needs both ready and the expected title, within 8 s, because the page entry may
        // already be replaced while still loading.
        EmuHarness.await("page " + title, 8000, () -> page(renderer).ready && title.equals(page(renderer).title));
    }

    /** Selects the link to href with DOWN and opens it with FIRE. */
    private static void follow(Renderer renderer, String href) {
        PageEntry page = page(renderer);
        // Presses DOWN up to 30 times until the selected link equals href, where selected < 0
        // means no link is selected; SELECT is pressed even if href was never reached.
        for (int i = 0; i < 30 && (page.selected < 0 || !page.getLinks()[page.selected].equals(href)); i++) {
            EmuHarness.press("DOWN");
        }
        EmuHarness.press("SELECT");
    }

    private static int count(BufferedImage lcd, int rgb) {
        int n = 0;
        for (int x = 0; x < lcd.getWidth(); x++) {
            for (int y = 0; y < lcd.getHeight(); y++) {
                n += (lcd.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void homePageShowsItsTitleTextLinksAndImagesFetchedOneAtATime() {
        pauses.put("sun.png", 300);
        pauses.put("moon.png", 300);
        Renderer renderer = start();
        assertArrayEquals(new String[] { "news.html", "long.html", "gallery.html" }, page(renderer).getLinks());
        // Each image is 40x24 pixels of one colour, so the wait lasts until the blue one is fully
        // drawn.
        EmuHarness.await("both images", 5000, () -> count(EmuHarness.screen(), 0x1040C0) == 40 * 24);
        BufferedImage lcd = EmuHarness.screen();
        assertEquals(40 * 24, count(lcd, 0xE05010));
        assertTrue("text", count(lcd, UiUtil.getIntResource(83)) > 50);
        assertTrue("links", count(lcd, UiUtil.getIntResource(124)) > 100);
        // A peak of 1 while each image is slowed by 300 ms shows that the images were fetched one
        // after another.
        assertEquals(1, mostImagesAtOnce);
        // The TreeMap sorts the names so that the string is stable; each file was requested
        // exactly once.
        assertEquals("{index.html=1, moon.png=1, sun.png=1}", new java.util.TreeMap<>(hits).toString());
    }

    @Test
    public void backShowsThePreviousPageFromTheCacheWhileFreshElseFetchesItAgain() {
        Renderer renderer = start();
        follow(renderer, "news.html");
        awaitPage(renderer, "News");
        follow(renderer, "long.html");
        awaitPage(renderer, "Long read");
        EmuHarness.menu("Back");
        awaitPage(renderer, "News");
        // Going Back to news.html makes no new request because its max-age keeps it cached, while
        // the home page has none and is fetched a second time.
        assertEquals(1, (int) hits.get("news.html"));
        EmuHarness.menu("Back");
        awaitPage(renderer, "Roshan Portal");
        assertEquals(2, (int) hits.get("index.html"));
    }

    @Test
    public void reloadFetchesAgainAndStopHaltsTheImagesOrShowsWhatHasCome() {
        Renderer renderer = start();
        EmuHarness.menu("Reload");
        EmuHarness.await("the home page again", 5000, () -> hits.get("index.html") == 2 && page(renderer).ready);

        for (int i = 1; i <= 4; i++) {
            pauses.put("gallery-" + i + ".png", 1500);
        }
        follow(renderer, "gallery.html");
        awaitPage(renderer, "Gallery");
        EmuHarness.menu("Stop");
        EmuHarness.pause(2000);
        // With each gallery image slowed to 1.5 s and fetched one at a time, Stop leaves nothing
        // pending and only the first image requested.
        assertTrue(page(renderer).pendingImages.isEmpty());
        assertEquals("[gallery-1.png]", hits.keySet().stream().filter(n -> n.startsWith("gallery-")).toList().toString());

        pauses.put("long.html", 500);
        follow(renderer, "index.html");
        awaitPage(renderer, "Roshan Portal");
        follow(renderer, "long.html");
        // loadedBytes above 0 means that the first chunk of the slowed page has arrived.
        EmuHarness.await("the first part", 5000, () -> Renderer.loadedBytes > 0);
        EmuHarness.menu("Stop");
        // Stop while the page is loading shows the part that has come so far under its title.
        awaitPage(renderer, "Long read");
        // the page up to where it stopped: its last link has not come
        assertFalse(Arrays.asList(page(renderer).getLinks()).contains("index.html"));
    }

    @Test
    public void aPageWithMaxAgeComesFromTheCacheOneWithoutIsFetchedAgain() {
        Renderer renderer = start();
        follow(renderer, "news.html");
        awaitPage(renderer, "News");
        follow(renderer, "index.html");
        awaitPage(renderer, "Roshan Portal");
        follow(renderer, "news.html");
        awaitPage(renderer, "News");
        assertEquals(2, (int) hits.get("index.html"));
        assertEquals(1, (int) hits.get("news.html"));
    }

    @Test
    public void aTaggedPageIsKeptUnderItsTag() {
        Renderer renderer = start();
        String news = Renderer.baseUrl + "news.html";
        // A page stored with tag q=1 and 60000 ms to live is opened under the same tag straight
        // from the cache, with no request to the server.
        renderer.pageCache.storePage(news, "q=1", "<title>Answer</title>yes".getBytes(), 60000);
        renderer.pageCache.open(news, "q=1", false, true);
        assertTrue(page(renderer).ready);
        assertEquals("Answer", page(renderer).title);
        assertFalse(hits.containsKey("news.html"));
    }

    @Test
    public void aLongPageShowsItsProgressThenScrollsAndPages() throws IOException {
        Renderer renderer = start();
        pauses.put("long.html", 300);
        follow(renderer, "long.html");
        EmuHarness.await("progress", 5000, () -> Renderer.loadedBytes > 0);
        // loadLength matches the file size that the server sent as the response length.
        assertEquals(Files.size(PAGES.resolve("long.html")), Renderer.loadLength);
        BufferedImage lcd = EmuHarness.screen();
        // Near the bottom of the canvas, offset by the 22 px status bar, the pixel has the colour
        // of resource 62 while the page loads.
        assertEquals(UiUtil.getIntResource(62), lcd.getRGB(10, 22 + Renderer.screenHeight - 10) & 0xffffff);
        awaitPage(renderer, "Long read");

        PageEntry page = page(renderer);
        assertTrue(page.getPageCount() > 2);
        EmuHarness.press("9");
        // Key 9 scrolls down by one pageSize, and key 3 scrolls back up to 0.
        assertEquals(unnamed.PageCache.pageSize, page.scrollY);
        EmuHarness.press("3");
        assertEquals(0, page.scrollY);
        // Pressing DOWN moves through the links until the third one, index.html, is selected, and
        // reaching it has scrolled the page past its first screen.
        for (int i = 0; i < 40 && page.selected != 2; i++) {
            EmuHarness.press("DOWN");
        }
        assertEquals("index.html", page.getLinks()[page.selected]);
        assertTrue(page.scrollY > unnamed.PageCache.pageSize);
    }
}
