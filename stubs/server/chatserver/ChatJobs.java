/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * conversations (protocol.md §3.7, §3.8 packet 500). A private Talkspot message (e3 = 1) goes to the
 * signed-in recipient as a 500 with the sender, the sender's contact id in the recipient's list (e5)
 * and the emoticon hot-keys found in the text (e11); group-chat (e3 = 2) and chat-room (e3 = 3)
 * messages go to GroupChatJobs and RoomJobs. Also installs those and EmoticonJobs.
 */
package chatserver;

import java.util.Collection;

final class ChatJobs {
    private ChatJobs() {
    }

    static void install(ChatServer server) {
        RoomJobs rooms = new RoomJobs(server);
        GroupChatJobs groupChats = new GroupChatJobs(server);
        EmoticonJobs.install(server);
        server.handle(500, r -> {
            Byte dest = r.packet.byteAt(3);
            if (dest != null && dest == 3) rooms.message(r);
            else if (dest != null && dest == 2) groupChats.message(r);
            else privateMessage(r);
        });
    }

    /** 500, e3 = 1: e1 1 (Talkspot), e4 the recipient's username, e6 content type, e8 the text. */
    private static void privateMessage(Request r) {
        Byte kind = r.packet.byteAt(1);
        Short content = r.packet.shortAt(6);
        String to = r.packet.string(4);
        String from = r.account().username;
        Account recipient = r.server.accounts.get(to);
        Session s = recipient == null ? null : r.server.sessionOf(recipient.username);
        if (kind == null || kind != 1 || content == null || content != 1) {
            r.error("This server carries only Talkspot text messages.");
        } else if (recipient == null) {
            r.error("There is no Talkspot user named " + to + ".");
        } else if (recipient.blocks(from)) {
            r.error(recipient.username + " does not accept your messages.");
        } else if (s == null) {
            r.error(recipient.username + " is offline. Your message was not delivered.");
        } else {
            Frame f = message(1, from, recipient.username, r.packet.string(8));
            for (Account.Contact c : recipient.contacts) {
                if (from.equalsIgnoreCase(c.username)) f.put(5, c.id);
            }
            s.push(f);
        }
    }

    /** Names as the client reads a list: each followed by ';'. */
    static String list(Collection<String> names) {
        return names.isEmpty() ? "" : String.join(";", names) + ";";
    }

    /**
     * A 500 as the client reads it: e1 type 1 (Talkspot), e2 source, e3 dest type (1 private,
     * 2 group chat, 3 room), e4 destination, e6 content 1 (text), e8 text, e11 its emoticon hot-keys.
     * In a room or group chat, source = destination makes a system line.
     */
    static Frame message(int destType, String from, String to, String text) {
        Frame f = new Frame(500).put(1, (byte) 1).put(2, from).put(3, (byte) destType).put(4, to)
                .put(6, (short) 1).put(8, text);
        String hotKeys = EmoticonJobs.hotKeysIn(text);
        if (hotKeys != null) f.put(11, hotKeys);
        return f;
    }
}
