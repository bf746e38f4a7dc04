package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import multime.MultiME;

/** Settings: toggles kept over a restart, Clear Cache, camera calibration and resolution, About. */
public class SettingsTest {

    @Test
    public void settingsSurviveARestartAndTheCameraUsesTheResolutionChosen() throws Exception {
        // Set before signIn starts Talkspot, so the camera offers video capture with a 320x240
        // sensor.
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
        System.setProperty("camera.sensor", "320x240");
        TalkspotDriver.signIn("alice", "alice1");
        PageDriver.fromMenu("Settings");
        PageDriver.pick("Sound");
        PageDriver.pick("Emoticons");
        PageDriver.pick("Save Password");
        // Each pick flips one setting; hints() gives them in the order Sound, Emoticons, Save
        // Password.
        assertEquals("OFF OFF OFF", hints());

        // Owner "v" is not Roshan's, so the store is not prefixed and Talkspot's Clear Cache lists
        // and deletes it.
        MultiME.openRecordStore(":)", true, "v").closeRecordStore(); // a cached emoticon
        PageDriver.pick("Clear Cache");
        EmuHarness.await("cache cleared", 5000, () -> TalkspotDriver.canvas.getState() == 3); // the worker is woken at once
        assertEquals(false, Arrays.asList(RecordStore.listRecordStores()).contains(":)"));

        PageDriver.pick("Camera Settings"); // the calibration snapshots every resolution
        EmuHarness.await("resolutions", 15000, () -> TalkspotDriver.canvas.getState() == 36);
        List<String> working = new ArrayList<>();
        ListPanel sizes = TalkspotDriver.popup();
        // Disabled rows are left out, so the list holds only the resolutions offered.
        for (int i = 0; i < sizes.getItemCount(); i++) if (!sizes.isDisabled(i)) working.add(sizes.getLabel(i));
        assertEquals("[Camera Default, 120x160, 240x320, 160x120, 320x240]", working.toString()); // what fits the 320x240 sensor
        PageDriver.pick("160x120");
        EmuHarness.await("settings", 5000, () -> TalkspotDriver.canvas.getState() == 3);
        PageDriver.pick("About Talkspot");
        TalkspotDriver.waitForScreen(1);
        EmuHarness.press("SOFT1"); // Close
        EmuHarness.await("settings", 5000, () -> TalkspotDriver.canvas.getState() == 3);
        EmuHarness.press("SOFT1"); // Back to the menu
        EmuHarness.press("SOFT1");

        PageDriver.fromMenu("My Scrapbook"); // the next capture uses 160x120
        PageDriver.awaitPage("alice's Scrapbook");
        PageDriver.follow("Upload a photo");
        PageDriver.photoFrom("From Camera");
        PageDriver.capture();
        PageDriver.awaitPage("alice's Scrapbook");
        assertEquals("1 alice scrapbook 160x120", TalkspotDriver.server.runCommand("photos"));
        EmuHarness.press("SOFT1");

        TalkspotDriver.server.runCommand("kick alice"); // the session ends; then Talkspot starts afresh
        TalkspotDriver.waitForPopup(21);
        // A fresh start before startApp, as in TalkspotStartTest.
        MainCanvas.staticClinitSuperClone();
        assertNull(TalkspotDriver.startApp().mainScreen.getItemValue(1)); // the password was not kept
        TalkspotDriver.login("alice", "alice1");
        TalkspotDriver.waitForPopup(20); // the announcement
        EmuHarness.press("SOFT2");
        PageDriver.fromMenu("Settings");
        assertEquals("OFF OFF OFF", hints());
        // The static flag is 0 too, so Emoticons stayed off in the app itself and not only in the
        // menu hint.
        assertEquals(0, MainCanvas.emoticonsEnabled);
    }

    /** Sound, Emoticons and Save Password as the Settings menu shows them. */
    static String hints() {
        ListPanel m = TalkspotDriver.canvas.settingsMenu;
        // Menu indexes: Save Password is item 0, Sound 1, Emoticons 4; the string follows the
        // order of the picks.
        return m.getItemHint(1) + " " + m.getItemHint(4) + " " + m.getItemHint(0);
    }
}
