// Stand-in for the team apps' config server (config_base_url): serves each team's onboarding pages from onboarding.json.
package stubs.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** GET /{team}/onboarding answers the team's pages; other paths and methods are refused. */
public class ConfigServer {

    public static final String DATA = "stubs/server/stubs/config/onboarding.json";
    public static final String SETTING = "res.string.config_base_url";

    private final JSONObject teams;
    private final HttpServer server;
    private String settingBefore;

    private ConfigServer() throws IOException, JSONException {
        teams = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static ConfigServer start() throws IOException, JSONException {
        ConfigServer config = new ConfigServer();
        config.server.start();
        return config;
    }

    /** Points the app's config_base_url at this server's folder of the team. */
    public ConfigServer useForApp(String team) {
        settingBefore = System.getProperty(SETTING);
        System.setProperty(SETTING, url() + team + "/");
        return this;
    }

    /** Stops, putting back the setting it replaced. */
    public void stop() {
        if (settingBefore != null) {
            System.setProperty(SETTING, settingBefore);
        } else {
            System.clearProperty(SETTING);
        }
        server.stop(0);
    }

    /** http://127.0.0.1:port/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status;
        String body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\":\"method not allowed\"}";
        } else if (path.length == 3 && "onboarding".equals(path[2]) && teams.has(path[1])) {
            status = 200;
            body = teams.optJSONObject(path[1]).toString();
        } else {
            status = 404;
            body = "{\"error\":\"no such config\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("config server at " + start().url());
    }
}
