/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the phone jobs (protocol.md §3.7, §4): call-back calls (800: kind 1 asks what the call costs,
 * kind 0 places it through the telephone network stand-in), SMS (500 with e1 2) and inviting a
 * friend (900), both out through the SMS gateway stand-in. Calls and SMS need an activated account.
 */
package chatserver;

import java.util.Locale;

final class PhoneJobs {
    static final String NOT_ACTIVATED = "You need to activate your account first.";

    private PhoneJobs() {
    }

    static void install(ChatServer server) {
        server.handle(800, PhoneJobs::call);
        server.handle(900, PhoneJobs::invite);
        server.handleMessage(2, PhoneJobs::sms);
    }

    /** 800 PHONE_CALL: e1 the caller's number, e2 the number to call, e4 1 = what does it cost, 0 = call. */
    private static void call(Request r) {
        String caller = trim(r.packet.string(1));
        String callee = trim(r.packet.string(2));
        if (!r.account().activated) {
            r.error(NOT_ACTIVATED);
        } else if (Accounts.digits(caller).isEmpty() || Accounts.digits(callee).isEmpty()) {
            r.error("Please enter the number to call and your own number.");
        } else if (r.packet.byteAt(4) == 1) {
            double rate = callee.startsWith("+") || callee.startsWith("00") ? 0.25 : 0.10;
            r.ok(String.format(Locale.ROOT, "A call to %s costs USD %.2f a minute. Talkspot will call you on %s"
                    + " and connect you. Continue?", callee, rate, caller));
        } else {
            r.server.phone.call(caller, callee);
            r.ok("Talkspot is calling you on " + caller + ". Answer to be connected to " + callee + ".");
        }
    }

    /** 500 MESSAGE with e1 2: an SMS to the number in e4, text e8. */
    private static void sms(Request r) {
        String to = trim(r.packet.string(4));
        if (!r.account().activated) {
            r.error(NOT_ACTIVATED);
        } else if (Accounts.digits(to).isEmpty()) {
            r.error("Please enter a mobile number.");
        } else {
            r.server.sms.send(to, r.account().username + ": " + r.packet.string(8));
            r.reply(1);
        }
    }

    /** 900 INVITE_FRIEND: e1 the friend's mobile number, e2 the name to sign the invitation with. */
    private static void invite(Request r) {
        String mobile = trim(r.packet.string(1));
        String name = trim(r.packet.string(2));
        if (Accounts.digits(mobile).isEmpty()) {
            r.error("Please enter your friend's mobile number.");
            return;
        }
        r.server.sms.send(mobile, (name.isEmpty() ? r.account().username : name)
                + " invites you to Talkspot: chat on your phone with Talkspot, MSN, Yahoo!, AIM and Google Talk."
                + " Get it at http://wap.chatservice.example/");
        r.ok("Your invitation has been sent to " + mobile + ".");
    }

    static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
