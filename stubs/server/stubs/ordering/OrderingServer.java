// Stand-in for the ordering module's REST API (configuration, venues, menus, accounts, carts, checkout), which can't be had here.
package stubs.ordering;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * The ordering API on 127.0.0.1 at a free port. Configuration, venues (levels, seats, vendors, menus, events,
 * dorms), the first accounts (with their earlier orders) and the promo codes come from ordering.json beside this file; users, payment
 * profiles, promo codes on accounts, priced carts, request ids, orders and the mail it "sends" live in memory; each mail is printed as it is sent.
 * Every API call needs an accepted token in the X-AUTH-TOKEN header. /images/NAME.png is a plain PNG made from
 * its name, /users/ID/photo.jpg an uploaded photo, /pages/terms the sponsor terms, /login/reset_password the
 * password-reset page.
 * Encrypted fields (EncryptUtils) are read with appetize_private.pem beside this file.
 */
public class OrderingServer {

    public static final String TOKEN_HEADER = "X-AUTH-TOKEN";
    public static final String API_URL_PROPERTY = "valtetro.api.url";
    public static final String RESET_URL_PROPERTY = "valtetro.reset_password.url";
    public static final File DIR = new File("stubs/server/stubs/ordering");

    private static final Map<String, String> CARD_TYPES = new LinkedHashMap<>();
    static {
        CARD_TYPES.put("^4\\d*$", "VISA");
        CARD_TYPES.put("^5[1-5]\\d*$", "MASTERCARD");
        CARD_TYPES.put("^3[47]\\d*$", "AMEX");
        CARD_TYPES.put("^3(?:0[0-5]|[68][0-9])\\d*$", "DINERS_CLUB");
        CARD_TYPES.put("^6(?:011|5[0-9]{2})\\d*$", "DISCOVER");
        CARD_TYPES.put("^(?:2131|1800|35\\d{3})\\d*$", "JCB");
    }

