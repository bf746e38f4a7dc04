package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.Renderer;

import multime.MultiME;

/**
 * One page of the page browser. Minimal form, only so that PageCache (and NodePacket, whose
 * parent is a PageCache) compiles: the page browser writes its layout and paint.
 */
public final class PageEntry {
    public String url;
    public String tag;
    public boolean ready;
    public boolean stopped;
    public boolean imagesDone;
    public Vector pendingImages = new Vector();
    public Vector tokens = new Vector();
    public long expires;
    public String title;
    public CacheEntry image;

    static {
        MultiME.classLoaded("PageEntry");
    }

    public PageEntry(Renderer renderer, PageCache cache, String url, String tag) {
        this.url = url;
        this.tag = tag;
    }

    public void layout(Graphics measure) {
    }

    public void paint(Graphics g) {
    }

    public String[] getLinks() {
        return null;
    }

    public int getPageCount() {
        return 1;
    }

    public void openLink(String link) {
    }

    public void refresh() {
    }

    public void restore() {
    }

    public void pageDown() {
    }

    public void pageUp() {
    }

    public void scrollDown() {
    }

    public void scrollUp() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("PageEntry");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
