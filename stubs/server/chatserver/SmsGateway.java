/*
 * Stand-in for the SMS gateway behind the mig33 chat server (an outside service that is not rebuilt):
 * a text "sent" to a mobile number is written to the chat server stand-in's output and kept in a list.
 */
package chatserver;

import java.util.ArrayList;
import java.util.List;

public final class SmsGateway {
    public record Sms(String to, String text) {}

    private final ChatServer server;
    private final List<Sms> sent = new ArrayList<>();

    SmsGateway(ChatServer server) {
        this.server = server;
    }

    public synchronized void send(String to, String text) {
        sent.add(new Sms(to, text));
        server.log("SMS to " + to + ": " + text);
    }

    public synchronized List<Sms> sent() {
        return new ArrayList<>(sent);
    }
}
