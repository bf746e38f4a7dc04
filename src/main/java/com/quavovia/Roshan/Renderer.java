/*
 * Builds the skin state once, in its constructor: screen size and fonts, the two skin tables read
 * from jar resources, the saved-item map from record store "40", then the UiUtil worker, the
 * Engine given that worker and the PageCache given both, and finally it opens the base URL when
 * that app property is set. The static int state decides what paint, keyPressed and part of
 * commandAction do; show changes it, keeps the last screen other than a notice in returnScreen,
 * and swaps the command set. Page layout, scrolling and links belong to PageCache, the files and
 * camera screens paint themselves, and download progress arrives through static fields that paint
 * reads. Most fields are static so other classes can read them, and staticSuperCleaningRoutine
 * puts them back to their starting values.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

import unnamed.CameraCaptureThread;
import unnamed.FileBrowser;
import unnamed.GifDecoder;
import unnamed.NodePacket;
import unnamed.PageCache;
import unnamed.PageEntry;
import unnamed.Variant;

/**
 * Roshan's canvas: the skin, and the screen in front (page, file browser, camera, notice)
 * with its keys and commands.
 */
public final class Renderer extends Canvas implements CommandListener {

    // the screens; PageCache animates a loading page only while the page screen (48) is in front
    public static final int PAGE = 48;
    /**
     * Screen ids kept in state; show gives any id other than PAGE and NOTICE only the Back
     * command.
     */
    public static final int FILES = 47;
    public static final int CAMERA = 45;
    public static final int NOTICE = 20;

    /**
     * Read from the Roshan-Base-URL application property in the constructor; it is null when the
     * property is absent, and then no page is opened at start.
     */
    public static String baseUrl;
    // the skin: ints, colours and pictures; texts
    public static NodePacket resources;
    public static NodePacket stringResources;
    // key -> record store of a saved item (UiUtil.saveMap keeps it in store "40")
    public static Hashtable recordStoreNames;

    /**
     * Taken once from getWidth and getHeight in the constructor; notice wrapping, title truncation
     * and the progress bar are all measured from these.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int titleBarHeight;
    /**
     * Pixel widths of "..." in the plain and the bold font, measured once in the constructor.
     */
    public static int ellipsisWidth;
    public static int boldEllipsisWidth;
    public static Font font;
    public static Font titleFont;
    // a Graphics to measure text with (small plain font), and the one pages are laid out with
    public static Graphics measureGraphics;
    /**
     * The constructor sets this to the very same Graphics object as measureGraphics, so a font set
     * on one is set on the other.
     */
    public static Graphics layoutGraphics;

    // the screen in front; the screen a notice returns to; what a notice was shown for
    public static int state;
    /**
     * show copies every screen but NOTICE here, so it names the page, files or camera screen last
     * in front; openCamera passes it as the return screen of its error notice.
     */
    public static int returnScreen;
    public static int pendingAction;
    public static int cameraMode;
    public static String deviceModel;
    // the download of a page: bytes read, and its length (-1: not known)
    public static int loadedBytes;
    /**
     * Starts at -1 and is set back to -1 by onPageChanged and staticSuperCleaningRoutine;
     * paintProgress draws the filled part only while this is above 0.
     */
    public static long loadLength = -1;

    public Display display;
    // the camera viewfinder
    public Form cameraForm;

    private Roshan midlet;
    private UiUtil worker;
    private Engine engine;
    public PageCache pageCache;
    // the page Back is fetching again, to be shown once stored
    private String backTo;
    private FileBrowser files;
    private CameraCaptureThread camera;
    private String noticeTitle;
    private Vector noticeLines;
    /**
     * The screen that OK or FIRE on a notice returns to, as given to showNotice.
     */
    private int noticeReturn;

    private Command filesCommand = new Command("Files", Command.SCREEN, 1);
    private Command reloadCommand = new Command("Reload", Command.SCREEN, 2);
    private Command stopCommand = new Command("Stop", Command.STOP, 3);
    private Command cameraCommand = new Command("Camera", Command.SCREEN, 4);
    private Command exitCommand = new Command("Exit", Command.EXIT, 5);
    /**
     * Back is added both to the canvas and to the camera form; commandAction tells the two apart
     * by the Displayable it is called with.
     */
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command captureCommand = new Command("Capture", Command.OK, 1);

