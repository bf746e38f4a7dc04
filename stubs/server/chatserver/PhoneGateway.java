/*
 * Stand-in for the telephone network behind the mig33 chat server's call-back service (an outside
 * service that is not rebuilt): a call it "places" (ring the caller's phone, then connect the other
 * number) is written to the chat server stand-in's output and kept in a list.
 */
package chatserver;

import java.util.ArrayList;
import java.util.List;

public final class PhoneGateway {
    public record Call(String caller, String callee) {}

    private final ChatServer server;
    private final List<Call> placed = new ArrayList<>();

    PhoneGateway(ChatServer server) {
        this.server = server;
    }

    public synchronized void call(String caller, String callee) {
        placed.add(new Call(caller, callee));
        server.log("call: ringing " + caller + ", then connecting " + callee);
    }

    public synchronized List<Call> placed() {
        return new ArrayList<>(placed);
    }
}
