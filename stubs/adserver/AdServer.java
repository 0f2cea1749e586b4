/*
 * A stand-in for the ad service, for the tests and the example; not the real service. It listens on
 * loopback and the SDK reaches it through the JVM's http proxy setting (http.proxyHost and
 * http.proxyPort), so the SDK keeps its own host name. It answers the ad request with an ad made
 * from the request's own form, resolves tracebackurl clicks, and records every other GET as a
 * tracker hit. An app key that contains "download" asks for a download ad, one that contains
 * "traceback" for a click resolved through a tracebackurl; an empty app key gets no ad.
 *
 * Run alone: java stubs/adserver/AdServer.java PORT
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdServer {

    /** One request that the stand-in received. */
    public static final class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final String userAgent;
        public final Map<String, String> form;

        Hit(String method, String path, String query, String userAgent, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.userAgent = userAgent;
            this.form = form;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + (form.isEmpty() ? "" : " " + form);
        }
    }

    private final HttpServer server;
    private final List<Hit> hits = new ArrayList<>();
    private final AtomicInteger clickIds = new AtomicInteger();

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Points the JVM's http proxy setting at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The requests received so far, ad requests and tracker hits, in order. */
    public List<Hit> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (hits) {
            hits.add(new Hit(exchange.getRequestMethod(), path, query,
                    exchange.getRequestHeaders().getFirst("User-Agent"), form));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String answer = "";
        if (path.equals("/v6/romeapi_v6.php") && exchange.getRequestMethod().equals("POST")) {
            answer = ad(base, form);
        } else if (path.equals("/traceback")) {
            answer = "{\"ret\":0,\"data\":{\"dstlink\":\"" + base + "/app.apk?clickid=%%ClickID%%\","
                    + "\"clickid\":\"c" + clickIds.incrementAndGet() + "\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String ad(String base, Map<String, String> form) {
        String key = form.getOrDefault("gamegsId", "");
        if (key.isEmpty()) {
            return "{\"ret\":1}";
        }
        boolean download = key.contains("download");
        boolean traceback = key.contains("traceback");
        // The link and the trackers carry the macros that the SDK fills on their way: the click
        // positions on the link, click and download start, the click id on download trackers where
        // a tracebackurl gives one, and %%LAT%% (removed) on every tracker.
        String position = "&dx=%%DOWN_X%%&dy=%%DOWN_Y%%&ux=%%UP_X%%&uy=%%UP_Y%%";
        String size = form.get("width") + "x" + form.get("height");
        String landing = base + (download ? "/app.apk?key=" : "/landing?key=") + key + position;
        String html = "<html><body><a href=\"" + landing + "\">" + key + " " + size + "</a></body></html>";
        String tracker = base + "/track/%s?key=" + key + "&n=%s&lat=%%%%LAT%%%%";
        String clickId = traceback ? "&cid=%%ClickID%%" : "";
        StringBuilder tracks = new StringBuilder();
        for (String index : new String[]{"1", "2"}) {
            tracks.append(tracks.length() == 0 ? "" : ",").append("\"").append(index).append("\":{");
            if (traceback) {
                tracks.append("\"tracebackurl\":\"").append(base).append("/traceback?key=").append(key)
                        .append(position).append("\",");
            }
            tracks.append("\"trackurl\":{")
                    .append("\"click\":[\"").append(String.format(tracker, "click", index)).append(position)
                    .append("\"],\"sdurl\":[\"").append(String.format(tracker, "sdurl", index)).append(position).append(clickId)
                    .append("\"],\"edurl\":[\"").append(String.format(tracker, "edurl", index)).append(clickId)
                    .append("\"],\"iurl\":[\"").append(String.format(tracker, "iurl", index)).append(clickId)
                    .append("\"]}}");
        }
        return "{\"ret\":0,\"data\":{\"form\":" + form.get("adtype") + ",\"width\":" + form.get("width")
                + ",\"height\":" + form.get("height") + ",\"clicktype\":" + (download ? 2 : 1)
                + ",\"metairalType\":1,\"html\":\""
                + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)) + "\""
                + ",\"showtime\":3,\"closetime\":5"
                + ",\"show\":{\"0\":[\"" + String.format(tracker, "show", "0") + "\"],"
                + "\"1\":[\"" + String.format(tracker, "show", "1") + "\"]}"
                + ",\"track_data\":{" + tracks + "}}}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        new AdServer(Integer.parseInt(args[0]));
        System.out.println("ad service stand-in listening on 127.0.0.1:" + args[0]);
    }
}
