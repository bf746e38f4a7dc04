/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the account jobs (protocol.md §3.5, §3.7): ping, sign-in (200 → 201, 202 → 203), sign-out,
 * registration, activation, forgotten details; and the "kick" command. Activation codes and
 * forgotten passwords go out through the SMS gateway stand-in.
 */
package chatserver;

import java.util.List;
import java.util.Locale;

final class AccountJobs {
    private AccountJobs() {
    }

    static void install(ChatServer server) {
        server.handle(2, r -> r.reply(3));
        server.handle(200, AccountJobs::login);
        server.handle(202, AccountJobs::loginResponse);
        server.handle(300, AccountJobs::logout);
        server.handle(100, AccountJobs::register);
        server.handle(204, AccountJobs::activate);
        server.handle(205, AccountJobs::resendCode);
        server.handle(904, AccountJobs::forgotDetails);
        server.command("kick", args -> {
            String[] w = args.split("\\s+", 2);
            Session s = server.sessionOf(w[0]);
            if (s == null) return w[0] + " is not signed in";
            server.end(s, w.length > 1 ? w[1] : "You have been disconnected by the server.");
            return w[0] + " disconnected";
        });
    }

    /** 200 LOGIN: e5 username, e9 initial presence. Answer 201 with a challenge and the session id. */
    private static void login(Request r) {
        Session s = r.session;
        r.server.signOut(s);
        Account a = r.server.accounts.get(r.packet.string(5));
        if (a == null) {
            r.error("Invalid username or password.");
            return;
        }
        s.signingIn = a;
        s.challenge = ChatServer.randomText(10);
        Byte presence = r.packet.byteAt(9);
        s.presence = presence != null ? presence : 1;
        r.reply(201).put(1, s.challenge).put(2, s.id);
    }

    /** 202 LOGIN_RESPONSE: e1 = (challenge + password.toLowerCase()).hashCode(). Answer 203. */
    private static void loginResponse(Request r) {
        Session s = r.session;
        Account a = s.signingIn;
        String challenge = s.challenge;
        s.signingIn = null;
        s.challenge = null;
        if (a == null) {
            r.error("Please sign in again.");
            return;
        }
        Integer hash = r.packet.intAt(1);
        if (hash == null || hash != (challenge + a.password.toLowerCase(Locale.ROOT)).hashCode()) {
            r.error("Invalid username or password.");
            return;
        }
        Session old = r.server.sessionOf(a.username);
        if (old != null) r.server.end(old, "You have signed in from another location. This session has ended.");
        s.account = a;
        r.server.log(a.username + " signed in (" + s.transport + ")");
        Frame ok = r.reply(203)
                .put(2, (byte) (a.activated ? 1 : 0))
                .put(6, ImJobs.has(a, 2)).put(7, ImJobs.has(a, 3)).put(8, ImJobs.has(a, 4)).put(17, ImJobs.has(a, 6))
                .put(11, "USD").put(13, PageJobs.url(r.server, a.username, "mail.html")).put(14, a.unreadMail);
        if (a.mobile != null) ok.put(1, a.mobile);
        if (a.announcement != null) {
            ok.put(3, a.announcement).put(4, (byte) (a.announcement.startsWith("http://") ? 2 : 1));
        }
    }

    /** 300 LOGOUT: any reply, then the session ends (the client ends the app on it). */
    private static void logout(Request r) {
        r.ok("Goodbye.");
        r.afterReply(() -> r.server.end(r.session, null));
    }

    /** 100 NEW_REGISTRATION: e2 username, e3 password, e4 mobile. The account waits for activation. */
    private static void register(Request r) {
        String user = trim(r.packet.string(2));
        String password = r.packet.string(3);
        String mobile = trim(r.packet.string(4));
        if (user.isEmpty() || password == null || password.isEmpty() || Accounts.digits(mobile).isEmpty()) {
            r.error("Please enter a username, a password and a mobile number.");
        } else if (!user.matches("[A-Za-z0-9._-]+")) {
            r.error("A username may only have letters, digits, '.', '-' and '_'.");
        } else if (r.server.accounts.get(user) != null) {
            r.error("The username " + user + " is already taken. Please choose another one.");
        } else {
            Account a = r.server.accounts.add(new Account(user, password, mobile));
            a.addGroup(0, "Contacts");
            a.activationCode = ChatServer.randomDigits(4);
            r.server.log("registered " + user);
            r.server.sms.send(mobile, "Your Talkspot activation code is " + a.activationCode);
            r.ok("Thank you for registering, " + user + ". Your activation code has been sent by SMS to " + mobile + ".");
        }
    }

    /** 204 ACTIVATE_ACCOUNT: e1 the code from the SMS. */
    private static void activate(Request r) {
        Account a = r.account();
        if (a.activationCode != null && a.activationCode.equals(trim(r.packet.string(1)))) {
            a.activated = true;
            r.ok("Your account has been activated.");
        } else {
            r.error("The activation code is not correct.");
        }
    }

    /** 205 RESEND_VERIFICATION_CODE: e1 the mobile number to send the code to (it becomes the account's). */
    private static void resendCode(Request r) {
        Account a = r.account();
        String mobile = trim(r.packet.string(1));
        if (!Accounts.digits(mobile).isEmpty()) a.mobile = mobile;
        if (a.activationCode == null) a.activationCode = ChatServer.randomDigits(4);
        r.server.sms.send(a.mobile, "Your Talkspot activation code is " + a.activationCode);
        r.ok("Your activation code has been sent by SMS to " + a.mobile + ".");
    }

    /** 904 FORGOT_PASSWORD: e2 mobile number; the details go to that number by SMS. */
    private static void forgotDetails(Request r) {
        String mobile = trim(r.packet.string(2));
        List<Account> found = r.server.accounts.byMobile(mobile);
        if (found.isEmpty()) {
            r.error("No account is registered with the mobile number " + mobile + ".");
            return;
        }
        for (Account a : found) {
            r.server.sms.send(a.mobile, "Your Talkspot username is " + a.username + " and your password is " + a.password);
        }
        r.ok("Your details have been sent by SMS to " + mobile + ".");
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
