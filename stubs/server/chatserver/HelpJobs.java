/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the help texts of the forms' "Help?" (7 GET_HELP_TEXT e1 topic → 6 e1 text; protocol.md §3.7).
 */
package chatserver;

import java.util.Map;

final class HelpJobs {
    private static final Map<Integer, String> TOPICS = Map.of(
            1, "Search Room: enter a word of the room's name and select Search. The rooms that have it are"
                    + " listed with how many people are in them.",
            2, "Create Room: enter a name for your chat room and select Create. The room is open to everyone"
                    + " while people are in it.",
            4, "Make Call: enter the number to call and your own number. Talkspot tells you what the call"
                    + " costs, then calls you back and connects you.",
            5, "Registration: choose a username (letters, digits, '.', '-', '_') and a password, and enter"
                    + " your mobile number. Your activation code is sent to it by SMS.");

    private HelpJobs() {
    }

    static void install(ChatServer server) {
        server.handle(7, r -> {
            String text = TOPICS.get(r.packet.intAt(1) != null ? r.packet.intAt(1) : 0);
            if (text != null) r.reply(6).put(1, text);
            else r.error("There is no help on this topic.");
        });
    }
}
