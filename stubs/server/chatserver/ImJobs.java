/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the IM gateways (protocol.md §3.7, §3.8, §4): the user's IM accounts (905 → 906, 907), IM sign-in
 * (206 → 1, then push 207 and the IM contacts' presence 404) and sign-out (302), and IM chat messages
 * (500 with e1 4 MSN, 5 AIM, 6 Yahoo!, 8 Google Talk), which go out through the IM network stand-in
 * (ImGateway). The command "imdown msn|yahoo|aim|gtalk" takes a network down (its sign-ins are refused)
 * or back up.
 */
package chatserver;

import java.util.Map;

final class ImJobs {
    /** Networks by their code in 206, 207 and 302. A contact's presence on one goes in 404 e(code + 1). */
    static final Map<Integer, String> NAMES = Map.of(2, "MSN", 3, "AIM", 4, "Yahoo!", 6, "Google Talk");
    /** 906/907 key of the IM id by network; the password is the next key. */
    private static final Map<Integer, Integer> PROFILE_KEY = Map.of(2, 15, 4, 18, 3, 21, 6, 24);
    /** 402 key of a contact's IM id by network; its presence is the next key. */
    private static final Map<Integer, Integer> CONTACT_KEY = Map.of(2, 14, 3, 16, 4, 18, 6, 22);
    /** Network of a message type (500 e1). */
    private static final Map<Integer, Integer> MESSAGE_NETWORK = Map.of(4, 2, 5, 3, 6, 4, 8, 6);

    private ImJobs() {
    }

    static void install(ChatServer server) {
        server.handle(905, ImJobs::profile);
        server.handle(907, ImJobs::updateProfile);
        server.handle(206, ImJobs::signIn);
        server.handle(302, ImJobs::signOut);
        MESSAGE_NETWORK.forEach((type, net) -> server.handleMessage(type, r -> message(r, net)));
        server.onSignOut.add(s -> s.account.ims.forEach((net, im) -> server.im.signOut(net, im[0])));
        server.command("imdown", args -> {
            try {
                int net = network(args);
                if (!server.im.down.remove(net)) server.im.down.add(net);
                return NAMES.get(net) + (server.im.down.contains(net) ? " is down" : " is up");
            } catch (IllegalArgumentException e) {
                return e.getMessage();
            }
        });
    }

    /** A network's code from its name in the seed file and commands: msn, yahoo, aim, gtalk. */
    static int network(String name) {
        return switch (name.trim().toLowerCase()) {
            case "msn" -> 2;
            case "aim" -> 3;
            case "yahoo" -> 4;
            case "gtalk" -> 6;
            default -> throw new IllegalArgumentException("no IM network " + name + " (msn, yahoo, aim, gtalk)");
        };
    }

    /** 203 e6/e7/e8/e17: 1 when the user has an account on that network (0 none). */
    static byte has(Account a, int net) {
        return (byte) (a.ims.containsKey(net) ? 1 : 0);
    }

    /** Adds a contact's IM ids to its 402, offline until the user signs in to the network. */
    static void contactIms(Frame f, Account.Contact c) {
        c.ims.forEach((net, id) -> f.put(CONTACT_KEY.get(net), id).put(CONTACT_KEY.get(net) + 1, (byte) 99));
    }

    /** A contact's IM ids from a 405/407 (e14, e16, e18, e22). */
    static void readContactIms(Account.Contact c, Frame p) {
        c.ims.clear();
        CONTACT_KEY.forEach((net, key) -> {
            if (p.string(key) != null) c.ims.put(net, p.string(key));
        });
    }

    /** 905 GET_USER_PROFILE → 906 with the configured IM accounts only (the client takes a present id as configured). */
    private static void profile(Request r) {
        Frame f = r.reply(906);
        r.account().ims.forEach((net, im) -> f.put(PROFILE_KEY.get(net), im[0]).put(PROFILE_KEY.get(net) + 1, im[1]));
    }

    /** 907 UPDATE_USER_PROFILE: the 906 entries with the edits; an empty id removes that IM account. */
    private static void updateProfile(Request r) {
        Account a = r.account();
        PROFILE_KEY.forEach((net, key) -> {
            String id = r.packet.string(key);
            if (id == null) return;
            String[] old = id.isBlank() ? a.ims.remove(net) : a.ims.put(net, new String[] {id.trim(), String.valueOf(r.packet.string(key + 1))});
            if (old != null && !old[0].equals(id.trim())) r.server.im.signOut(net, old[0]);
        });
        r.reply(1);
    }

    /** 206 IM_LOGIN: e1 network. 1 at once; the network's answer follows as 207, then the contacts' presence. */
    private static void signIn(Request r) {
        int net = r.packet.byteAt(1);
        String name = NAMES.get(net);
        String[] im = r.account().ims.get(net);
        if (im == null) {
            r.error("Please set up your " + name + " account first.");
        } else if (r.server.im.down.contains(net)) {
            r.error(name + " is not available at the moment. Please try again later.");
        } else {
            String refused = r.server.im.signIn(net, im[0], im[1]);
            r.reply(1);
            r.afterReply(() -> {
                r.session.push(new Frame(207).put(1, (byte) net).put(2, (byte) (refused == null ? 1 : 2))
                        .put(3, refused == null ? "Signed in to " + name + " as " + im[0] + "." : refused));
                if (refused != null) return;
                for (Account.Contact c : r.account().contacts) {
                    if (c.ims.containsKey(net)) r.session.push(new Frame(404).put(1, c.id).put(net + 1, (byte) 1));
                }
            });
        }
    }

    /** 302 IM_LOGOUT: e1 network. 1, then 207 (not signed in) so that the client sets the network's contacts offline. */
    private static void signOut(Request r) {
        int net = r.packet.byteAt(1);
        String[] im = r.account().ims.get(net);
        r.reply(1);
        if (im == null || !r.server.im.isOnline(net, im[0])) return;
        r.server.im.signOut(net, im[0]);
        r.afterReply(() -> r.session.push(new Frame(207).put(1, (byte) net).put(2, (byte) 0)
                .put(3, "You have signed out of " + NAMES.get(net) + ".")));
    }

    /** 500 MESSAGE to an IM contact: e4 the contact's IM id, e8 the text; out through the network. */
    private static void message(Request r, int net) {
        String[] im = r.account().ims.get(net);
        if (im == null || !r.server.im.isOnline(net, im[0])) {
            r.error("You are not signed in to " + NAMES.get(net) + ".");
            return;
        }
        r.server.im.send(net, im[0], r.packet.string(4), r.packet.string(8));
        r.reply(1);
    }
}
