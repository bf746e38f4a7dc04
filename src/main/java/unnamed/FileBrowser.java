/*
 * Browses the device file system on a worker thread and shows a chosen image in a view that can be
 * scrolled. The input methods (open, moveUp, moveDown, scrollLeft, scrollRight) run on the
 * caller's thread under this object's lock. They change the selection or scroll offsets, and open
 * also sets a load state and notifies the worker. run() loops: it performs the load the state asks
 * for (roots, a directory listing or an image file), returns to idle and asks the owner to redraw.
 * paint() reads the shared entries, selection, mode and image. Because an int field starts at 0,
 * which is STATE_LOAD_ROOTS, the thread lists the roots as soon as it starts.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.Renderer;
import com.quavovia.Roshan.UiUtil;

import multime.MultiME;

/**
 * File browser with image viewer
 */
public final class FileBrowser extends Thread {

    /**
     * Load requests handled by run(). After its work, each load branch sets the state back to
     * STATE_IDLE. The thread waits only while the state is idle.
     */
    private static final int STATE_LOAD_ROOTS = 0;
    private static final int STATE_LOAD_DIR = 1;
    private static final int STATE_LOAD_IMAGE = 2;
    private static final int STATE_IDLE = -1;

    /**
     * Decides whether paint and the move and scroll methods act on the list or on the image.
     * open() switches to MODE_IMAGE when an image entry is opened.
     */
    private static final int MODE_FILELIST = 0;
    private static final int MODE_IMAGE = 1;

    /**
     * Entry type codes. paint passes them to UiUtil.drawIcon as the icon for each row. run() gives
     * other files the type 35.
     */
    private static final int ENTRY_FOLDER = 32;       // Directory/Root
    private static final int ENTRY_AUDIO = 34;      // MP3 file
    private static final int ENTRY_IMAGE = 33;      // Image file
    private static final int ENTRY_PREV = 36;       // Parent directory

    private Renderer owner;
    /**
     * run() reads this without taking the lock. open() writes it under the lock and then notifies
     * the waiting thread.
     */
    public int state;

    /**
     * ListEntry objects shown in the list. run() rebuilds it, and paint and the move methods index
     * it with selectedIndex.
     */
    private Vector entries;
    /**
     * Stack of opened directory paths, with the current one last. Its size tells run() whether the
     * back entry leads to the parent or to the roots.
     */
    private Vector pathStack;

    /**
     * Directory to list or image file to load next. open() sets it and run() reads it.
     */
    private String currentPath;
    /**
     * Index into entries of the highlighted row. It is reset to 0 each time the list is rebuilt.
     */
    private int selectedIndex;

    public int mode;
    /**
     * Text shown in image mode while there is no image data. It is replaced by the error message
     * when an image fails to load.
     */
    public String statusText;
    /**
     * Raw bytes of the loaded image. While this is null, paint shows statusText instead of the
     * image.
     */
    public byte[] imageData;

    /**
     * Layout metrics, computed once in the constructor from the renderer's fonts and screen size.
     */
    private int headerHeight;
    private int lineHeight;
    private int rowHeight;
    private int textWidth;

    /**
     * One title-bar colour per pixel row of lineHeight, rebuilt on every drawTitleBar call.
     */
    private int[] gradientColors;

    private Image image;
    /**
     * Pixel offsets of the image inside the view. They stay between 0 and the amount by which the
     * image is larger than the view, and are reset to 0 after each image load.
     */
    private int scrollY;
    private int scrollX;

    static {
        MultiME.classLoaded("d");
    }

    public FileBrowser(Renderer owner) {
        this.owner = owner;

        // Height of the list rows that are not selected, and also the height of the title bar.
        lineHeight = Renderer.measureGraphics.getFont().getHeight();
        headerHeight = Renderer.titleBarHeight + 6;
        rowHeight = Renderer.titleFont.getHeight() + 4;
        // Leaves one line height on the right for the scroll arrows. It also serves as the visible
        // image width when scrolling sideways.
        textWidth = Renderer.screenWidth - lineHeight;

        mode = MODE_FILELIST;
        statusText = UiUtil.getStringResource(238);

        entries = new Vector();
        pathStack = new Vector();
    }

