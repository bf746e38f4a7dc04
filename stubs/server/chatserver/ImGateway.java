/*
 * Stand-in for the IM networks (MSN, Yahoo!, AIM, Google Talk) behind the mig33 chat server's gateways
 * (outside services that are not rebuilt). A network knows its ids: an id is registered with the
 * password of its first sign-in, and later sign-ins must bring that password. Everyone else on the
 * network is online; the messages it "delivers" are written to the server's output and kept in a list.
 */
package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImGateway {
    public record Message(int network, String from, String to, String text) {}

    /** Networks that answer no sign-in ("imdown" command), by code: 2 MSN, 3 AIM, 4 Yahoo!, 6 Google Talk. */
    public final Set<Integer> down = new HashSet<>();
    private final ChatServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> online = new HashSet<>();
    private final List<Message> sent = new ArrayList<>();

    ImGateway(ChatServer server) {
        this.server = server;
    }

    /** Signs an id in; null when it is in, else why not. */
    public synchronized String signIn(int network, String id, String password) {
        // An unknown id is registered on its first sign-in with any password; a real IM network
        // refuses it instead.
        String known = passwords.putIfAbsent(network + ":" + id, password);
        if (known != null && !known.equals(password)) return "The password for " + id + " is not correct.";
        online.add(network + ":" + id);
        return null;
    }

    public synchronized void signOut(int network, String id) {
        online.remove(network + ":" + id);
    }

    public synchronized boolean isOnline(int network, String id) {
        return online.contains(network + ":" + id);
    }

    public synchronized void send(int network, String from, String to, String text) {
        sent.add(new Message(network, from, to, text));
        server.log(ImJobs.NAMES.get(network) + " message from " + from + " to " + to + ": " + text);
    }

    public synchronized List<Message> sent() {
        return new ArrayList<>(sent);
    }
}
