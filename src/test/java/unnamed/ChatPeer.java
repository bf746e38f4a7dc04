package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second signed-in user for the tests, at the protocol level: it writes and reads frames with the
 * app's own PagePacket and Variant, as ServerLink does, on a socket to the chat server stand-in.
 */
public final class ChatPeer implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    /**
     * Filled by the reader thread and emptied by await on the test thread, so every access locks
     * on the list itself.
     */
    private final List<PagePacket> received = new ArrayList<>();
    /**
     * Incremented before each send, so the first packet carries 1. As a short it wraps to negative
     * after 32767.
     */
    private short tid;

    public ChatPeer(String user, String password) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), TalkspotDriver.startServer().tcpPorts()[0]);
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        // Reads frames until readFrom throws. Closing the socket, or any read error, ends the
        // thread quietly.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    PagePacket p = new PagePacket();
                    p.readFrom(in);
                    synchronized (received) {
                        received.add(p);
                    }
                }
            } catch (Exception closed) {
                // the socket is closed
            }
        });
        // A daemon, so a peer that is never closed does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        send(200, 5, user, 9, (byte) 1);
        // The 202 answer is String.hashCode of entry 1 of the 201 reply followed by the
        // lower-cased password.
        send(202, 1, (await(201).getEntryString((short) 1) + password.toLowerCase()).hashCode());
        await(203);
        // The constructor returns only after 403 has come, so the peer is fully signed in when a
        // test uses it.
        send(400);
        await(403);
    }

    /** Sends a packet: its type, then key and value pairs (Byte, Short, Integer, String or byte[] values). */
    public void send(int type, Object... entries) throws Exception {
        PagePacket p = new PagePacket((short) type);
        p.setTransactionId(++tid);
        for (int i = 0; i < entries.length; i += 2) {
            // Keys must be boxed Integers, or the cast throws ClassCastException. An odd number of
            // entries throws ArrayIndexOutOfBoundsException.
            short key = (short) (int) (Integer) entries[i];
            Object v = entries[i + 1];
            // Any value that is not a Byte, Short, Integer or byte[] is cast to String, so other
            // types throw ClassCastException.
            p.addEntry(v instanceof Byte ? new Variant(key, (Byte) v) : v instanceof Short ? new Variant(key, (Short) v)
                    : v instanceof Integer ? new Variant(key, (Integer) v)
                    : v instanceof byte[] ? new Variant(key, (byte[]) v) : new Variant(key, (String) v));
        }
        p.writeTo(out);
    }

    /** Waits for the first packet of this type that has come and not been taken yet, and takes it. */
    public PagePacket await(int type) {
        // A one-slot array lets the lambda hand the packet back.
        PagePacket[] found = new PagePacket[1];
        EmuHarness.await("packet " + type, 10000, () -> {
            synchronized (received) {
                for (PagePacket p : received) {
                    if (p.getType() == type) {
                        // Removal happens under the lock, so each packet is taken only once. The
                        // list is in arrival order, so the earliest match is taken.
                        received.remove(found[0] = p);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for the message (500) with this text, taking those before it. */
    public PagePacket awaitMessage(String text) {
        PagePacket m = await(500);
        while (!text.equals(m.getEntryString((short) 8))) m = await(500);
        return m;
    }

    /** Sends a Talkspot text to a user (500, e3 = 1), or to a room (3) or group chat (2). */
    public void say(int destType, String to, String text) throws Exception {
        send(500, 1, (byte) 1, 3, (byte) destType, 4, to, 6, (short) 1, 8, text);
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
