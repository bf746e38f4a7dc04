/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * one user's account as the server keeps it: sign-in details, activation, and the contact list
 * (groups, and contacts in them) that packets 401/402 carry.
 */
package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Account {
    public final String username;
    public String password;
    public String mobile;
    public boolean activated;
    /** The code sent by SMS on registration; 204 must bring it back. */
    public String activationCode;
    /** Shown after sign-in (203 e3): a text notice, or a page when it is a URL. */
    public String announcement;
    public final List<Group> groups = new ArrayList<>();
    public final List<Contact> contacts = new ArrayList<>();
    /** IM accounts (ImJobs) by network, 2 MSN, 3 AIM, 4 Yahoo!, 6 Google Talk: {id, password}. */
    public final Map<Integer, String[]> ims = new TreeMap<>();
    /** Mail received (MailJobs), oldest first: {from, text}; and how many of them are unread. */
    public final List<String[]> mailbox = new ArrayList<>();
    public int unreadMail;
    /** Users this one has blocked (usernames); pending contact requests: requester → shares their mobile. */
    public final List<String> blocked = new ArrayList<>();
    public final Map<String, Boolean> requests = new LinkedHashMap<>();
    /** All of the account's seed keys, without the "username." prefix (features read their own). */
    public final Map<String, String> seed = new HashMap<>();
    private int lastId;

    public Account(String username, String password, String mobile) {
        this.username = username;
        this.password = password;
        this.mobile = mobile;
    }

    public static final class Group {
        public final int id;
        public String name;

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** An entry of the contact list: a Talkspot user (username) and/or a phone number. */
    public static final class Contact {
        public final int id;
        public int groupId;
        public String displayName;
        public String username;
        public String mobile;
        /** The contact's IM ids by network (as Account.ims). */
        public final Map<Integer, String> ims = new TreeMap<>();

        Contact(int id, int groupId, String displayName, String username, String mobile) {
            this.id = id;
            this.groupId = groupId;
            this.displayName = displayName;
            this.username = username;
            this.mobile = mobile;
        }
    }

    /** Group and contact ids are unique within the account; 0 lets the account choose one. */
    public Group addGroup(int id, String name) {
        Group g = new Group(id > 0 ? id : lastId + 1, name);
        lastId = Math.max(lastId, g.id);
        groups.add(g);
        return g;
    }

    public Contact addContact(int id, int groupId, String displayName, String username, String mobile) {
        Contact c = new Contact(id > 0 ? id : lastId + 1, groupId, displayName, username, mobile);
        lastId = Math.max(lastId, c.id);
        contacts.add(c);
        return c;
    }

    public Group group(int id) {
        for (Group g : groups) if (g.id == id) return g;
        return null;
    }

    public Contact contact(int id) {
        for (Contact c : contacts) if (c.id == id) return c;
        return null;
    }

    /** The contact for this Talkspot user (case ignored), or null. */
    public Contact contact(String username) {
        for (Contact c : contacts) if (c.username != null && c.username.equalsIgnoreCase(username)) return c;
        return null;
    }

    public boolean blocks(String username) {
        for (String b : blocked) if (b.equalsIgnoreCase(username)) return true;
        return false;
    }
}
