/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the contact list (protocol.md §3.5 step 5, §3.8): 400 → 401 per group, 402 per contact, 403.
 * Once the list is out, the server's sign-in listeners run (pushes that follow a sign-in).
 */
package chatserver;

final class ContactJobs {
    private ContactJobs() {
    }

    static void install(ChatServer server) {
        server.handle(400, ContactJobs::contactList);
    }

    /** 400 GET_CONTACTS. Each group's 401 goes before its contacts; 403 completes the request. */
    private static void contactList(Request r) {
        Account a = r.account();
        for (Account.Group g : a.groups) {
            r.reply(401).put(1, g.id).put(2, g.name);
            for (Account.Contact c : a.contacts) {
                if (c.groupId == g.id) r.reply(contact(r.server, c));
            }
        }
        for (Account.Contact c : a.contacts) {
            if (a.group(c.groupId) == null) r.reply(contact(r.server, c));
        }
        r.reply(403);
        r.afterReply(() -> r.server.fireSignIn(r.session));
    }

    /** 402 CONTACT: e1 id, e2 group, e3 display name, e8 mobile, e12 username with e13 its presence. */
    static Frame contact(ChatServer server, Account.Contact c) {
        Frame f = new Frame(402).put(1, c.id).put(2, c.groupId).put(3, c.displayName);
        if (c.mobile != null) f.put(8, c.mobile);
        if (c.username != null) f.put(12, c.username).put(13, presenceOf(server, c.username));
        ImJobs.contactIms(f, c);
        return f;
    }

    /** A user's presence as others see it: 99 when not signed in. */
    static byte presenceOf(ChatServer server, String username) {
        Session s = server.sessionOf(username);
        return s == null ? 99 : s.presence;
    }
}
