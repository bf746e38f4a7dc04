package unnamed;

import java.io.ByteArrayOutputStream;

import multime.MultiME;

/**
 * A fetch of Engine and, once done, its result for UiUtil's worker thread: a page (kind 1) or
 * an image (kind 922) of a PageCache, the bytes read and when they expire.
 */
public class Message {
    public int kind;
    public String url;
    public String tag;
    public PageCache cache;
    public ByteArrayOutputStream received = new ByteArrayOutputStream();
    // ms from now: a page without max-age 0, an image without it -1 (never)
    public long expires;

    static {
        MultiME.classLoaded("Message");
    }

    public Message(int kind, String url, String tag, PageCache cache) {
        this.kind = kind;
        this.url = url;
        this.tag = tag;
        this.cache = cache;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Message");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
