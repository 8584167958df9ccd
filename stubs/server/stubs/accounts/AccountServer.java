// Stand-in for the account and ticket (sign-on) server, which can't be had here.
package stubs.accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The account server on 127.0.0.1 at a free port. Accounts (id, PIN, profile) come from
 * accounts.tsv beside this file; tickets live in memory with an expiry.
 * POST /tickets (account_id, pin) signs in; GET /profile?segment= and GET /barcode?width=&height=&tmacctid=
 * need the ticket header; GET /images/NAME.png?w=&h= serves an image made from its name; GET /reset
 * is the PIN reset page.
 */
public class AccountServer {

    public static final String TICKET_HEADER = "X-BelraVel-Ticket";
    public static final File DATA = new File("stubs/server/stubs/accounts/accounts.tsv");

    private final HttpServer server;
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, String> ticketAccounts = new ConcurrentHashMap<>();
    private final Map<String, Long> ticketExpiries = new ConcurrentHashMap<>();
    /** How long a new ticket lasts; negative makes tickets that have already expired. */
    public volatile long ticketMillis = 60 * 60 * 1000L;

    public AccountServer(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] row = line.split("\t");
                accounts.put(row[0], row);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static AccountServer start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        AccountServer s = new AccountServer(DATA);
        s.server.start();
        return s;
    }

    /** Points the app's sign-on and PIN-reset addresses at this server (the app's settings). */
    public AccountServer useForApp() {
        System.setProperty("res.string.signon_server_url", url());
        System.setProperty("res.string.ticketmaster_forgot_password_url", url() + "reset");
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stops, dropping the app's settings that point here. */
    public void stop() {
        for (String name : new String[]{"res.string.signon_server_url", "res.string.ticketmaster_forgot_password_url"}) {
            if (System.getProperty(name, "").startsWith(url())) {
                System.clearProperty(name);
            }
        }
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("account server at " + start().url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.equals("/tickets") && ex.getRequestMethod().equals("POST")) {
                signIn(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/profile")) {
                String[] account = accountOf(ex);
                if (account != null) {
                    send(ex, 200, "application/json", json("email", account[4], "first", account[2], "last", account[3],
                            "ticketingID", account[0], "segment", query.get("segment")));
                }
            } else if (path.equals("/barcode")) {
                String[] account = accountOf(ex);
                String asked = query.get("tmacctid");
                if (account != null && asked != null && !asked.equals(account[0])) {
                    send(ex, 403, "application/json", json("title", "Not Your Card", "message", "That account's card needs its own ticket."));
                } else if (account != null) {
                    send(ex, 200, "image/png", png(barcode(account[0], size(query.get("width"), 300), size(query.get("height"), 300))));
                }
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                String name = path.substring(8, path.length() - 4);
                send(ex, 200, "image/png", png(picture(name, size(query.get("w"), 640), size(query.get("h"), 400))));
            } else if (path.equals("/reset")) {
                send(ex, 200, "text/html", "<html><body><h1>Reset your PIN</h1><p>Enter your account ID to get a new PIN.</p></body></html>");
            } else {
                send(ex, 404, "application/json", json("title", "Not Found", "message", path));
            }
        } finally {
            ex.close();
        }
    }

    private void signIn(HttpExchange ex, Map<String, String> form) throws IOException {
        String[] account = accounts.get(form.getOrDefault("account_id", ""));
        if (account == null || !account[1].equals(form.get("pin"))) {
            send(ex, 401, "application/json", json("title", "Login Failed", "message", "The account ID or PIN you entered is incorrect."));
            return;
        }
        String ticket = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + ticketMillis;
        ticketAccounts.put(ticket, account[0]);
        ticketExpiries.put(ticket, expiry);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String user = json("first", account[2], "last", account[3], "email", account[4], "username", account[5], "yinz_id", account[6]);
        send(ex, 200, "application/json", "{\"ticket\":\"" + ticket + "\",\"expiration_abs_string\":\""
                + format.format(new Date(expiry)) + "\",\"user\":" + user + "}");
    }

    /** The account whose valid ticket the request carries; else answers 401 and gives null. */
    private String[] accountOf(HttpExchange ex) throws IOException {
        String ticket = ex.getRequestHeaders().getFirst(TICKET_HEADER);
        Long expiry = ticket == null ? null : ticketExpiries.get(ticket);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            send(ex, 401, "application/json", json("title", "Signed Out", "message", "Your ticket is missing or has expired."));
            return null;
        }
        return accounts.get(ticketAccounts.get(ticket));
    }

    /** Bars for each bit of the text (wide for 1, narrow for 0) between guard bars, fitted to the size. */
    private static BufferedImage barcode(String text, int width, int height) {
        StringBuilder modules = new StringBuilder("101");
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            for (int bit = 7; bit >= 0; bit--) {
                modules.append(((b >> bit) & 1) == 1 ? "110" : "10");
            }
        }
        modules.append("101");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        double unit = (double) width / (modules.length() + 8);
        for (int i = 0; i < modules.length(); i++) {
            if (modules.charAt(i) == '1') {
                g.fillRect((int) ((i + 4) * unit), height / 10, Math.max(1, (int) Math.ceil(unit)), height * 7 / 10);
            }
        }
        g.dispose();
        return image;
    }

    /** A picture in colours taken from its name: a lighter band across a plain ground. */
    private static BufferedImage picture(String name, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.5f)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.3f, 0.9f)));
        g.fillRect(0, height / 3, width, height / 3);
        g.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int size(String value, int fallback) {
        try {
            return Math.max(16, Math.min(2000, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String json(String... keysAndValues) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1];
            s.append(i == 0 ? "" : ",").append('"').append(keysAndValues[i]).append("\":\"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return s.append('}').toString();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