    public final void open() {
        synchronized (this) {
            // With nothing listed there is nothing to open, so a notice is shown and the method
            // returns without waking the thread.
            if (entries.size() == 0) {
                // No files to open
                String message = UiUtil.getStringResource(316);
                String title = UiUtil.getStringResource(152);
                owner.showNotice(message, 43, title, Renderer.returnScreen, 1, -1);
                owner.refresh(Integer.MAX_VALUE);
                return;
            }

            // A folder is pushed on pathStack and listed. The back entry pops the stack, or lists
            // the roots if its path is null. An image switches to image mode. Other types only
            // lead to the notify below.
            int entryType = ((ListEntry) entries.elementAt(this.selectedIndex)).type;
            if (entryType == ENTRY_FOLDER) {
                // Directory or root
                this.currentPath = ((ListEntry) entries.elementAt(this.selectedIndex)).path;

                // Add to path stack
                pathStack.addElement(this.currentPath);
                this.state = STATE_LOAD_DIR;
            } else if (entryType == ENTRY_PREV) {
                // Back to previous path
                if (((ListEntry) entries.elementAt(this.selectedIndex)).path != null) {
                    // Pops the current directory, so the new top is the parent. Example: stack
                    // [R/, R/a/] becomes [R/], and R/ is listed again.
                    this.pathStack.removeElementAt(pathStack.size() - 1);
                    this.currentPath = pathStack.elementAt(pathStack.size() - 1).toString();
                    this.state = STATE_LOAD_DIR;
                } else {
                    // A back entry without a path sits in a top-level directory, so going back
                    // lists the roots.
                    this.state = STATE_LOAD_ROOTS;
                }
            } else if (entryType == ENTRY_IMAGE) {
                this.mode = MODE_IMAGE;
                this.state = STATE_LOAD_IMAGE;
                this.currentPath = ((ListEntry) entries.elementAt(this.selectedIndex)).path;
            }

            try {
                // Wakes run() if it is waiting in the idle state. notify requires the lock, which
                // is held here.
                notify();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the list with the selected row fixed in the vertical centre and its neighbours stacked
     * above and below. In image mode it draws the image shifted by the scroll offsets, or
     * statusText while there is no data. It is synchronized with the input methods and with the
     * list rebuilds in run().
     */
    public final synchronized void paint(Graphics graphics) {
        // Background
        UiUtil.drawFilledPanel(graphics, 0, 0, 2, Renderer.screenWidth, Renderer.screenHeight, false, false);
        // Keeps drawing inside the 2-pixel panel border.
        graphics.setClip(2, 2, Renderer.screenWidth - 4, Renderer.screenHeight - 4);

        // Foreground
        graphics.setColor(UiUtil.getIntResource(47));
        if (this.mode == MODE_FILELIST && this.entries.size() > 0) {
            int yPosition;

            // Selected item
            yPosition = Renderer.screenHeight / 2 - rowHeight / 2;
            UiUtil.fillBeveledRect(graphics, 2,
                    textWidth + 2, yPosition, yPosition + rowHeight,
                    UiUtil.getIntResource(66), UiUtil.getIntResource(67), UiUtil.getIntResource(68));
            UiUtil.drawIcon(graphics, ((ListEntry) this.entries.elementAt(this.selectedIndex)).type, 4, Renderer.screenHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Renderer.titleFont);
            graphics.setColor(UiUtil.getIntResource(83));
            String label =
                    UiUtil.truncateWithEllipsis(
                            ((ListEntry) this.entries.elementAt(this.selectedIndex)).name,
                            textWidth - 8 - 12,
                            graphics);
            // Text starts at x 20, past the icon at x 4. The truncation width of textWidth - 20
            // matches that offset.
            graphics.drawString(label, 20, Renderer.screenHeight / 2 - (graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

            // Previous item
            graphics.setFont(Renderer.measureGraphics.getFont());
            if (this.selectedIndex > 0) {
                // Walks back from the selection, placing each earlier entry one lineHeight above
                // the last. The title bar is drawn later over the top lineHeight pixels.
                for (int i = this.selectedIndex - 1; i >= 0; i--) {
                    yPosition -= lineHeight;

                    UiUtil.drawIcon(graphics, ((ListEntry) this.entries.elementAt(i)).type, 4, yPosition, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(UiUtil.getIntResource(84));
                    label =
                            UiUtil.truncateWithEllipsis(
                                    ((ListEntry) this.entries.elementAt(i)).name,
                                    textWidth - 8 - 12,
                                    graphics);
                    graphics.drawString(label, 20, yPosition, Graphics.TOP | Graphics.LEFT);
                    // Stops after drawing the first row at or above y = lineHeight, since rows
                    // higher up would sit under the title bar.
                    if (yPosition <= lineHeight) {
                        break;
                    }
                }

                // Show scroll icon
                UiUtil.drawArrowUp(graphics, Renderer.screenWidth - lineHeight / 2 - 4, (Renderer.screenHeight / 2 - rowHeight / 2) - 4);
            }

            // Next item
            yPosition = Renderer.screenHeight / 2 + rowHeight / 2;
            if (this.selectedIndex < this.entries.size() - 1) {
                // Later entries go downward from the bottom of the selected row. The loop stops
                // after the first row that reaches the last line height of the screen.
                for (int i = this.selectedIndex + 1; i < this.entries.size(); i++) {
                    UiUtil.drawIcon(graphics, ((ListEntry) this.entries.elementAt(i)).type, 4, yPosition, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(UiUtil.getIntResource(84));
                    label = UiUtil.truncateWithEllipsis(
                            ((ListEntry) this.entries.elementAt(i)).name,
                            textWidth - 8 - 12,
                            graphics);
                    graphics.drawString(label, 20, yPosition, Graphics.TOP | Graphics.LEFT);
                    if (yPosition >= Renderer.screenHeight - lineHeight) {
                        break;
                    }
                    yPosition += lineHeight;
                }

                // Show scroll icon
                UiUtil.drawArrowDown(graphics, Renderer.screenWidth - lineHeight / 2 - 4, (Renderer.screenHeight / 2 + rowHeight / 2) + 4);
            }

            // Header
            drawTitleBar(graphics, UiUtil.getStringResource(280));
        } else if (this.mode == MODE_IMAGE) {
            if (this.imageData == null) {
                graphics.setColor(UiUtil.getIntResource(48));
                graphics.drawString(this.statusText,
                        Renderer.screenWidth / 2,
                        Renderer.screenHeight / 2 - (graphics.getFont().getHeight() + 4) / 2, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Drawn below the title bar (at offset lineHeight) and moved up and left by the
                // scroll offsets.
                graphics.drawImage(this.image, -this.scrollX, lineHeight - this.scrollY, Graphics.TOP | Graphics.LEFT);
            }

            // Header
            drawTitleBar(graphics, UiUtil.getStringResource(292));

            if (this.imageData != null) {
                // Show scroll icons
                if (this.scrollY != 0) {
                    UiUtil.drawArrowUp(graphics, (textWidth + lineHeight / 2), (lineHeight + 4));
                }
                // The visible image height is screenHeight minus two line heights. The down arrow
                // shows while part of the image lies below the view. Example: screenHeight 160,
                // lineHeight 15 and scrollY 0 give 130, which is less than an image height of 200.
                if (this.scrollY + Renderer.screenHeight - (lineHeight << 1) < this.image.getHeight()) {
                    UiUtil.drawArrowDown(graphics, (Renderer.screenWidth - lineHeight / 2), (Renderer.screenHeight - (lineHeight << 1)));
                }
                if (this.scrollX > 0) {
                    UiUtil.drawArrowLeft(graphics, true, 2, (Renderer.screenHeight - (lineHeight << 1) + 6));
                }
                // Uses textWidth as the visible image width, the same width that scrollRight uses.
                if (this.scrollX + textWidth < this.image.getWidth()) {
                    UiUtil.drawArrowRight(graphics, true, textWidth, (Renderer.screenHeight - (lineHeight << 1) + 6));
                }
            }
        }

        // Frame
        UiUtil.drawPanelCorners(graphics, 0, headerHeight, 2, Renderer.screenWidth, Renderer.screenHeight - headerHeight);
    }

    /* Draw gradient title bar */
    private void drawTitleBar(Graphics graphics, String title) {
        // One colour per pixel row, blended between two colour resources, so the bar is lineHeight
        // pixels tall from y 0.
        gradientColors = UiUtil.interpolateColors(
                UiUtil.getIntResource(62),
                UiUtil.getIntResource(63),
                lineHeight);

        // Draw title background
        for (int i = 0; i < lineHeight; i++) {
            graphics.setColor(gradientColors[i]);
            // Each line runs one pixel past the screen width so the row covers the full width.
            graphics.drawLine(0, i, Renderer.screenWidth + 1, i);
        }

        // Title text
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(UiUtil.getIntResource(64));
        // Centres the title vertically within the bar.
        graphics.drawString(title, Renderer.screenWidth / 2, lineHeight / 2 - Renderer.getFontHeight(graphics) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /* Move up in list or scroll up in image when displaying */
    public final void moveUp() {
        // Moves the selection up by one and stops at 0. In image mode it scrolls up 20 pixels
        // without going below 0. Example: scrollY 15 becomes 0, and 45 becomes 25.
        synchronized (this) {
            if (this.mode == MODE_FILELIST) {
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                }
            } else if (this.mode == MODE_IMAGE) {
                if (this.scrollY > 0) {
                    if (this.scrollY <= 20) {
                        this.scrollY = 0;
                    } else {
                        this.scrollY -= 20;
                    }
                }
            }
        }
    }

    /* Move down in list or scroll down in image when displaying */
    public final void moveDown() {
        // Moves the selection down but never past the last entry. In image mode it scrolls down
        // toward the image bottom.
        synchronized (this) {
            if (this.mode == MODE_FILELIST) {
                if (this.selectedIndex < this.entries.size() - 1) {
                    this.selectedIndex++;
                }
            } else if (this.mode == MODE_IMAGE) {
                // Bottom edge of the view within the image: scrollY plus the visible height, which
                // is screenHeight minus two line heights.
                int currentPosition = this.scrollY + Renderer.screenHeight - (lineHeight << 1);
                if (this.image != null && this.image.getHeight() > currentPosition) {
                    // When less than 20 pixels remain, it moves only that far, so the image bottom
                    // lines up with the view bottom. Example: image height 200 and currentPosition
                    // 190 add 10.
                    if (this.image.getHeight() - currentPosition < 20) {
                        this.scrollY += this.image.getHeight() - currentPosition;
                    } else {
                        this.scrollY += 20;
                    }
                }
            }
        }
    }

    /* Scroll right with image */
    public final boolean scrollRight() {
        synchronized (this) {
            if (this.mode == MODE_IMAGE) {
                // Moves 20 pixels, or just the rest when 20 or fewer remain. It returns true only
                // if the view moved. Example: width 250, textWidth 230 and scrollX 5 leave 15, so
                // scrollX becomes 20.
                if (this.image != null && this.scrollX + this.textWidth < this.image.getWidth()) {
                    if (this.image.getWidth() - this.scrollX - this.textWidth <= 20) {
                        this.scrollX += this.image.getWidth() - this.scrollX - this.textWidth;
                    } else {
                        this.scrollX += 20;
                    }
                    return true;
                }
            }

        }

        return false;
    }

    /* Scroll left with image */
    public final boolean scrollLeft() {
        synchronized (this) {
            if (this.mode == MODE_IMAGE) {
                // Returns false when nothing moved, either because the mode is not image mode or
                // because the view is already at the left edge.
                if (this.scrollX > 0) {
                    if (this.scrollX > 20) {
                        this.scrollX -= 20;
                    } else {
                        this.scrollX = 0;
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Worker loop. Each pass performs the pending load, sets the state to idle and asks the owner
     * to redraw. When idle, it waits up to 30 seconds for open() to notify and then redraws
     * anyway.
     */
    public final void run() {
        while (true) {
            if (this.state == STATE_LOAD_ROOTS) {
                // Init paths
                this.pathStack.removeAllElements();
                try {
                    Enumeration list = FileSystemRegistry.listRoots();
                    synchronized (this) {
                    this.selectedIndex = 0;
                    this.entries.removeAllElements();
                    while (list.hasMoreElements()) {
                        String nextRoot = (String)list.nextElement();
                        // Only root names shorter than 5 characters are listed; longer ones are
                        // skipped.
                        if (nextRoot.length() < 5) {
                            // Root entries use the root name as both path and label.
                            this.entries.addElement(new ListEntry(ENTRY_FOLDER, 0, nextRoot, nextRoot));
                        }
                    }
                    }

                } catch (SecurityException e) {
                    // Refused file access gets its own message, and any other failure uses a
                    // generic one. In both cases the state still returns to idle below.
                    String message = UiUtil.getStringResource(25);
                    String title = UiUtil.getStringResource(120);
                    owner.showNotice(message, Renderer.pendingAction, title, Renderer.returnScreen, 2, -1);
                } catch (Exception e) {
                    String message = UiUtil.getStringResource(316);
                    String title = UiUtil.getStringResource(120);
                    owner.showNotice(message, Renderer.pendingAction, title, Renderer.returnScreen, 2, -1);
                }

                // IDLE state
                this.state = STATE_IDLE;
            } else if (this.state == STATE_LOAD_DIR) {
                FileConnection fileConnection = null;

                try {
                    // Create Connection
                    String dirPath = this.currentPath;
                    // The selection is reset before the new list is built, so it never indexes
                    // past the end of a shorter list.
                    this.selectedIndex = 0;
                    // Paths carry no scheme, so the file URL is built here. Paths from roots and
                    // listings end in '/', so child names are simply appended.
                    fileConnection = (FileConnection) Connector.open("file:///" + dirPath, Connector.READ);
                    Enumeration directory = fileConnection.list();

                    synchronized (this) {
                    this.entries.removeAllElements();

                    // Add up link
                    if (this.pathStack.size() != 1) {
                        this.entries.addElement(new ListEntry(ENTRY_PREV, 0,
                                this.pathStack.elementAt(this.pathStack.size() - 1).toString(), "..."));
                    } else {
                        this.entries.addElement(new ListEntry(ENTRY_PREV, 0, null, "..."));
                    }

                    // Add all others
                    while (directory.hasMoreElements()) {
                        String nextEntry = (String) directory.nextElement();
                        int entryType = 0;

                        String entry = nextEntry.toLowerCase();

                        // Names are classified by suffix in lower case, and directories from
                        // list() end in '/'. Example: 'Photo.JPG' becomes 'photo.jpg' and is typed
                        // as an image.
                        if (entry.endsWith("/")) {
                            entryType = ENTRY_FOLDER;
                        } else if (entry.endsWith(".mp3")) {
                            entryType = ENTRY_AUDIO;
                        } else if (entry.endsWith(".gif") || entry.endsWith(".jpeg") || entry.endsWith(".jpg") || entry.endsWith(".png")) {
                            entryType = ENTRY_IMAGE;
                        } else if (entry.endsWith("...")) {
                            entryType = ENTRY_PREV;
                        } else {
                            // Any other file gets type 35, which open() does not act on.
                            entryType = 35;
                        }

                        // The path keeps the original case because it is used for the file URL.
                        // The label is the name as listed.
                        this.entries.addElement(new ListEntry(entryType, 0, dirPath + nextEntry, nextEntry));
                    }
                    }
                } catch (Exception e) {
                    // Shows the exception text in a notice, and the state still returns to idle
                    // below.
                    owner.showNotice(e.toString(), Renderer.pendingAction, UiUtil.getStringResource(120), Renderer.returnScreen, 2, -1);
                } finally {
                    // Close file
                    if (fileConnection != null) {
                        try {
                            // The connection is closed whether the listing succeeded or not, and
                            // close errors are ignored.
                            fileConnection.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // IDLE state
                this.state = STATE_IDLE;
            } else if (this.state == STATE_LOAD_IMAGE) {
                FileConnection fileConnection = null;
                ByteArrayOutputStream outputStream = null;
                InputStream inputStream = null;
                String fileUrl = this.currentPath;

                try {
                    // Create Connection
                    fileConnection = (FileConnection) Connector.open("file:///" + fileUrl, Connector.READ);

                    // Check max size
                    if ((int) fileConnection.fileSize() > 153600) {
                        String message = UiUtil.getStringResource(125);
                        throw new Exception(message);
                    }

                    // Load file and build output stream
                    inputStream = fileConnection.openInputStream();
                    outputStream = new ByteArrayOutputStream();
                    int byteRead;
                    // Reads one byte at a time into a growing buffer until the end of the stream.
                    while ((byteRead = inputStream.read()) != -1) {
                        outputStream.write(byteRead);
                    }

                    // Rebuild file image
                    this.imageData = outputStream.toByteArray();
                    // Decodes the bytes. A format the platform cannot decode throws, and the error
                    // is reported through statusText.
                    this.image = Image.createImage(this.imageData, 0, this.imageData.length);
                } catch (Exception e) {
                    // Clearing imageData makes paint show the error text instead of the image.
                    this.imageData = null;
                    this.statusText = e.getMessage() != null ? e.getMessage() : e.toString();
                } finally {
                    // Close all streams
                    if (inputStream != null) {
                        try {
                            // Each stream is closed on its own, so a failure closing one does not
                            // stop the others from closing.
                            inputStream.close();
                        } catch (Exception e) {}
                    }
                    if (fileConnection != null) {
                        try {
                            fileConnection.close();
                        } catch (Exception e) {}
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {}
                    }

                }

                // IDLE state
                this.state = STATE_IDLE;
                // Each newly loaded image starts at its top-left corner.
                this.scrollX = this.scrollY = 0;
            } else {
                synchronized (this) {
                    try {
                        // Checks the state again under the lock and waits only when idle, for at
                        // most 30 seconds. Any other state goes straight on to the redraw.
                        if (this.state == STATE_IDLE)
                            this.wait(30000);
                    } catch (Exception e) {
                    }
                }
            }

            // Redraws after every pass, including each wake-up from idle.
            owner.refresh(Integer.MAX_VALUE);
        }
    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("d");
    }

    /**
     * Empty: the class has no static state to reset.
     */
    public static void staticSuperCleaningRoutine() {}

}
