/*
 * Takes an account that is not yet activated through sign-in, resending the code to a new number,
 * and entering the code that arrived by SMS, until the server marks the account activated.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import chatserver.Account;
import chatserver.SmsGateway.Sms;

/** An account not yet activated: after sign-in the app asks for the code; Resend Code, then the code activates it. */
public class ActivationTest {

    @Test
    public void resendsTheCodeAndTheCodeActivatesTheAccount() throws Exception {
        TalkspotDriver.startServer();
        // The Account object stays linked to the server, so its activated flag can be read
        // afterwards.
        Account dave = TalkspotDriver.server.accounts.add(new Account("dave", "dave1", "0400 000 004"));
        TalkspotDriver.toLoginForm();
        TalkspotDriver.login("dave", "dave1");
        TalkspotDriver.waitForScreen(41);

        TalkspotDriver.choose("Resend Code");
        TalkspotDriver.waitForScreen(40);
        TalkspotDriver.fill("Mobile Number", "0400000005");
        TalkspotDriver.choose("Send");
        TalkspotDriver.waitForScreen(41);
        List<Sms> sms = TalkspotDriver.server.sms.sent();
        // The newest sent SMS is the resent code, and it goes to the number typed, not the one
        // registered.
        Sms code = sms.get(sms.size() - 1);
        assertEquals("0400000005", code.to());

        TalkspotDriver.choose("Enter Code");
        EmuHarness.await("text box", 5000, () -> EmuHarness.current() instanceof javax.microedition.lcdui.TextBox);
        // Only the digits of the SMS are typed, so any words around the code do not matter.
        EmuHarness.type(code.text().replaceAll("\\D", ""));
        EmuHarness.press("SOFT2");
        assertEquals("Your account has been activated.", TalkspotDriver.text(TalkspotDriver.waitForPopup(20)));
        assertTrue(dave.activated);
        EmuHarness.press("SOFT2"); // Continue
        TalkspotDriver.waitForScreen(10);
    }
}
