package com.quavovia.Roshan;

import unnamed.PageCache;

import multime.MultiME;

/**
 * Roshan's network client. Minimal form, only so that PageCache (and NodePacket, whose parent
 * is a PageCache) compiles: the page browser writes the fetches.
 */
public final class Engine {
    static {
        MultiME.classLoaded("Engine");
    }

    public static void requestPageFetch(String url, String tag, int code, int n, PageCache cache) {
    }

    public void request(int kind, String url, String tag, String body, PageCache cache) {
    }

    public boolean isPending(short kind) {
        return false;
    }

    public void fetchImage(String url, PageCache cache) {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Engine");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
