/*
 * Chat server stand-in (stands in for the mig33 chat server's web site, the pages Talkspot's
 * built-in browser shows): 910 GET_URL answers a page's URL (kind 1 scrapbook, 2 a user's profile,
 * 3 own profile, 4 account, 5 community, 6 photos to send), and the HTTP side serves the pages under
 * http://wap.chatservice.example/wap/<user>/ in the markup HtmlPage reads (html-media.md §4): links,
 * <tag type="2|3|4"> photo links, a form whose submission changes the account, GIF, PNG and JPEG images,
 * and a help page in a subfolder (help/index.html).
 * The sid header (the session id of 201) tells who is looking.
 */
package chatserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

final class PageJobs {
    static final String HOST = "wap.chatservice.example";

    /** What a user tells about themselves on the account page. */
    private static final class Details {
        String about = "";
        String lang = "en";
        boolean share;
    }

    private static final String[][] LANGUAGES = {{"en", "English"}, {"id", "Bahasa"}, {"es", "Espanol"}};

    private final ChatServer server;
    private final PhotoJobs photos;
    private final Map<String, Details> details = new HashMap<>();

    private PageJobs(ChatServer server, PhotoJobs photos) {
        this.server = server;
        this.photos = photos;
    }

    static void install(ChatServer server) {
        PageJobs pages = new PageJobs(server, PhotoJobs.install(server));
        server.handle(910, pages::getUrl);
        server.web.put("/wap/", pages::exchange);
    }

    /** A page or image of a user's, e.g. url(server, "alice", "scrapbook.html"). */
    static String url(ChatServer server, String user, String page) {
        int port = server.httpPort();
        return "http://" + HOST + (port == 80 || port < 0 ? "" : ":" + port) + "/wap/" + PhotoJobs.key(user) + "/" + page;
    }

    /** 910 GET_URL: e1 kind, e2 the user (kind 2). Answers 1 {1 URL}. */
    private void getUrl(Request r) {
        Byte kind = r.packet.byteAt(1);
        String user = r.account().username;
        String page = kind == null ? null : switch (kind) {
            case 1 -> "scrapbook.html";
            case 3 -> "profile.html";
            case 4 -> "account.html";
            case 5 -> "community.html";
            case 6 -> "photos.html";
            case 2 -> {
                Account other = server.accounts.get(r.packet.string(2));
                if (other != null) user = other.username;
                yield other != null ? "profile.html" : null;
            }
            default -> null;
        };
        if (page == null) r.error("There is no such page.");
        else r.ok(url(server, user, page));
    }

