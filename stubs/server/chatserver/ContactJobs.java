/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the contact list (protocol.md §3.5 step 5, §3.7, §3.8): 400 → 401 per group, 402 per contact, 403;
 * its edits (405 add, 406 remove, 407 update, 411 move; 408/409/410 groups); contact requests (412 pushed
 * to the user added, 413 allow, 414 reject); the block list (415 → 416, 417).
 * Once the list is out, the server's sign-in listeners run (pushes that follow a sign-in); the
 * contact requests waiting for the user are among them.
 */
package chatserver;

import java.util.Map;

final class ContactJobs {
    private ContactJobs() {
    }

    static void install(ChatServer server) {
        server.handle(400, ContactJobs::contactList);
        server.handle(405, ContactJobs::addContact);
        server.handle(406, ContactJobs::removeContact);
        server.handle(407, ContactJobs::updateContact);
        server.handle(408, ContactJobs::addGroup);
        server.handle(409, ContactJobs::removeGroup);
        server.handle(410, ContactJobs::renameGroup);
        server.handle(411, ContactJobs::moveContact);
        server.handle(413, ContactJobs::allowRequest);
        server.handle(414, ContactJobs::rejectRequest);
        server.handle(415, ContactJobs::blockList);
        server.handle(417, ContactJobs::block);
        server.onSignIn.add(s -> {
            for (Map.Entry<String, Boolean> q : s.account.requests.entrySet()) s.push(request(server, q.getKey()));
        });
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

    /**
     * 402 CONTACT: e1 id, e2 group, e3 display name, e8 mobile, e12 username with e13 its presence,
     * e14 MSN, e16 AIM, e18 Yahoo!, e22 Google Talk ids (their presence: 99, the client's default).
     */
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

    /** 412 CONTACT_REQUEST: e1 the user who added you, e2 the page "View User" opens. */
    static Frame request(ChatServer server, String from) {
        return new Frame(412).put(1, from).put(2, PageJobs.url(server, from, "profile.html"));
    }

    /**
     * 405 ADD_CONTACT: e2 group (else the first), e3 display name, e8 mobile, e12 Talkspot username with
     * e24 share-mobile, e14 MSN, e16 AIM, e18 Yahoo!, e22 Google Talk. Answer 402 with the new contact.
     * A Talkspot user added is asked (412) unless they have you already or have blocked you.
     */
    private static void addContact(Request r) {
        Account a = r.account();
        Frame p = r.packet;
        String user = blankToNull(p.string(12));
        Account other = r.server.accounts.get(user);
        Account.Group g = p.has(2) ? a.group(intOr(p, 2)) : a.groups.isEmpty() ? a.addGroup(0, "Contacts") : a.groups.get(0);
        if (user == null && p.string(8) == null && p.string(14) == null && p.string(16) == null
                && p.string(18) == null && p.string(22) == null) {
            r.error("Please enter the contact's username or number.");
        } else if (g == null) {
            r.error("That group does not exist.");
        } else if (user != null && other == null) {
            r.error("There is no Talkspot user called " + user + ".");
        } else if (other == a) {
            r.error("You cannot add yourself to your contact list.");
        } else if (other != null && a.contact(other.username) != null) {
            r.error(other.username + " is already in your contact list.");
        } else {
            String name = first(p.string(3), other != null ? other.username : null, p.string(8), p.string(14),
                    p.string(16), p.string(18), p.string(22));
            Account.Contact c = a.addContact(0, g.id, name, other != null ? other.username : null, p.string(8));
            ImJobs.readContactIms(c, p);
            r.reply(contact(r.server, c));
            if (other != null && other.contact(a.username) == null && !other.blocks(a.username)) {
                Byte share = p.byteAt(24);
                other.requests.put(a.username, share != null && share == 1);
                Session s = r.server.sessionOf(other.username);
                if (s != null) r.afterReply(() -> s.push(request(r.server, a.username)));
            }
        }
    }

    /** 406 REMOVE_CONTACT: e1 contact id. */
    private static void removeContact(Request r) {
        Account.Contact c = r.account().contact(intOr(r.packet, 1));
        if (c == null) {
            r.error("That contact is not in your contact list.");
            return;
        }
        r.account().contacts.remove(c);
        r.ok("The contact has been deleted.");
    }

    /** 407 UPDATE_CONTACT: e1 contact id, e2 group, and the fields of 405; a field left out is cleared. */
    private static void updateContact(Request r) {
        Account a = r.account();
        Frame p = r.packet;
        Account.Contact c = a.contact(intOr(p, 1));
        String user = blankToNull(p.string(12));
        Account other = r.server.accounts.get(user);
        if (c == null) {
            r.error("That contact is not in your contact list.");
        } else if (blankToNull(p.string(3)) == null) {
            r.error("Please enter a display name.");
        } else if (user != null && other == null) {
            r.error("There is no Talkspot user called " + user + ".");
        } else {
            if (a.group(intOr(p, 2)) != null) c.groupId = intOr(p, 2);
            c.displayName = p.string(3).trim();
            c.username = other != null ? other.username : null;
            c.mobile = p.string(8);
            ImJobs.readContactIms(c, p);
            r.reply(contact(r.server, c));
        }
    }

    /** 408 ADD_GROUP: e2 name. Answer 401 with the new group's id. */
    private static void addGroup(Request r) {
        Account a = r.account();
        String name = blankToNull(r.packet.string(2));
        if (name == null) {
            r.error("Please enter a group name.");
        } else if (groupNamed(a, name) != null) {
            r.error("You already have a group called " + name + ".");
        } else {
            Account.Group g = a.addGroup(0, name);
            r.reply(401).put(1, g.id).put(2, g.name);
        }
    }

    /** 409 REMOVE_GROUP: e1 group id; only an empty group, and not the last one. */
    private static void removeGroup(Request r) {
        Account a = r.account();
        Account.Group g = a.group(intOr(r.packet, 1));
        if (g == null) {
            r.error("That group does not exist.");
        } else if (a.contacts.stream().anyMatch(c -> c.groupId == g.id)) {
            r.error("Group must be empty and must not contain hidden contacts.");
        } else if (a.groups.size() == 1) {
            r.error("You must have at least one group.");
        } else {
            a.groups.remove(g);
            r.ok("The group has been deleted.");
        }
    }

    /** 410 UPDATE_GROUP: e1 group id, e2 new name. */
    private static void renameGroup(Request r) {
        Account a = r.account();
        Account.Group g = a.group(intOr(r.packet, 1));
        String name = blankToNull(r.packet.string(2));
        Account.Group same = name == null ? null : groupNamed(a, name);
        if (g == null) {
            r.error("That group does not exist.");
        } else if (name == null) {
            r.error("Please enter a group name.");
        } else if (same != null && same != g) {
            r.error("You already have a group called " + name + ".");
        } else {
            g.name = name;
            r.ok("The group has been renamed.");
        }
    }

    /** 411 MOVE_CONTACT: e1 contact id, e2 group id. */
    private static void moveContact(Request r) {
        Account a = r.account();
        Account.Contact c = a.contact(intOr(r.packet, 1));
        Account.Group g = a.group(intOr(r.packet, 2));
        if (c == null || g == null) {
            r.error(c == null ? "That contact is not in your contact list." : "That group does not exist.");
            return;
        }
        c.groupId = g.id;
        r.ok("The contact has been moved.");
    }

    /**
     * 413 ACCEPT_CONTACT_REQUEST: e1 requester, e2 byte 1 = add them to my list, e3 group, e4 byte 1 = share
     * my mobile with them. Answer 402 with the requester as my new contact, or 1.
     */
    private static void allowRequest(Request r) {
        Account a = r.account();
        String from = r.packet.string(1);
        Account other = r.server.accounts.get(from);
        Boolean theyShare = from == null ? null : a.requests.remove(canonical(a, from));
        if (other == null || theyShare == null) {
            r.error("There is no contact request from " + from + ".");
            return;
        }
        Byte share = r.packet.byteAt(4);
        Account.Contact mine = other.contact(a.username);
        if (share != null && share == 1 && mine != null) mine.mobile = a.mobile;
        Byte add = r.packet.byteAt(2);
        Account.Group g = a.group(intOr(r.packet, 3));
        if (add == null || add != 1 || a.contact(other.username) != null) {
            r.ok("You have accepted " + other.username + ".");
            return;
        }
        if (g == null) g = a.groups.isEmpty() ? a.addGroup(0, "Contacts") : a.groups.get(0);
        Account.Contact c = a.addContact(0, g.id, other.username, other.username, theyShare ? other.mobile : null);
        r.reply(contact(r.server, c));
    }

    /** 414 REJECT_CONTACT_REQUEST: e1 requester. */
    private static void rejectRequest(Request r) {
        String from = r.packet.string(1);
        if (from == null || r.account().requests.remove(canonical(r.account(), from)) == null) {
            r.error("There is no contact request from " + from + ".");
            return;
        }
        r.ok("You have rejected " + from + ".");
    }

    /** 415 GET_PERMISSION_LIST (e1 byte 2, the blocked users): 416 with e2 "a;b;" (each name ends with ';'). */
    private static void blockList(Request r) {
        StringBuilder list = new StringBuilder();
        for (String b : r.account().blocked) list.append(b).append(';');
        r.reply(416).put(2, list.toString());
    }

    /** 417 SET_PERMISSION: e1 user, e2 byte 2 = block, 1 = unblock. A blocked user's requests are dropped. */
    private static void block(Request r) {
        Account a = r.account();
        Account other = r.server.accounts.get(r.packet.string(1));
        Byte how = r.packet.byteAt(2);
        if (other == null) {
            r.error("There is no Talkspot user called " + r.packet.string(1) + ".");
        } else if (how != null && how == 2) {
            if (!a.blocks(other.username)) a.blocked.add(other.username);
            a.requests.remove(other.username);
            r.ok(other.username + " has been blocked.");
        } else {
            a.blocked.removeIf(b -> b.equalsIgnoreCase(other.username));
            r.ok(other.username + " has been unblocked.");
        }
    }

    private static Account.Group groupNamed(Account a, String name) {
        for (Account.Group g : a.groups) if (g.name.equalsIgnoreCase(name)) return g;
        return null;
    }

    /** The key under which a request from this user is kept (usernames match without regard to case). */
    private static String canonical(Account a, String from) {
        for (String k : a.requests.keySet()) if (k.equalsIgnoreCase(from)) return k;
        return from;
    }

    private static int intOr(Frame p, int key) {
        Integer v = p.intAt(key);
        return v == null ? -1 : v;
    }

    private static String first(String... values) {
        for (String v : values) if (blankToNull(v) != null) return v.trim();
        return null;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
