/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * presence (protocol.md §3.7 600, §3.8 404). A user's presence (1 online, 3 busy, 4 away, 99 offline
 * or appearing offline) is pushed as 404 to every signed-in user who has them as a contact: when they
 * set it (600), when they sign in (with the presence of the login) and when they sign out (99).
 */
package chatserver;

final class PresenceJobs {
    private PresenceJobs() {
    }

    static void install(ChatServer server) {
        server.handle(600, r -> {
            Byte presence = r.packet.byteAt(1);
            if (presence == null || presence != 1 && presence != 3 && presence != 4 && presence != 99) {
                r.error("Unknown presence.");
                return;
            }
            r.session.presence = presence;
            r.ok("Your presence has been changed.");
            r.afterReply(() -> tell(server, r.account(), presence));
        });
        server.onSignIn.add(s -> tell(server, s.account, s.presence));
        server.onSignOut.add(s -> tell(server, s.account, (byte) 99));
    }

    /** 404 PRESENCE: e1 the contact's id in the watcher's list, e2 the Talkspot presence. */
    static void tell(ChatServer server, Account user, byte presence) {
        for (Session watcher : server.signedIn()) {
            Account.Contact c = watcher.account == user ? null : watcher.account.contact(user.username);
            if (c != null) watcher.push(new Frame(404).put(1, c.id).put(2, presence));
        }
    }
}
