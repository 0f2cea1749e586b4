/*
 * A stand-in for the ad service, for the tests and the example; not the real service. It listens on
 * loopback and the SDK reaches it through the JVM's proxy settings, so the SDK keeps its own host
 * name: http.proxyHost and http.proxyPort for plain requests, and https.proxyHost and
 * https.proxyPort for the TLS ones, which come through a CONNECT tunnel to its TLS side. Its key
 * and certificate for ads.example are made once by the JDK's keytool, and useAsProxy has the JVM
 * trust them. It answers the ad request with an ad made from the request's own form, resolves
 * tracebackurl clicks, and records every other GET as a tracker hit. An app key that contains
 * "download" asks for a download ad, one that contains "traceback" for a click resolved through a
 * tracebackurl; an empty app key gets no ad.
 *
 * Run alone: java stubs/adserver/AdServer.java PORT (it prints its two proxy ports)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AdServer {

    /** One request that the stand-in received. */
    public static final class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final String userAgent;
        public final Map<String, String> form;
        /** Whether it came over TLS. */
        public final boolean secure;

        Hit(String method, String path, String query, String userAgent, Map<String, String> form, boolean secure) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.userAgent = userAgent;
            this.form = form;
            this.secure = secure;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + (form.isEmpty() ? "" : " " + form);
        }
    }

    private static SSLContext tls;

    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final List<Hit> hits = new ArrayList<>();
    private final AtomicInteger clickIds = new AtomicInteger();

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secureServer.createContext("/", this::handle);
        secureServer.setExecutor(threads);
        secureServer.start();
        tunnel = new ServerSocket(0, 50, server.getAddress().getAddress());
        threads.execute(this::acceptTunnels);
    }

    /** Points the JVM's http and https proxy settings at this server, and has the JVM trust its key. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The requests received so far, ad requests and tracker hits, in order. */
    public List<Hit> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        threads.shutdownNow();
    }

    /** A key and certificate for ads.example, made once, that serve and are trusted. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = new File(System.getProperty("java.io.tmpdir"), "adserver-" + ProcessHandle.current().pid() + ".p12");
            char[] password = "adserver".toCharArray();
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storepass", "adserver", "-alias", "adserver", "-keyalg", "RSA",
                        "-dname", "CN=ads.example", "-ext", "SAN=dns:ads.example", "-validity", "2")
                        .redirectErrorStream(true).start();
                byte[] said = keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool: " + new String(said, StandardCharsets.UTF_8));
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            } finally {
                store.delete();
            }
        }
        return tls;
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                threads.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a CONNECT and then passes the bytes both ways between the client and the TLS side. */
    private void relay(Socket client) {
        try (client; Socket target = new Socket(tunnel.getInetAddress(), secureServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            int last = 0;
            while (last != 0x0d0a0d0a) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                last = last << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            threads.execute(() -> {
                try {
                    target.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException ignored) {
                }
            });
            in.transferTo(target.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (hits) {
            hits.add(new Hit(exchange.getRequestMethod(), path, query,
                    exchange.getRequestHeaders().getFirst("User-Agent"), form, exchange instanceof HttpsExchange));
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
        AdServer server = new AdServer(Integer.parseInt(args[0]));
        System.out.println("ad service stand-in: http proxy on 127.0.0.1:" + args[0]
                + ", https proxy on 127.0.0.1:" + server.tunnel.getLocalPort());
    }
}
