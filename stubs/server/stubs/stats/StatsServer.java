// Stand-in for the stats server: games' stats and recap pages from games.json and recap.html beside this file.
package stubs.stats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /games/{id}: the game with its shots and its flow, each flow point numbered and given the
 * teams, the client team's side, the score and status taken from the latest point;
 * GET /games/{id}/recap: the recap page of the game. Anything else: 404.
 */
public class StatsServer {

    public static final File DIR = new File("stubs/server/stubs/stats");
    private static final Pattern GAME = Pattern.compile("/games/([^/]+)(/recap)?");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final JsonNode games;
    private final String recapTemplate;
    private HttpServer server;

    public StatsServer() throws IOException {
        this(DIR);
    }

    public StatsServer(File dir) throws IOException {
        games = JSON.readTree(new File(dir, "games.json")).get("games");
        recapTemplate = new String(Files.readAllBytes(new File(dir, "recap.html").toPath()), StandardCharsets.UTF_8);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's base url, with the closing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher path = GAME.matcher(exchange.getRequestURI().getPath());
        JsonNode game = path.matches() && "GET".equals(exchange.getRequestMethod()) ? findGame(path.group(1)) : null;
        if (game == null) {
            send(exchange, 404, "text/plain", "not found");
        } else if (path.group(2) != null) {
            send(exchange, 200, "text/html; charset=utf-8", recap(game));
        } else {
            send(exchange, 200, "application/json", JSON.writeValueAsString(stats(game)));
        }
    }

    private JsonNode findGame(String id) {
        for (JsonNode game : games) {
            if (game.get("game_id").asText().equals(id)) {
                return game;
            }
        }
        return null;
    }

    private ObjectNode stats(JsonNode game) {
        ObjectNode stats = JSON.createObjectNode();
        String home = game.get("home_team").asText();
        String away = game.get("away_team").asText();
        stats.put("game_id", game.get("game_id").asText());
        stats.put("home_team", home);
        stats.put("away_team", away);
        ArrayNode flow = (ArrayNode) game.get("flow");
        JsonNode latest = flow.get(flow.size() - 1);
        stats.put("home_score", latest.get("home_score").asInt());
        stats.put("away_score", latest.get("away_score").asInt());
        stats.put("status", status(latest));
        stats.set("shots", game.get("shots"));

        ObjectNode gameFlow = stats.putObject("game_flow");
        gameFlow.put("client_is_home", home.equals(game.get("client_team").asText()));
        ObjectNode pointMap = gameFlow.putObject("point_map");
        for (int i = 0; i < flow.size(); i++) {
            ObjectNode point = flow.get(i).deepCopy();
            point.put("id", i + 1);
            point.put("home_team", home);
            point.put("away_team", away);
            pointMap.set(String.valueOf(i + 1), point);
        }
        return stats;
    }

    private static String status(JsonNode latest) {
        if ("End Game".equals(latest.get("description").asText())) {
            return "FINAL";
        }
        int period = latest.get("period").asInt();
        return (period <= 4 ? "Q" + period : "OT" + (period - 4)) + " " + latest.get("clock").asText();
    }

    private String recap(JsonNode game) {
        ObjectNode stats = stats(game);
        String page = recapTemplate;
        for (String field : new String[]{"game_id", "home_team", "away_team", "home_score", "away_score", "status"}) {
            page = page.replace("{{" + field + "}}", stats.get(field).asText());
        }
        return page.replace("{{related_game}}", game.get("related_game").asText());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server until the process is stopped; the data folder may be given. */
    public static void main(String[] args) throws IOException {
        StatsServer server = new StatsServer(args.length > 0 ? new File(args[0]) : DIR);
        server.start();
        System.out.println("stats server at " + server.url());
    }
}
