/*
 * Stand-in for the SDK's servers (DMP configs and store, messaging registration and logs,
 * dorlatro tracking, notification images), which are not to be had here; not the real ones.
 * One small HTTP server on 127.0.0.1 that keeps what it receives and answers from it.
 * The code names fixed https URLs: start() routes every https URL opened through java.net.URL
 * in this JVM to http://127.0.0.1:<port> with the same path and query.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class StandInServers {
    private final HttpServer server;
    private final List<Request> received = new ArrayList<Request>();
    private final Map<String, String> configs = new ConcurrentHashMap<String, String>();

    /** One request as received; path has its empty segments dropped, query is raw. */
    public static class Request {
        public final String method, path, query, body;
        public final Map<String, String> headers;

        Request(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        /** The body parsed as x-www-form-urlencoded. */
        public Map<String, String> form() {
            return parse(body);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
        }
    }

    private StandInServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port and routes every https URL of the JVM to it. */
    public static StandInServers start() {
        System.setProperty("java.awt.headless", "true");
        try {
            StandInServers servers = new StandInServers();
            System.setProperty("standin.port", String.valueOf(servers.server.getAddress().getPort()));
            routeHttps();
            return servers;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public void setConfig(String appId, String json) {
        configs.put(appId, json);
    }

    public List<Request> requests(String pathPrefix) {
        List<Request> result = new ArrayList<Request>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.startsWith(pathPrefix)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    public List<Request> awaitRequests(String pathPrefix, int count, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            List<Request> result = requests(pathPrefix);
            while (result.size() < count && System.currentTimeMillis() < deadline) {
                try {
                    received.wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
                result = requests(pathPrefix);
            }
            return result;
        }
    }

    // The factory outlives a Robolectric sandbox: installed once per JVM, it reads the port at each connection.
    private static void routeHttps() {
        if (System.getProperty("standin.routed") != null) {
            return;
        }
        System.setProperty("standin.routed", "true");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // a leading "//" would be read as a host name by the server
                String file = u.getFile().replaceFirst("^/+", "/");
                return new URL("http", "127.0.0.1", Integer.getInteger("standin.port"), file).openConnection();
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        List<String> segments = new ArrayList<String>();
        for (String segment : uri.getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (received) {
            received.add(new Request(method, "/" + String.join("/", segments), uri.getRawQuery(), body, headers));
            received.notifyAll();
        }

        String path = String.join("/", segments);
        int n = segments.size();
        boolean post = "POST".equals(method);
        if ("GET".equals(method) && path.equals("api/v1/configs")) {
            String json = configs.get(String.valueOf(parse(uri.getRawQuery()).get("app-id")));
            answer(exchange, 200, "application/json", json != null ? json : "{}");
        } else if (post && (path.equals("api/v1/store") || path.equals("dorlatro/v1/events"))) {
            answer(exchange, 200, "application/json", "{}");
        } else if (post && n == 3 && segments.get(0).equals("native_sdk") && segments.get(2).equals("register")) {
            answer(exchange, 200, "application/json", "{\"viewer_id\":\"" + UUID.randomUUID() + "\"}");
        } else if (post && n == 4 && segments.get(0).equals("native_sdk") && segments.get(3).equals("register")) {
            answer(exchange, 200, "application/json", "{\"viewer_id\":\"" + segments.get(2) + "\"}");
        } else if (post && n == 4 && segments.get(0).equals("native_sdk")
                && segments.get(3).matches("launch|attributes|pageview")) {
            answer(exchange, 200, "application/json", "{}");
        } else if ("GET".equals(method) && n == 2 && segments.get(0).equals("images") && path.endsWith(".png")) {
            answer(exchange, 200, "image/png", png());
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, 16, 16);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) {
            return result;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }
}
