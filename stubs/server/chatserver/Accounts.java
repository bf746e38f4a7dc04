/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the accounts it keeps, in memory, first read from a seed file (stubs/server/seed.properties):
 *   accounts=alice,bob
 *   alice.password=…   alice.mobile=…   alice.activated=true|false   alice.code=…   alice.announcement=…
 *   alice.group.<id>=<name>
 *   alice.contact.<id>=<group id>,<display name>,<Talkspot username>[,<mobile>][,<msn|yahoo|aim|gtalk>:<IM id>]…
 * and the keys the features read from Account.seed (NoticeJobs: alert, menu.<n>, mail, wallpaper).
 */
package chatserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Keyed by the lowercased username, so a second seed entry that differs only in case replaces the
 * first.
 */
public final class Accounts {
    private final Map<String, Account> byName = new LinkedHashMap<>();

    public static Accounts load(Path seed) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        Accounts accounts = new Accounts();
        // A missing "accounts" key gives no accounts. Names are trimmed and empty ones skipped, so
        // "alice,,bob" loads two.
        for (String name : p.getProperty("accounts", "").split(",")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            Account a = accounts.add(new Account(name, p.getProperty(name + ".password"), p.getProperty(name + ".mobile")));
            // An account with no "activated" key counts as activated. A missing password or mobile
            // stays null.
            a.activated = Boolean.parseBoolean(p.getProperty(name + ".activated", "true"));
            a.activationCode = p.getProperty(name + ".code");
            a.announcement = p.getProperty(name + ".announcement");
            // Every key under the name is kept with the prefix stripped, including password and
            // the group and contact keys; "alice.menu.1" is stored as "menu.1".
            for (String key : p.stringPropertyNames()) if (key.startsWith(name + ".")) a.seed.put(key.substring(name.length() + 1), p.getProperty(key));
            // Groups are added before contacts and, through the TreeMap, in ascending id order.
            // Both raise the account's lastId, so a later addGroup(0, ...) picks an id above every
            // seeded one.
            for (Map.Entry<Integer, String> g : numbered(p, name + ".group.").entrySet()) {
                a.addGroup(g.getKey(), g.getValue());
            }
            for (Map.Entry<Integer, String> c : numbered(p, name + ".contact.").entrySet()) {
                // The -1 limit keeps trailing empty fields, so "1,Bob," yields an empty third
                // field that becomes a null username. A value with fewer than three fields throws
                // instead.
                String[] f = c.getValue().split(",", -1);
                Account.Contact added = a.addContact(c.getKey(), Integer.parseInt(f[0].trim()), f[1].trim(), blankToNull(f[2]), f.length > 3 ? blankToNull(f[3]) : null);
                // Each field from the fifth on is "network:id". The first ':' splits it, so an IM
                // id may itself contain colons.
                for (int i = 4; i < f.length; i++) added.ims.put(ImJobs.network(f[i].split(":")[0]), f[i].split(":", 2)[1].trim());
            }
        }
        return accounts;
    }

    private static Map<Integer, String> numbered(Properties p, String prefix) {
        Map<Integer, String> found = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            // A suffix that is not an integer throws NumberFormatException, which aborts the whole
            // load.
            if (key.startsWith(prefix)) found.put(Integer.parseInt(key.substring(prefix.length())), p.getProperty(key));
        }
        return found;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    /** Usernames are matched without regard to case. */
    public Account get(String username) {
        return username == null ? null : byName.get(username.toLowerCase(Locale.ROOT));
    }

    public Account add(Account a) {
        byName.put(a.username.toLowerCase(Locale.ROOT), a);
        return a;
    }

    /** Accounts registered with this mobile number (digits compared, spaces and dashes ignored). */
    public List<Account> byMobile(String mobile) {
        List<Account> found = new ArrayList<>();
        String digits = digits(mobile);
        for (Account a : byName.values()) {
            // An empty number never matches, so a blank query or an account with no mobile gives
            // an empty list.
            if (!digits.isEmpty() && digits.equals(digits(a.mobile))) found.add(a);
        }
        return found;
    }

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    public Collection<Account> all() {
        return byName.values();
    }
}
