/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the TCP transport (protocol.md §3.1). The client opens socket://host:port and writes frames back to
 * back; every socket is a session, replies and pushes are written on it as they come.
 */
package chatserver;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class TcpTransport {
    private final ChatServer server;
    private final ServerSocket listener;

    TcpTransport(ChatServer server, int port) throws IOException {
        this.server = server;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accept = new Thread(this::acceptLoop, "chat-tcp-" + port());
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void close() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                Thread t = new Thread(() -> serve(client), "chat-tcp-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        TcpSession s;
        try {
            s = new TcpSession(client);
        } catch (IOException e) {
            return;
        }
        server.opened(s);
        try (InputStream in = new BufferedInputStream(client.getInputStream())) {
            while (!s.ended) {
                Request r = server.dispatch(s, Frame.read(in));
                for (Frame f : r.replies) s.deliver(f);
                server.finish(r);
            }
        } catch (EOFException closedByClient) {
            // the client closed the socket
        } catch (IOException e) {
            if (!s.ended) server.trace(s + ": " + e.getMessage());
        } finally {
            server.end(s, null);
        }
    }

    private final class TcpSession extends Session {
        private final Socket socket;
        private final OutputStream out;

        TcpSession(Socket socket) throws IOException {
            super("tcp");
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        void deliver(Frame f) {
            synchronized (out) {
                try {
                    out.write(f.toBytes());
                    out.flush();
                } catch (IOException e) {
                    server.trace(this + ": cannot write " + f.type + ": " + e.getMessage());
                }
            }
        }

        @Override
        void close() {
            server.forget(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
