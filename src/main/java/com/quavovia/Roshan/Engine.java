package com.quavovia.Roshan;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.Message;
import unnamed.NodePacket;
import unnamed.PageCache;
import unnamed.Variant;

import multime.MultiME;

/**
 * Roshan's network client. The tree holds no protocol of Roshan's server, so it fetches pages
 * and images over plain HTTP, as Talkspot's ConnectionThread.fetchPage/fetchImage do: each fetch
 * on a thread of its own, its progress and then its result (a Message) handed to UiUtil's worker.
 */
public final class Engine implements Runnable {
    // the Engine Renderer made: stopPageFetch is called statically
    private static Engine engine;

    private UiUtil worker;
    // fetches asked for and not yet delivered; those not yet started
    private Vector fetching = new Vector();
    private Vector waiting = new Vector();

    static {
        MultiME.classLoaded("Engine");
    }

    public Engine(UiUtil worker) {
        this.worker = worker;
        engine = this;
    }

    // Stops the fetch of a page (code 206, partial content) and delivers what has been read of it.
    public static void stopPageFetch(String url, String tag, int code, int n, PageCache cache) {
        // An Engine must have been constructed first; engine is null before that and after
        // staticSuperCleaningRoutine.
        synchronized (engine.fetching) {
            for (int i = 0; i < engine.fetching.size(); i++) {
                Message m = (Message) engine.fetching.elementAt(i);
                // Only a page fetch (kind 1) matches, on the same cache and url, with an equal tag
                // or both tags null.
                if (m.kind == 1 && m.cache == cache && m.url.equals(url) && (tag == null ? m.tag == null : tag.equals(m.tag))) {
                    engine.fetching.removeElementAt(i);
                    // It is taken out of waiting too, so no thread starts it afterwards; the
                    // thread started for it finds the next message or none.
                    engine.waiting.removeElement(m);
                    // A stopped page is delivered with expires 0.
                    m.expires = 0;
                    engine.worker.enqueue(m);
                    return;
                }
            }
        }
    }

    // kind 1: a page; a tag is sent as the body of a POST
    public void request(int kind, String url, String tag, String body, PageCache cache) {
        fetch(new Message(kind, url, tag, cache));
    }

    public boolean isPending(short kind) {
        synchronized (fetching) {
            for (int i = 0; i < fetching.size(); i++)
                if (((Message) fetching.elementAt(i)).kind == kind)
                    return true;
        }
        return false;
    }

    public void fetchImage(String url, PageCache cache) {
        // 922 marks an image; run() treats every other kind as a page.
        fetch(new Message(922, url, null, cache));
    }

    private void fetch(Message m) {
        synchronized (fetching) {
            fetching.addElement(m);
            waiting.addElement(m);
        }
        // One thread per fetch, but each thread takes the oldest waiting message, which need not
        // be the one queued here.
        new Thread(this).start();
    }

    private boolean stillWanted(Message m) {
        synchronized (fetching) {
            return fetching.contains(m);
        }
    }

    // A page's progress for Renderer.setLoadProgress: {1: bytes read, 2: length (-1 unknown)}.
    private void progress(int read, long length) {
        NodePacket update = new NodePacket();
        update.addEntry(new Variant((short) 1, read));
        // The length as 8 bytes, most significant first: 1000 gives 00 00 00 00 00 00 03 E8, and
        // -1 gives eight FF bytes.
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++)
            bytes[i] = (byte) (length >> (56 - 8 * i));
        update.addEntry(new Variant((short) 2, bytes));
        worker.enqueue(update);
    }

    // seconds of "max-age=" in a Cache-Control header, as ms; otherwise none
    private static long maxAge(String cacheControl, long none) {
        // Example: "no-cache, max-age=60" gives 60000. The digits end at the first non-digit;
        // "max-age=" with no digits gives none.
        int at = cacheControl == null ? -1 : cacheControl.indexOf("max-age=");
        if (at < 0)
            return none;
        int end = at + 8;
        while (end < cacheControl.length() && Character.isDigit(cacheControl.charAt(end)))
            end++;
        try {
            return Long.parseLong(cacheControl.substring(at + 8, end)) * 1000;
        } catch (Exception e) {
            return none;
        }
    }

    public void run() {
        Message m;
        synchronized (fetching) {
            // Its message was taken by an earlier thread or stopped before it started, so there is
            // nothing to do.
            if (waiting.size() == 0)
                return;
            m = (Message) waiting.elementAt(0);
            waiting.removeElementAt(0);
        }
        boolean page = m.kind != 922;
        HttpConnection c = null;
        InputStream in = null;
        try {
            // Write access only when there is a tag to POST.
            c = (HttpConnection) Connector.open(m.url, m.tag == null ? Connector.READ : Connector.READ_WRITE);
            if (m.tag != null) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.openOutputStream();
                out.write(m.tag.getBytes());
                out.close();
            }
            // Any status other than 200 is a failure and goes to the catch below.
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception("HTTP " + c.getResponseCode() + " " + m.url);
            // Without a max-age, a page gets 0 and an image -1.
            m.expires = maxAge(c.getHeaderField("Cache-Control"), page ? 0 : -1);
            long length = c.getLength();
            in = c.openInputStream();
            // A first update at 0 bytes, so the bar starts empty.
            if (page)
                progress(0, length);
            long shown = System.currentTimeMillis();
            byte[] buffer = new byte[512];
            // Reading ends at end of stream, or as soon as the message has been stopped.
            for (int n; (n = in.read(buffer)) != -1 && stillWanted(m);) {
                // not into a page that has been stopped and delivered meanwhile
                synchronized (fetching) {
                    if (fetching.contains(m))
                        m.received.write(buffer, 0, n);
                }
                // no faster than the worker hands them on
                if (page && System.currentTimeMillis() - shown >= 200) {
                    progress(m.received.size(), length);
                    shown = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            synchronized (fetching) {
                // stillWanted takes the same lock again, which Java monitors allow. A stopped page
                // was delivered already, so the error is dropped.
                if (!stillWanted(m))
                    return;
                // Partial data is dropped: a page gets an error text in its place, an image is
                // delivered empty.
                m.received.reset();
                if (page) {
                    String error = "<title>" + UiUtil.getStringResource(120) + "</title>" + e.getMessage();
                    m.received.write(error.getBytes(), 0, error.getBytes().length);
                }
            }
        } finally {
            try {
                if (in != null)
                    in.close();
                if (c != null)
                    c.close();
            } catch (Exception e) {
            }
        }
        synchronized (fetching) {
            // a stopped page has been delivered already
            if (!fetching.removeElement(m))
                return;
        }
        // Handed on outside the fetching lock, so a busy queue does not hold up other fetches.
        worker.enqueue(m);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("Engine");
    }

    public static void staticSuperCleaningRoutine() {
        // stopPageFetch needs a new Engine after this.
        engine = null;
    }
}
