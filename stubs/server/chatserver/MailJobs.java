/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * Talkspot mail (protocol.md §3.7, §3.8): every account has a mailbox, read on the mail page
 * (PageJobs' mail.html, given with its unread count in 203 e13/e14). Mail (500 with e1 9) goes to the
 * recipient's mailbox, and the new unread count (503) to the recipient if signed in.
 */
package chatserver;

final class MailJobs {
    private MailJobs() {
    }

    static void install(ChatServer server) {
        server.handleMessage(9, MailJobs::mail);
    }

    /** 500 MESSAGE with e1 9: mail to the Talkspot user e4, text e8. */
    private static void mail(Request r) {
        Account to = r.server.accounts.get(r.packet.string(4));
        if (to == null) {
            r.error("There is no Talkspot user " + r.packet.string(4) + ".");
            return;
        }
        to.mailbox.add(new String[] {r.account().username, r.packet.string(8)});
        to.unreadMail++;
        Session s = r.server.sessionOf(to.username);
        if (s != null) s.push(new Frame(503).put(1, to.unreadMail));
        r.ok("Your mail has been sent to " + to.username + ".");
    }
}
