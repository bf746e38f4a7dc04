/*
 * Lays out a small HTML-like page as positioned boxes on a MIDP canvas, then draws it and moves a
 * selection over its links and form controls from key presses. Before layoutPage runs, the static
 * lines vector must hold the page split into single tags and text runs. layoutPage turns those
 * lines into HtmlItem boxes in items and groups the focusable ones into PageLink index ranges in
 * links. It also builds HttpRequest objects for forms and queues image specs, which setImageData
 * fetches one after another through the ServerLink. paintPage draws the window from scrollY to
 * visibleBottom below a title bar, and the scroll, page and activate methods change that window
 * and selectedIndex. Much of the state is static and shared by every instance, so the constructor
 * resets it, and startAnimation runs a thread that animates a loading icon.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Runnable is implemented only for the loading-icon thread that startAnimation starts and that run
 * loops in.
 */
public class HtmlPage implements Runnable {

    /**
     * Values for HtmlItem.align. createImageItem uses ALIGN_CENTER to compute left, but paintPage
     * draws every item at its stored left, so align alone moves nothing.
     */
    final public int ALIGN_LEFT = 0;
    final public int ALIGN_CENTER = 1;
    final public int ALIGN_RIGHT = 2;

    /**
     * Positioned boxes in layout order. The type codes come from the create methods: 1 text, 7
     * text inside a link, 5 image, 4 text field, 2 button, 6 select, 8 text area and 3 checkbox.
     * layoutPage replaces this vector while holding the lock on the previous one.
     */
    public static Vector items;
    /**
     * Form whose fields are being collected during layout; null outside a <form> tag, so controls
     * outside a form are registered only as links.
     */
    public static HttpRequest currentForm;
    /**
     * Closed forms in the order their </form> tags appear. A button's formIndex is the index into
     * this vector that its enclosing form receives when it is closed.
     */
    public static Vector forms;
    /**
     * Screen size is copied from MainCanvas in the static initializer and in
     * staticClinitSuperClone; every layout measure below derives from it.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Widest image seen in layout, plus twice its hspace. When it exceeds textWidth, horizontal
     * scrolling and the right arrow become active and the visible page is one line shorter.
     */
    private static int maxImageWidth;
    /**
     * Default font height plus 2. This is also the height of the title bar at the top and of the
     * status line at the bottom, so page y is shifted down by it when drawing.
     */
    public int lineHeight;
    /**
     * Usable text width: canvasWidth minus 13, which leaves room at the right for the scroll
     * arrows and the loading icon.
     */
    public static int textWidth;
    /**
     * Page step used by scrollUp and scrollDown: the screen height minus the title bar and status
     * line.
     */
    public static int viewHeight;
    public static int linesPerPage;
    public static String title;
    public static String statusText;
    /**
     * Page y coordinate shown just below the title bar. Items whose bottom lies above it are
     * skipped when painting.
     */
    public int scrollY;
    /**
     * Page y coordinate at the bottom of the view. paintPage stops at the first item whose top is
     * below it, and the scroll methods keep it between scrollY and contentHeight.
     */
    public int visibleBottom;
    /**
     * Horizontal offset subtracted from every item's left. It ranges from 0 to maxImageWidth -
     * textWidth and moves in steps of 20.
     */
    public int scrollX;
    /**
     * Input to layoutPage: one trimmed tag or text run per element. layoutPage nulls each element
     * as it reads it, so the vector must be refilled before the next layout.
     */
    public static Vector lines;
    /**
     * Focusable targets in page order. Each PageLink covers items firstItem..lastItem; form
     * controls get single-item ranges and anchors get the whole run of text and images they
     * contain.
     */
    public static Vector links;
    /**
     * Page y just below the last finished row. It is updated only at </p>, <br>, </select> and
     * after text fields and buttons, and it bounds visibleBottom when scrolling.
     */
    private int contentHeight;
    private int backgroundColor;
    private Image backgroundImage;
    private boolean stretchBackground;
    /**
     * One PagePacket per image to fetch, in layout order. Entry 1 holds the URL and entry 2 the
     * item index, or -1 for the body background.
     */
    private Vector imageSpecs;
    public static Font defaultFont;
    /**
     * Fractions of the view height used by pageUp and pageDown: the selection moves to a link
     * without scrolling while that link is within these distances of scrollY.
     */
    private static int scrollUpThreshold;
    private static int scrollDownThreshold;
    /**
     * Index into links of the selected target, or -1 when none is selected. Most navigation and
     * activation methods index links with it directly, so they need a valid value.
     */
    public static int selectedIndex;
    public static int rowHeight;
    /**
     * When non-null, decodeImage adds every GIF frame to it and returns its current image for
     * animated GIFs.
     */
    public static ImageSequence frameCollector;
    private MainCanvas canvas;
    private ServerLink connection;
    /**
     * Volatile so that run sees stopAnimation clear it and leaves its loop.
     */
    private volatile Thread animThread;
    /**
     * Index passed to MainCanvas.getEmoticonPixels for the loading icon. run cycles it through 28,
     * 29, 30, 31 and back to 28.
     */
    private int animFrame;
    /**
     * While true, paintPage draws the animated loading icon and uses a different placeholder for
     * images that are not loaded yet.
     */
    private boolean loading = false;

    /**
     * Base against which <a href> and <form action> values are resolved with Utils.resolveUrl.
     * <tag href> values are kept as written.
     */
    public static String baseUrl;


    static {
        // Static setup. staticClinitSuperClone repeats it, so any change here must be made there
        // too.
        MultiME.classLoaded("ad");
        canvasWidth = MainCanvas.screenWidth;
        canvasHeight = MainCanvas.screenHeight;
        title = "";
        defaultFont = MainCanvas.measureGraphics.getFont();
    }

    /**
     * Resets both the shared static page state and the per-page state. The static vectors,
     * including lines, are replaced, so lines must be filled after construction and before
     * layoutPage.
     */
    public HtmlPage(MainCanvas canvas, ServerLink connection) {
        scrollY = 0;
        visibleBottom = 0;
        scrollX = 0;
        contentHeight = 0;
        // White default background; a <body bgcolor> attribute overrides it during layout.
        backgroundColor = 0xffffff;
        stretchBackground = false;
        animThread = null;
        // Starts the loading-icon frame at the low end of the 28..31 cycle that run steps through.
        animFrame = 28;

        this.canvas = canvas;
        this.connection = connection;
        lines = new Vector();
        links = new Vector();
        imageSpecs = new Vector();
        // Instance line height from the default font. It must be set before the derived sizes
        // below, which all use it.
        lineHeight = defaultFont.getHeight() + 2;
        frameCollector = null;
        selectedIndex = -1;
        currentForm = null;
        forms = new Vector();
        items = new Vector();

        // For example, a 176-pixel-wide screen gives 176 - 13 = 163 pixels of text width.
        textWidth = canvasWidth - 11 - 2;
        // For example, a 208-pixel screen with a 14-pixel font gives lineHeight 16 and viewHeight
        // 208 - 32 = 176.
        viewHeight = canvasHeight - (lineHeight * 2);
        rowHeight = defaultFont.getHeight() + 2;
        // With viewHeight 176, integer division gives (176 / 5) * 3 = 105 for scrolling down and
        // (176 / 5) * 2 = 70 for scrolling up.
        scrollDownThreshold = ((canvasHeight - (lineHeight * 2)) / 5) * 3;
        scrollUpThreshold = ((canvasHeight - (lineHeight * 2)) / 5) * 2;
        // The space left after three line heights, divided by rowHeight. With the sizes above,
        // (208 - 48) / 16 = 10.
        linesPerPage = (canvasHeight - (lineHeight * 3)) / rowHeight;
        title = "";
    }

