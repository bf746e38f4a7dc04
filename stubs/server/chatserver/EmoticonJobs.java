/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * emoticons (protocol.md §3.8 packets 913-916, html-media.md §3.4). After sign-in the client gets the
 * hot-key lists (916: e1 hot-keys, e2 aliases, space-separated); its emoticon picker and its chats
 * fetch each image they lack with 913 (e1 a hot-key or alias) → 914 (e1 hot-key, e2 its aliases,
 * e3 description, e4 a GIF of SIZE × SIZE pixels, the client's default emoticon size; the real art
 * is missing, so each is a plain face drawn here). An unknown code is answered 0 (shown "not found").
 */
package chatserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;

final class EmoticonJobs {
    static final int SIZE = 12;
    /** Hot-key, aliases (space-separated), description. */
    static final String[][] EMOTICONS = {
        {":)", ":-)", "Smile"}, {":(", ":-(", "Sad"}, {";)", ";-)", "Wink"}, {":D", ":-D", "Laugh"},
        {":P", ":-P", "Tongue"}, {":O", ":-O", "Surprised"}, {":*", ":-*", "Kiss"}, {"(y)", "", "Thumbs up"},
    };

    private EmoticonJobs() {
    }

    static void install(ChatServer server) {
        StringBuilder keys = new StringBuilder();
        StringBuilder aliases = new StringBuilder();
        for (String[] e : EMOTICONS) {
            keys.append(e[0]).append(' ');
            aliases.append(e[1]).append(' ');
        }
        Frame lists = new Frame(916).put(1, keys.toString().trim()).put(2, aliases.toString().trim().replaceAll(" +", " "));
        server.onSignIn.add(s -> s.push(lists));
        server.handle(913, r -> {
            String[] e = find(r.packet.string(1));
            if (e == null) r.error("Emoticon not found.");
            else r.reply(914).put(1, e[0]).put(2, e[1]).put(3, e[2]).put(4, gif(e));
        });
    }

    /** The emoticon whose hot-key or alias this is, or null. */
    private static String[] find(String code) {
        for (String[] e : EMOTICONS) {
            if (code != null && !code.isEmpty() && (e[0].equals(code) || (" " + e[1] + " ").contains(" " + code + " "))) return e;
        }
        return null;
    }

    /** The hot-keys and aliases found in a text, as written there, space-separated; null for none. */
    static String hotKeysIn(String text) {
        Set<String> found = new LinkedHashSet<>();
        for (int i = 0; text != null && i < text.length(); i++) {
            for (String[] e : EMOTICONS) {
                for (String code : (e[0] + " " + e[1]).trim().split(" ")) {
                    if (text.startsWith(code, i)) found.add(code);
                }
            }
        }
        return found.isEmpty() ? null : String.join(" ", found);
    }

    /** A plain face: a disc in a colour of its own, two eyes, a mouth. */
    private static byte[] gif(String[] e) {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(Color.getHSBColor((e[0].hashCode() & 0xff) / 255f, 0.7f, 1f));
        g.fillOval(0, 0, SIZE - 1, SIZE - 1);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1));
        g.drawOval(0, 0, SIZE - 1, SIZE - 1);
        g.fillRect(SIZE / 3, SIZE / 3, 1, 2);
        g.fillRect(2 * SIZE / 3, SIZE / 3, 1, 2);
        g.drawLine(SIZE / 3, 3 * SIZE / 4, 2 * SIZE / 3, 3 * SIZE / 4);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "gif", out);
            return out.toByteArray();
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }
}
