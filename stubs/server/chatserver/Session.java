/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * one client's session, over either transport. It is created when a socket connects (TCP) or when a
 * packet comes without a session id (HTTP); its id goes out in 201 e2 and names it in HTTP URLs.
 */
package chatserver;

public abstract class Session {
    public final String id = ChatServer.randomText(16);
    public final String transport;
    /** The signed-in account, or null. */
    public Account account;
    /** 1 online, 3 busy, 4 away, 99 offline/invisible (200 e9, later 600). */
    public byte presence = 1;
    /** Between 200 and 202: the account signing in and the challenge it was sent. */
    Account signingIn;
    String challenge;
    boolean contactListSent;
    volatile boolean ended;

    protected Session(String transport) {
        this.transport = transport;
    }

    public boolean signedIn() {
        return account != null && !ended;
    }

    /** Sends an unsolicited packet: transaction id 0. */
    public void push(Frame f) {
        if (f.type == 500 && account != null && account.blocks(f.string(2))) return; // from a user blocked here
        f.tid = 0;
        deliver(f);
    }

    /** Hands a packet to the transport: written at once on TCP, queued for the next poll on HTTP. */
    abstract void deliver(Frame f);

    /** Ends the transport side (closes the socket); called once, by ChatServer.end. */
    abstract void close();

    @Override
    public String toString() {
        return (account != null ? account.username : "?") + "@" + transport + ":" + id.substring(0, 6);
    }
}
