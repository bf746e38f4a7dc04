/*
 * Chat server stand-in (stands in for the mig33 chat server that Talkspot talks to):
 * the photos (protocol.md §4). 504 uploads a photo to the sender's scrapbook and answers its URL;
 * a 500 whose content is a photo (e6 = 2, e8 the JPEG) or a scrapbook photo (e6 = 5, e8 its id) is
 * kept and reaches the other user as 502 FILE_RECEIVED {4 text, 5 URL of the photo's page}: at once
 * when signed in, else at the next sign-in. Other 500s go on to the chat's handler. PageJobs shows them.
 */
package chatserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class PhotoJobs {
    /** A photo as sent; in the owner's scrapbook when uploaded there. */
    record Photo(int id, String owner, BufferedImage image, boolean inScrapbook) {}

    private final ChatServer server;
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    /** 502s for users who were not signed in, by lower-case username. */
    private final Map<String, List<Frame>> waiting = new HashMap<>();

    private PhotoJobs(ChatServer server) {
        this.server = server;
    }

    static PhotoJobs install(ChatServer server) {
        PhotoJobs p = new PhotoJobs(server);
        ChatServer.Handler chat = server.handler(500);
        server.handle(500, r -> {
            Short content = r.packet.shortAt(6);
            if (content != null && (content == 2 || content == 5)) p.send(r);
            else if (chat != null) chat.handle(r);
            else r.error("The server does not handle request 500.");
        });
        server.handle(504, p::upload);
        server.onSignIn.add(s -> {
            List<Frame> files = p.waiting.remove(key(s.account.username));
            if (files != null) files.forEach(s::push);
        });
        server.command("photos", args -> {
            StringBuilder s = new StringBuilder();
            for (Photo f : p.photos.values()) {
                if (args.isBlank() || f.owner.equalsIgnoreCase(args.trim())) {
                    s.append(f.id).append(' ').append(f.owner).append(f.inScrapbook ? " scrapbook " : " sent ")
                            .append(f.image.getWidth()).append('x').append(f.image.getHeight()).append('\n');
                }
            }
            for (Map.Entry<String, List<Frame>> w : p.waiting.entrySet()) {
                s.append("waiting for ").append(w.getKey()).append(": ").append(w.getValue().size()).append(" file(s)\n");
            }
            return s.length() == 0 ? "no photos" : s.toString().trim();
        });
        return p;
    }

    static String key(String username) {
        return username.toLowerCase(Locale.ROOT);
    }

    /** 504 UPLOAD_FILE: e2 the picture, e4 the upload mode (any mode goes to the scrapbook). */
    private void upload(Request r) throws IOException {
        keep(r.account().username, r.packet.bytes(2), true);
        r.ok(PageJobs.url(server, r.account().username, "scrapbook.html"));
    }

    /** 500 with a photo: e1 1 (Talkspot), e3 1 (private), e4 the other user. */
    private void send(Request r) throws IOException {
        Byte kind = r.packet.byteAt(1);
        Byte dest = r.packet.byteAt(3);
        Account to = server.accounts.get(r.packet.string(4));
        if (kind == null || kind != 1 || dest == null || dest != 1 || to == null) {
            r.error("Photos can only be sent to a Talkspot user in a private chat.");
            return;
        }
        Photo photo;
        if (r.packet.shortAt(6) == 2) {
            photo = keep(r.account().username, r.packet.bytes(8), false);
        } else {
            String id = r.packet.string(8);
            photo = id != null && id.matches("\\d+") ? photos.get(Integer.parseInt(id)) : null;
            if (photo == null) {
                r.error("That photo is not in the scrapbook any more.");
                return;
            }
        }
        Frame file = new Frame(502).put(4, r.account().username + " sent you a photo.")
                .put(5, PageJobs.url(server, photo.owner, "photo-" + photo.id + ".html"));
        Session s = server.sessionOf(to.username);
        if (s != null) s.push(file);
        else waiting.computeIfAbsent(key(to.username), k -> new ArrayList<>()).add(file);
        server.log(r.account().username + " sent photo " + photo.id + " to " + to.username + (s == null ? " (kept until sign-in)" : ""));
    }

    private Photo keep(String owner, byte[] bytes, boolean inScrapbook) throws IOException {
        BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("that is not a picture");
        Photo p = new Photo(photos.size() + 1, key(owner), image, inScrapbook);
        photos.put(p.id, p);
        return p;
    }

    Photo photo(int id) {
        return photos.get(id);
    }

    List<Photo> scrapbook(String owner) {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) if (p.inScrapbook && p.owner.equals(key(owner))) list.add(p);
        return list;
    }

    /** The photo as JPEG, scaled to fit in a box of size x size pixels. */
    static byte[] jpeg(Photo p, int size) throws IOException {
        int[] d = fit(p, size);
        BufferedImage out = new BufferedImage(d[0], d[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(p.image, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpeg", bytes);
        return bytes.toByteArray();
    }

    /** Width and height of jpeg(p, size), for the page's img tag. */
    static int[] fit(Photo p, int size) {
        int w = p.image.getWidth(), h = p.image.getHeight();
        double scale = Math.min(1.0, Math.min((double) size / w, (double) size / h));
        return new int[] {Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale))};
    }
}
