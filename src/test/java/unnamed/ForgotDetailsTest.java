package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chatserver.SmsGateway.Sms;

/** Forgot Details: the server sends the details by SMS to the mobile number; the app returns to the login form. */
public class ForgotDetailsTest {

    @Test
    public void sendsTheDetailsToTheMobileAndReturnsToLogin() throws Exception {
        TalkspotDriver.toLoginForm();
        TalkspotDriver.choose("Forgot Details");
        TalkspotDriver.waitForScreen(14);
        // The number is typed with its spaces, and the SMS recipient matches it exactly.
        TalkspotDriver.fill("Mobile Number", "0400 000 002");
        TalkspotDriver.choose("Send");
        TalkspotDriver.waitForScreen(15);
        // The first SMS the gateway has sent.
        assertEquals(new Sms("0400 000 002", "Your Talkspot username is bob and your password is bob1"),
                TalkspotDriver.server.sms.sent().get(0));
    }
}
