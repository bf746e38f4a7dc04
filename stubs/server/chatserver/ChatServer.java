/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to; the real one
 * cannot be had). It speaks the protocol as the client implements it (../shared/gaps/protocol.md):
 * the core here (sessions, dispatch by packet type, commands) with the transports TcpTransport and
 * HttpTransport; each feature's handlers live in their own class (AccountJobs, ContactJobs, …) and
 * register themselves in the constructor.
 *
 * Command line (from the project root, after mvn package):
 *   java -cp target/test-classes chatserver.ChatServer [--tcp 25,9119] [--http 80] [--seed FILE] [--trace]
 * Its standard input takes commands (type "help").
 */
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ChatServer {
    public static final Path DEFAULT_SEED = Path.of("stubs/server/seed.properties");

    /** Handles one packet type; it answers through the Request. */
    @FunctionalInterface
    public interface Handler {
        void handle(Request r) throws Exception;
    }

    /** Packet types a client may send before it has signed in. */
    private static final Set<Integer> OPEN = Set.of(2, 7, 100, 200, 202, 300, 904);
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Accounts accounts;
    public final SmsGateway sms;
    public final ImGateway im;
    public final PhoneGateway phone;
    public final PrintStream out;
    /** Prints every packet in and out. */
    public volatile boolean trace;
    /** Called (under the server's lock) once a session has its contact list, and when a signed-in session ends. */
    public final List<Consumer<Session>> onSignIn = new CopyOnWriteArrayList<>();
    public final List<Consumer<Session>> onSignOut = new CopyOnWriteArrayList<>();

    final Object lock = new Object();
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    /** Web pages served beside the HTTP transport, by path prefix (e.g. PageJobs' "/wap/"). */
    public final Map<String, com.sun.net.httpserver.HttpHandler> web = new ConcurrentHashMap<>();
    private final Map<String, Function<String, String>> commands = new TreeMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<TcpTransport> tcp = new ArrayList<>();
    private HttpTransport http;

    public ChatServer(Accounts accounts, PrintStream out) {
        this.accounts = accounts;
        this.out = out;
        this.sms = new SmsGateway(this);
        this.im = new ImGateway(this);
        this.phone = new PhoneGateway(this);
        command("help", args -> "commands: " + String.join(", ", commands.keySet()) + ", quit");
        command("who", args -> {
            StringBuilder s = new StringBuilder();
            for (Session x : signedIn()) s.append(x).append(" presence ").append(x.presence).append('\n');
            return s.length() == 0 ? "nobody is signed in" : s.toString().trim();
        });
        AccountJobs.install(this);
        ContactJobs.install(this);
        PresenceJobs.install(this);
        NoticeJobs.install(this);
        ChatJobs.install(this);
        ImJobs.install(this);
        PhoneJobs.install(this);
        MailJobs.install(this);
        HelpJobs.install(this);
        PageJobs.install(this); // after the chat jobs: it passes on the 500s that are not photos
    }

    public void handle(int type, Handler h) {
        handlers.put(type, h);
    }

    /** The handler of a packet type, or null. */
    public Handler handler(int type) {
        return handlers.get(type);
    }

    /** Takes the 500 messages of one message type (e1); the others go on to the 500 handler there was. */
    public void handleMessage(int messageType, Handler h) {
        Handler other = handler(500);
        handle(500, r -> {
            if (r.packet.byteAt(1) == messageType) h.handle(r);
            else if (other != null) other.handle(r);
            else r.error("The server does not handle this message.");
        });
    }

    /** A command of the standard input: its first word, and what it does with the rest of the line. */
    public void command(String name, Function<String, String> action) {
        commands.put(name, action);
    }

    public String runCommand(String line) {
        String[] words = line.trim().split("\\s+", 2);
        Function<String, String> c = commands.get(words[0]);
        if (c == null) return words[0].isEmpty() ? "" : "unknown command " + words[0] + "; try help";
        synchronized (lock) {
            return c.apply(words.length > 1 ? words[1] : "");
        }
    }

    /** Listens on the given ports (0 = any free port, httpPort -1 = no HTTP), on the loopback interface. */
    public ChatServer start(int httpPort, int... tcpPorts) throws IOException {
        try {
            for (int port : tcpPorts) tcp.add(new TcpTransport(this, port));
            if (httpPort >= 0) http = new HttpTransport(this, httpPort);
        } catch (IOException e) {
            stop();
            throw e;
        }
        return this;
    }

    public void stop() {
        for (TcpTransport t : tcp) t.close();
        tcp.clear();
        if (http != null) http.close();
        http = null;
        for (Session s : new ArrayList<>(sessions.values())) end(s, null);
        sessions.clear();
    }

    public int[] tcpPorts() {
        return tcp.stream().mapToInt(TcpTransport::port).toArray();
    }

    public int httpPort() {
        return http == null ? -1 : http.port();
    }

    // ---- sessions

    void opened(Session s) {
        sessions.put(s.id, s);
        trace("open " + s);
    }

    void forget(Session s) {
        sessions.remove(s.id);
    }

    Session session(String id) {
        return sessions.get(id);
    }

    Iterable<Session> allSessions() {
        return new ArrayList<>(sessions.values());
    }

    public List<Session> signedIn() {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values()) if (s.signedIn()) list.add(s);
        return list;
    }

    /** The session in which this user is signed in, or null. */
    public Session sessionOf(String username) {
        for (Session s : sessions.values()) {
            if (s.signedIn() && s.account.username.equalsIgnoreCase(username)) return s;
        }
        return null;
    }

    /** Ends a session; with a reason the client is told first (301 SESSION_TERMINATED). */
    public void end(Session s, String reason) {
        synchronized (lock) {
            if (s.ended) return;
            trace("end " + s + (reason != null ? ": " + reason : ""));
            if (reason != null) s.push(new Frame(301).put(1, reason));
            signOut(s);
            s.ended = true;
            s.close();
        }
    }

    /** The session's user is signed out; the session itself stays (a new sign-in may follow on it). */
    void signOut(Session s) {
        if (!s.signedIn()) return;
        log(s.account.username + " signed out (" + s.transport + ")");
        for (Consumer<Session> c : onSignOut) c.accept(s);
        s.account = null;
        s.contactListSent = false;
    }

    void fireSignIn(Session s) {
        if (s.contactListSent) return;
        s.contactListSent = true;
        for (Consumer<Session> c : onSignIn) c.accept(s);
    }

    // ---- dispatch

    /** Answers one packet; the transport sends r.replies, then calls finish(r). */
    Request dispatch(Session s, Frame p) {
        Request r = new Request(this, s, p);
        synchronized (lock) {
            trace(s + " -> " + p);
            Handler h = handlers.get((int) p.type);
            try {
                if (h == null) r.error("The server does not handle request " + p.type + ".");
                else if (!s.signedIn() && !OPEN.contains((int) p.type)) r.error("Please sign in first.");
                else h.handle(r);
            } catch (Exception e) {
                log("request " + p + " failed: " + e);
                r.replies.clear();
                r.afterReply.clear();
                r.error("Server error: " + e.getMessage());
            }
            if (r.replies.isEmpty()) r.reply(1);
            for (Frame f : r.replies) trace(s + " <- " + f);
        }
        return r;
    }

    void finish(Request r) {
        synchronized (lock) {
            for (Runnable a : r.afterReply) a.run();
        }
    }

    void log(String line) {
        out.println("[chat server] " + line);
    }

    void trace(String line) {
        if (trace) log(line);
    }

    static String randomText(int length) {
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return s.toString();
    }

    static String randomDigits(int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(RANDOM.nextInt(10));
        return s.toString();
    }

    public static void main(String[] args) throws Exception {
        int httpPort = 80;
        int[] tcpPorts = {25, 9119};
        Path seed = DEFAULT_SEED;
        boolean trace = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--tcp" -> tcpPorts = Arrays.stream(args[++i].split(",")).mapToInt(Integer::parseInt).toArray();
                case "--http" -> httpPort = Integer.parseInt(args[++i]);
                case "--seed" -> seed = Path.of(args[++i]);
                case "--trace" -> trace = true;
                default -> {
                    System.err.println("usage: chatserver.ChatServer [--tcp PORT,PORT] [--http PORT|-1] [--seed FILE] [--trace]");
                    System.exit(2);
                }
            }
        }
        if (!Files.isRegularFile(seed)) {
            System.err.println("no seed file " + seed + ": start from the project root, or pass --seed FILE");
            System.exit(2);
        }
        ChatServer server = new ChatServer(Accounts.load(seed), System.out);
        server.trace = trace;
        server.start(httpPort, tcpPorts);
        server.log("listening: TCP " + Arrays.toString(server.tcpPorts()) + ", HTTP " + server.httpPort()
                + "; accounts " + server.accounts.all().stream().map(a -> a.username).toList() + "; type help for commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String answer = server.runCommand(line);
            if (!answer.isEmpty()) System.out.println(answer);
        }
        if (line == null) Thread.currentThread().join(); // no more input (started in the background): serve until killed
        server.stop();
    }
}