    /**
     * Splits one tag into its name followed by its attributes, each kept exactly as written,
     * quotes included. Callers skip element 0 because it is the tag name and match the rest by
     * prefix.
     */
    public Vector parseAttributes(String tag) {
        Vector attributes = new Vector(1);
        // Drops a space after '=' as well as the angle brackets and a closing "/>". For example,
        // <input type="text" value= "a b"/> becomes input type="text" value="a b".
        tag = Utils.replace(Utils.replace(Utils.replace(Utils.replace(tag, "= ", "="), "<", ""), "/>", ">"), ">", "");
        String attribute = "";
        int quotes = 0;
        // Reads space-separated tokens in turn until getNthToken returns null. A quoted value
        // containing spaces is joined back together: value="a then b" are combined into value="a
        // b" before being added.
        for (int next = 1; true; next++) {
            String token = Utils.getNthToken(tag, next, ' ', true);
            if (token == null) {
                break;
            }
            // a value in quotes may contain spaces: join tokens until the quotes are balanced
            quotes += Utils.countQuotes(token);
            if (attribute.length() > 0) {
                attribute = attribute + " " + token;
            } else {
                attribute = token;
            }
            // An even running quote count means every opened quote is closed, so the pending text
            // is one complete attribute.
            if (quotes % 2 == 0) {
                attributes.addElement(attribute);
                attribute = "";
            }
        }
        return attributes;
    }

