/*
 * Turns a fetched page's tokens (plain text and tags) into rows of placed pieces: text wrapped to
 * PageCache.contentWidth, each image on a row of its own, and a list of link targets that the
 * pieces point into by index. A row grows to fit its image once the image is in the cache, so row
 * heights, the page height, scroll limits and link positions are worked out again from the cache
 * on each use rather than stored. The selected link and scrollY move together through scrollDown,
 * scrollUp and the page steps, and scrollTo drops a selection that leaves the view. layout must
 * run first: paint draws nothing until it has set ready.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.Renderer;
import com.quavovia.Roshan.UiUtil;

import multime.MultiME;

/**
 * One page of the page browser: its tokens laid out into rows of wrapped text, links, images
 * and line breaks; the part in view painted; the selected link.
 */
public final class PageEntry {
    public String url;
    public String tag;
    public boolean ready;
    public boolean stopped;
    public boolean imagesDone;
    /**
     * Image URLs the page shows, each listed once; layout and restore add to it.
     */
    public Vector pendingImages = new Vector();
    public Vector tokens = new Vector();
    public long expires;
    public String title;
    public CacheEntry image;
    // the link FIRE opens (-1: none), and the top of the view, in pixels
    public int selected = -1;
    public int scrollY;

    private Renderer renderer;
    private PageCache cache;
    // rows of pieces {Integer x, String text, Integer link or null, String image url or null}
    private Vector rows = new Vector();
    /**
     * The hrefs of the page's links in document order; the link number in a piece is an index into
     * this.
     */
    private Vector links = new Vector();
    // while laying out: the row being filled and its width so far
    private Vector row;
    private int x;

    static {
        MultiME.classLoaded("PageEntry");
    }

    public PageEntry(Renderer renderer, PageCache cache, String url, String tag) {
        this.renderer = renderer;
        this.cache = cache;
        this.url = url;
        this.tag = tag;
    }

    /**
     * A token that starts with "<" after trimming is a tag, matched by its lowercase prefix, and
     * tags not named here are ignored; any other token is text. Text inside <title> replaces the
     * title instead of being laid out, so the last such token wins.
     */
    public void layout(Graphics measure) {
        Font font = measure.getFont();
        // New rows and links are built in locals and swapped in only at the end.
        Vector laid = new Vector();
        Vector hrefs = new Vector();
        row = new Vector();
        x = 0;
        Integer link = null;
        boolean inTitle = false;
        for (int i = 0; i < tokens.size(); i++) {
            String token = (String) tokens.elementAt(i);
            String t = token.trim().toLowerCase();
            if (!t.startsWith("<")) {
                if (inTitle)
                    title = token.trim();
                else
                    addText(laid, token, font, link);
            } else if (t.startsWith("<title")) {
                inTitle = true;
            } else if (t.startsWith("</title")) {
                inTitle = false;
            } else if (t.startsWith("<br")) {
                // Ends the row even when it is empty, so two <br> in a row leave a blank row.
                endRow(laid, true);
            } else if (t.startsWith("<p") || t.startsWith("</p")) {
                // Starts a fresh row only if the current one has pieces; after </p> the row is
                // then empty, so the second endRow always adds one blank row as a gap.
                endRow(laid, false);
                if (t.startsWith("</p"))
                    endRow(laid, true);
            } else if (t.startsWith("<a ")) {
                String href = attribute(token, "href");
                // An <a> without href leaves link as it was.
                if (href != null) {
                    // The link number is the href's index in hrefs.
                    link = new Integer(hrefs.size());
                    hrefs.addElement(href);
                }
            } else if (t.startsWith("</a")) {
                link = null;
            } else if (t.startsWith("<img")) {
                String src = attribute(token, "src");
                if (src != null) {
                    src = UiUtil.resolveImageUrl(src, null);
                    if (!pendingImages.contains(src))
                        pendingImages.addElement(src);
                    // The image gets a row to itself: the rows around it are closed before and
                    // after. Its piece carries the current link, so an image inside <a> can be
                    // selected.
                    endRow(laid, false);
                    row.addElement(new Object[] { new Integer(0), null, link, src });
                    endRow(laid, false);
                }
            }
        }
        // Keeps the last row only if it holds anything.
        endRow(laid, false);
        rows = laid;
        links = hrefs;
        ready = true;
    }

    private void endRow(Vector laid, boolean evenEmpty) {
        // With evenEmpty false, an empty row stays open to be filled, so blank rows come only from
        // <br> and </p>.
        if (evenEmpty || row.size() > 0) {
            laid.addElement(row);
            row = new Vector();
            x = 0;
        }
    }

