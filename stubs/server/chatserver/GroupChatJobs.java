/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * group chats (protocol.md §3.7, §3.8, §4). 751 turns a private chat into a group chat with a third
 * user (reply 750 with its id; the partner and the invitee get an unsolicited 750 naming the user
 * whose conversation it becomes); 752 invites one more (unsolicited 750 to the invitee); messages
 * (500, e3 = 2, e4 = id) go to all other members; 754 → 755 lists the members; 753 leaves.
 * Joins and leaves are told to the members as system lines (500 whose source is the id).
 */
package chatserver;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class GroupChatJobs {
    private final ChatServer server;
    private final Map<String, Set<String>> chats = new LinkedHashMap<>();
    private int lastId;

    GroupChatJobs(ChatServer server) {
        this.server = server;
        server.handle(751, this::create);
        server.handle(752, this::invite);
        server.handle(753, this::leave);
        server.handle(754, this::participants);
        server.onSignOut.add(s -> {
            for (Map.Entry<String, Set<String>> c : chats.entrySet()) {
                if (c.getValue().remove(s.account.username)) say(c.getKey(), s.account.username + " has left the group chat.");
            }
        });
    }

    private void say(String id, String text) {
        for (String user : chats.get(id)) push(user, ChatJobs.message(2, id, id, text));
    }

    private void push(String user, Frame f) {
        Session s = server.sessionOf(user);
        if (s != null) s.push(f);
    }

    /** The signed-in user named in the packet's entry, or null after answering the error. */
    private String online(Request r, int key) {
        Session s = server.sessionOf(r.packet.string(key));
        if (s == null) r.error(r.packet.string(key) + " is not online.");
        return s == null ? null : s.account.username;
    }

    /** The members of the group chat (id in entry key) if the user is one of them, or null after answering the error. */
    private Set<String> member(Request r, int key) {
        Set<String> members = chats.get(r.packet.string(key));
        if (members != null && members.contains(r.account().username)) return members;
        r.error("You are not in this group chat.");
        return null;
    }

    /** 751: e1 the chat partner, e2 the invitee → 750 e1 the new group chat's id. */
    private void create(Request r) {
        String by = r.account().username;
        String partner = online(r, 1);
        String invitee = partner == null ? null : online(r, 2);
        if (invitee == null) return;
        String id = "gc" + ++lastId;
        Set<String> members = new LinkedHashSet<>();
        members.add(by);
        members.add(partner);
        members.add(invitee);
        chats.put(id, members);
        r.reply(750).put(1, id);
        r.afterReply(() -> {
            push(partner, new Frame(750).put(1, id).put(2, by));
            if (!invitee.equals(partner)) push(invitee, new Frame(750).put(1, id).put(2, by));
            say(id, by + " has invited " + invitee + " to a group chat with " + String.join(", ", members) + ".");
        });
    }

    /** 752: e1 group chat id, e2 the invitee. */
    private void invite(Request r) {
        Set<String> members = member(r, 1);
        String invitee = members == null ? null : online(r, 2);
        if (invitee == null) return;
        if (!members.add(invitee)) {
            r.error(invitee + " is already in the group chat.");
            return;
        }
        String id = r.packet.string(1);
        String by = r.account().username;
        r.afterReply(() -> {
            push(invitee, new Frame(750).put(1, id).put(2, by));
            say(id, by + " has invited " + invitee + ". In the group chat: " + String.join(", ", members) + ".");
        });
    }

    /** 753: e1 group chat id. */
    private void leave(Request r) {
        Set<String> members = member(r, 1);
        if (members == null) return;
        members.remove(r.account().username);
        say(r.packet.string(1), r.account().username + " has left the group chat.");
    }

    /** 754: e1 group chat id → 755 e2 "user;user;" (ends with ';'). */
    private void participants(Request r) {
        Set<String> members = member(r, 1);
        if (members == null) return;
        r.reply(755).put(2, ChatJobs.list(members));
    }

    /** 500, e3 = 2: e4 the group chat id. It goes to all other members. */
    void message(Request r) {
        Set<String> members = member(r, 4);
        if (members == null) return;
        String id = r.packet.string(4);
        String from = r.account().username;
        for (String user : members) {
            if (!user.equals(from)) push(user, ChatJobs.message(2, from, id, r.packet.string(8)));
        }
    }
}
