package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.quavovia.Roshan.ClientState;

/** Talkspot starts on its welcome screen, or on the login form once a login is saved. */
public class TalkspotStartTest {

    private static MainCanvas startTalkspot(int expectedScreen) {
        EmuHarness.start(ClientState.class);
        EmuHarness.await("screen " + expectedScreen, 15000, () -> {
            EmuHarness.screen();
            // Each try paints the canvas, and loading must be over as well.
            return MainCanvas.currentScreenId == expectedScreen && !MainCanvas.loading;
        });
        return (MainCanvas) EmuHarness.current();
    }

    @Test
    public void firstRunWelcomesThenAsksConnectionTypeAndASavedLoginOpensOnLogin() throws Exception {
        MainCanvas canvas = startTalkspot(49);
        assertEquals("nar-isat", canvas.alertScreen.title);
        // the welcome form is painted below the status bar: its title bar colour
        assertEquals(0xAACCEE, EmuHarness.screen().getRGB(10, 26) & 0xFFFFFF);

        EmuHarness.press("SOFT2"); // Continue
        EmuHarness.await("connection type", 3000, () -> MainCanvas.currentScreenId == 42);
        assertEquals("HTTP", canvas.mainScreen.getItemLabel(2));
        assertEquals("Manual", canvas.mainScreen.getItemLabel(3));

        // a login saved by an earlier session
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The saved login is read back in this layout: username, then password, each written with
        // writeUTF.
        out.writeUTF("alice");
        out.writeUTF("secret");
        // With a record in SignIn, the next start opens on the login form (15) instead of the
        // welcome.
        RecordStore store = RecordStore.openRecordStore("SignIn", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        MainCanvas.staticClinitSuperClone(); // a fresh start, as MultiME restarts a MIDlet
        canvas = startTalkspot(15);
        assertEquals("Username", canvas.mainScreen.getItemLabel(0));
        // The username field is filled from the saved record.
        assertEquals("alice", canvas.mainScreen.getItemValue(0));
    }
}