    // Text goes on after what the row holds, then wraps into rows of the page's width.
    private void addText(Vector laid, String text, Font font, Integer link) {
        int width = PageCache.contentWidth;
        // First tries to finish the open row in the width left. The first wrapped part is kept
        // only if it fits and is either the whole text or ends in a space. For example, with width
        // 100 and x 70, a part "hello " 30 wide goes at x 70, and the rest, "world", moves to a
        // new row; otherwise nothing is added and all the text moves down.
        if (x > 0) {
            Vector first = UiUtil.wrapText(text, font, width - x, " ", 0);
            String part = first.size() > 0 ? (String) first.elementAt(0) : "";
            if (font.stringWidth(part) <= width - x && (part.length() == text.length() || part.endsWith(" "))) {
                row.addElement(new Object[] { new Integer(x), part, link, null });
                x += font.stringWidth(part);
                text = text.substring(part.length());
            }
            // Everything fitted, so the row stays open for more text.
            if (text.length() == 0)
                return;
            endRow(laid, false);
        }
        // Spaces are dropped at the start of a row.
        while (text.startsWith(" "))
            text = text.substring(1);
        Vector parts = UiUtil.wrapText(text, font, width, " ", 0);
        for (int i = 0; i < parts.size(); i++) {
            // Each wrapped line after the first starts a new row (x is 0 here). The last row stays
            // open so the next text can follow on it.
            if (i > 0)
                endRow(laid, false);
            String part = (String) parts.elementAt(i);
            row.addElement(new Object[] { new Integer(x), part, link, null });
            x += font.stringWidth(part);
        }
    }

    /**
     * Only the attribute part is lowercased, so name must be given in lower case. The first match
     * wins, and one pair of surrounding double quotes is removed.
     */
    private static String attribute(String tag, String name) {
        Vector parts = UiUtil.parseQuotedAttributes(tag);
        for (int i = 0; i < parts.size(); i++) {
            String part = (String) parts.elementAt(i);
            if (part.toLowerCase().startsWith(name + "=")) {
                String value = part.substring(name.length() + 1);
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                    value = value.substring(1, value.length() - 1);
                return value;
            }
        }
        return null;
    }

    // a row is as high as a line of text or its image, once the image has come
    private int rowHeight(Vector r) {
        // The height is the larger of the text row height and the image height plus 2. That space
        // covers the image drawn 1 px down and its selection frame. For example, with a row height
        // of 12 and a 30 px image, the row is 32 high.
        int h = PageCache.rowHeight;
        for (int i = 0; i < r.size(); i++) {
            String src = (String) ((Object[]) r.elementAt(i))[3];
            CacheEntry entry = src == null ? null : cache.getCached(src);
            if (entry != null && entry.image != null)
                h = Math.max(h, entry.image.getHeight() + 2);
        }
        return h;
    }

    /**
     * Sums every row, so each call looks up every image row in the cache again.
     */
    private int height() {
        int h = 0;
        for (int i = 0; i < rows.size(); i++)
            h += rowHeight((Vector) rows.elementAt(i));
        return h;
    }

    // the top and height of the first row of link k; null if there is no such link
    private int[] linkRow(int k) {
        int y = 0;
        for (int i = 0; i < rows.size(); i++) {
            Vector r = (Vector) rows.elementAt(i);
            for (int j = 0; j < r.size(); j++) {
                Integer link = (Integer) ((Object[]) r.elementAt(j))[2];
                if (link != null && link.intValue() == k)
                    return new int[] { y, rowHeight(r) };
            }
            y += rowHeight(r);
        }
        return null;
    }

    private int top(int k) {
        int[] at = linkRow(k);
        return at == null ? -1 : at[0];
    }

    /**
     * True only if that whole first row lies between scrollY and scrollY + contentHeight.
     */
    private boolean visible(int k) {
        int[] at = linkRow(k);
        return at != null && at[0] >= scrollY && at[0] + at[1] <= scrollY + PageCache.contentHeight;
    }

    private void scrollTo(int y) {
        // min is applied before max, so a page shorter than the view clamps to 0. For example,
        // height 300 and contentHeight 200 limit scrollY to 100, and a request for 150 gives 100.
        scrollY = Math.max(0, Math.min(y, height() - PageCache.contentHeight));
        if (selected >= 0 && !visible(selected))
            selected = -1;
    }

