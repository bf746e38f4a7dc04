package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.TalkspotDriver.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import chatserver.Account;
import chatserver.ChatServer;

/** IM auto sign-in after login (J38): each configured IM once, in the order MSN, Yahoo!, Google Talk, AIM. */
public class ImAutoSignInTest {

    /** The networks of the 206 IM sign-ins the server gets (2 MSN, 4 Yahoo!, 6 Google Talk, 3 AIM). */
    static List<Byte> imSignIns(ChatServer server) {
        // The server thread adds while the test thread reads, so the list must be thread-safe.
        List<Byte> asked = new CopyOnWriteArrayList<>();
        // The server's own handler is kept so that each request is still answered after it is
        // recorded.
        ChatServer.Handler imLogin = server.handler(206);
        server.handle(206, r -> {
            // Byte 1 of the request is the network number.
            asked.add(r.packet.byteAt(1));
            imLogin.handle(r);
        });
        return asked;
    }

    static void configure(Account a, int... networks) {
        // The IM name is the username plus the network number, e.g. "alice4" for Yahoo!.
        for (int net : networks) a.ims.put(net, new String[] {a.username + net, "pw"});
    }

    @Test
    public void signsInToEveryConfiguredImOnceInOrder() throws Exception {
        configure(startServer().accounts.get("alice"), 2, 3, 4, 6);
        List<Byte> asked = imSignIns(server);
        signIn("alice", "alice1");
        EmuHarness.await("AIM", 10000, () -> MainCanvas.aimSignedIn);
        // Gives any extra or repeated sign-in time to show up in the list.
        EmuHarness.pause(1000); // no more
        assertEquals("[2, 4, 6, 3]", asked.toString());
        assertTrue(MainCanvas.msnSignedIn && MainCanvas.yahooSignedIn && MainCanvas.gtalkSignedIn);
    }
}
