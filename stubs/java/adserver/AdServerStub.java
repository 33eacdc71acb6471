// Stand-in for the ad server, for tests and the example: serves ads for the placements listed in
// placements.properties and placeholder movies, and records the ad requests and tracking hits it gets.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServerStub {
    private static final Pattern PLACEMENT = Pattern.compile("\"placement_id\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    private static final String[] URLS = {"start", "&os=__OS__&model=__MODEL__&ifa=__IFA__",
        "pause", "", "resume", "", "finish", "", "error", "",
        "click", "&sec=__EVENT_SEC__", "point", "&point=__PLAYED_POINT__"};

    private final Properties data = new Properties();
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ad-server-stand-in");
        t.setDaemon(true);
        return t;
    });
    private HttpServer server;

    public static AdServerStub start(int port) throws IOException {
        AdServerStub stub = new AdServerStub();
        try (InputStream in = AdServerStub.class.getResourceAsStream("/adserver/placements.properties")) {
            if (in == null) {
                throw new IOException("resource /adserver/placements.properties not found");
            }
            stub.data.load(in);
        }
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public List<String> hits() {
        return new ArrayList<>(hits);
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        boolean get = ex.getRequestMethod().equals("GET");
        if (ex.getRequestMethod().equals("POST") && path.equals("/ad")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(body);
            Matcher m = PLACEMENT.matcher(body);
            String id = m.find() ? unescape(m.group(1)) : "";
            send(ex, 200, "application/json; charset=UTF-8", known(id) ? adJson(id)
                    : "{\"error\":\"no ad for placement " + esc(id) + "\"}");
        } else if (get && path.startsWith("/movie/") && path.endsWith(".mp4")
                && known(URLDecoder.decode(path.substring(7, path.length() - 4), StandardCharsets.UTF_8))) {
            // Placeholder bytes, not a decodable movie: the test host's media player plays it by a registered duration.
            send(ex, 200, "video/mp4", "placeholder movie bytes\n".repeat(200));
        } else if (get && path.startsWith("/track/")) {
            hits.add(query == null ? path : path + "?" + query);
            send(ex, 200, "text/plain; charset=UTF-8", "ok");
        } else if (get && path.equals("/hits")) {
            send(ex, 200, "text/plain; charset=UTF-8", hits.isEmpty() ? "" : String.join("\n", hits) + "\n");
        } else {
            send(ex, 404, "text/plain; charset=UTF-8", "not found");
        }
    }

    private boolean known(String id) {
        return data.containsKey(id + ".type");
    }

    private String prop(String id, String key, String fallback) {
        return data.getProperty(id + "." + key, fallback).trim();
    }

    private String adJson(String id) {
        String track = url() + "/track/";
        String ad = URLEncoder.encode(id, StandardCharsets.UTF_8);
        StringBuilder json = new StringBuilder("{\"type\":\"" + esc(prop(id, "type", "")) + "\",\"placement_id\":\""
                + esc(id) + "\",\"campaign_id\":\"" + esc(prop(id, "campaign", "")) + "\",\"creative_id\":\""
                + esc(prop(id, "creative", "")) + "\",\"reward\":" + Boolean.parseBoolean(prop(id, "reward", "false"))
                + ",\"movie_url\":\"" + esc(url() + "/movie/" + ad + ".mp4") + "\"");
        for (int i = 0; i < URLS.length; i += 2) {
            json.append(",\"").append(URLS[i]).append("_url\":\"")
                    .append(esc(track + URLS[i] + "?ad=" + ad + URLS[i + 1])).append('"');
        }
        json.append(",\"skip\":{\"enabled\":").append(Boolean.parseBoolean(prop(id, "skip", "false")))
                .append(",\"offset\":").append(Long.parseLong(prop(id, "skip_offset", "0")))
                .append(",\"url\":\"").append(esc(track + "skip?ad=" + ad + "&sec=__EVENT_SEC__"))
                .append("\"},\"tracking_events\":[");
        String sep = "";
        for (String pair : prop(id, "points", "").split(",")) {
            String[] p = pair.split(":");
            if (p.length == 2) {
                json.append(sep).append("{\"offset\":").append(Long.parseLong(p[0].trim()))
                        .append(",\"point\":\"").append(esc(p[1].trim())).append("\"}");
                sep = ",";
            }
        }
        json.append(']');
        if (data.getProperty(id + ".advertiser") != null) {
            json.append(",\"advertiser\":{\"advertiser_id\":\"").append(esc(prop(id, "advertiser", ""))).append("\"}");
        }
        return json.append('}').toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // Undoes JSON string escapes (\" \\ \/ \n \t \r and four-hex-digit unicode escapes).
    private static String unescape(String s) {
        return ESCAPE.matcher(s).replaceAll(m -> {
            String e = m.group(1);
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
                    : e.equals("n") ? '\n' : e.equals("t") ? '\t' : e.equals("r") ? '\r' : e.charAt(0);
            return Matcher.quoteReplacement(String.valueOf(c));
        });
    }

    public static void main(String[] args) throws Exception {
        AdServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ad server stand-in on " + stub.url());
        Thread.currentThread().join();
    }
}