    public void paint(Graphics g) {
        if (!ready)
            return;
        // The content starts 2 px below the title bar; the clip keeps rows from drawing over it.
        int top = Renderer.titleBarHeight + 2;
        g.setClip(0, top, Renderer.screenWidth, PageCache.contentHeight);
        g.setFont(Renderer.font);
        Vector shown = rows;
        // y is the screen position of row 0. The loop stops at the first row that starts below the
        // area, and pieces of rows wholly above it are skipped but their heights still counted.
        int y = top - scrollY;
        for (int i = 0; i < shown.size() && y < top + PageCache.contentHeight; i++) {
            Vector r = (Vector) shown.elementAt(i);
            int h = rowHeight(r);
            for (int j = 0; j < r.size() && y + h > top; j++)
                paintPiece(g, (Object[]) r.elementAt(j), y, h);
            y += h;
        }
    }

    private void paintPiece(Graphics g, Object[] piece, int y, int h) {
        // A 4 px left margin is added to the laid-out x.
        int px = 4 + ((Integer) piece[0]).intValue();
        boolean chosen = piece[2] != null && ((Integer) piece[2]).intValue() == selected;
        if (piece[3] != null) {
            CacheEntry entry = cache.getCached((String) piece[3]);
            if (entry != null && entry.image != null) {
                // An image not yet in the cache draws nothing but still takes its row.
                g.drawImage(entry.image, px, y + 1, Graphics.TOP | Graphics.LEFT);
                if (chosen) {
                    g.setColor(UiUtil.getIntResource(124));
                    g.drawRect(px - 1, y, entry.image.getWidth() + 1, entry.image.getHeight() + 1);
                }
            }
            return;
        }
        String text = (String) piece[1];
        int w = Renderer.font.stringWidth(text);
        // The selected link's text gets a filled background (colour resource 66) the full row
        // high.
        if (chosen) {
            g.setColor(UiUtil.getIntResource(66));
            g.fillRect(px - 1, y, w + 2, h);
        }
        // Link text uses colour 124 and gets an underline 2 px above the row's bottom; other text
        // uses 83.
        g.setColor(UiUtil.getIntResource(piece[2] != null ? 124 : 83));
        g.drawString(text, px, y + 1, Graphics.TOP | Graphics.LEFT);
        if (piece[2] != null)
            g.drawLine(px, y + h - 2, px + w - 1, y + h - 2);
    }

    public String[] getLinks() {
        String[] hrefs = new String[links.size()];
        links.copyInto(hrefs);
        return hrefs;
    }

    public int getPageCount() {
        // Math.max keeps the height at least 1, so an empty page is never divided as 0.
        return UiUtil.divideRoundUp(Math.max(height(), 1), PageCache.contentHeight);
    }

    public void openLink(String link) {
        cache.open(UiUtil.resolveUrl(link, UiUtil.getBaseUrl(url)), null, false, true);
    }

    // an image has come
    public void refresh() {
        renderer.refresh(Integer.MAX_VALUE);
    }

    // Opened again from the cache: from the top, and its images that are not in the cache fetched.
    public void restore() {
        // Every image URL of the rows goes back on pendingImages unless it is already there; this
        // method does not look in the cache.
        scrollY = 0;
        selected = -1;
        stopped = false;
        imagesDone = false;
        for (int i = 0; i < rows.size(); i++) {
            Vector r = (Vector) rows.elementAt(i);
            for (int j = 0; j < r.size(); j++) {
                String src = (String) ((Object[]) r.elementAt(j))[3];
                if (src != null && !pendingImages.contains(src))
                    pendingImages.addElement(src);
            }
        }
    }

    // the next link in view, else a step down
    public void scrollDown() {
        // Searches from the link after the selected one (0 with no selection), skipping links
        // whose first row starts above the view. top gives -1 for a link with no row, so such
        // links are skipped too. If the first remaining link is not fully in view, the page
        // scrolls one step and the selection is kept only if it stays visible.
        int k = selected + 1;
        while (k < links.size() && top(k) < scrollY)
            k++;
        if (k < links.size() && visible(k))
            selected = k;
        else
            scrollTo(scrollY + PageCache.scrollStep);
    }

    // the previous link in view, else a step up
    public void scrollUp() {
        // Does nothing at the top with no selection. With no selection the search starts from the
        // last link, skipping links that start below the view.
        if (selected < 0 && scrollY == 0)
            return;
        int k = (selected < 0 ? links.size() : selected) - 1;
        while (k >= 0 && top(k) > scrollY + PageCache.contentHeight)
            k--;
        if (k >= 0 && visible(k))
            selected = k;
        else
            scrollTo(scrollY - PageCache.scrollStep);
    }

    public void pageDown() {
        // Moves by pageSize, clamped by scrollTo like the single steps.
        scrollTo(scrollY + PageCache.pageSize);
    }

    public void pageUp() {
        scrollTo(scrollY - PageCache.pageSize);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("PageEntry");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