    static {
        MultiME.classLoaded("Renderer");
    }

    /**
     * The order matters: the measuring Graphics and fonts come first because the title bar height
     * is taken from them, the skin tables are read before any text is looked up for the camera
     * form, and the worker is made before the Engine given it, which comes before the PageCache
     * given the Engine.
     */
    public Renderer(Roshan midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // A 1x1 mutable image supplies a Graphics for measuring text while nothing is on screen
        // yet.
        measureGraphics = Image.createImage(1, 1).getGraphics();
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        font = measureGraphics.getFont();
        layoutGraphics = measureGraphics;
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        ellipsisWidth = font.stringWidth("...");
        boldEllipsisWidth = titleFont.stringWidth("...");
        // The title bar height is the font height from getFontHeight plus 4 pixels; with a
        // baseline position of 11 it is 15.
        titleBarHeight = getFontHeight(measureGraphics) + 4;

        // The microedition.platform property may be absent; the empty string keeps deviceModel
        // non-null.
        deviceModel = System.getProperty("microedition.platform");
        if (deviceModel == null)
            deviceModel = "";
        // loadTable and loadMap swallow their errors, so a missing or bad file or store yields an
        // empty or partly filled table rather than a failure.
        resources = loadTable("/roshan/resources.txt", false);
        stringResources = loadTable("/roshan/strings.txt", true);
        recordStoreNames = loadMap();
        // the portal's address, which Roshan opens on; at least 43 characters (UiUtil.getBaseUrl)
        baseUrl = midlet.getAppProperty("Roshan-Base-URL");
        worker = new UiUtil();
        engine = new Engine(worker);
        pageCache = new PageCache(this, engine);

        cameraForm = new Form(UiUtil.getStringResource(292));
        cameraForm.addCommand(captureCommand);
        cameraForm.addCommand(backCommand);
        cameraForm.setCommandListener(this);
        setCommandListener(this);
        // show(PAGE) sets the state and the page commands before the first page is asked for.
        show(PAGE);
        if (baseUrl != null)
            pageCache.open(baseUrl, null, false, true);
    }

    // A skin table shipped with the app, "id=value" a line: texts, or numbers (decimal, or
    // colours as #rrggbb or 0x...) and pictures (their path in the jar).
    private NodePacket loadTable(String path, boolean texts) {
        // The whole parse sits in one try, so the first line that fails, for example an id that is
        // not a number or a picture path not in the jar, ends the reading and the entries read
        // before it are kept.
        NodePacket table = new NodePacket();
        try {
            // Splitting on the newline alone also serves CRLF files, because trim below removes
            // the carriage return.
            String[] lines = UiUtil.splitString(new String(read(path), "UTF-8"), "\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                int at = line.indexOf('=');
                // Lines with no '=' or with nothing before it, and lines starting with '#', are
                // skipped; so a colour value may start with '#' but a line may not.
                if (at < 1 || line.startsWith("#"))
                    continue;
                short id = Short.parseShort(line.substring(0, at).trim());
                String value = line.substring(at + 1).trim();
                // Texts keep the value as a string; otherwise "12=/img/a.png" stores the bytes of
                // that jar resource, "62=#336699" goes through UiUtil.parseColor, and "5=40"
                // stores the int 40.
                if (texts)
                    table.addEntry(new Variant(id, value));
                else if (value.startsWith("/"))
                    table.addEntry(new Variant(id, read(value)));
                else if (value.startsWith("#") || value.startsWith("0x"))
                    table.addEntry(new Variant(id, UiUtil.parseColor(value)));
                else
                    table.addEntry(new Variant(id, Integer.parseInt(value)));
            }
        } catch (Exception e) {
        }
        return table;
    }