    private final ObjectMapper json = new ObjectMapper().setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));
    private final SecureRandom random = new SecureRandom();
    private final File dir;
    private final ObjectNode data;
    private final Map<Long, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, ObjectNode> carts = new HashMap<>();
    private final Map<Long, Long> requestUsers = new HashMap<>();
    private final Map<Long, ObjectNode> requestResults = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, Long> resetCodes = new HashMap<>();
    private final Map<String, List<String>> mail = new HashMap<>();
    private final Map<Long, byte[]> photos = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private long nextRequestId = 900001;
    private long nextOrderId = 70001;
    private HttpServer server;
    private String base;

    /** A placed order: the answer the API gives for it, and what the server checks against it. */
    private static final class Order {
        long userId;
        long venueId;
        long vendorId;
        long placedAt;
        long readyAt;
        int alcoholUnits;
        ObjectNode out;
    }

    /** An answer other than 200: its status and the text the module shows. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public OrderingServer() throws IOException {
        this(DIR);
    }

    public OrderingServer(File dir) throws IOException {
        this.dir = dir;
        data = (ObjectNode) json.readTree(new File(dir, "ordering.json"));
        for (JsonNode user : data.path("users")) {
            ObjectNode u = ((ObjectNode) user).deepCopy();
            JsonNode card = u.remove("card");
            if (card != null) {
                u.set("card", card(card.path("number").asText(), card.path("expiration_date").asText()));
            }
            users.put(u.path("id").asLong(), u);
        }
        for (ObjectNode user : users.values()) {
            for (JsonNode earlier : user.path("order_history")) {
                placeEarlier(user, earlier);
            }
        }
    }

    /** Starts on 127.0.0.1 at a free port; returns the base URL (ending in "/"). */
    public synchronized String start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    /** Points the module's REST client and its password-reset link at this server. */
    public OrderingServer useForApp() {
        System.setProperty(API_URL_PROPERTY, base);
        System.setProperty(RESET_URL_PROPERTY, base + "login/reset_password");
        return this;
    }

    /** Stops, dropping the settings that point here. */
    public synchronized void stop() {
        for (String name : new String[]{API_URL_PROPERTY, RESET_URL_PROPERTY}) {
            if (base != null && System.getProperty(name, "").startsWith(base)) {
                System.clearProperty(name);
            }
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** The "settings" of configuration template 1, as served (changes apply to later downloads). */
    public synchronized ObjectNode settings() {
        return (ObjectNode) data.path("configuration").path("1").path("settings");
    }

    /** A venue as served, with its levels, vendors and events (changes apply to later requests). */
    public synchronized ObjectNode venue(long id) {
        return (ObjectNode) venue(String.valueOf(id));
    }

    /** The mail sent to an address (reset links, receipts), oldest first. */
    public synchronized List<String> mail(String email) {
        return new ArrayList<>(mail.getOrDefault(email.toLowerCase(Locale.US), new ArrayList<>()));
    }

    public static void main(String[] args) throws IOException {
        System.out.println("ordering API at " + new OrderingServer().start());
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = path.substring(1).split("/");
            Map<String, String> f = form(ex.getRequestURI().getRawQuery());
            if (ex.getRequestMethod().equals("POST")) {
                f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (is(p, "images", "*") && path.endsWith(".png")) {
                send(ex, 200, "image/png", image(p[1].substring(0, p[1].length() - 4)));
            } else if (is(p, "users", "*", "photo.jpg") && photos.containsKey(id(p[1]))) {
                send(ex, 200, "image/jpeg", photos.get(id(p[1])));
            } else if (is(p, "pages", "terms")) {
                String terms = escape(settings().path("sponsorTermsOfServiceFooterTextForBundlesOffer").asText());
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Terms</h1><p>" + terms + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (is(p, "login", "reset_password")) {
                send(ex, 200, "text/html; charset=utf-8", resetPage(ex.getRequestMethod(), f).getBytes(StandardCharsets.UTF_8));
            } else {
                if (!data.path("api_tokens").toString().contains("\"" + ex.getRequestHeaders().getFirst(TOKEN_HEADER) + "\"")) {
                    throw new Fail(401, "The API token is not valid");
                }
                JsonNode answer = withImageUrls(api(ex.getRequestMethod(), p, f));
                send(ex, 200, "application/json", json.writeValueAsBytes(answer));
            }
        } catch (Fail e) {
            ObjectNode error = json.createObjectNode().put("success", false).put("error", e.getMessage());
            send(ex, e.status, "application/json", json.writeValueAsBytes(error));
        } catch (RuntimeException | IOException e) {
            ObjectNode error = json.createObjectNode().put("success", false).put("error", "Server error: " + e);
            send(ex, 500, "application/json", json.writeValueAsBytes(error));
        } finally {
            ex.close();
        }
    }

    private JsonNode api(String method, String[] p, Map<String, String> f) {
        boolean post = method.equals("POST");
        if (is(p, "configuration", "*")) {
            JsonNode config = data.path("configuration").get(p[1]);
            if (config == null) {
                throw new Fail(404, "No configuration template " + p[1]);
            }
            return config;
        } else if (is(p, "venues")) {
            return venues(f.get("latitude"), f.get("longitude"));
        } else if (is(p, "venues", "*")) {
            return venueOut(venue(p[1]));
        } else if (is(p, "events")) {
            return events(f.get("venue_id"), f.get("latitude"), f.get("longitude"));
        } else if (is(p, "events", "*")) {
            return eventDetail(p[1]);
        } else if (is(p, "venues", "*", "levels")) {
            return levels(venue(p[1]));
        } else if (is(p, "venues", "*", "levels", "*", "sections")) {
            return sections(venue(p[1]), id(p[3]));
        } else if (is(p, "venues", "*", "levels", "*", "sections", "*", "rows", "*", "vendors")) {
            return vendors(venue(p[1]), rowLevel(venue(p[1]), p[3], p[5], p[7]));
        } else if (is(p, "venues", "*", "vendors")) {
            return vendors(venue(p[1]), null);
        } else if (is(p, "venues", "*", "levels", "*", "sections", "*", "rows", "*", "vendors", "*", "items")) {
            return items(venue(p[1]), p[9], rowLevel(venue(p[1]), p[3], p[5], p[7]));
        } else if (is(p, "venues", "*", "vendors", "*", "items")) {
            return items(venue(p[1]), p[3], null);
        } else if (is(p, "venues", "*", "seats", "suggested")) {
            return suggestedSeat(venue(p[1]), f.getOrDefault("text", ""));
        } else if (is(p, "venues", "*", "dorms")) {
            return venue(p[1]).path("dorms");
        } else if (is(p, "venues", "*", "food_types")) {
            return foodTypes(venue(p[1]));
        } else if (post && is(p, "users", "login")) {
            return login(f);
        } else if (post && is(p, "users")) {
            return signUp(f);
        } else if (post && is(p, "users", "password", "forgot")) {
            return ok(sendResetLink(f.get("email")));
        } else if (post && is(p, "users", "password", "reset")) {
            return ok(resetPassword(f.get("auth"), f.get("password"), f.get("password_confirmation")));
        } else if (post && is(p, "users", "*")) {
            return editProfile(user(p[1]), f, false);
        } else if (post && is(p, "users", "*", "photo")) {
            return editProfile(user(p[1]), f, true);
        } else if (post && is(p, "users", "*", "password")) {
            return changePassword(user(p[1]), f);
        } else if (is(p, "users", "*", "promos")) {
            return post ? addPromo(user(p[1]), f.get("promo_code")) : promos(user(p[1]), "true".equals(f.get("redeemed")));
        } else if (post && is(p, "users", "*", "promos", "*", "redeem")) {
            return redeemPromo(user(p[1]), id(p[3]));
        } else if (is(p, "users", "*", "payment_profile")) {
            return paymentProfile(user(p[1]));
        } else if (is(p, "users", "*", "payment_token")) {
            return paymentToken(user(p[1]), venue(f.get("venue_id")));
        } else if (post && is(p, "users", "*", "payment_methods")) {
            return savePaymentMethod(user(p[1]), f);
        } else if (is(p, "users", "*", "orders")) {
            return orders(user(p[1]), f);
        } else if (post && is(p, "orders", "*", "email")) {
            return emailReceipt(p[1], f.get("email"));
        } else if (post && is(p, "cart")) {
            return price(cartLines(f.get("cart")), vendor(f.get("vendor_id")), f.get("promo_code"), userOrNull(f.get("user_id")),
                    f.get("seat_id"));
        } else if (post && is(p, "cart", "promo")) {
            if (blank(f.get("promo_code"))) {
                throw new Fail(400, "Enter a promo code");
            }
            return price(cartLines(f.get("cart")), vendor(f.get("vendor_id")), f.get("promo_code"), userOrNull(f.get("user_id")),
                    f.get("seat_id"));
        } else if (post && is(p, "checkout", "request_id")) {
            long userId = user(f.get("user_id")).path("id").asLong();
            requestUsers.put(nextRequestId, userId);
            return json.createObjectNode().put("request_id", nextRequestId++);
        } else if (post && is(p, "checkout")) {
            return once(f, () -> checkout(f));
        } else if (post && is(p, "checkout", "mini")) {
            return once(f, () -> miniCheckout(f));
        }
        throw new Fail(404, "No such API call: " + method + " /" + String.join("/", p));
    }

    // ---------------------------------------------------------------- venues, seats, vendors, menus

    private ObjectNode venues(String latitude, String longitude) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode venue : data.path("venues")) {
            ObjectNode out = venueOut(venue);
            if (latitude != null && longitude != null) {
                out.put("distance", String.format(Locale.US, "%.2f", miles(venue, latitude, longitude)));
            }
            list.add(out);
        }
        if (latitude != null && longitude != null) {
            list.sort((a, b) -> Double.compare(a.path("distance").asDouble(), b.path("distance").asDouble()));
        }
        ObjectNode answer = json.createObjectNode().put("welcome_text", data.path("welcome_text").asText());
        answer.putArray("venues").addAll(list);
        return answer;
    }

    private ObjectNode venueOut(JsonNode venue) {
        ObjectNode out = ((ObjectNode) venue).deepCopy();
        out.remove(List.of("levels", "vendors", "events", "dorms", "food_types", "level_title"));
        out.put("vendor_count", venue.path("vendors").size());
        Map<String, Integer> counts = new HashMap<>();
        for (JsonNode vendor : venue.path("vendors")) {
            for (JsonNode item : vendor.path("items")) {
                counts.merge(item.path("type").asText(), 1, Integer::sum);
            }
        }
        typeCounts(out, counts);
        JsonNode next = nextEvent(venue);
        if (next != null) {
            out.put("event", venue.path("name").asText() + " - " + next.path("event_name").asText());
        }
        return out;
    }

    private void typeCounts(ObjectNode out, Map<String, Integer> counts) {
        for (String type : new String[]{"FOOD", "DRINK", "MIXER", "MIXER_BUILT", "MERCH", "BUNDLE"}) {
            out.put(type.toLowerCase(Locale.US) + "_count", counts.getOrDefault(type, 0));
        }
    }

    private JsonNode nextEvent(JsonNode venue) {
        JsonNode next = null;
        for (JsonNode event : venue.path("events")) {
            if (event.path("days_from_today").asInt() >= 0
                    && (next == null || event.path("days_from_today").asInt() < next.path("days_from_today").asInt())) {
                next = event;
            }
        }
        return next;
    }

    private double miles(JsonNode place, String latitude, String longitude) {
        double lat1 = Math.toRadians(place.path("latitude").asDouble());
        double lat2 = Math.toRadians(Double.parseDouble(latitude));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(longitude) - place.path("longitude").asDouble());
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    private ArrayNode events(String venueId, String latitude, String longitude) {
        ArrayNode out = json.createArrayNode();
        for (JsonNode venue : data.path("venues")) {
            if (venueId != null && !venueId.equals(venue.path("id").asText())) {
                continue;
            }
            for (JsonNode event : venue.path("events")) {
                if (event.path("days_from_today").asInt() < 0) {
                    continue;
                }
                ObjectNode e = out.addObject();
                e.put("event_id", event.path("event_id").asInt());
                e.put("event_name", event.path("event_name").asText());
                e.put("venue_name", venue.path("name").asText());
                if (latitude != null && longitude != null) {
                    e.put("distance", Math.round(miles(venue, latitude, longitude) * 10) / 10.0);
                }
                e.put("date", day(event.path("days_from_today").asInt()));
                e.put("time", event.path("time").asText());
                imageList(e.putArray("image_url"), event.path("image"));
            }
        }
        List<JsonNode> sorted = new ArrayList<>();
        out.forEach(sorted::add);
        sorted.sort((a, b) -> (a.path("date").asText() + a.path("time").asText()).compareTo(b.path("date").asText() + b.path("time").asText()));
        return json.createArrayNode().addAll(sorted);
    }

    private ObjectNode eventDetail(String eventId) {
        for (JsonNode venue : data.path("venues")) {
            for (JsonNode event : venue.path("events")) {
                if (event.path("event_id").asText().equals(eventId)) {
                    ObjectNode out = json.createObjectNode();
                    out.put("name", event.path("event_name").asText());
                    out.put("datetime", day(event.path("days_from_today").asInt()) + " " + event.path("time").asText());
                    out.set("venue", venueOut(venue));
                    imageList(out.putArray("image_url"), event.path("image"));
                    return out;
                }
            }
        }
        throw new Fail(404, "No event " + eventId);
    }

    private void imageList(ArrayNode list, JsonNode image) {
        if (image.isTextual()) {
            list.addObject().put("image", image.asText());
        }
    }

    private ObjectNode levels(JsonNode venue) {
        ObjectNode out = json.createObjectNode().put("level_title", venue.path("level_title").asText("Level"));
        ArrayNode levels = out.putArray("levels");
        for (JsonNode level : venue.path("levels")) {
            levels.addObject().put("id", level.path("id").asLong()).put("name", level.path("name").asText());
        }
        return out;
    }

    private ObjectNode sections(JsonNode venue, long levelId) {
        JsonNode level = null;
        for (JsonNode l : venue.path("levels")) {
            level = l.path("id").asLong() == levelId ? l : level;
        }
        if (level == null) {
            throw new Fail(404, "No level " + levelId + " at " + venue.path("name").asText());
        }
        ObjectNode out = json.createObjectNode().put("section_title", "Section").put("row_title", "Row").put("seat_title", "Seat");
        ArrayNode sections = out.putArray("sections");
        for (JsonNode section : level.path("sections")) {
            ObjectNode s = sections.addObject().put("section_id", section.path("id").asLong()).put("section_name", section.path("name").asText());
            ArrayNode rows = s.putArray("rows");
            for (ObjectNode seat : seats(venue)) {
                if (seat.path("section_id").asLong() != section.path("id").asLong()) {
                    continue;
                }
                ObjectNode row = rows.size() > 0 && rows.get(rows.size() - 1).path("row_id").asLong() == seat.path("row_id").asLong()
                        ? (ObjectNode) rows.get(rows.size() - 1)
                        : rows.addObject().put("row_id", seat.path("row_id").asLong()).put("row_name", seat.path("row_name").asText());
                row.withArray("seats").addObject().put("seat_id", seat.path("seat_id").asLong()).put("seat_name", seat.path("seat_name").asText());
            }
        }
        return out;
    }

    /** Every seat of a venue as a SeatInfo: row id = section id * 10 + row number, seat id = row id * 100 + seat number. */
    private List<ObjectNode> seats(JsonNode venue) {
        List<ObjectNode> seats = new ArrayList<>();
        for (JsonNode level : venue.path("levels")) {
            for (JsonNode section : level.path("sections")) {
                for (int r = 0; r < section.path("rows").size(); r++) {
                    long rowId = section.path("id").asLong() * 10 + r + 1;
                    for (int n = 1; n <= section.path("seats_per_row").asInt(); n++) {
                        seats.add(json.createObjectNode().put("seat_id", rowId * 100 + n).put("level_id", level.path("id").asLong())
                                .put("section_id", section.path("id").asLong()).put("row_id", rowId)
                                .put("venue_id", venue.path("id").asLong()).put("level_name", level.path("name").asText())
                                .put("section_name", section.path("name").asText()).put("row_name", section.path("rows").get(r).asText())
                                .put("seat_name", String.valueOf(n)));
                    }
                }
            }
        }
        return seats;
    }

    private ObjectNode seat(JsonNode venue, String seatId) {
        for (ObjectNode seat : seats(venue)) {
            if (seat.path("seat_id").asText().equals(seatId)) {
                return seat;
            }
        }
        throw new Fail(404, "No seat " + seatId + " at " + venue.path("name").asText());
    }

    /** The level of an existing level/section/row path. */
    private Long rowLevel(JsonNode venue, String levelId, String sectionId, String rowId) {
        for (ObjectNode seat : seats(venue)) {
            if (seat.path("level_id").asText().equals(levelId) && seat.path("section_id").asText().equals(sectionId)
                    && seat.path("row_id").asText().equals(rowId)) {
                return seat.path("level_id").asLong();
            }
        }
        throw new Fail(404, "No such seat row at " + venue.path("name").asText());
    }

    private ObjectNode suggestedSeat(JsonNode venue, String text) {
        Map<String, String> parts = new HashMap<>();
        Matcher m = Pattern.compile("(level|lvl|section|sec|row|seat)\\s*[:#]?\\s*([a-z0-9]+)").matcher(text.toLowerCase(Locale.US));
        while (m.find()) {
            parts.put(m.group(1).substring(0, 3), m.group(2));
        }
        if (parts.isEmpty()) {
            String[] tokens = text.toLowerCase(Locale.US).trim().split("[^a-z0-9]+");
            String[] keys = {"sea", "row", "sec", "lev"};
            for (int i = 0; i < keys.length && i < tokens.length; i++) {
                parts.put(keys[i], tokens[tokens.length - 1 - i]);
            }
        }
        String level = parts.containsKey("lvl") ? parts.get("lvl") : parts.get("lev");
        for (ObjectNode seat : seats(venue)) {
            if (seat.path("section_name").asText().equalsIgnoreCase(parts.get("sec"))
                    && seat.path("row_name").asText().equalsIgnoreCase(parts.get("row"))
                    && seat.path("seat_name").asText().equalsIgnoreCase(parts.get("sea"))
                    && (level == null || List.of(seat.path("level_name").asText().toLowerCase(Locale.US).split("\\s+")).contains(level))) {
                return seat;
            }
        }
        throw new Fail(404, "No seat at " + venue.path("name").asText() + " matches \"" + text + "\"");
    }

    /** A delivery vendor serves the levels it lists (all when it lists none); pickup vendors serve everyone. */
    private boolean serves(JsonNode vendor, Long levelId) {
        return levelId == null || vendor.path("fast_pass_lane").asInt() == 1 || !vendor.has("serves_levels")
                || vendor.path("serves_levels").toString().matches(".*\\b" + levelId + "\\b.*");
    }

    private ArrayNode vendors(JsonNode venue, Long levelId) {
        ArrayNode out = json.createArrayNode();
        for (JsonNode vendor : venue.path("vendors")) {
            if (serves(vendor, levelId)) {
                out.add(vendorOut(venue, vendor));
            }
        }
        return out;
    }

    private ObjectNode vendorOut(JsonNode venue, JsonNode vendor) {
        ObjectNode out = ((ObjectNode) vendor).deepCopy();
        out.remove(List.of("items", "serves_levels"));
        out.put("venue_id", venue.path("id").asLong());
        Map<String, Integer> counts = new HashMap<>();
        ArrayNode groups = json.createArrayNode();
        for (JsonNode item : vendor.path("items")) {
            counts.merge(item.path("type").asText(), 1, Integer::sum);
            JsonNode type = foodType(venue, item);
            if (type != null && !groups.toString().contains("\"name\":" + type.path("name"))) {
                groups.addObject().put("id", type.path("id").asLong()).put("name", type.path("name").asText());
            }
        }
        typeCounts(out, counts);
        if (groups.size() > 0) {
            out.set("groups", groups);
        }
        return out;
    }

    private JsonNode foodType(JsonNode venue, JsonNode item) {
        for (JsonNode type : venue.path("food_types")) {
            if (item.has("item_group") && type.path("id").asLong() == item.path("item_group").asLong()) {
                return type;
            }
        }
        return null;
    }

    private ArrayNode items(JsonNode venue, String vendorId, Long levelId) {
        JsonNode vendor = null;
        for (JsonNode v : venue.path("vendors")) {
            vendor = v.path("id").asText().equals(vendorId) ? v : vendor;
        }
        if (vendor == null) {
            throw new Fail(404, "No vendor " + vendorId + " at " + venue.path("name").asText());
        }
        if (!serves(vendor, levelId)) {
            throw new Fail(404, vendor.path("name").asText() + " does not deliver to this seat");
        }
        ArrayNode out = json.createArrayNode();
        for (JsonNode item : vendor.path("items")) {
            out.add(itemOut(venue, vendor, item));
        }
        return out;
    }

    private ObjectNode itemOut(JsonNode venue, JsonNode vendor, JsonNode item) {
        ObjectNode out = ((ObjectNode) item).deepCopy();
        out.put("vendor_id", vendor.path("id").asLong());
        if (!out.has("additional_items")) {
            out.putArray("additional_items");
        }
        out.remove("item_group");
        JsonNode type = foodType(venue, item);
        if (type != null) {
            out.set("item_group", type.deepCopy());
        }
        return out;
    }

    /** The venue's food types that some vendor's items have. */
    private ArrayNode foodTypes(JsonNode venue) {
        List<JsonNode> used = new ArrayList<>();
        for (JsonNode vendor : venue.path("vendors")) {
            for (JsonNode item : vendor.path("items")) {
                used.add(foodType(venue, item));
            }
        }
        ArrayNode out = json.createArrayNode();
        for (JsonNode type : venue.path("food_types")) {
            if (used.contains(type)) {
                out.add(type);
            }
        }
        return out;
    }

    private JsonNode venue(String id) {
        for (JsonNode venue : data.path("venues")) {
            if (venue.path("id").asText().equals(id)) {
                return venue;
            }
        }
        throw new Fail(404, "No venue " + id);
    }

    /** The venue and the vendor with this id. */
    private JsonNode[] vendor(String id) {
        for (JsonNode venue : data.path("venues")) {
            for (JsonNode vendor : venue.path("vendors")) {
                if (vendor.path("id").asText().equals(id)) {
                    return new JsonNode[]{venue, vendor};
                }
            }
        }
        throw new Fail(404, "No vendor " + id);
    }

    // ---------------------------------------------------------------- accounts

    private ObjectNode user(String id) {
        ObjectNode user = id == null ? null : users.get(id(id));
        if (user == null) {
            throw new Fail(404, "No user " + id);
        }
        return user;
    }

    private ObjectNode userOrNull(String id) {
        return blank(id) ? null : users.get(id(id));
    }

    private ObjectNode userByEmail(String email) {
        for (ObjectNode user : users.values()) {
            if (user.path("email").asText().equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user;
            }
        }
        return null;
    }

    private ObjectNode userOut(ObjectNode u) {
        ObjectNode out = json.createObjectNode().put("id", u.path("id").asText()).put("name", u.path("name").asText(""))
                .put("email", u.path("email").asText()).put("secondary_email", u.path("secondary_email").asText(null))
                .put("mobile", u.path("mobile").asText(null)).put("profile_photo", u.path("profile_photo").asText(null))
                .put("is_facebook_user", u.path("is_facebook_user").asBoolean()).put("user_type", u.path("user_type").asInt());
        JsonNode card = u.get("card");
        if (card == null) {
            out.put("credit_card", false);
        } else {
            out.put("credit_card", "XXXX" + card.path("last4").asText()).put("card_type", card.path("type").asText())
                    .put("expiration_date", card.path("expiration_date").asText());
        }
        return out;
    }

    private ObjectNode login(Map<String, String> f) {
        ObjectNode user = userByEmail(f.get("email"));
        if (user == null || !user.has("password") || !user.path("password").asText().equals(f.get("password"))) {
            throw new Fail(401, "Incorrect email or password");
        }
        if (!blank(f.get("profile_photo"))) {
            user.put("profile_photo", f.get("profile_photo"));
        }
        return userOut(user);
    }

    /** Without a password the account is a guest (user_type 1); a guest's email can later become a member's. */
    private ObjectNode signUp(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "Enter a valid email address");
        }
        boolean guest = blank(f.get("password"));
        ObjectNode user = userByEmail(email);
        if (user != null && user.path("user_type").asInt() == 2) {
            throw new Fail(409, guest ? "This email belongs to an account: please log in" : "An account with this email already exists");
        }
        if (user == null) {
            long id = users.keySet().stream().mapToLong(Long::longValue).max().orElse(1000) + 1;
            user = json.createObjectNode().put("id", id).put("email", email);
            users.put(id, user);
        }
        user.put("name", f.getOrDefault("name", "")).put("user_type", guest ? 1 : 2)
                .put("is_facebook_user", !blank(f.get("fb_id")));
        if (!guest) {
            user.put("password", f.get("password"));
        }
        if (!blank(f.get("profile_photo"))) {
            user.put("profile_photo", f.get("profile_photo"));
        }
        return userOut(user);
    }

    private String sendResetLink(String email) {
        ObjectNode user = userByEmail(email);
        if (user == null || user.path("user_type").asInt() != 2) {
            throw new Fail(404, "No account uses this email");
        }
        String code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        resetCodes.put(code, user.path("id").asLong());
        send(email, "Reset your password in the app: valtetro://reset_password?auth=" + code + " or on the web: "
                + base + "login/reset_password?auth=" + code + " (reset code " + code + ")");
        return "We sent a password reset link to " + email.trim();
    }

    private String resetPassword(String auth, String password, String repeat) {
        Long userId = auth == null ? null : resetCodes.get(auth);
        if (userId == null) {
            throw new Fail(400, "This reset link is not valid or has already been used");
        }
        newPassword(password, repeat);
        resetCodes.remove(auth);
        users.get(userId).put("password", password);
        return "Your password was changed";
    }

    private void newPassword(String password, String repeat) {
        if (password == null || password.length() < 8) {
            throw new Fail(400, "The password must have at least 8 characters");
        }
        if (repeat != null && !repeat.equals(password)) {
            throw new Fail(400, "The passwords do not match");
        }
    }

    private void checkPassword(ObjectNode user, String password) {
        if (user.has("password") && !user.path("password").asText().equals(password)) {
            throw new Fail(403, "Incorrect password");
        }
    }

    private ObjectNode editProfile(ObjectNode user, Map<String, String> f, boolean photoOnly) {
        checkPassword(user, f.get("password"));
        String photo = f.get("profile_photo");
        if (photoOnly && blank(photo)) {
            throw new Fail(400, "No photo was sent");
        }
        ObjectNode owner = userByEmail(f.get("email"));
        if (!photoOnly && owner != null && owner != user) {
            throw new Fail(409, "Another account uses this email");
        }
        if (!photoOnly) {
            user.put("name", f.getOrDefault("name", user.path("name").asText()));
            user.put("email", blank(f.get("email")) ? user.path("email").asText() : f.get("email").trim());
        }
        ObjectNode answer = ok("Profile updated");
        if (!blank(photo)) {
            long id = user.path("id").asLong();
            photos.put(id, Base64.getMimeDecoder().decode(photo));
            user.put("profile_photo", base + "users/" + id + "/photo.jpg?v=" + (System.currentTimeMillis() % 100000));
            answer.put("profile_url", user.path("profile_photo").asText());
        }
        return answer;
    }

    private ObjectNode changePassword(ObjectNode user, Map<String, String> f) {
        if (!user.path("password").asText().equals(f.get("old_password"))) {
            throw new Fail(403, "The old password is incorrect");
        }
        newPassword(f.get("new_password"), null);
        user.put("password", f.get("new_password"));
        return ok("Your password was changed");
    }

    private JsonNode promo(String codeOrId) {
        for (JsonNode promo : data.path("promo_codes")) {
            if (promo.path("code").asText().equalsIgnoreCase(codeOrId == null ? "" : codeOrId.trim())
                    || promo.path("id").asText().equals(codeOrId)) {
                return promo;
            }
        }
        return null;
    }

    private ArrayNode promos(ObjectNode user, boolean redeemed) {
        ArrayNode out = json.createArrayNode();
        for (JsonNode id : user.withArray(redeemed ? "redeemed_promos" : "active_promos")) {
            JsonNode promo = promo(id.asText());
            out.addObject().put("promo_id", promo.path("id").asLong()).put("promo_code", promo.path("code").asText())
                    .put("description", promo.path("description").asText());
        }
        return out;
    }

    private ObjectNode redeemPromo(ObjectNode user, long promoId) {
        ArrayNode active = user.withArray("active_promos");
        for (int i = 0; i < active.size(); i++) {
            if (active.get(i).asLong() == promoId) {
                active.remove(i);
                user.withArray("redeemed_promos").add(promoId);
                return ok("Promo redeemed");
            }
        }
        throw new Fail(404, "This promo is not active on the account");
    }

    private ObjectNode addPromo(ObjectNode user, String code) {
        JsonNode promo = promo(code);
        if (promo == null || blank(code)) {
            throw new Fail(404, "Promo code " + code + " is not valid");
        }
        if (user.withArray("redeemed_promos").toString().matches(".*\\b" + promo.path("id").asLong() + "\\b.*")) {
            throw new Fail(409, "This promo code was already used on this account");
        }
        if (user.withArray("active_promos").size() > 0) {
            throw new Fail(409, "The account already has an active promo code");
        }
        user.withArray("active_promos").add(promo.path("id").asLong());
        return ok("Promo code " + promo.path("code").asText() + " added: " + promo.path("description").asText());
    }

    // ---------------------------------------------------------------- payment methods

    /** A card checked the way a gateway would (length, Luhn, expiry): first six, last four, brand, expiry. */
    private ObjectNode card(String number, String expiration) {
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (!digits.matches("\\d{12,19}") || sum % 10 != 0) {
            throw new Fail(402, "The card number is not valid");
        }
        if (expiration != null) {
            Matcher m = Pattern.compile("(\\d{1,2})\\s*/\\s*(\\d{2}|\\d{4})").matcher(expiration.trim());
            if (!m.matches() || Integer.parseInt(m.group(1)) < 1 || Integer.parseInt(m.group(1)) > 12) {
                throw new Fail(402, "The expiration date is not valid");
            }
            Calendar now = Calendar.getInstance();
            int year = Integer.parseInt(m.group(2)) % 100;
            int month = Integer.parseInt(m.group(1));
            if (year < now.get(Calendar.YEAR) % 100 || (year == now.get(Calendar.YEAR) % 100 && month < now.get(Calendar.MONTH) + 1)) {
                throw new Fail(402, "The card has expired");
            }
        }
        return cardOf(digits.substring(0, 6), digits.substring(digits.length() - 4), expiration == null ? "" : expiration.trim());
    }

    private ObjectNode cardOf(String first6, String last4, String expiration) {
        String type = "UNKNOWN";
        for (Map.Entry<String, String> e : CARD_TYPES.entrySet()) {
            if (first6.matches(e.getKey())) {
                type = e.getValue();
                break;
            }
        }
        return json.createObjectNode().put("first6", first6).put("last4", last4).put("type", type).put("expiration_date", expiration);
    }

    /** A payment nonce from the tokenising client ("apc_nonce_" first six "_" last four "_" digest), or a card number on a sandbox gateway. */
    private ObjectNode cardFromNonce(String nonce) {
        Matcher m = Pattern.compile("apc_nonce_(\\d{6})_(\\d{4})_[0-9a-f]+").matcher(nonce);
        if (m.matches()) {
            return cardOf(m.group(1), m.group(2), "");
        }
        if (nonce.replaceAll("[\\s-]", "").matches("\\d+")) {
            return card(nonce, null);
        }
        throw new Fail(402, "The payment nonce is not valid");
    }

    private ObjectNode paymentProfile(ObjectNode user) {
        JsonNode card = user.get("card");
        ObjectNode out = json.createObjectNode().put("id", user.path("id").asText()).put("name", user.path("name").asText(""));
        out.put("card_number", card == null ? "" : "XXXX" + card.path("last4").asText());
        out.put("card_type", card == null ? "" : card.path("type").asText());
        out.put("expiration_date", card == null ? "" : card.path("expiration_date").asText());
        return out;
    }

    private ObjectNode paymentToken(ObjectNode user, JsonNode venue) {
        if (venue.path("use_braintree").asInt() != 1) {
            return json.createObjectNode().put("success", false).putNull("client_token");
        }
        String token = "venue:" + venue.path("id").asLong() + "|user:" + user.path("id").asLong() + "|" + Long.toHexString(random.nextLong());
        return json.createObjectNode().put("success", true)
                .put("client_token", Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
    }

    private ObjectNode savePaymentMethod(ObjectNode user, Map<String, String> f) {
        ObjectNode card = !blank(f.get("nonce")) ? cardFromNonce(f.get("nonce"))
                : card(f.get("card_number"), f.getOrDefault("expiration_date", ""));
        user.set("card", card);
        return ok("Payment method saved").put("card_number", "XXXX" + card.path("last4").asText())
                .put("card_type", card.path("type").asText()).put("expiration_date", card.path("expiration_date").asText());
    }

    // ---------------------------------------------------------------- carts

    /** The cart lines of a cart form value: a JSON list of lines, or a priced cart (its "items"). */
    private JsonNode cartLines(String cart) {
        JsonNode node;
        try {
            node = json.readTree(cart == null ? "" : cart);
        } catch (IOException e) {
            throw new Fail(400, "The cart could not be read");
        }
        if (node != null && node.isObject()) {
            node = node.path("items");
        }
        if (node == null || !node.isArray() || node.size() == 0) {
            throw new Fail(400, "The cart is empty");
        }
        return node;
    }

    /**
     * Prices cart lines at the vendor from the menu: items and their options, a promo code, the vendor's fee
     * (flat or percent) and tax (on the subtotal, after the discount when the vendor says so, and on the fee).
     */
    private ObjectNode price(JsonNode lines, JsonNode[] venueVendor, String promoCode, ObjectNode user, String seatId) {
        JsonNode venue = venueVendor[0];
        JsonNode vendor = venueVendor[1];
        ObjectNode cart = json.createObjectNode();
        ArrayNode items = cart.putArray("items");
        BigDecimal subtotal = money(0);
        for (JsonNode line : lines) {
            JsonNode item = null;
            for (JsonNode i : vendor.path("items")) {
                item = i.path("id").asText().equals(line.path("food_id").asText()) ? i : item;
            }
            if (item == null) {
                throw new Fail(400, "Item " + line.path("food_id").asText() + " is not on the menu of " + vendor.path("name").asText());
            }
            if (item.path("status").asInt() != 1 || item.path("_sold_out").asInt() == 1) {
                throw new Fail(409, item.path("name").asText() + " is sold out");
            }
            int quantity = (int) line.path("quantity").asDouble(1);
            if (quantity < 1) {
                throw new Fail(400, "The quantity of " + item.path("name").asText() + " must be at least 1");
            }
            BigDecimal unit = money(item.path("cost").asDouble());
            ArrayNode options = json.createArrayNode();
            JsonNode chosen = line.has("additional_items") ? line.path("additional_items") : line.path("additional_item");
            for (JsonNode optionId : chosen) {
                JsonNode option = null;
                for (JsonNode o : item.path("additional_items")) {
                    option = o.path("id").asText().equals(optionId.asText()) ? o : option;
                }
                if (option == null) {
                    throw new Fail(400, "Option " + optionId.asText() + " is not offered with " + item.path("name").asText());
                }
                unit = unit.add(money(option.path("cost").asDouble()));
                options.add(option.path("id").asText());
            }
            BigDecimal cost = unit.multiply(BigDecimal.valueOf(quantity));
            subtotal = subtotal.add(cost);
            ObjectNode priced = items.addObject().put("food_id", item.path("id").asText()).put("name", item.path("name").asText())
                    .put("type", item.path("type").asText()).put("quantity", quantity).put("unit_cost", unit).put("cost", cost)
                    .put("isalcohol", item.path("is_alcohol").asInt() == 1);
            priced.set("additional_items", options);
            priced.put("fast_pass_lane", line.path("fast_pass_lane").asText(null)).put("group_id", line.path("group_id").asText(null));
        }
        BigDecimal discount = money(0);
        String message = null;
        JsonNode promo = blank(promoCode) ? null : promo(promoCode);
        if (!blank(promoCode)) {
            if (promo == null) {
                message = "Promo code " + promoCode.trim() + " is not valid";
            } else if (vendor.path("promo_enabled").asInt() != 1) {
                message = "Promo codes are not accepted at " + vendor.path("name").asText();
            } else if (user != null && user.withArray("redeemed_promos").toString().matches(".*\\b" + promo.path("id").asLong() + "\\b.*")) {
                message = "This promo code was already used on this account";
            } else if (subtotal.compareTo(money(promo.path("min_subtotal").asDouble())) < 0) {
                message = "This promo code needs a subtotal of at least $" + money(promo.path("min_subtotal").asDouble());
            } else {
                discount = promo.has("percent_off")
                        ? money(subtotal.doubleValue() * promo.path("percent_off").asDouble() / 100)
                        : money(promo.path("amount_off").asDouble()).min(subtotal);
                message = promo.path("description").asText();
            }
        }
        boolean applied = promo != null && discount.signum() > 0;
        BigDecimal discounted = subtotal.subtract(discount);
        BigDecimal fee = money(0);
        if (vendor.path("fee").asInt() == 1) {
            fee = vendor.path("fee_in_percent").asInt() == 1
                    ? money(discounted.doubleValue() * vendor.path("convince_fee").asDouble() / 100)
                    : money(vendor.path("convince_fee").asDouble());
        }
        double rate = vendor.path("collected_tax_rate").asDouble();
        BigDecimal taxable = BigDecimal.ZERO;
        if (vendor.path("tax_on_total").asInt() == 1) {
            taxable = vendor.path("tax_charge_after_discount").asInt() == 1 ? discounted : subtotal;
        }
        if (vendor.path("tax_on_fee").asInt() == 1) {
            taxable = taxable.add(fee);
        }
        String cartId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        cart.put("cart_id", cartId).put("venue_id", venue.path("id").asLong()).put("vendor_id", vendor.path("id").asLong())
                .put("seat_id", seatId).put("original_subtotal", subtotal).put("discount", discount).put("subtotal", discounted)
                .put("fee", fee).put("tax", money(taxable.doubleValue() * rate / 100)).put("tax_rate", rate)
                .put("promo_code", promo != null ? promo.path("code").asText() : blank(promoCode) ? null : promoCode.trim())
                .put("promo_code_applied", applied)
                .put("promo_code_message", message).put("promo_id", applied ? promo.path("id").asText() : null);
        carts.put(cartId, cart);
        return cart;
    }

    private static BigDecimal money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal money(String value) {
        try {
            return blank(value) ? BigDecimal.ZERO.setScale(2) : new BigDecimal(value.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Not an amount: " + value);
        }
    }

    // ---------------------------------------------------------------- checkout and orders

    private interface Checkout {
        ObjectNode run();
    }

    /** A request id is issued to one user and places at most one order: a repeated call gets the first answer. */
    private ObjectNode once(Map<String, String> f, Checkout checkout) {
        long requestId = id(f.get("request_id"));
        Long owner = requestUsers.get(requestId);
        if (owner == null || !String.valueOf(owner).equals(f.get("user_id"))) {
            throw new Fail(400, "The checkout request id is not valid");
        }
        ObjectNode answer = requestResults.get(requestId);
        if (answer == null) {
            answer = checkout.run();
            requestResults.put(requestId, answer);
        }
        return answer;
    }

    private ObjectNode checkout(Map<String, String> f) {
        ObjectNode user = user(f.get("user_id"));
        JsonNode[] venueVendor = vendor(f.get("vendor_id"));
        JsonNode venue = venueVendor[0];
        openVendor(venueVendor[1]);
        JsonNode sent;
        try {
            sent = json.readTree(f.getOrDefault("cart", ""));
        } catch (IOException e) {
            throw new Fail(400, "The cart could not be read");
        }
        ObjectNode cart = sent == null ? null : carts.get(sent.path("cart_id").asText());
        if (cart == null || !cart.path("vendor_id").asText().equals(f.get("vendor_id"))) {
            String promoCode = sent == null ? null : sent.path("promo_code").asText(null);
            cart = price(cartLines(f.get("cart")), venueVendor, promoCode, user, f.get("seat_id"));
        }
        boolean delivery = "DELIVERY".equals(f.get("delivery_mode"));
        ObjectNode seat = blank(f.get("seat_id")) ? null : seat(venue, f.get("seat_id"));
        if (delivery && seat == null && venue.path("seat_required").asInt() == 1) {
            throw new Fail(400, "Choose your seat for delivery");
        }
        ObjectNode card;
        if (!blank(f.get("track_data"))) {
            card = cardFromNonce(f.get("track_data"));
        } else if (!blank(f.get("card_number"))) {
            card = card(f.get("card_number"), f.getOrDefault("expiration_date", ""));
            if ("1".equals(f.get("save_card")) && user.path("user_type").asInt() == 2) {
                user.set("card", card);
            }
        } else if (user.has("card")) {
            card = (ObjectNode) user.get("card");
        } else {
            throw new Fail(402, "No payment method on file");
        }
        Order order = place(user, venue, venueVendor[1], cart, delivery ? "DELIVERY" : "PICKUP", seat,
                money(f.get("tip")), money(f.get("fee")), money(f.get("tax")), 1);
        if (!blank(f.get("mobile"))) {
            user.put("mobile", f.get("mobile"));
        }
        if (!blank(f.get("secondary_email"))) {
            user.put("secondary_email", f.get("secondary_email"));
        }
        BigDecimal voucher = BigDecimal.ZERO.setScale(2);
        if (data.path("sponsor_card_prefixes").toString().contains("\"" + card.path("first6").asText() + "\"")) {
            voucher = money(cart.path("subtotal").asDouble() * data.path("sponsor_voucher_percent").asDouble() / 100);
        }
        return answer(order).put("card_number_last_four", card.path("last4").asText()).put("card_type", card.path("type").asText())
                .put("chase_merch_voucher_earned_amount", voucher);
    }

    /** A campus order: cart items, split payments (campus cards come encrypted), pickup or delivery to a dorm. */
    private ObjectNode miniCheckout(Map<String, String> f) {
        ObjectNode user = user(f.get("user_id"));
        JsonNode[] venueVendor = vendor(f.get("vendor_id"));
        JsonNode venue = venueVendor[0];
        if (!venue.path("id").asText().equals(f.get("venue_id"))) {
            throw new Fail(400, "The vendor is not at this venue");
        }
        openVendor(venueVendor[1]);
        submitDate(f.get("x_submit_date"));
        JsonNode lines = cartLines(f.get("items"));
        String promoId = null;
        try {
            promoId = blank(f.get("promo")) ? null : json.readTree(f.get("promo")).path("promo_id").asText(null);
        } catch (IOException e) {
            throw new Fail(400, "The promo could not be read");
        }
        for (JsonNode line : lines) {
            submitDate(line.path("x_submit_date").asText(null));
        }
        JsonNode promo = promoId == null ? null : promo(promoId);
        ObjectNode cart = price(lines, venueVendor, promo == null ? null : promo.path("code").asText(), user, null);
        String mode = lines.get(0).path("fast_pass_lane").asText("PICKUP");
        JsonNode dorm = null;
        if ("DELIVERY".equalsIgnoreCase(mode)) {
            for (JsonNode d : venue.path("dorms")) {
                dorm = d.path("id").asText().equals(f.get("dorm_id")) && d.path("is_active").asInt() == 1 ? d : dorm;
            }
            if (dorm == null || blank(f.get("dorm_room"))) {
                throw new Fail(400, "Choose a dorm and room for delivery");
            }
        }
        BigDecimal tip = money(f.get("tip"));
        BigDecimal fee = money(f.get("fee"));
        BigDecimal tax = money(f.get("tax"));
        BigDecimal total = money(cart.path("subtotal").asDouble()).add(tip).add(fee).add(tax);
        JsonNode payments;
        try {
            payments = json.readTree(f.getOrDefault("payments", "[]"));
        } catch (IOException e) {
            throw new Fail(400, "The payments could not be read");
        }
        BigDecimal paid = BigDecimal.ZERO;
        ArrayNode paidWith = json.createArrayNode();
        for (JsonNode payment : payments) {
            String last4;
            if (payment.path("card_encoded").asInt() == 1) {
                String number = decrypt(payment.path("card_number").asText());
                if (!number.matches("\\d{6,19}")) {
                    throw new Fail(402, "The campus card number is not valid");
                }
                last4 = number.substring(number.length() - 4);
            } else if (user.has("card")) {
                last4 = user.path("card").path("last4").asText();
            } else {
                throw new Fail(402, "No payment method on file");
            }
            paid = paid.add(money(payment.path("amount").asText()));
            paidWith.addObject().put("payment_index", payment.path("payment_index").asInt()).put("amount", money(payment.path("amount").asText()))
                    .put("payment_type", payment.path("payment_type").asText()).put("last_four", last4);
        }
        if (paid.subtract(total).abs().compareTo(new BigDecimal("0.01")) > 0) {
            throw new Fail(400, "The payments (" + paid + ") do not add up to the order total (" + total + ")");
        }
        Order order = place(user, venue, venueVendor[1], cart, "DELIVERY".equalsIgnoreCase(mode) ? "DELIVERY" : "PICKUP", null,
                tip, fee, tax, paidWith.toString().contains("\"payment_type\":\"11\"") ? 11 : 1);
        if (dorm != null) {
            order.out.put("customer_address", dorm.path("name").asText() + ", room " + f.get("dorm_room"));
        }
        ObjectNode answer = answer(order);
        answer.set("payments", paidWith);
        return answer;
    }

    private void openVendor(JsonNode vendor) {
        if (vendor.path("status").asInt() != 1) {
            throw new Fail(409, vendor.path("name").asText() + " is closed");
        }
        JsonNode hours = vendor.path("campus_info").path("open_hours");
        if (vendor.has("campus_info")) {
            Calendar now = Calendar.getInstance();
            int minute = (now.get(Calendar.DAY_OF_WEEK) - 1) * 1440 + now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            for (JsonNode h : hours) {
                int open = h.path("open_weekday").asInt() * 1440 + h.path("open_hour").asInt() * 60 + h.path("open_minute").asInt();
                int close = h.path("close_weekday").asInt() * 1440 + h.path("close_hour").asInt() * 60 + h.path("close_minute").asInt();
                close += close <= open ? 7 * 1440 : 0;
                if ((minute >= open && minute < close) || (minute + 7 * 1440 >= open && minute + 7 * 1440 < close)) {
                    return;
                }
            }
            throw new Fail(409, vendor.path("name").asText() + " is closed now");
        }
    }

    private void submitDate(String encrypted) {
        try {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(decrypt(encrypted));
        } catch (java.text.ParseException e) {
            throw new Fail(400, "The order data could not be read");
        }
    }

    /** Reads a value EncryptUtils encrypted (RSA, PKCS#1 padding, Base64) with the private key beside this file. */
    private String decrypt(String base64) {
        try {
            String pem = new String(Files.readAllBytes(new File(dir, "appetize_private.pem").toPath()), StandardCharsets.US_ASCII);
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(400, "The encrypted order data could not be read");
        }
    }

    /** Records the order; checks the vendor's alcohol limits per order and per event (the user's orders there today). */
    private Order place(ObjectNode user, JsonNode venue, JsonNode vendor, ObjectNode cart, String mode, ObjectNode seat,
                        BigDecimal tip, BigDecimal fee, BigDecimal tax, int paymentType) {
        int alcohol = 0;
        for (JsonNode line : cart.path("items")) {
            alcohol += line.path("isalcohol").asBoolean() ? line.path("quantity").asInt() : 0;
        }
        JsonNode limits = vendor.path("alcohol");
        if (limits.path("alcohol_limit_per_order_enabled").asInt() == 1 && alcohol > limits.path("alcohol_limit_per_order").asInt()) {
            throw new Fail(409, "An order can have at most " + limits.path("alcohol_limit_per_order").asInt() + " alcoholic drinks");
        }
        long now = System.currentTimeMillis();
        int today = alcohol;
        int open = 0;
        for (Order o : orders) {
            if (o.userId == user.path("id").asLong() && o.venueId == venue.path("id").asLong() && day(o.placedAt).equals(day(now))) {
                today += o.alcoholUnits;
            }
            open += o.vendorId == vendor.path("id").asLong() && o.readyAt > now ? 1 : 0;
        }
        if (alcohol > 0 && limits.path("alcohol_limit_per_event_enabled").asInt() == 1 && today > limits.path("alcohol_limit_per_event").asInt()) {
            throw new Fail(409, "You can order at most " + limits.path("alcohol_limit_per_event").asInt() + " alcoholic drinks per event");
        }
        int wait = vendor.path("wait_h").asInt() * 60 + vendor.path("wait_m").asInt() + (vendor.path("wait_s").asInt() + 59) / 60 + 2 * open;
        Order order = new Order();
        order.userId = user.path("id").asLong();
        order.venueId = venue.path("id").asLong();
        order.vendorId = vendor.path("id").asLong();
        order.placedAt = now;
        order.readyAt = now + wait * 60000L;
        order.alcoholUnits = alcohol;
        String code = "";
        for (int i = 0; i < 6; i++) {
            code += "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32));
        }
        BigDecimal subtotal = money(cart.path("subtotal").asDouble());
        ObjectNode out = json.createObjectNode().put("order_id", nextOrderId++)
                .put("order_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)))
                .put("order_date_tz", TimeZone.getDefault().getID()).put("order_total", subtotal.add(tip).add(fee).add(tax))
                .put("order_subtotal", subtotal).put("order_original_subtotal", money(cart.path("original_subtotal").asDouble()))
                .put("order_tip", tip).put("order_fee", fee).put("order_tax", tax)
                .put("order_tax_percentage", (int) cart.path("tax_rate").asDouble())
                .put("order_mode", mode).put("quick_checkout", vendor.path("quick_order_view").asInt()).put("payment_type", paymentType)
                .put("confirmation_code", code).put("venue_id", venue.path("id").asLong()).put("tab_id", order.vendorId)
                .put("customer_name", user.path("name").asText("")).put("wait_time", wait).put("promo_id", cart.path("promo_id").asText(null));
        ArrayNode lines = out.putArray("cart");
        for (JsonNode line : cart.path("items")) {
            JsonNode item = null;
            for (JsonNode i : vendor.path("items")) {
                item = i.path("id").asText().equals(line.path("food_id").asText()) ? i : item;
            }
            ObjectNode entry = lines.addObject();
            entry.set("item", itemOut(venue, vendor, item));
            entry.put("quantity", line.path("quantity").asInt());
            ArrayNode options = entry.putArray("additional_items");
            for (JsonNode o : item.path("additional_items")) {
                if (line.path("additional_items").toString().contains("\"" + o.path("id").asText() + "\"")) {
                    options.add(o);
                }
            }
        }
        out.set("seat_info", seat);
        out.set("venue", venueOut(venue));
        order.out = out;
        orders.add(order);
        JsonNode promo = promo(cart.path("promo_id").asText(null));
        if (promo != null) {
            ArrayNode active = user.withArray("active_promos");
            for (int i = active.size() - 1; i >= 0; i--) {
                if (active.get(i).asLong() == promo.path("id").asLong()) {
                    active.remove(i);
                }
            }
            user.withArray("redeemed_promos").add(promo.path("id").asLong());
        }
        return order;
    }

    /** An order of the data's "order_history": priced and recorded as a pickup order, then dated minutes_ago back. */
    private void placeEarlier(ObjectNode user, JsonNode earlier) {
        JsonNode[] venueVendor = vendor(earlier.path("vendor_id").asText());
        ObjectNode cart = price(earlier.path("items"), venueVendor, null, user, null);
        carts.remove(cart.path("cart_id").asText());
        Order order = place(user, venueVendor[0], venueVendor[1], cart, "PICKUP", null, money(earlier.path("tip").asDouble()),
                cart.get("fee").decimalValue(), cart.get("tax").decimalValue(), 1);
        long back = earlier.path("minutes_ago").asLong() * 60000L;
        order.placedAt -= back;
        order.readyAt -= back;
        order.out.put("order_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(order.placedAt)));
    }

    private ObjectNode answer(Order order) {
        ObjectNode o = order.out;
        ObjectNode answer = json.createObjectNode().put("success", true).put("order_id", o.path("order_id").asText())
                .put("confirmation_code", o.path("confirmation_code").asText())
                .put("original_subtotal", o.get("order_original_subtotal").decimalValue())
                .put("subtotal", o.get("order_subtotal").decimalValue()).put("tip", o.get("order_tip").decimalValue())
                .put("fee", o.get("order_fee").decimalValue()).put("tax", o.get("order_tax").decimalValue())
                .put("total", o.get("order_total").decimalValue());
        ArrayNode items = answer.putArray("items");
        for (JsonNode line : o.path("cart")) {
            items.addObject().put("name", line.path("item").path("name").asText()).put("quantity", line.path("quantity").asInt())
                    .put("waittime", o.path("wait_time").asInt() + " min");
        }
        return answer;
    }

    /** The user's orders since from_date (at one venue when given): "past" lists them all, "current" those not ready yet. */
    private ArrayNode orders(ObjectNode user, Map<String, String> f) {
        String type = f.getOrDefault("type", "past");
        if (!type.equals("past") && !type.equals("current")) {
            throw new Fail(400, "Unknown order list " + type);
        }
        long now = System.currentTimeMillis();
        ArrayNode out = json.createArrayNode();
        for (Order o : orders) {
            o.out.put("order_status", o.readyAt > now ? "IN_PROGRESS" : "COMPLETED");
            if (o.userId == user.path("id").asLong() && (blank(f.get("venue_id")) || f.get("venue_id").equals(String.valueOf(o.venueId)))
                    && day(o.placedAt).compareTo(f.getOrDefault("from_date", "")) >= 0 && (type.equals("past") || o.readyAt > now)) {
                out.add(o.out);
            }
        }
        return out;
    }

    private ObjectNode emailReceipt(String orderId, String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "Enter a valid email address");
        }
        for (Order o : orders) {
            if (o.out.path("order_id").asText().equals(orderId)) {
                StringBuilder text = new StringBuilder("Receipt for order " + orderId + " (" + o.out.path("confirmation_code").asText() + "):");
                for (JsonNode line : o.out.path("cart")) {
                    text.append(" ").append(line.path("quantity").asInt()).append(" x ").append(line.path("item").path("name").asText()).append(";");
                }
                send(email, text.append(" total $").append(o.out.path("order_total").decimalValue()).toString());
                return ok("The receipt was sent to " + email.trim());
            }
        }
        throw new Fail(404, "No order " + orderId);
    }

    // ---------------------------------------------------------------- pages, images, helpers

    private String resetPage(String method, Map<String, String> f) {
        String message = "";
        try {
            if (method.equals("POST") && f.containsKey("auth")) {
                message = resetPassword(f.get("auth"), f.get("password"), f.get("password_confirmation"));
            } else if (method.equals("POST")) {
                message = sendResetLink(f.get("email"));
            }
        } catch (Fail e) {
            message = e.getMessage();
        }
        String form = f.containsKey("auth")
                ? "<input type=hidden name=auth value=\"" + f.get("auth").replaceAll("[^0-9a-f]", "") + "\">"
                + "<p>New password <input type=password name=password></p><p>Repeat it <input type=password name=password_confirmation></p>"
                : "<p>Email <input type=email name=email></p>";
        return "<html><head><title>Reset your password</title></head><body><h1>Reset your password</h1><p>" + escape(message) + "</p>"
                + "<form method=post action=\"reset_password\">" + form + "<p><button type=submit>Reset password</button></p></form></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A plain PNG of one colour chosen from the name: its hue from the name, darkened to a mid tone
     *  (relative luminance at most 0.18) on which both the white action bar text and black text read. */
    private byte[] image(String name) throws IOException {
        if (!images.containsKey(name)) {
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            float hue = (name.hashCode() & 0xffff) / 65535f, brightness = 0.85f;
            Color colour = Color.getHSBColor(hue, 0.45f, brightness);
            while (luminance(colour) > 0.18) {
                colour = Color.getHSBColor(hue, 0.45f, brightness -= 0.01f);
            }
            for (int y = 0; y < 96; y++) {
                for (int x = 0; x < 96; x++) {
                    image.setRGB(x, y, colour.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            images.put(name, png.toByteArray());
        }
        return images.get(name);
    }

    /** WCAG relative luminance of a colour, 0 (black) to 1 (white). */
    private static double luminance(Color colour) {
        float[] rgb = colour.getRGBColorComponents(null);
        double[] weight = {0.2126, 0.7152, 0.0722};
        double luminance = 0;
        for (int i = 0; i < 3; i++) {
            luminance += weight[i] * (rgb[i] <= 0.04045 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4));
        }
        return luminance;
    }

    /** Data names images and pages as "images/NAME.png", "pages/NAME"; answers carry them as URLs of this server. */
    private JsonNode withImageUrls(JsonNode node) {
        node = node.deepCopy();
        prefix(node);
        return node;
    }

    private void prefix(JsonNode node) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (field.getValue().isTextual() && field.getValue().asText().matches("(images|pages)/.*")) {
                    field.setValue(TextNode.valueOf(base + field.getValue().asText()));
                } else {
                    prefix(field.getValue());
                }
            }
        } else if (node.isArray()) {
            for (JsonNode child : node) {
                prefix(child);
            }
        }
    }

    private void send(String email, String text) {
        mail.computeIfAbsent(email.trim().toLowerCase(Locale.US), k -> new ArrayList<>()).add(text);
        System.out.println("mail to " + email.trim() + ": " + text);
    }

    private ObjectNode ok(String message) {
        return json.createObjectNode().put("success", true).put("message", message);
    }

    private static String day(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    private static boolean is(String[] p, String... pattern) {
        if (p.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) {
                return false;
            }
        }
        return true;
    }

    private static long id(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, "Not an id: " + text);
        }
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
