/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * server notices (protocol.md §3.8): an alert (5, a text or a URL to open), server menu items (911), the
 * unread mail count (503) and a wallpaper (912). At sign-in a user gets what the seed gives their
 * account (Accounts.java):
 *   carol.alert=<text or http://… URL>
 *   carol.menu.<n>=<kind>,<position>,<label>,<URL>   kinds 1 contact, 2 group, 3 settings, 4 chat rooms,
 *                                                   5 mail menu; 6, 8-14 the client's other menu lists
 *   carol.mail=<unread mails>
 *   carol.wallpaper=<id>,<RRGGBB>                    a 64x64 PNG of that colour
 * The command "alert USER TEXT" pushes an alert to a signed-in user.
 */
package chatserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

final class NoticeJobs {
    private NoticeJobs() {
    }

    static void install(ChatServer server) {
        server.onSignIn.add(NoticeJobs::atSignIn);
        server.command("alert", args -> {
            String[] w = args.split("\\s+", 2);
            Session s = server.sessionOf(w[0]);
            if (w.length < 2) return "usage: alert USER TEXT";
            if (s == null) return w[0] + " is not signed in";
            s.push(alert(w[1]));
            return "alert sent to " + s.account.username;
        });
    }

    /** 5 ALERT: e2 the text, e3 byte 1 = show it, 2 = open it (a URL). */
    static Frame alert(String text) {
        return new Frame(5).put(2, text).put(3, (byte) (text.startsWith("http://") ? 2 : 1));
    }

    private static void atSignIn(Session s) {
        Map<String, String> seed = s.account.seed;
        Map<Integer, String> menus = new TreeMap<>();
        for (Map.Entry<String, String> e : seed.entrySet()) {
            if (e.getKey().startsWith("menu.")) menus.put(Integer.parseInt(e.getKey().substring(5)), e.getValue());
        }
        for (String m : menus.values()) {
            String[] f = m.split(",", 4);
            s.push(new Frame(911).put(1, Integer.parseInt(f[0].trim())).put(2, Integer.parseInt(f[1].trim()))
                    .put(3, f[2].trim()).put(4, f[3].trim()));
        }
        if (seed.containsKey("mail")) s.push(new Frame(503).put(1, Integer.parseInt(seed.get("mail").trim())));
        if (seed.containsKey("wallpaper")) {
            String[] f = seed.get("wallpaper").split(",");
            s.push(new Frame(912).put(1, Integer.parseInt(f[0].trim())).put(2, png(Integer.parseInt(f[1].trim(), 16))));
        }
        if (seed.containsKey("alert")) s.push(alert(seed.get("alert")));
    }

    private static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
