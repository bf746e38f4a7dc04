/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the HTTP transport (protocol.md §3.1). The client POSTs one frame per request to
 * http://…@gateway.chatservice.example/ (packets 200, 100, 2, 904: no session yet) or to …/<session id>;
 * the body of the answer is the reply frames, Content-Length always set. When idle it polls …/<session id>
 * with no packet (a GET, which MicroEmulator's HttpConnection sends as a POST with an empty body) and gets
 * the pushes queued for it. A session that has not been heard of for SESSION_IDLE_SECONDS ends.
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

final class HttpTransport {
    static final int SESSION_IDLE_SECONDS = 120;

    private final ChatServer server;
    private final HttpServer http;
    private final ExecutorService workers = Executors.newCachedThreadPool(daemon("chat-http"));
    private final ScheduledExecutorService reaper = Executors.newSingleThreadScheduledExecutor(daemon("chat-http-reaper"));

    HttpTransport(ChatServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        server.web.forEach(http::createContext);
        http.setExecutor(workers);
        http.start();
        reaper.scheduleWithFixedDelay(this::reap, 15, 15, TimeUnit.SECONDS);
    }

    int port() {
        return http.getAddress().getPort();
    }

    void close() {
        http.stop(0);
        workers.shutdownNow();
        reaper.shutdownNow();
    }

    private void exchange(HttpExchange x) throws IOException {
        try (x) {
            byte[] body = x.getRequestBody().readAllBytes();
            String sid = x.getRequestURI().getPath().substring(1);
            List<Frame> packets;
            try {
                packets = Frame.readAll(body);
            } catch (IOException bad) {
                x.sendResponseHeaders(400, -1);
                return;
            }
            HttpSession s = null;
            if (sid.isEmpty() && packets.isEmpty()) {
                x.sendResponseHeaders(200, -1);
                return;
            } else if (sid.isEmpty()) {
                s = new HttpSession();
                server.opened(s);
            } else if (server.session(sid) instanceof HttpSession known) {
                s = known;
            }
            List<Frame> answer = new ArrayList<>();
            List<Request> done = new ArrayList<>();
            if (s == null || s.ended) {
                if (s != null) {
                    answer.addAll(s.drain());
                    server.forget(s);
                }
                if (answer.isEmpty()) answer.add(new Frame(301).put(1, "Your session has ended. Please sign in again."));
            } else if (packets.isEmpty()) {
                s.lastSeen = System.currentTimeMillis();
                answer.addAll(s.drain());
            } else {
                s.lastSeen = System.currentTimeMillis();
                for (Frame p : packets) {
                    Request r = server.dispatch(s, p);
                    answer.addAll(r.replies);
                    done.add(r);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (Frame f : answer) bytes.write(f.toBytes());
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            x.sendResponseHeaders(200, bytes.size() == 0 ? -1 : bytes.size());
            try (OutputStream out = x.getResponseBody()) {
                bytes.writeTo(out);
            }
            for (Request r : done) server.finish(r);
        }
    }

    private void reap() {
        long limit = System.currentTimeMillis() - SESSION_IDLE_SECONDS * 1000L;
        for (Session s : server.allSessions()) {
            if (s instanceof HttpSession h && h.lastSeen < limit) {
                server.end(h, null);
                server.forget(h);
            }
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private final class HttpSession extends Session {
        private final List<Frame> queue = new ArrayList<>();
        volatile long lastSeen = System.currentTimeMillis();

        HttpSession() {
            super("http");
        }

        @Override
        void deliver(Frame f) {
            synchronized (queue) {
                queue.add(f);
            }
        }

        List<Frame> drain() {
            synchronized (queue) {
                List<Frame> out = new ArrayList<>(queue);
                queue.clear();
                return out;
            }
        }

        @Override
        void close() {
            // kept until the client's next request collects what was queued (e.g. the 301), or the reaper
        }
    }
}