    /**
     * Turns lines into items, links, forms and imageSpecs in one pass, using a pen position (x, y)
     * and the Graphics font and colour as the current style. Positions are page coordinates, with
     * y growing down from 0. When the pass ends it sets the view height, selects the first link
     * and requests the first image; each answer then arrives through setImageData. lines is
     * consumed, so a second call without refilling it finds only nulls.
     */
    public void layoutPage(Graphics g) throws Exception {
        // Locks the current items vector and then this object, so paintPage and the navigation
        // methods, which lock this, never see a half-built page.
        synchronized (items) {
            backgroundColor = 0xffffff;
            // Image counters are cleared first so that a page without images leaves both at zero.
            MainCanvas.totalImages = MainCanvas.loadedImages = 0;
            items = new Vector();
            selectedIndex = -1;
            // x is the pen position on the current row, and left is where the pending text run
            // will start when it is flushed. Both start 2 pixels from the edge.
            int x = 2;
            int left = 2;
            int color = 0;
            int y = 0;
            // Height of the tallest font used on the current row; each row advance adds it to y.
            int text_height = 0;
            boolean center = false;
            int img_height = 0;
            int img_width = 0;
            // Page y where a floated image ends. While y is above it, new rows start at
            // floatIndent instead of 2 so that text flows beside the image.
            int bottom_floating_image = 0;
            int floatIndent = 0;
            int linkType = 0;
            boolean inSelect = false;
            String href = null;
            String tagId = null;
            boolean inLink = false;
            boolean collectingText = false;
            String text = "";
            String collectedText = null;
            PageLink link = null;
            int i, j, k, m, n, cols;
            maxImageWidth = 0;
            boolean afterHtmlTag = false;
            Font f;
            // Each layout starts in the small plain proportional font; style tags change the
            // Graphics font, and the text item measurements use it.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            synchronized (this) {
                currentForm = null;
                WrappedText textArea = null;
                SelectItem select = null;
                StringPair option = null;
                // each line holds either a single tag or a run of text
                for (i = 0; i < lines.size(); i++) {
                    String s = (String) lines.elementAt(i);
                    // The source string is dropped once read, so each entry can be laid out only
                    // once.
                    lines.setElementAt(null, i);
                    s = s.trim();
                    if (s.length() == 0) {
                        continue;
                    }
                    // A closing html, head or body tag clears afterHtmlTag. Because these are
                    // tested first, they are never treated as text.
                    if (s.endsWith("</html>") || s.equals("</head>") || s.equals("</body>")) {
                        afterHtmlTag = false;
                    } else if (s.equals("<html>")) {
                        // Marks that the line after <html> is skipped by the afterHtmlTag branch
                        // below, unless it is one of the tags tested before it.
                        afterHtmlTag = true;
                    } else if (s.equals("<title>")) {
                        collectingText = true;
                    } else if (s.equals("</title>")) {
                        // The text line between <title> and </title> becomes the page title. If
                        // there was none, the title is null.
                        title = collectedText;
                        collectedText = null;
                        collectingText = false;
                    } else if (s.equals("</textarea>")) {
                        // The text area is added only now, when its content is known. It is
                        // maxLines rows tall, so rows="3" with rowHeight 16 reserves 48 pixels and
                        // moves y down by that amount.
                        textArea.text = collectedText;
                        collectedText = null;
                        collectingText = false;
                        if (textArea.title == null) {
                            textArea.title = textArea.name;
                        }
                        items.addElement(createTextAreaItem(2, y, textArea.lineWidth, (textArea.maxLines * rowHeight), textArea));
                        y += (textArea.maxLines * rowHeight);
                        textArea = null;
                    } else if (s.equals("<b>") || s.equals("<strong>") || s.equals("<em>")) {
                        // Style tags change the font in place without a stack, so nested styles
                        // are not restored when one of them closes.
                        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        g.setFont(f);
                    } else if (s.equals("<big>")) {
                        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                        g.setFont(f);
                    } else if (s.equals("<u>")) {
                        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
                        g.setFont(f);
                    } else if (s.equals("</u>") || s.equals("</i>") || s.equals("</b>") || s.equals("</big>") || s.equals("</small>") || s.equals("<small>") || s.equals("</strong>") || s.equals("</em>")) {
                        g.setColor(0, 0, 0);
                        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        g.setFont(f);
                    } else if (s.equals("<i>")) {
                        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
                        g.setFont(f);
                    } else if (s.equals("<center>")) {
                        center = true;
                    } else if (s.equals("</center>")) {
                        // Centres the row that is still open: text items on row y are moved right
                        // by half the unused width. For example, with textWidth 163 and x 63, each
                        // moves by 50.
                        for (k = items.size() - 1; (center && k >= 0) && (((HtmlItem) items.elementAt(k)).type == 1 || ((HtmlItem) items.elementAt(k)).type == 7) && ((HtmlItem) items.elementAt(k)).top == y; k--) {
                            ((HtmlItem) items.elementAt(k)).align = ALIGN_CENTER;
                            ((HtmlItem) items.elementAt(k)).left += (textWidth - x) / 2;
                        }
                        center = false;
                    } else if (s.equals("</form>")) {
                        // Appends the form so that its index equals the forms.size() value its
                        // buttons recorded while it was open.
                        forms.addElement(currentForm);
                        currentForm = null;
                    } else if (s.equals("</p>")) {
                        // Ends the paragraph below whichever is lower, the row's text or a floated
                        // image. For example, with y 40, text_height 14 and a float ending at 90,
                        // y becomes 90.
                        left = x = 2;
                        y = (bottom_floating_image > 0 && bottom_floating_image > y + text_height) ? bottom_floating_image : y + text_height;
                        contentHeight = y;
                        text_height = g.getFont().getHeight();
                        img_height = 0;
                        bottom_floating_image = 0;
                    } else if (s.equals("</a>")) {
                        // Keeps the current font size but drops underlining, restores the
                        // paragraph colour, and ends the link range at the last item added.
                        // Requires the PageLink created by the matching <a>.
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
                        g.setColor(color);
                        link.lastItem = items.size() - 1;
                        links.addElement(link);
                        link = null;
                        href = null;
                        inLink = false;
                    } else if (s.equals("</tag>")) {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
                        g.setColor(color);
                        link.lastItem = items.size() - 1;
                        links.addElement(link);
                        link = null;
                        tagId = null;
                        linkType = 0;
                        inLink = false;
                        href = null;
                    } else if (afterHtmlTag) {
                        afterHtmlTag = false;
                    } else if (collectingText) {
                        // While inside <title> or <textarea>, the text line is stored instead of
                        // laid out; only the last such line is kept.
                        collectedText = s;
                    } else if (s.equals("<br>")) {
                        // A line break starts the next row at the float indent while the row still
                        // lies beside a floated image, and at the margin otherwise.
                        if (y + text_height < bottom_floating_image) {
                            left = floatIndent;
                            x = floatIndent;
                        } else {
                            left = x = 2;
                        }
                        y += text_height;
                        text_height = g.getFont().getHeight();
                        contentHeight = y;
                    } else if (s.startsWith("</")) {
                        // Appends the finished option; its text was set when the text line inside
                        // it was read.
                        if (s.equals("</option>")) {
                            select.options.addElement(option);
                            option = null;
                        } else if (s.equals("</select>")) {
                            // A select becomes a single item one row high, with its own one-item
                            // link range. It is registered with the open form before being added,
                            // so the recorded index matches the item.
                            inSelect = false;
                            select.finishOptions();
                            link = new PageLink(items.size(), items.size());
                            links.addElement(link);
                            if (currentForm != null) {
                                currentForm.addItemIndex(items.size());
                            }
                            items.addElement(createSelectItem(select, left, y, select.width, rowHeight));
                            select = null;
                            x = 2;
                            left = 2;
                            y += rowHeight;
                            contentHeight = y;
                            text_height = g.getFont().getHeight();
                            img_height = 0;
                            bottom_floating_image = 0;
                        }
                    } else if (s.startsWith("<")) {
                        // Attributes are matched by lowercase prefix, and each value is cut out by
                        // fixed offsets that skip the prefix and both quotes. For example, in
                        // name="q" substring(6, 7) gives q, so the values must be double-quoted.
                        Vector params = parseAttributes(s);
                        // Starts a text area. Its link and form entry point at items.size(), the
                        // index the item will take when </textarea> adds it; nothing can be added
                        // in between because the content line is only collected.
                        if (s.startsWith("<textarea")) {
                            textArea = new WrappedText();
                            collectingText = true;
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("name=")) {
                                    textArea.name = param.substring(6, param.length() - 1);
                                } else if (param.toLowerCase().startsWith("rows=")) {
                                    textArea.maxLines = Integer.parseInt(param.substring(6, param.length() - 1));
                                } else if (param.toLowerCase().startsWith("cols=")) {
                                    cols = Integer.parseInt(param.substring(6, param.length() - 1));
                                    // Only cols 5, 7 and 10 set a width: half, three quarters, or
                                    // nearly the full text width. Any other value leaves lineWidth
                                    // as WrappedText sets it.
                                    if (cols == 5) {
                                        textArea.lineWidth = textWidth / 2;
                                    } else if (cols == 7) {
                                        textArea.lineWidth = (textWidth / 4) * 3;
                                    } else if (cols == 10) {
                                        textArea.lineWidth = textWidth - 4;
                                    }
                                } else if (param.toLowerCase().startsWith("alt=")) {
                                    textArea.title = param.substring(5, param.length() - 1);
                                }
                            }
                            if (currentForm != null) {
                                currentForm.addItemIndex(items.size());
                            }
                            link = new PageLink(items.size(), items.size());
                            links.addElement(link);
                            continue;
                        }
                        // The body tag resets the paragraph colour and can set a background colour
                        // or queue a background image with item index -1, which setImageData
                        // stores in backgroundImage.
                        if (s.startsWith("<body")) {
                            afterHtmlTag = false;
                            color = 0;
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("bgcolor=")) {
                                    // Offset 9 skips bgcolor=" and the final character is the
                                    // closing quote; Utils.parseColor converts what remains.
                                    backgroundColor = Utils.parseColor(param.substring(9, param.length() - 1));
                                } else if (param.toLowerCase().startsWith("background=")) {
                                    // entry 1: image URL, entry 2: index of the target item (-1 for the background)
                                    PagePacket pp = new PagePacket((short) 999);
                                    pp.addEntry(new Variant((short) 1, param.substring(12, param.length() - 1)));
                                    pp.addEntry(new Variant((short) 2, -1));
                                    imageSpecs.addElement(pp);

                                    // Counts the queued image; after layout the count is replaced
                                    // by imageSpecs.size() anyway.
                                    MainCanvas.totalImages++;
                                } else if (param.toLowerCase().equals("stretched")) {
                                    stretchBackground = true;
                                }
                            }
                            continue;
                        }
                        // Any tag starting with <p sets the text colour from a style="color:..."
                        // attribute, or back to 0 without one, until a closing style tag resets
                        // it.
                        if (s.startsWith("<p")) {
                            color = 0;
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("style=\"color:")) {
                                    color = Utils.parseColor(param.substring(13, param.length() - 1));
                                }
                            }
                            g.setColor(color);
                            continue;
                        }
                        // Starts an anchor: blue underlined text at the current size. The PageLink
                        // begins at the next item index and is added to links only at </a>, which
                        // also sets its end.
                        if (s.startsWith("<a")) {
                            inLink = true;
                            g.setColor(0, 0, 255);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("href=")) {
                                    href = Utils.resolveUrl(param.substring(6, param.length() - 1), HtmlPage.baseUrl);
                                }
                            }
                            link = new PageLink(items.size(), items.size());
                            link.url = href;
                            continue;
                        }
                        // A <tag> link carries an id, a numeric type and an href. activateSelected
                        // returns the id or the href depending on that type; the href is not
                        // resolved against baseUrl.
                        if (s.startsWith("<tag")) {
                            inLink = true;
                            g.setColor(0, 0, 255);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("id=")) {
                                    tagId = param.substring(4, param.length() - 1);
                                } else if (param.toLowerCase().startsWith("type=")) {
                                    linkType = Integer.parseInt(param.substring(6, param.length() - 1));
                                } else if (param.toLowerCase().startsWith("href=")) {
                                    href = param.substring(6, param.length() - 1);
                                }
                            }
                            link = new PageLink(items.size(), items.size());
                            link.type = linkType;
                            link.id = tagId;
                            link.url = href;
                            continue;
                        }
                        // Reads the image size, spacing and float style, queues a fetch for the
                        // item about to be added, and places a box whose image is filled in later
                        // by setImageData.
                        if (s.startsWith("<img")) {
                            String src = "";
                            int floatAlign = ALIGN_LEFT;
                            boolean float_found = false;
                            int hspace = 0;
                            int vspace = 0;
                            text_height = 0;
                            img_width = img_height = 0;
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("src=")) {
                                    src = param.substring(5, param.length() - 1);
                                } else if (!center && param.toLowerCase().startsWith("style=\"float:")) {
                                    float_found = true;
                                    if (param.toLowerCase().indexOf("right") != -1) {
                                        floatAlign = ALIGN_RIGHT;
                                    }
                                } else if (param.toLowerCase().startsWith("hspace=")) {
                                    hspace = Integer.parseInt(param.substring(8, param.length() - 1));
                                } else if (param.toLowerCase().startsWith("vspace=")) {
                                    vspace = Integer.parseInt(param.substring(8, param.length() - 1));
                                } else if (param.toLowerCase().startsWith("width=")) {
                                    // A percentage is taken of the text width: with textWidth 163,
                                    // width="50%" gives 163 * 50 / 100 = 81. A height percentage
                                    // is taken of viewHeight in the same way.
                                    img_width = param.endsWith("%\"") ? textWidth * Integer.parseInt(param.substring(7, param.length() - 2)) / 100 : Integer.parseInt(param.substring(7, param.length() - 1));
                                } else if (param.toLowerCase().startsWith("height=")) {
                                    img_height = param.endsWith("%\"") ? viewHeight * Integer.parseInt(param.substring(8, param.length() - 2)) / 100 : Integer.parseInt(param.substring(8, param.length() - 1));
                                }
                            }
                            // Records the widest image, including both horizontal spaces, which
                            // later decides whether horizontal scrolling is possible.
                            if (img_width > maxImageWidth) {
                                maxImageWidth = img_width + (2 * hspace);
                            }

                            // The spec stores items.size(), the index the image item receives on
                            // the next line.
                            PagePacket pp = new PagePacket((short) 999);
                            pp.addEntry(new Variant((short) 1, src));
                            pp.addEntry(new Variant((short) 2, items.size()));
                            imageSpecs.addElement(pp);

                            // An image wider than the text area, or wider than half of it, or
                            // centred, takes a row of its own and moves y below it. Smaller images
                            // either float, letting text flow beside them, or are stacked the same
                            // way.
                            if (img_width > textWidth) {
                                items.addElement(createImageItem(null, hspace, (y + vspace), ALIGN_LEFT, img_width, img_height));
                                y += (img_height + (2 * vspace));
                            } else if (img_width > textWidth / 2 || center) {
                                items.addElement(createImageItem(null, hspace, (y + vspace), (center ? ALIGN_CENTER : floatAlign), img_width, img_height));
                                y += (img_height + (2 * vspace));
                            } else {
                                items.addElement(createImageItem(null, hspace, y + vspace, (center ? ALIGN_CENTER : floatAlign), img_width, img_height));
                                if (float_found) {
                                    // A floated image leaves y unchanged. Rows continue at
                                    // floatIndent until y passes bottom_floating_image; for
                                    // example, a 40-pixel image with hspace 2 indents text by 44.
                                    bottom_floating_image = (y + img_height + (2 * vspace));
                                    floatIndent = img_width + (2 * hspace);
                                    left = floatIndent;
                                    x = floatIndent;
                                } else {
                                    y += (img_height + (2 * vspace));
                                }
                            }

                            MainCanvas.totalImages++;
                            continue;
                        }
                        // Opens a form with a lowercased method, default get, and the action
                        // resolved against baseUrl. Controls read until </form> are registered
                        // with it.
                        if (s.startsWith("<form")) {
                            String method = "get";
                            String action = "";
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("method=")) {
                                    method = param.substring(8, param.length() - 1).toLowerCase();
                                } else if (param.toLowerCase().startsWith("action=")) {
                                    action = Utils.resolveUrl(param.substring(8, param.length() - 1), HtmlPage.baseUrl);
                                }
                            }
                            currentForm = new HttpRequest(method, action);
                            continue;
                        }
                        // Reads input attributes; a missing type counts as text and a missing size
                        // as 5.
                        if (s.startsWith("<input")) {
                            String type = "";
                            String name = "";
                            String value = "";
                            int size = 5;
                            boolean checked = false;
                            String alt = "";
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("type=")) {
                                    type = param.substring(6, param.length() - 1);
                                } else if (param.toLowerCase().startsWith("name=")) {
                                    name = param.substring(6, param.length() - 1);
                                } else if (param.toLowerCase().startsWith("value=")) {
                                    value = param.substring(7, param.length() - 1);
                                } else if (param.toLowerCase().equals("checked")) {
                                    checked = true;
                                } else if (param.toLowerCase().startsWith("alt=")) {
                                    alt = param.substring(5, param.length() - 1);
                                } else if (param.toLowerCase().startsWith("size=")) {
                                    size = Integer.parseInt(param.substring(6, param.length() - 1));
                                }
                            }
                            if (type.length() == 0) {
                                type = "text";
                            }
                            boolean password = false;
                            // Hidden fields go straight into the open form as name/value pairs and
                            // take no space. Outside a form they fall through to the branches
                            // below and are dropped.
                            if (type.equals("hidden") && currentForm != null) {
                                currentForm.addField(new NameValue(name, value));
                                continue;
                            } else if (type.equals("text") || type.equals("password")) {
                                if (type.equals("password")) {
                                    password = true;
                                }
                                // Field width from size: 5 gives half the text width, 7 three
                                // quarters, and anything else nearly the full width. The same
                                // mapping is used for select.
                                if (size == 5) {
                                    j = textWidth / 2;
                                } else if (size == 7) {
                                    j = (textWidth / 4) * 3;
                                } else {
                                    j = textWidth - 4;
                                }
                                // The link and form entries are created before the item is added,
                                // so both record the index the field is about to take.
                                link = new PageLink(items.size(), items.size());
                                links.addElement(link);
                                if (currentForm != null) {
                                    currentForm.addItemIndex(items.size());
                                }
                                items.addElement(createTextFieldItem(name, value, alt, password, left, y, j, rowHeight));
                            } else if (type.equals("submit") || type.equals("reset")) {
                                link = new PageLink(items.size(), items.size());
                                links.addElement(link);
                                if (currentForm != null) {
                                    currentForm.addItemIndex(items.size());
                                }
                                // A button is as wide as its caption in the current font, and it
                                // remembers forms.size() so that activation can find its form once
                                // </form> has stored it.
                                items.addElement(createButtonItem(name, value, left, y, g.getFont().stringWidth(value), rowHeight, forms.size()));
                            } else {
                                // A checkbox is a 12-pixel box at the current row. Text that
                                // follows starts at 18 pixels on the same row, and the row is at
                                // least 12 pixels high.
                                if (type.equals("checkbox")) {
                                    link = new PageLink(items.size(), items.size());
                                    links.addElement(link);
                                    if (currentForm != null) {
                                        currentForm.addItemIndex(items.size());
                                    }
                                    items.addElement(createCheckboxItem(name, checked, left + 2, y, 12, rowHeight));
                                    floatIndent = 18;
                                    left = floatIndent;
                                    x = floatIndent;
                                    text_height = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
                                }
                                // Checkboxes keep the row open for their label, and unknown input
                                // types are skipped without taking space.
                                continue;
                            }
                            // Text fields and buttons each fill a row: the pen returns to the
                            // margin one rowHeight lower.
                            left = 2;
                            x = 2;
                            y += rowHeight;
                            contentHeight = y;
                            text_height = g.getFont().getHeight();
                            continue;
                        }
                        // Starts collecting a select box. Its width comes from size like a text
                        // field, and option text lines are routed to the option instead of the
                        // page until </select>.
                        if (s.startsWith("<select")) {
                            inSelect = true;
                            n = 5;
                            String name = "";
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("name=")) {
                                    name = param.substring(6, param.length() - 1);
                                } else if (param.toLowerCase().startsWith("size=")) {
                                    n = Integer.parseInt(param.substring(6, param.length() - 1));
                                }
                            }
                            if (n == 5) {
                                j = textWidth / 2;
                            } else if (n == 7) {
                                j = (textWidth / 4) * 3;
                            } else {
                                j = textWidth - 4;
                            }
                            select = new SelectItem(name, left, y, 0, j, null);
                            select.options = new Vector();
                            continue;
                        }
                        if (s.startsWith("<option")) {
                            String value = "";
                            for (j = 0; j < params.size(); j++) {
                                String param = (String) params.elementAt(j);
                                if (param.toLowerCase().startsWith("value=")) {
                                    value = param.substring(7, param.length() - 1);
                                } else if (param.toLowerCase().equals("selected")) {
                                    // Marks the option about to be appended, since its index
                                    // equals the current option count; a later selected option
                                    // overrides an earlier one.
                                    select.selectedOption = select.options.size();
                                }
                            }
                            // The option starts with only its value; the text line inside it fills
                            // the key in the last else branch.
                            option = new StringPair(null, value);
                            continue;
                        }
                    } else if (!inSelect) {
                        // Entities are decoded only in text that contains '&'. Named ones become
                        // plain characters and numeric ones become '*'.
                        if (s.indexOf('&') >= 0) {
                            // numeric character references are shown as '*'
                            while ((j = s.indexOf("&#")) != -1) {
                                k = j;
                                m = s.length();
                                for (n = j; n < m; n++) {
                                    if (s.charAt(n) == ';') {
                                        k = n;
                                        break;
                                    }
                                }
                                // Stops when an &# has no ';' after it, leaving the rest of the
                                // text unchanged.
                                if (k == j) {
                                    break;
                                }
                                // Replaces the whole reference, semicolons included, with one '*':
                                // A&#123;B becomes A*B.
                                s = s.substring(0, j) + "*" + s.substring(k + 1);
                            }
                            s = Utils.replace(s, "&copy;", "(c)");
                            s = Utils.replace(s, "&amp;", "&");
                            s = Utils.replace(s, "&lt;", "<");
                            s = Utils.replace(s, "&gt;", ">");
                            s = Utils.replace(s, "&nbsp;", " ");
                        }
                        // Splits the text run at single spaces: "hello big world" gives hello, big
                        // and world, and the last word is taken after the loop.
                        Vector words = new Vector();

                        int lastIdx = 0;
                        while (true) {
                            j = s.indexOf(" ", lastIdx);
                            if (j > 0) {
                                words.addElement(s.substring(lastIdx, j));
                            } else if (j == 0) {
                                words.addElement(" ");
                            } else {
                                break;
                            }
                            lastIdx = j + 1;
                        }

                        if (j == -1 && lastIdx >= 0) {
                            words.addElement(s.substring(lastIdx, s.length()));
                        }

                        // The row height grows to the tallest font used on the row, so mixing
                        // <big> and normal text moves the next row below the big text.
                        text_height = text_height > g.getFont().getHeight() ? text_height : g.getFont().getHeight();
                        // Adds each word to the pending text while it fits in the rest of the row
                        // (textWidth - x). A word wider than a whole row is split. Otherwise the
                        // pending text is flushed as an item and the word starts the next row.
                        for (j = 0; j < words.size(); j++) {
                            int wordWidth = g.getFont().stringWidth(words.elementAt(j).toString());
                            // A word after others costs its width plus one space width, and x
                            // advances by the same amount.
                            if (text.length() > 0 && (wordWidth + g.getFont().stringWidth(" ")) <= textWidth - x) {
                                text += " " + words.elementAt(j);
                                x += (wordWidth + g.getFont().stringWidth(" "));
                            } else if (text.length() == 0 && g.getFont().stringWidth(words.elementAt(j).toString()) <= textWidth - x) {
                                text = words.elementAt(j).toString();
                                x += wordWidth;
                            } else if ((g.getFont().stringWidth(words.elementAt(j).toString())) > textWidth - floatIndent) {
                                // the word is wider than a line: split it over several lines
                                String word = words.elementAt(j).toString();
                                // Each pass finds in k how many characters of the word still fit
                                // on the row after the pending text, flushes them as one item, and
                                // carries the rest to the next row, until what is left fits.
                                do {
                                    for (k = 0; word.length() >= k + 1; k++) {
                                        // These checks measure with defaultFont, not with the
                                        // current Graphics font used elsewhere on the row.
                                        if (text.length() > 0 && (defaultFont.stringWidth(text + " " + word.substring(0, k + 1))) <= textWidth - floatIndent) {
                                            continue;
                                        }
                                        if (text.length() == 0 && (defaultFont.stringWidth(word.substring(0, k + 1))) <= textWidth - floatIndent) {
                                            continue;
                                        }
                                        break;
                                    }

                                    if (text.length() > 0) {
                                        items.addElement(createTextItem(text + " " + word.substring(0, k), g, left, y, ALIGN_LEFT, g.getFont().getSize(), (inLink ? 7 : 1)));
                                    } else {
                                        items.addElement(createTextItem(word.substring(0, k), g, left, y, ALIGN_LEFT, g.getFont().getSize(), (inLink ? 7 : 1)));
                                    }

                                    // After a piece is flushed, the row advances and the
                                    // remainder's width becomes the pen position at the left edge
                                    // or the float indent.
                                    text = "";
                                    word = word.substring(k, word.length());
                                    y += text_height;
                                    text_height = g.getFont().getHeight();
                                    if (y < bottom_floating_image) {
                                        left = floatIndent;
                                        x = g.getFont().stringWidth(word) + floatIndent;
                                    } else {
                                        left = 2;
                                        x = g.getFont().stringWidth(word) + 2;
                                        floatIndent = 0;
                                        img_height = 0;
                                    }
                                } while (defaultFont.stringWidth(word) > textWidth - floatIndent);

                                text = word;
                            } else {

                                // The word does not fit, so the pending text is flushed as one
                                // item at left and, inside a link, extends the link's range to it.
                                // The first word of a run has nothing pending to flush.
                                if (j != 0) {
                                    items.addElement(createTextItem(text, g, left, y, ALIGN_LEFT, g.getFont().getSize(), (inLink ? 7 : 1)));
                                    if (href != null) {
                                        link.lastItem = items.size() - 1;
                                    }
                                }
                                // When centring, the text items on the finished row are shifted by
                                // half the unused width before the pen moves to the next row.
                                k = items.size() - 1;
                                while ((center && k >= 0) && (((HtmlItem) items.elementAt(k)).type == 1 || ((HtmlItem) items.elementAt(k)).type == 7) && ((HtmlItem) items.elementAt(k)).top == y) {
                                    ((HtmlItem) items.elementAt(k)).align = ALIGN_CENTER;
                                    ((HtmlItem) items.elementAt(k)).left += (textWidth - x) / 2;
                                    k--;
                                }
                                text = words.elementAt(j).toString();

                                // Rows below a floated image return to the margin and clear the
                                // float indent.
                                y += text_height;
                                text_height = g.getFont().getHeight();
                                if (y < bottom_floating_image) {
                                    left = floatIndent;
                                    x = wordWidth + floatIndent;
                                } else {
                                    left = 2;
                                    x = wordWidth + 2;
                                    floatIndent = 0;
                                    img_height = 0;
                                }
                            }
                            // At the end of the run, the remaining text becomes an item. left is
                            // set to x plus one space, so the next run (for example after </b>)
                            // continues on the same row.
                            if (text != null && text.length() > 0 && j == (words.size() - 1)) {
                                items.addElement(createTextItem(text, g, left, y, ALIGN_LEFT, g.getFont().getSize(), (inLink ? 7 : 1)));
                                x += g.getFont().stringWidth(" ");
                                left = x;
                                text = "";
                                if (href != null) {
                                    link.lastItem = items.size() - 1;
                                }
                            }
                        }
                    } else {
                        // Inside a select, text lines become the visible text of the current
                        // option.
                        option.key = s;
                    }
                }
                // When images are wider than the text area, one more line at the bottom is kept
                // free, where the horizontal arrows are drawn.
                if (maxImageWidth > textWidth) {
                    visibleBottom = canvasHeight - (this.lineHeight * 3);
                } else {
                    visibleBottom = canvasHeight - (this.lineHeight * 2);
                }
                // The first link is selected by default; without links selectedIndex stays -1.
                if (links.size() > 0) {
                    selectedIndex = 0;
                }
                // loadedImages works as a 1-based cursor into imageSpecs: 1 means the first spec
                // is being fetched.
                if (imageSpecs.size() > 0) {
                    MainCanvas.totalImages = imageSpecs.size();
                    MainCanvas.loadedImages = 1;
                }
                if (imageSpecs.size() > 0) {
                    // Only the first image is requested here; setImageData requests each following
                    // one after the previous answer.
                    connection.requestImage(((PagePacket) imageSpecs.elementAt(MainCanvas.loadedImages - 1)).getEntryString((short) 1), ((PagePacket) imageSpecs.elementAt(MainCanvas.loadedImages - 1)).getEntryInt((short) 2).intValue());
                }
            }
        }
    }

    /**
     * The box spans the text's width and height in the current Graphics font, so the font must be
     * set before the call. Type 1 or 7 decides whether paintPage treats it as link text.
     */
    public HtmlItem createTextItem(String text, Graphics g, int left, int top, int align, int fontSize, int type) {
        HtmlItem item = new HtmlItem();
        item.type = type;
        item.align = align;
        item.text = new LinkText(g, text);
        item.left = left;
        item.top = top;
        item.right = left + g.getFont().stringWidth(text);
        item.bottom = top + g.getFont().getHeight();
        return item;
    }

    /**
     * A centred image ignores the given left and is centred over the text width: with textWidth
     * 163 and width 100, left is 81 - 50 = 31. The image may be null until it is loaded.
     */
    public HtmlItem createImageItem(Image image, int left, int top, int align, int width, int height) {
        HtmlItem item = new HtmlItem();
        item.type = 5;
        item.align = align;
        if (align == ALIGN_CENTER) {
            item.left = (textWidth / 2) - (width / 2);
        } else {
            item.left = left;
        }
        item.top = top;
        item.right = item.left + width;
        item.bottom = top + height;
        item.image = image;
        return item;
    }

    /**
     * Text input box of the given size; the label is shown by the text input screen when the field
     * is activated.
     */
    public HtmlItem createTextFieldItem(String name, String value, String label, boolean password, int left, int top, int width, int height) {
        HtmlItem item = new HtmlItem();
        item.input = new InputField(name, value, label, password);
        item.type = 4;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        return item;
    }

    /**
     * Wraps a finished SelectItem as a one-row box; MainCanvas.dropDownOpen later shows its
     * options over the page.
     */
    public HtmlItem createSelectItem(SelectItem select, int left, int top, int width, int height) {
        HtmlItem item = new HtmlItem();
        item.field = select;
        item.type = 6;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        return item;
    }

    /**
     * Button box; formIndex must index forms by the time the button is activated.
     */
    public HtmlItem createButtonItem(String name, String caption, int left, int top, int width, int height, int formIndex) {
        HtmlItem item = new HtmlItem();
        item.button = new GradientButton(name, caption);
        item.type = 2;
        item.formIndex = formIndex;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        return item;
    }

    /**
     * Text area box whose height the caller sets from its row count.
     */
    public HtmlItem createTextAreaItem(int left, int top, int width, int height, WrappedText textArea) {
        HtmlItem item = new HtmlItem();
        item.textArea = textArea;
        item.type = 8;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        return item;
    }

    /**
     * Checkbox box; activation toggles its checked flag in place.
     */
    public HtmlItem createCheckboxItem(String name, boolean checked, int left, int top, int width, int height) {
        HtmlItem item = new HtmlItem();
        item.checkbox = new CheckBox(name, checked);
        item.type = 3;
        item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        return item;
    }

    /**
     * Receives one fetched image and continues the fetch chain. The image goes into the item at
     * itemIndex, or into the background for -1. The cursor then moves past it and skips specs
     * whose URL already has an image, until it must request another. A null or undecodable result
     * still advances the cursor, so one failure does not stop later images.
     */
    public void setImageData(byte[] raw, int itemIndex, int format) {
        // Ignores answers that arrive when the page queued no images.
        if (imageSpecs.size() <= 0) {
            return;
        }
        synchronized (this) {
            Image image = null;
            if (raw != null) {
                try {
                    // Format 1 is decoded frame by frame by decodeImage; any other format is
                    // handed to Image.createImage.
                    if (format == 1) {
                        image = decodeImage(raw);
                    } else {
                        image = Image.createImage(raw, 0, raw.length);
                    }
                } catch (Exception e) {
                    // bytes that are no image leave the placeholder
                }
                if (itemIndex != -1) {
                    ((HtmlItem) items.elementAt(itemIndex)).image = image;
                } else {
                    backgroundImage = image;
                }
            }
            // Moves the 1-based cursor to the next spec; once it passes totalImages, the chain
            // ends.
            MainCanvas.loadedImages++;
            Image cachedImage = null;
            while (MainCanvas.loadedImages <= MainCanvas.totalImages) {
                String url = ((PagePacket) imageSpecs.elementAt(MainCanvas.loadedImages - 1)).getEntryString((short) 1);

                itemIndex = ((PagePacket) imageSpecs.elementAt(MainCanvas.loadedImages - 1)).getEntryInt((short) 2);

                // reuse an image already loaded for the same URL
                int i = 0;
                // Searches specs from the first up to and including the current one for the same
                // URL. The current spec always matches itself, so a URL seen only once yields the
                // image still missing from its own item, which leads to a fresh request.
                while (i <= MainCanvas.loadedImages - 1) {
                    if (!((PagePacket) imageSpecs.elementAt(i)).getEntryString((short) 1).equals(url)) {
                        i++;
                        continue;
                    }

                    int cachedIndex = ((PagePacket) imageSpecs.elementAt(i)).getEntryInt((short) 2);
                    if (cachedIndex != -1) {
                        cachedImage = ((HtmlItem) items.elementAt(cachedIndex)).image;
                    } else {
                        cachedImage = backgroundImage;
                    }

                    break;
                }

                // Nothing to reuse: request this spec and wait for its answer, which calls this
                // method again.
                if (cachedImage == null) {
                    connection.requestImage(((PagePacket) imageSpecs.elementAt(MainCanvas.loadedImages - 1)).getEntryString((short) 1), ((PagePacket) imageSpecs.elementAt(MainCanvas.loadedImages - 1)).getEntryInt((short) 2).intValue());

                    break;
                }


                ((HtmlItem) items.elementAt(itemIndex)).image = cachedImage;
                MainCanvas.loadedImages++;
            }
        }
    }

    /**
     * Decodes every frame the decoder has enough data for and stops at the first frame that
     * throws. It returns the last decoded frame, or, when frameCollector gathered more than one
     * image, the collector's current image.
     */
    public static Image decodeImage(byte[] raw) {
        Image im = null;
        GifDecoder gif = new GifDecoder(raw);

        while (gif.hasEnoughData()) {
            try {
                im = gif.getCurrentFrame();
                // Null frames are not collected; with frameCollector null, only the last frame is
                // kept.
                if (frameCollector != null && im != null) {
                    frameCollector.addImage(im);
                }
            } catch (Exception e) {
                break;
            }
            gif.incrementFrame();
        }
        // The decoder is released once decoding stops, whether it stopped for lack of data or
        // because of an exception.
        gif.release();

        if (frameCollector != null && frameCollector.getImageCount() > 1) {
            im = frameCollector.getCurrentImage();
        }

        return im;
    }

    /**
     * Draws background, items, loading icon, title bar, status line, open drop-down and scroll
     * arrows, in that order. It returns whether any item of the selected link lies at or above
     * visibleBottom.
     */
    public boolean paintPage(Graphics g) {
        int firstItem = -1;
        int lastItem = -1;
        HtmlItem item;
        int i;
        boolean selected_link_visible = false;

        // Clears the whole canvas in the page colour so that nothing from the last frame stays.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        if (backgroundImage != null) {
            // A stretched background is scaled to the full screen on each paint; otherwise it is
            // centred on the text area.
            if (stretchBackground) {
                g.drawImage(Utils.scaleImage(backgroundImage, canvasWidth, canvasHeight), 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(backgroundImage, (textWidth / 2), (canvasHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // The selected link's item range decides which items are drawn highlighted.
        if (selectedIndex != -1) {
            firstItem = ((PageLink) links.elementAt(selectedIndex)).firstItem;
            lastItem = ((PageLink) links.elementAt(selectedIndex)).lastItem;
        }

        // Items are visited in layout order, and the loop stops at the first one whose top lies
        // below visibleBottom. Nothing after such an item is drawn, even if it sits higher.
        for (i = 0; i <= items.size() - 1; i++) {
            item = (HtmlItem) items.elementAt(i);
            if (item.top > visibleBottom) {
                break;
            }
            // The selected flag is counted before the scrollY check, so selected items above the
            // view also count toward the return value.
            boolean selected = selectedIndex != -1 && i >= firstItem && i <= lastItem;

            selected_link_visible = selected_link_visible || selected;
            if (item.bottom >= scrollY) {
                if (item.type == 1 || item.type == 7) {
                    // Page coordinates become screen coordinates by subtracting the scroll offsets
                    // and adding lineHeight for the title bar.
                    item.text.drawLink(g, item.left - scrollX, item.top - scrollY + this.lineHeight, selected);
                } else if (item.type == 5) {
                    if (item.image != null) {
                        g.drawImage(item.image, item.left - scrollX, item.top - scrollY + this.lineHeight, Graphics.TOP | Graphics.LEFT);
                        if (selected) {
                            g.setColor(251, 202, 106);
                            // A selected image gets a frame, and the status line shows "Go!" until
                            // pageDown or pageUp clears it.
                            g.drawRect(item.left - scrollX, item.top - scrollY + this.lineHeight + 1, item.right - item.left, item.bottom - item.top - 2);

                            statusText = "Go!";
                        }
                    } else {
                        // An image not yet loaded shows a 12-by-12 icon from getEmoticonPixels at
                        // the centre of its box, drawn from a different index while loading is on.
                        g.drawRGB((loading ? MainCanvas.getEmoticonPixels(33) : MainCanvas.getEmoticonPixels(37)), 0, 12, item.left + (item.right - item.left) / 2 - scrollX, item.top + (item.bottom - item.top) / 2 - scrollY + this.lineHeight, 12, 12, true);
                    }
                } else if (item.type == 4) {
                    item.input.drawInputField(g, item.left - scrollX, item.top - scrollY + this.lineHeight, item.right - scrollX, item.bottom - scrollY + this.lineHeight, selected);
                } else if (item.type == 2) {
                    item.button.drawButton(g, item.left - scrollX, item.top - scrollY + this.lineHeight, item.right - scrollX, item.bottom - scrollY + this.lineHeight, selected);
                } else if (item.type == 6) {
                    item.field.drawField(g, item.left - scrollX, item.top - scrollY + this.lineHeight, item.right - scrollX, item.bottom - scrollY + this.lineHeight, selected);
                } else if (item.type == 8) {
                    item.textArea.drawWrappedText(g, item.left - scrollX, item.top - scrollY + this.lineHeight, item.right - scrollX, item.bottom - scrollY + this.lineHeight, selected);
                } else if (item.type == 3) {
                    item.checkbox.drawCheckbox(g, item.left - scrollX, item.top - scrollY + this.lineHeight, selected);
                }
            }
        }

        if (loading) {
            // Loading icon at the bottom right of the text area, where run asks for repaints.
            g.drawRGB((MainCanvas.getEmoticonPixels(animFrame)), 0, 12, textWidth, MainCanvas.screenHeight - (2 * this.lineHeight), 12, 12, true);
        }

        Utils.drawTitleBar(g, title, this.lineHeight, true);
        if (statusText != null) {
            g.drawString(MainCanvas.truncateText(statusText, canvasWidth - this.lineHeight, g), 2, canvasHeight - this.lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        // The options list of the selected select item is drawn last but one, above the page
        // items; this requires a valid selectedIndex.
        if (MainCanvas.dropDownOpen) {
            ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex)).firstItem)).field.drawOptions(g);
        }

        // Arrows show which directions still have content: up when scrollY is above 0, down while
        // the page continues below visibleBottom.
        if (scrollY > 0) {
            MainCanvas.drawArrowUp(g, canvasWidth - (this.lineHeight / 2), this.lineHeight + 4);
        }
        if (visibleBottom < contentHeight) {
            MainCanvas.drawArrowDown(g, canvasWidth - (this.lineHeight / 2), canvasHeight - (2 * this.lineHeight));
        }
        if (scrollX > 0) {
            MainCanvas.drawArrowLeft(g, 2, canvasHeight - (2 * this.lineHeight) + 6);
        }
        // The right arrow shows only while wide images extend past the right edge of the view.
        if (maxImageWidth > textWidth) {
            if (maxImageWidth - scrollX - textWidth > 0) {
                MainCanvas.drawArrowRight(g, canvasWidth - this.lineHeight, canvasHeight - (2 * this.lineHeight) + 6);
            }
        }
        return selected_link_visible;
    }

    /**
     * Acts on the selected target and returns a string bundle when the caller must follow a link
     * or send a form; otherwise it changes local state and returns null. Requires selectedIndex to
     * be a valid index into links.
     */
    public String[] activateSelected() {
        synchronized (this) {
            HtmlItem item = (HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex)).firstItem);
            if (item.type == 7 || item.type == 5) {
                String[] responseBundle = new String[3];
                int linkType = ((PageLink) links.elementAt(selectedIndex)).type;
                // For a link or image, element 0 is the link type as text. Types 0 and 4 add the
                // URL, type 2 adds the id, and other types add nothing more.
                if (linkType == 0 || linkType == 4) {
                    responseBundle[0] = linkType + "";
                    responseBundle[1] = ((PageLink) links.elementAt(selectedIndex)).url;
                } else if (linkType == 2) {
                    responseBundle[0] = "2";
                    responseBundle[1] = ((PageLink) links.elementAt(selectedIndex)).id;
                } else {
                    responseBundle[0] = "" + ((PageLink) links.elementAt(selectedIndex)).type;
                }
                return responseBundle;
            } else if (item.type == 2) {
                // A button returns whatever the HttpRequest of its form builds; formIndex was
                // fixed during layout.
                return ((HttpRequest) forms.elementAt(item.formIndex)).buildRequest();
            } else if (item.type == 6) {
                // A select opens its drop-down; the page methods then move within the options
                // until it is closed.
                MainCanvas.dropDownOpen = true;
            } else if (item.type == 3) {
                item.checkbox.checked = !item.checkbox.checked;
            } else if (item.type == 4) {
                // Text fields and text areas open the canvas text input with their label and
                // current text; the result comes back through setItemText.
                canvas.openTextInput(item.input.label, item.input.value, 320, 0, 47);
            } else if (item.type == 8) {
                canvas.openTextInput(item.textArea.title, item.textArea.text, 320, 0, 47);
            }
            return null;
        }
    }

    /**
     * Lets the SelectItem of the selected target act on its highlighted option; for other item
     * types nothing happens.
     */
    public void chooseOption() {
        synchronized (this) {
            HtmlItem item = (HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex)).firstItem);
            if (item.type == 6) {
                item.field.activate();
            }
        }
    }

    /**
     * Stores text returned from the text input in the selected field or text area; for other item
     * types it is ignored.
     */
    public void setItemText(String result) {
        synchronized (this) {
            HtmlItem item = (HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex)).firstItem);
            if (item.type == 4) {
                item.input.value = result;
            } else if (item.type == 8) {
                item.textArea.text = result;
            }
        }
    }

    /**
     * Moves the view up by one page and selects the first link that starts inside the new view.
     * While a drop-down is open it only repaints.
     */
    public void scrollUp() {
        synchronized (this) {
            if (MainCanvas.dropDownOpen) {
                canvas.repaint();
                return;
            }
            if (scrollY == 0) {
                return;
            }
            // With viewHeight 176 and scrollY 300, the view becomes 124..300; with scrollY 100, it
            // snaps to the top and ends at viewHeight or contentHeight, whichever is smaller.
            if (scrollY - viewHeight > 0) {
                visibleBottom = scrollY;
                scrollY = scrollY - viewHeight;
            } else {
                scrollY = 0;
                visibleBottom = contentHeight > viewHeight ? viewHeight : contentHeight;
            }
            // Steps past links whose next link starts at or above scrollY. The first link starting
            // below scrollY is chosen if it starts before visibleBottom, otherwise the one before
            // it. For example, with link tops 0, 100 and 300 and a view of 176..352, link 2 is
            // chosen.
            boolean set = false;
            int link = 0;
            int i = 0;
            while (i + 1 <= links.size() - 1) {
                link = i;
                int nextTop = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(i + 1)).firstItem)).top;
                if (nextTop <= scrollY) {
                    i++;
                    continue;
                }
                if (nextTop < visibleBottom) {
                    i++;
                    set = true;
                }
                break;
            }
            if (set) {
                selectedIndex = i;
            } else {
                selectedIndex = link;
            }
        }
        canvas.repaint();
    }

    /**
     * Moves the view down by one page and selects a link in the new view with the same scan as
     * scrollUp. When the view already ends at contentHeight, it does nothing.
     */
    public void scrollDown() {
        synchronized (this) {
            if (MainCanvas.dropDownOpen) {
                canvas.repaint();
                return;
            }
            if (visibleBottom == contentHeight) {
                return;
            }
            // A full page step is taken while it fits. Otherwise the view ends at contentHeight
            // and starts viewHeight above it, or at 0 for a page shorter than one view.
            if (visibleBottom + viewHeight <= contentHeight) {
                scrollY = visibleBottom;
                visibleBottom = visibleBottom + viewHeight;
            } else {
                visibleBottom = contentHeight;
                scrollY = contentHeight <= viewHeight ? 0 : contentHeight - viewHeight;
            }
            boolean set = false;
            int link = 0;
            int i = 0;
            while (i + 1 <= links.size() - 1) {
                link = i;
                int nextTop = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(i + 1)).firstItem)).top;
                if (nextTop <= scrollY) {
                    i++;
                    continue;
                }
                if (nextTop < visibleBottom) {
                    i++;
                    set = true;
                }
                break;
            }
            if (set) {
                selectedIndex = i;
            } else {
                selectedIndex = link;
            }
        }
        canvas.repaint();
    }

    /**
     * Moves the selection to the first link on a lower row while that row is above the threshold
     * line. Otherwise it scrolls the page by 20 pixels. While a drop-down is open, it moves the
     * option highlight instead.
     */
    public void pageDown() {
        int top;
        synchronized (this) {
            if (MainCanvas.dropDownOpen) {
                ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex)).firstItem)).field.moveDown();
                canvas.repaint();
                return;
            }
            // Links on the same row as the selected one are skipped, so down always moves to a new
            // row. For example, with scrollY 0 and threshold 105, a link at top 90 is selected
            // without scrolling.
            if (selectedIndex != -1 && selectedIndex < links.size() - 1) {
                boolean set = false;
                int i = 0;
                int n = selectedIndex;
                top = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(n)).firstItem)).top;
                // find the next link on a different row
                while (n + 1 <= links.size() - 1) {
                    i = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(n + 1)).firstItem)).top;
                    if (i != top) {
                        n++;
                        set = true;
                        break;
                    }
                    n++;
                }
                if (set) {
                    // A lower link beyond the threshold is selected without scrolling only when
                    // the page cannot scroll further; otherwise the page scrolls and the link is
                    // reached on a later press.
                    if (visibleBottom >= contentHeight || i < scrollDownThreshold + scrollY) {
                        selectedIndex = n;
                    }
                    if (i < scrollDownThreshold + scrollY) {
                        canvas.repaint();
                        return;
                    }
                }
            }
            // Scrolls by 20 pixels, or by what remains: with 12 pixels left, both scrollY and
            // visibleBottom move by 12 and the view ends at contentHeight.
            if (visibleBottom < contentHeight) {
                if (contentHeight - visibleBottom > 20) {
                    scrollY = scrollY + 20;
                    visibleBottom = visibleBottom + 20;
                } else {
                    scrollY = scrollY + (contentHeight - visibleBottom);
                    visibleBottom = contentHeight;
                }
            }
            // With nothing selected, the first link becomes selected once it starts above the
            // threshold line of the scrolled view.
            if (selectedIndex == -1 && links.size() > 0) {
                if (((HtmlItem) items.elementAt(((PageLink) links.elementAt(0)).firstItem)).top < scrollY + scrollDownThreshold) {
                    selectedIndex = 0;
                }
            }
            // Clears the status text that a selected image set during painting.
            statusText = null;
        }
        canvas.repaint();
    }

    /**
     * Mirrors pageDown upward: it selects the nearest link on a higher row while that row is below
     * the threshold line or the view is at the top, and otherwise scrolls 20 pixels up. It does
     * not repaint.
     */
    public void pageUp() {
        synchronized (this) {
            if (MainCanvas.dropDownOpen) {
                ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex)).firstItem)).field.moveUp();
                return;
            }
            boolean set = false;
            int i = 0;
            if (selectedIndex > 0) {
                int n = selectedIndex;
                int top = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(n)).firstItem)).top;
                // find the previous link on a different row
                while (n - 1 >= 0) {
                    i = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(n - 1)).firstItem)).top;
                    if (i != top) {
                        n--;
                        set = true;
                        break;
                    }
                    n--;
                }
                // The upper link is taken at once when it lies below scrollUpThreshold in the
                // view. At the top of the page it is taken without scrolling, because nothing
                // remains above.
                if (set && (scrollY == 0 || i > scrollUpThreshold + scrollY)) {
                    selectedIndex = n;
                    if (i > scrollUpThreshold + scrollY) {
                        return;
                    }
                }
            }
            if (scrollY == 0) {
                return;
            }
            // Scrolls 20 pixels up, or snaps to 0; visibleBottom moves by the same amount so that
            // the view height stays fixed.
            if (scrollY > 20) {
                scrollY = scrollY - 20;
                visibleBottom = visibleBottom - 20;
            } else {
                visibleBottom = visibleBottom - scrollY;
                scrollY = 0;
            }
            statusText = null;
        }
    }

    /**
     * Returns false, without scrolling, when the previous link lies on another row, so the caller
     * can handle the key itself. Otherwise it selects that link if its left edge is in view and
     * scrolls 20 pixels left, stopping at 0.
     */
    public boolean scrollLeft() {
        synchronized (this) {
            if (MainCanvas.dropDownOpen) {
                return true;
            }
            if (selectedIndex > 0) {
                int top = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex)).firstItem)).top;
                int previousTop = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex - 1)).firstItem)).top;
                if (previousTop != top) {
                    return false;
                }
                if (scrollX < ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex - 1)).firstItem)).left) {
                    selectedIndex--;
                }
            }
            if (scrollX > 0) {
                if (scrollX - 20 > 0) {
                    scrollX -= 20;
                } else {
                    scrollX = 0;
                }
            }
            return true;
        }
    }

    /**
     * Returns false when the next link lies on another row, or when wide images are already
     * scrolled fully right. Otherwise it may select the next link and scrolls right by up to 20
     * pixels.
     */
    public boolean scrollRight() {
        synchronized (this) {
            if (MainCanvas.dropDownOpen) {
                return true;
            }
            if (selectedIndex < links.size() - 1) {
                int top = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex)).firstItem)).top;
                int nextTop = ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex + 1)).firstItem)).top;
                if (nextTop != top) {
                    return false;
                }
                // The next link is selected only if its last item ends inside the visible width at
                // the current scrollX.
                if (scrollX + textWidth > ((HtmlItem) items.elementAt(((PageLink) links.elementAt(selectedIndex + 1)).lastItem)).right) {
                    selectedIndex++;
                }
            }
            // Scrolling is limited to maxImageWidth - textWidth. For example, with 240 and 163 and
            // scrollX 60, the step is the remaining 17; the next call finds 0 and returns false.
            if (maxImageWidth > textWidth) {
                int diff = maxImageWidth - scrollX - textWidth;
                if (20 < diff) {
                    scrollX += 20;
                } else {
                    if (diff == 0) {
                        return false;
                    }
                    scrollX += diff;
                }
            }
            return true;
        }
    }

    /**
     * Turns on the loading indicator and starts a new thread running run; the new thread becomes
     * the only one that run keeps looping.
     */
    public synchronized void startAnimation() {
        loading = true;
        animThread = new Thread(this);
        animThread.start();
    }

    /**
     * Clearing animThread makes the running thread leave its loop after its current sleep;
     * paintPage stops drawing the icon at once.
     */
    public synchronized void stopAnimation() {
        loading = false;
        animThread = null;
    }

    /**
     * Steps the icon frame once a second and repaints only the icon's area, for as long as this
     * thread is the one stored in animThread.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == animThread) {
                if (animFrame == 31) {
                    animFrame = 28;
                } else {
                    animFrame++;
                }
                canvas.repaint(textWidth, MainCanvas.screenHeight - (2 * this.lineHeight), textWidth + 12, MainCanvas.screenHeight - (2 * this.lineHeight) + 12);
                // An interruption or any other exception ends the animation silently.
                Thread.sleep(1000);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Repeats the static initializer so the static fields can be set up again after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ad");
        canvasWidth = MainCanvas.screenWidth;
        canvasHeight = MainCanvas.screenHeight;
        title = "";
        defaultFont = MainCanvas.measureGraphics.getFont();
    }


    /**
     * Clears every static field to null or 0. Before another page is used, staticClinitSuperClone
     * and the constructor must run again, because layoutPage locks on items and the navigation
     * methods index lines, links and forms.
     */
    public static void staticSuperCleaningRoutine() {
        items = null;
        currentForm = null;
        forms = null;
        canvasWidth = canvasHeight = maxImageWidth = textWidth = viewHeight = linesPerPage = 0;
        title = statusText = null;
        lines = links = null;
        defaultFont = null;
        scrollUpThreshold = scrollDownThreshold = selectedIndex = rowHeight = 0;
        frameCollector = null;
        baseUrl = null;
    }

}