    private byte[] read(String path) throws IOException {
        // getResourceAsStream gives null for a path not in the jar; the read below then throws
        // NullPointerException, which loadTable's catch takes as the end of reading.
        InputStream in = getClass().getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) != -1;)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    // The map that UiUtil.saveMap writes to store "40": a record a pair, key and store name.
    private static Hashtable loadMap() {
        // The store is opened without creating it, so before the first saveMap it does not exist,
        // the exception is swallowed and the map stays empty; finally closes the store in every
        // case.
        Hashtable map = new Hashtable();
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("40", false, "com.quavovia.Roshan.d");
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                // Each record holds two writeUTF strings, key then store name; when two records
                // share a key the one enumerated later wins, and with no comparator the
                // enumeration order is not fixed.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                String key = in.readUTF();
                map.put(key, in.readUTF());
            }
        } catch (Exception e) {
        } finally {
            closeRecordStore(store);
        }
        return map;
    }

    // Setting n, kept in store "s"+n (8: the camera resolution 0-8); 0 while never set.
    public static int loadSetting(int setting) {
        RecordStore store = null;
        try {
            // Store "s"+setting keeps the value as decimal text in record 1; a missing store, a
            // missing record or text that is not a number all give 0, so 0 cannot be told apart
            // from unset.
            store = MultiME.openRecordStore("s" + setting, false, "com.quavovia.Roshan.d");
            return Integer.parseInt(new String(store.getRecord(1)));
        } catch (Exception e) {
            return 0;
        } finally {
            closeRecordStore(store);
        }
    }

    public static void closeRecordStore(RecordStore store) {
        try {
            // A null store is allowed and errors on closing are ignored, so callers can call this
            // from a finally block.
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static int getFontHeight(Graphics graphics) {
        // The baseline position serves as the line height unless it is 4 or less, when the full
        // font height is used instead; baseline 11 gives 11, baseline 3 gives getHeight.
        if (graphics.getFont().getBaselinePosition() <= 4)
            return graphics.getFont().getHeight();
        return graphics.getFont().getBaselinePosition();
    }

    // A picture set: each picture's length (int) and bytes, one after the other.
    public static Image[] decodeImages(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Vector images = new Vector();
        // Each picture is a 4-byte big-endian length from readInt followed by that many bytes; a
        // set cut short throws EOFException from readFully to the caller, and available counts
        // exactly the bytes left of a ByteArrayInputStream, so the loop ends at the end of the
        // data.
        while (in.available() > 0) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            images.addElement(Image.createImage(bytes, 0, bytes.length));
        }
        Image[] result = new Image[images.size()];
        images.copyInto(result);
        return result;
    }

    // The frames of an animated GIF, the first one first.
    public static Object[] decodeAnimation(byte[] data) {
        GifDecoder gif = new GifDecoder(data);
        Vector frames = new Vector();
        // Frames are taken until the decoder reports too little data or gives a null frame;
        // release is called either way before returning.
        while (gif.hasEnoughData()) {
            Image frame = gif.getCurrentFrame();
            if (frame == null)
                break;
            frames.addElement(frame);
            gif.incrementFrame();
        }
        gif.release();
        Object[] result = new Object[frames.size()];
        frames.copyInto(result);
        return result;
    }

    // A page's download progress from UiUtil's worker; PageCache's thread repaints while it loads.
    public static void setLoadProgress(int bytesRead, long length) {
        // Only the two fields are set; nothing here repaints, and paintProgress reads them on the
        // next paint.
        loadedBytes = bytesRead;
        loadLength = length;
    }

    // A page was stored or opened from the cache: show it, and fetch its images.
    public void onPageChanged() {
        // Progress is reset so the bar for the next download starts empty.
        loadedBytes = 0;
        loadLength = -1;
        String page = backTo;
        if (page != null) {
            // backTo is cleared before open, so a later page change does not open the same page
            // again.
            backTo = null;
            pageCache.open(page, null, false, false);
        }
        pageCache.fetchNextImage();
        repaint();
    }

    // Back: the previous page, from the cache if it has not expired, else fetched again.
    private void back() {
        // goBack gives null when there is nothing to go back to, and Back then does nothing.
        String page = pageCache.goBack();
        if (page == null)
            return;
        pageCache.open(page, null, true, true);
        // When PageCache sets navigatedBack after the first open, the page is opened again at
        // once; otherwise its name waits in backTo until onPageChanged opens it.
        if (pageCache.navigatedBack)
            pageCache.open(page, null, false, false);
        else
            backTo = page;
    }

    /**
     * The argument is not used; every call repaints the whole canvas.
     */
    public void refresh(int what) {
        repaint();
    }

    // kind 1 = information, 2 = error; the last argument is not used
    public void showNotice(String message, int action, String title, int returnState, int kind, int extra) {
        pendingAction = action;
        noticeTitle = title;
        // Wrapped to the screen width less 12, matching the 6-pixel left margin that paint draws
        // notice lines at; a 176-pixel screen wraps at 164.
        noticeLines = UiUtil.wrapText(message, font, screenWidth - 12, " ", 0);
        noticeReturn = returnState;
        // show(NOTICE) leaves returnScreen as it was, so the screen under the notice is still
        // known.
        show(NOTICE);
    }

    private void show(int screen) {
        state = screen;
        if (screen != NOTICE)
            returnScreen = screen;
        // All seven canvas commands are removed first, so each screen ends with exactly its own
        // set: six on the page, OK alone on a notice, Back alone on files or camera; removing a
        // command that is not present has no effect.
        removeCommand(filesCommand);
        removeCommand(reloadCommand);
        removeCommand(stopCommand);
        removeCommand(cameraCommand);
        removeCommand(exitCommand);
        removeCommand(backCommand);
        removeCommand(okCommand);
        if (screen == PAGE) {
            addCommand(filesCommand);
            addCommand(backCommand);
            addCommand(reloadCommand);
            addCommand(stopCommand);
            addCommand(cameraCommand);
            addCommand(exitCommand);
        } else if (screen == NOTICE) {
            addCommand(okCommand);
        } else {
            addCommand(backCommand);
        }
        repaint();
    }

    private void openFiles() {
        // The first call makes and starts the FileBrowser thread; later calls reset its mode,
        // picture and state under its monitor and notify it, reusing the same thread.
        if (files == null) {
            files = new FileBrowser(this);
            files.start();
        } else {
            synchronized (files) {
                files.mode = 0;
                files.imageData = null;
                files.state = 0;
                files.notify();
            }
        }
        show(FILES);
    }

    private void openCamera() {
        // The capture thread is made here but started only by the Capture command; any exception
        // making it or switching the display shows an error notice of kind 2 that returns to
        // returnScreen.
        try {
            cameraForm.deleteAll();
            camera = new CameraCaptureThread(this);
            display.setCurrent(cameraForm);
        } catch (Exception e) {
            showNotice(UiUtil.getStringResource(353), pendingAction, UiUtil.getStringResource(120), returnScreen, 2, -1);
        }
    }

    /**
     * The order of tests matters: Back from the camera form fails the d == this test and reaches
     * the cameraForm branch, which releases the camera; Back on the files screen reaches the files
     * test, going from a picture (mode 1) to the list and otherwise to the page.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == filesCommand) {
            openFiles();
        } else if (c == cameraCommand) {
            openCamera();
        } else if (c == exitCommand) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if (c == okCommand) {
            show(noticeReturn);
        } else if (c == backCommand && d == this && state == PAGE) {
            back();
        } else if (c == reloadCommand) {
            pageCache.reloadPage();
        } else if (c == stopCommand) {
            pageCache.cancelLoad();
        } else if (c == captureCommand) {
            // The state becomes CAMERA before the thread starts, so paint hands the canvas to the
            // camera from the first frame, and camera.state is already 1 when start is called.
            show(CAMERA);
            camera.state = 1;
            display.setCurrent(this);
            camera.start();
        } else if (d == cameraForm) {
            camera.release();
            display.setCurrent(this);
            show(PAGE);
        } else if (state == FILES && files.mode == 1) {
            // from the picture back to the list
            files.mode = 0;
            files.imageData = null;
            files.statusText = UiUtil.getStringResource(238);
            repaint();
        } else {
            show(PAGE);
        }
    }

    protected void keyPressed(int keyCode) {
        // On a notice only FIRE acts, and on the camera screen keys are ignored.
        int action = getGameAction(keyCode);
        if (state == NOTICE && action == FIRE) {
            show(noticeReturn);
        } else if (state == PAGE) {
            // Keys 3 and 9 are tested by key code before any game action, so they page up and down
            // even where the device also maps them to a game action.
            if (keyCode == KEY_NUM3)
                pageCache.pageUp();
            else if (keyCode == KEY_NUM9)
                pageCache.pageDown();
            else if (action == UP)
                pageCache.scrollUp();
            else if (action == DOWN)
                pageCache.scrollDown();
            else if (action == FIRE)
                openSelected();
            // Every key on the page or files screen repaints, whether or not it changed anything.
            repaint();
        } else if (state == FILES) {
            if (action == UP)
                files.moveUp();
            else if (action == DOWN)
                files.moveDown();
            else if (action == LEFT)
                files.scrollLeft();
            else if (action == RIGHT)
                files.scrollRight();
            else if (action == FIRE && files.mode == 0)
                files.open();
            repaint();
        }
    }

    private void openSelected() {
        // selected indexes the links of the current page; a negative value means no link is
        // selected and FIRE does nothing.
        String[] links = pageCache.getLinks();
        PageEntry page = pageCache.current;
        if (links != null && page.selected >= 0)
            pageCache.handleLink(links[page.selected]);
    }

    protected void paint(Graphics g) {
        // The files and camera screens draw the whole canvas themselves; the rest of paint is for
        // the page and notice screens.
        if (state == FILES) {
            files.paint(g);
            return;
        }
        if (state == CAMERA) {
            camera.paint(g);
            return;
        }
        UiUtil.drawFilledPanel(g, 0, 0, 2, screenWidth, screenHeight, false, false);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The title bar is a vertical gradient, one line per pixel row over titleBarHeight rows,
        // from colour 62 towards colour 63.
        int[] colors = UiUtil.interpolateColors(UiUtil.getIntResource(62), UiUtil.getIntResource(63), titleBarHeight);
        for (int i = 0; i < titleBarHeight; i++) {
            g.setColor(colors[i]);
            g.drawLine(0, i, screenWidth, i);
        }
        g.setFont(titleFont);
        g.setColor(UiUtil.getIntResource(64));
        String title = state == NOTICE ? noticeTitle : pageCache.getTitle();
        // The title is cut with an ellipsis to the width less 8 and centred 2 pixels below the
        // top.
        g.drawString(UiUtil.truncateWithEllipsis(title, screenWidth - 8, g), screenWidth / 2, 2,
                Graphics.TOP | Graphics.HCENTER);
        if (state == PAGE) {
            pageCache.paint(g);
            // The clip is set back to the full screen after the page paints, before the progress
            // bar and the panel corners are drawn.
            g.setClip(0, 0, screenWidth, screenHeight);
            // The bar shows only while the Engine still holds a fetch of kind 1, a page.
            if (engine.isPending((short) 1))
                paintProgress(g);
        }
        if (state == NOTICE) {
            g.setFont(font);
            g.setColor(UiUtil.getIntResource(47));
            // Notice lines start 4 pixels below the title bar, one font height apart.
            for (int i = 0; i < noticeLines.size(); i++)
                g.drawString((String) noticeLines.elementAt(i), 6, titleBarHeight + 4 + i * font.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
        }
        UiUtil.drawPanelCorners(g, 0, titleBarHeight, 2, screenWidth, screenHeight - titleBarHeight);
    }

    // While a page downloads: the part read of the length, and "Processing..." over an empty page.
    private void paintProgress(Graphics g) {
        PageEntry page = pageCache.current;
        if (page != null && !page.ready) {
            g.setFont(font);
            g.setColor(UiUtil.getIntResource(48));
            g.drawString(UiUtil.getStringResource(238), screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // The bar is inset 8 pixels on each side, 8 pixels tall and 14 pixels above the bottom.
        int width = screenWidth - 16;
        int y = screenHeight - 14;
        // The last argument alternates between 0 and 1 every 500 ms of system time.
        UiUtil.drawProgressBar(g, 8, y, width, 8, (int) (System.currentTimeMillis() / 500 % 2));
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(UiUtil.getIntResource(62));
        if (loadLength > 0)
            g.fillRect(8, y, (int) (width * (long) loadedBytes / loadLength), 8);
        g.setColor(UiUtil.getIntResource(124));
        g.drawRect(8, y, width, 8);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Renderer");
    }

    public static void staticSuperCleaningRoutine() {
        // Every static goes back to its declared starting value, loadLength to -1 rather than 0.
        baseUrl = null;
        resources = null;
        stringResources = null;
        recordStoreNames = null;
        screenWidth = 0;
        screenHeight = 0;
        titleBarHeight = 0;
        ellipsisWidth = 0;
        boldEllipsisWidth = 0;
        font = null;
        titleFont = null;
        measureGraphics = null;
        layoutGraphics = null;
        state = 0;
        returnScreen = 0;
        pendingAction = 0;
        cameraMode = 0;
        deviceModel = null;
        loadedBytes = 0;
        loadLength = -1;
    }
}
