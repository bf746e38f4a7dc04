package unnamed;

import multime.MultiME;

/** Hands a finished fetch (a Message of UiUtil's worker thread) to the PageCache that asked. */
public final class MessageDispatcher {
    static {
        MultiME.classLoaded("MessageDispatcher");
    }

    public static void dispatch(Message message) {
        PageCache cache = message.cache;
        // Kind 922 goes to the image cache, then the next queued image is requested before the
        // page is redrawn. Every other kind is stored as a page.
        if (message.kind == 922) {
            cache.cacheImage(message.url, message.expires, message.received.toByteArray());
            cache.fetchNextImage();
            cache.refresh();
        } else {
            // storePage tells the Renderer (onPageChanged), which fetches the page's images
            cache.storePage(message.url, message.tag, message.received.toByteArray(), message.expires);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("MessageDispatcher");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
