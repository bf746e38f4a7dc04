package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second signed-in user for tests that need two (one app runs per JVM): it speaks the protocol over
 * TCP with the client's own PagePacket and Variant, as ServerLink does, and keeps every packet it gets.
 */
public final class Peer {
    public final List<PagePacket> received = new ArrayList<>();
    private final Socket socket;
    private final OutputStream out;
    private short tid;

    /** Connects to the test's chat server and signs in (200, 202, 400), with the presence given. */
    public Peer(String user, String password, int presence) throws Exception {
        socket = new Socket(InetAddress.getLoopbackAddress(), TalkspotDriver.server.tcpPorts()[1]);
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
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
        reader.setDaemon(true);
        reader.start();
        String challenge = send(200, 201, new Variant((short) 5, user), new Variant((short) 9, (byte) presence))
                .getEntryString((short) 1);
        send(202, 203, new Variant((short) 1, (challenge + password.toLowerCase()).hashCode()));
        send(400, 403);
    }

    /** Sends a packet and waits for the reply of the type expected. */
    public PagePacket send(int type, int replyType, Variant... entries) throws Exception {
        PagePacket p = new PagePacket((short) type);
        p.setPageCount(++tid);
        for (Variant v : entries) p.addEntry(v);
        p.writeTo(out);
        return await(replyType, tid);
    }

    /** Waits for a packet of this type (a push: tid 0). */
    public PagePacket await(int type, int tid) {
        PagePacket[] found = new PagePacket[1];
        EmuHarness.await("packet " + type + " at the peer", 10000, () -> {
            synchronized (received) {
                for (PagePacket p : received) {
                    if (p.getPageIndex() == type && p.getPageCount() == tid) {
                        received.remove(p);
                        found[0] = p;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    public void close() throws Exception {
        socket.close();
    }
}
