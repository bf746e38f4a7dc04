package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.Accounts;
import chatserver.ChatServer;

/** Connection type Manual: the server and port typed in are tested with a ping, kept, and used to sign in. */
public class ManualServerTest {

    @Test
    public void connectsToTheServerAndPortGivenAndSignsInThere() throws Exception {
        // the server listens only on a port the app does not know by itself
        TalkspotDriver.server = new ChatServer(Accounts.load(ChatServer.DEFAULT_SEED), System.out).start(-1, 5222);
        // The server already listens on 5222 only, so the ping succeeds only through the typed
        // port.
        TalkspotDriver.startApp();
        TalkspotDriver.chooseConnection("Manual");
        TalkspotDriver.waitForScreen(13);
        TalkspotDriver.fill("Server", "gateway.chatservice.example");
        TalkspotDriver.fill("Port", "5222");
        TalkspotDriver.choose("Connect");
        TalkspotDriver.waitForScreen(43);
        // The typed port is kept as server setting 2 for later sign-ins.
        assertEquals("5222", MainCanvas.loadServerSetting(2));
        TalkspotDriver.choose("Login");
        TalkspotDriver.waitForScreen(15);
        TalkspotDriver.login("bob", "bob1");
        TalkspotDriver.waitForScreen(10);
        // Manual still signs in over TCP.
        assertEquals("tcp", TalkspotDriver.server.sessionOf("bob").transport);
    }
}
