/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * one packet from a client while a handler answers it. Replies echo the request's transaction id and
 * go out in the order made; the client takes the last one as the end of the reply (protocol.md §3.4),
 * so a handler makes a completing packet (0, 1, 3, 201, 203, 403, …) last.
 */
package chatserver;

import java.util.ArrayList;
import java.util.List;

public final class Request {
    public final ChatServer server;
    public final Session session;
    public final Frame packet;
    final List<Frame> replies = new ArrayList<>();
    final List<Runnable> afterReply = new ArrayList<>();

    Request(ChatServer server, Session session, Frame packet) {
        this.server = server;
        this.session = session;
        this.packet = packet;
    }

    public Frame reply(int type) {
        return reply(new Frame(type));
    }

    public Frame reply(Frame f) {
        f.tid = packet.tid;
        replies.add(f);
        return f;
    }

    /** 1 OK with a text (or URL) in e1. */
    public Frame ok(String text) {
        return reply(1).put(1, text);
    }

    /** 0 ERROR with the text the client shows in e2. */
    public Frame error(String text) {
        return reply(0).put(2, text);
    }

    /** Runs once the replies are on their way (e.g. pushes that must follow them, closing the session). */
    public void afterReply(Runnable action) {
        afterReply.add(action);
    }

    public Account account() {
        return session.account;
    }
}