    private void exchange(HttpExchange x) throws IOException {
        try (x) {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String query = x.getRequestURI().getRawQuery();
            String[] path = x.getRequestURI().getPath().substring(5).split("/", 2);
            String sid = x.getRequestHeaders().getFirst("sid");
            byte[] answer;
            synchronized (server.lock) {
                Session s = sid == null ? null : server.session(sid);
                Account viewer = s != null && s.signedIn() ? s.account : null;
                Account owner = path.length == 2 ? server.accounts.get(path[0]) : null;
                answer = path.length == 2 && path[0].equals("img") ? siteImage(path[1])
                        : owner == null ? null
                        : serve(owner, viewer, path[1], form(body.isEmpty() ? query : body));
            }
            if (answer == null) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type", path[path.length - 1].endsWith(".html") ? "text/html" : "image/*");
            x.sendResponseHeaders(200, answer.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(answer);
            }
        }
    }

    /** name=value pairs joined by '&' (application/x-www-form-urlencoded), decoded as a web server does: %XX (UTF-8), '+' a space. */
    private static Map<String, String> form(String data) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (data == null) return fields;
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private byte[] serve(Account owner, Account viewer, String name, Map<String, String> form) throws IOException {
        String user = PhotoJobs.key(owner.username);
        boolean own = viewer == owner;
        Details d = details.computeIfAbsent(user, k -> new Details());
        String html;
        if (name.equals("scrapbook.html")) {
            StringBuilder b = new StringBuilder("<p>" + user + " has " + photos.scrapbook(user).size() + " photo(s).</p>\n");
            for (PhotoJobs.Photo p : photos.scrapbook(user)) b.append(img(p, "photo-", 120)).append("<br>\nPhoto ").append(p.id()).append("<br>\n");
            if (own) b.append("<tag id=\"upload\" type=\"3\">Upload a photo</tag><br>\n");
            html = page(user + "'s Scrapbook", b.append("<a href=\"profile.html\">Profile</a><br>\n"));
        } else if (name.equals("photos.html")) {
            StringBuilder b = new StringBuilder("<p>Choose a photo to send:</p>\n");
            for (PhotoJobs.Photo p : photos.scrapbook(user)) {
                b.append("<tag id=\"").append(p.id()).append("\" type=\"2\" href=\"").append(url(server, user, "photo-" + p.id() + ".html"))
                        .append("\">").append(img(p, "thumb-", 40)).append(" Photo ").append(p.id()).append("</tag><br>\n");
            }
            html = page("My Photos", b.append("<a href=\"scrapbook.html\">My Scrapbook</a><br>\n"));
        } else if (name.equals("profile.html")) {
            html = page(user + "'s Profile", new StringBuilder("<p><big>" + user + "</big></p>\n")
                    .append("<img src=\"").append(url(server, "img", "logo.gif")).append("\" width=\"64\" height=\"24\"><br>\n")
                    .append("<p>About: ").append(esc(d.about)).append("</p>\n<p>Language: ").append(language(d.lang)).append("</p>\n")
                    .append(d.share && owner.mobile != null ? "<p>Mobile: " + esc(owner.mobile) + "</p>\n" : "")
                    .append("<a href=\"scrapbook.html\">Scrapbook</a><br>\n"));
        } else if (name.equals("account.html")) {
            html = own ? account(owner, d, form) : page("My Account", new StringBuilder("<p>Please sign in first.</p>\n"));
        } else if (name.equals("community.html")) {
            StringBuilder b = new StringBuilder("<center><img src=\"" + url(server, "img", "logo.gif") + "\" width=\"64\" height=\"24\"></center>\n")
                    .append("<p style=\"color:#003399\"><b>Members</b></p>\n");
            for (Account a : server.accounts.all()) {
                b.append("<a href=\"").append(url(server, a.username, "profile.html")).append("\">").append(esc(a.username)).append("</a>")
                        .append(server.sessionOf(a.username) != null ? " online" : "").append("<br>\n");
            }
            b.append("<img src=\"").append(url(server, "img", "banner.png")).append("\" width=\"150\" height=\"10\"><br>\n")
                    .append("<tag id=\"web\" type=\"4\" href=\"http://" + HOST + "/\">Open the web site</tag><br>\n<a href=\"help/index.html\">Help</a><br>\n");
            html = page("Talkspot Community", b);
        } else if (name.equals("help/index.html")) {
            html = page("Help", new StringBuilder("<img src=\"" + url(server, "img", "banner.png") + "\" width=\"50%\" height=\"10\"><br>\n")
                    .append("<p>Your photos are in your scrapbook.</p>\n<a href=\"/wap/" + user + "/profile.html\">Profile</a><br>\n"));
        } else if (name.equals("mail.html")) {
            if (!own) return null;
            StringBuilder b = new StringBuilder(owner.mailbox.isEmpty() ? "<p>" + user + "'s inbox is empty.</p>\n" : "");
            for (String[] mail : owner.mailbox) b.append("<p><b>").append(esc(mail[0])).append("</b>: ").append(esc(mail[1])).append("</p>\n");
            owner.unreadMail = 0;
            html = page("Mail", b.append("<a href=\"profile.html\">Profile</a><br>\n"));
        } else if (name.matches("(photo|thumb)-\\d+\\.(html|jpg)")) {
            PhotoJobs.Photo p = photos.photo(Integer.parseInt(name.replaceAll("\\D", "")));
            if (p == null || !p.owner().equals(user)) return null;
            if (name.endsWith(".jpg")) return PhotoJobs.jpeg(p, name.startsWith("thumb") ? 40 : 120);
            html = page("Photo " + p.id(), new StringBuilder("<p>A photo from " + user + "</p>\n").append(img(p, "photo-", 120))
                    .append("<br>\n<a href=\"scrapbook.html\">" + user + "'s Scrapbook</a><br>\n"));
        } else {
            return null;
        }
        return html.getBytes(StandardCharsets.US_ASCII);
    }

    /** The form; a submission (it carries form=account) is shown, and saved when the password is right. */
    private String account(Account a, Details d, Map<String, String> form) {
        StringBuilder b = new StringBuilder();
        if (form.containsKey("form")) {
            b.append("<p><b>Received</b></p>\n");
            form.forEach((k, v) -> b.append(esc(k)).append('=').append(esc(v)).append("<br>\n"));
            if (a.password.equals(form.get("password"))) {
                if (form.containsKey("mobile")) a.mobile = form.get("mobile");
                d.share = form.containsKey("share");
                d.lang = form.getOrDefault("lang", d.lang);
                d.about = form.getOrDefault("about", "");
                b.append("<p style=\"color:#008800\">Your details have been saved.</p>\n");
            } else {
                b.append("<p style=\"color:#cc0000\">The password is not right. Nothing was changed.</p>\n");
            }
            return page("My Account", b.append("<a href=\"account.html\">My Account</a><br>\n<a href=\"profile.html\">My Profile</a><br>\n"));
        }
        b.append("<p>Balance: USD 0.00</p>\n<form method=\"post\" action=\"account.html\">\n")
                .append("<input type=\"hidden\" name=\"form\" value=\"account\">\nMobile number<br>\n")
                .append("<input type=\"text\" name=\"mobile\" value=\"").append(esc(a.mobile == null ? "" : a.mobile).replace("\"", ""))
                .append("\" alt=\"Mobile number\" size=\"10\">\nPassword<br>\n")
                .append("<input type=\"password\" name=\"password\" value=\"\" alt=\"Password\" size=\"7\">\n")
                .append("<input type=\"checkbox\" name=\"share\"").append(d.share ? " checked" : "").append("> Show my mobile<br>\nLanguage<br>\n")
                .append("<select name=\"lang\" size=\"7\">");
        for (String[] l : LANGUAGES) {
            b.append("<option value=\"").append(l[0]).append(l[0].equals(d.lang) ? "\" selected>" : "\">").append(l[1]).append("</option>");
        }
        b.append("</select>\nAbout me<br>\n<textarea name=\"about\" rows=\"2\" cols=\"10\" alt=\"About me\">").append(esc(d.about))
                .append("</textarea>\n<input type=\"submit\" name=\"save\" value=\"Save\">\n</form>\n");
        return page("My Account", b);
    }

    private String img(PhotoJobs.Photo p, String prefix, int size) {
        int[] wh = PhotoJobs.fit(p, size);
        return "<img src=\"" + url(server, p.owner(), prefix + p.id() + ".jpg") + "\" width=\"" + wh[0] + "\" height=\"" + wh[1] + "\">";
    }

    private static String language(String code) {
        for (String[] l : LANGUAGES) if (l[0].equals(code)) return l[1];
        return code;
    }

    private static String page(String title, StringBuilder body) {
        return "<html>\n<head>\n<title>" + esc(title) + "</title>\n</head>\n<body bgcolor=\"#f4f8ff\">\n" + body + "</body>\n</html>\n";
    }

    /** Text as HtmlPage reads it: ASCII, with &amp; &lt; &gt;. */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("[^\\x20-\\x7e]", "?");
    }

    /** The site's own pictures: a GIF logo and a PNG banner. */
    private static byte[] siteImage(String name) throws IOException {
        boolean logo = name.equals("logo.gif");
        if (!logo && !name.equals("banner.png")) return null;
        BufferedImage image = new BufferedImage(logo ? 64 : 150, logo ? 24 : 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x3355aa), image.getWidth(), 0, new Color(0x99bbee)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (logo) {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
            g.drawString("Talkspot", 5, 16);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, logo ? "gif" : "png", bytes);
        return bytes.toByteArray();
    }
}
