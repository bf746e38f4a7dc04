/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * chat rooms (protocol.md §3.7, §3.8, §4): the list (700 → 701 per room, then 702 with the number
 * of pages; a search; the recently joined rooms of "Open Chat Rooms", or the first rooms for one who
 * has joined none), create (705), join (703, then the room's welcome line, which opens the room
 * window), messages (500, e3 = 3), leave (704),
 * participants (707 → 708), kick (706, by the room's creator only). A room's system lines are 500s
 * whose source is the room itself. Rooms live in memory; a few are there from the start.
 */
package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class RoomJobs {
    static final int PAGE_SIZE = 5;
    static final int MAX_USERS = 25;
    static final String[] START_ROOMS = {"Lobby", "Music", "Sports", "Movies", "Games", "Travel", "Chat Corner"};

    static final class Room {
        final String name;
        /** Who created it (may kick users), or null for the rooms there from the start. */
        final String creator;
        final Set<String> users = new LinkedHashSet<>();

        Room(String name, String creator) {
            this.name = name;
            this.creator = creator;
        }
    }

    private final ChatServer server;
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    RoomJobs(ChatServer server) {
        this.server = server;
        for (String name : START_ROOMS) rooms.put(key(name), new Room(name, null));
        server.handle(700, this::list);
        server.handle(703, this::join);
        server.handle(704, this::leave);
        server.handle(705, this::create);
        server.handle(706, this::kick);
        server.handle(707, this::participants);
        server.onSignOut.add(s -> {
            for (Room room : rooms.values()) {
                if (room.users.remove(s.account.username)) say(room, s.account.username + " has left the room.");
            }
        });
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /** A room by name, or null after answering the error. */
    private Room room(Request r, String name) {
        Room room = rooms.get(key(name));
        if (room == null) r.error("There is no chat room named " + name + ".");
        return room;
    }

    /** A system line to everyone in the room. */
    private void say(Room room, String text) {
        for (String user : room.users) tell(user, room, text);
    }

    private void tell(String user, Room room, String text) {
        Session s = server.sessionOf(user);
        if (s != null) s.push(ChatJobs.message(3, room.name, room.name, text));
    }

    /** 700: e1 search text, e2 byte page, e3 ";room;room" recently joined rooms (then no paging). */
    private void list(Request r) {
        String search = r.packet.string(1);
        String recent = r.packet.string(3);
        List<Room> found = new ArrayList<>();
        for (String name : recent == null ? new String[0] : recent.split(";")) {
            Room room = rooms.get(key(name));
            if (room != null && !found.contains(room)) found.add(room);
        }
        boolean none = found.isEmpty();
        for (Room room : rooms.values()) { // a search; or, for one who has joined none yet, the first rooms
            if (recent == null ? search == null || key(room.name).contains(key(search)) : none && found.size() < PAGE_SIZE) {
                found.add(room);
            }
        }
        int pages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        Byte asked = r.packet.byteAt(2);
        int page = recent != null ? 1 : Math.min(Math.max(asked == null ? 1 : asked, 1), pages);
        int end = recent != null ? found.size() : Math.min(found.size(), page * PAGE_SIZE);
        for (Room room : found.subList((page - 1) * PAGE_SIZE, end)) {
            r.reply(701).put(1, room.name).put(3, MAX_USERS).put(4, room.users.size());
        }
        r.reply(702).put(1, (byte) pages);
    }

    /** 705: e1 the new room's name; the user who creates it may kick. */
    private void create(Request r) {
        String name = r.packet.string(1) == null ? "" : r.packet.string(1).trim();
        if (name.isEmpty()) r.error("Please enter a name for the chat room.");
        else if (rooms.containsKey(key(name))) r.error("A chat room named " + name + " already exists.");
        else rooms.put(key(name), new Room(name, r.account().username));
    }

    /** 703: e1 room. OK, then the welcome line (it opens the room on the client) and a line to the others. */
    private void join(Request r) {
        Room room = room(r, r.packet.string(1));
        if (room == null) return;
        String user = r.account().username;
        if (!room.users.contains(user) && room.users.size() >= MAX_USERS) {
            r.error("The chat room " + room.name + " is full.");
            return;
        }
        if (room.users.contains(user)) room.users.remove(user);
        else say(room, user + " has entered the room.");
        room.users.add(user);
        r.reply(1);
        r.afterReply(() -> tell(user, room, "Welcome to " + room.name + ". In the room: " + String.join(", ", room.users)));
    }

    /** 704: e1 room. */
    private void leave(Request r) {
        Room room = room(r, r.packet.string(1));
        if (room != null && room.users.remove(r.account().username)) say(room, r.account().username + " has left the room.");
    }

    /** 707: e1 room → 708 e2 "user;user;", e3 admins "creator;" (both lists end with ';'). */
    private void participants(Request r) {
        Room room = room(r, r.packet.string(1));
        if (room == null) return;
        Frame f = r.reply(708).put(2, ChatJobs.list(room.users));
        if (room.creator != null) f.put(3, room.creator + ";");
    }

    /** 706: e1 room, e2 user. Only the room's creator may kick; the kicked user is told in the room. */
    private void kick(Request r) {
        Room room = room(r, r.packet.string(1));
        if (room == null) return;
        String by = r.account().username;
        String user = null;
        for (String u : room.users) if (u.equalsIgnoreCase(r.packet.string(2))) user = u;
        if (!by.equals(room.creator)) r.error("Only the owner of " + room.name + " can kick users.");
        else if (user == null) r.error(r.packet.string(2) + " is not in " + room.name + ".");
        else if (user.equals(by)) r.error("You cannot kick yourself.");
        else {
            room.users.remove(user);
            tell(user, room, "You have been kicked out of " + room.name + " by " + by + ".");
            say(room, user + " has been kicked out by " + by + ".");
        }
    }

    /** 500, e3 = 3: e4 the room. It goes to everyone else in the room. */
    void message(Request r) {
        Room room = room(r, r.packet.string(4));
        if (room == null) return;
        String from = r.account().username;
        if (!room.users.contains(from)) {
            r.error("You are not in the chat room " + room.name + ".");
            return;
        }
        for (String user : room.users) {
            Session s = server.sessionOf(user);
            if (s != null && !user.equals(from)) s.push(ChatJobs.message(3, from, room.name, r.packet.string(8)));
        }
    }
}
