package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * A cached media item: a page's picture in PageCache (image, expires) and an item
 * record of UiUtil's store (type 0 alias, 1/2 picture, 3 picture set, 4 animation).
 */
public final class CacheEntry {
    public int type;
    public String key;
    public String resource;
    public String pageName;
    public Image image;
    public Image[] images;
    public byte[] data;
    // when it runs out, in ms since 1970; -1: never
    public long expires;

    static {
        MultiME.classLoaded("CacheEntry");
    }

    public CacheEntry() {
    }

    public CacheEntry(Image image, long expires) {
        this.image = image;
        this.expires = expires;
    }

    public CacheEntry(int type, String key, String resource, String pageName, Image image, Image[] images, byte[] data) {
        this.type = type;
        this.key = key;
        this.resource = resource;
        this.pageName = pageName;
        this.image = image;
        this.images = images;
        this.data = data;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("CacheEntry");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
