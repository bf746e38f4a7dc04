/*
 * Registers a new user from the first-run chooser, then signs in as that user and puts off the
 * activation. It checks the server's account for the mobile number and the unactivated flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import chatserver.Account;

/** Register from the first-run chooser; the new user signs in, and puts off the activation. */
public class RegisterTest {

    @Test
    public void registersThenSignsInAsTheNewUserAndActivatesLater() throws Exception {
        TalkspotDriver.startServer();
        TalkspotDriver.startApp();
        TalkspotDriver.chooseConnection("TCP");
        // Screen 43 is the chooser between Login and Registration; screen 30 is the registration
        // form.
        TalkspotDriver.waitForScreen(43);
        TalkspotDriver.choose("Registration");
        TalkspotDriver.waitForScreen(30);
        TalkspotDriver.fill("Username", "zoe");
        TalkspotDriver.fill("Password", "zoe123");
        TalkspotDriver.fill("Mobile Number", "0400000003");
        TalkspotDriver.choose("I agree to the Terms and Conditions"); // Edit ticks it
        TalkspotDriver.choose("Submit");
        // The notice popup (20) confirms registration; by then the server already holds the
        // account.
        assertEquals("Success", TalkspotDriver.waitForPopup(20).title);
        Account zoe = TalkspotDriver.server.accounts.get("zoe");
        assertEquals("0400000003", zoe.mobile);
        assertFalse(zoe.activated);

        EmuHarness.press("SOFT2"); // Continue: the login form, filled in
        TalkspotDriver.waitForScreen(15);
        TalkspotDriver.choose("Login");
        TalkspotDriver.waitForScreen(41); // not activated yet
        TalkspotDriver.choose("Remind me later");
        TalkspotDriver.waitForScreen(10);
        // A new user has only the group row named Contacts and no contact rows beneath it.
        assertEquals("[Contacts]", TalkspotDriver.contactRows().toString());
    }
}
