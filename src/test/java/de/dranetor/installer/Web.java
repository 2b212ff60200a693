package de.dranetor.installer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-Hilfe: jede https-Adresse, die der Code ruft, landet auf einem Loopback-HTTP-Server; die Antworten
 * legt der Test je "host/pfad" fest. Ohne Route antwortet er 404, so bleibt jeder Test ohne Netz.
 */
final class Web {
    /**
     * host is the first path segment and path the rest with a leading slash; auth, type and range
     * hold the first header value or null.
     */
    record Request(String method, String host, String path, String query, String auth, String type, String range,
                   byte[] body) {
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /**
     * location, when set, is sent as a Location header; json and bytes leave it null.
     */
    record Reply(int status, byte[] body, String location) {
        static Reply json(int status, String json) { return new Reply(status, json.getBytes(StandardCharsets.UTF_8), null); }
        static Reply bytes(byte[] body) { return new Reply(200, body, null); }
    }

    interface Handler { Reply handle(Request r) throws Exception; }

    /**
     * Keyed by host plus path without the query; concurrent because tests register routes while
     * server threads read them.
     */
    static final Map<String, Handler> ROUTES = new ConcurrentHashMap<>();
    /**
     * Server threads append while tests stream over it, which a copy-on-write list allows without
     * locking.
     */
    static final List<Request> LOG = new CopyOnWriteArrayList<>();
    private static final int PORT;

    static {
        try {
            // Port 0 picks any free port; 32 is the connection backlog.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 32);
            server.createContext("/", x -> {
                // Splitting "/host/a/b" with limit 3 gives "", "host", "a/b"; "/host" alone gives
                // two parts and path "/". The raw path keeps percent-escapes encoded in the route
                // key.
                String[] parts = x.getRequestURI().getRawPath().split("/", 3);
                Request r = new Request(x.getRequestMethod(), parts[1], "/" + (parts.length > 2 ? parts[2] : ""),
                        x.getRequestURI().getRawQuery(), x.getRequestHeaders().getFirst("Authorization"),
                        x.getRequestHeaders().getFirst("Content-Type"), x.getRequestHeaders().getFirst("Range"),
                        x.getRequestBody().readAllBytes());
                LOG.add(r);
                Handler h = ROUTES.get(r.host() + r.path());
                Reply reply;
                try {
                    // No route gives 404 and a handler exception gives 500, so a failing handler
                    // shows up as an HTTP error on the client side.
                    reply = h == null ? Reply.json(404, "{}") : h.handle(r);
                } catch (Exception e) {
                    reply = Reply.json(500, "{}");
                }
                if (reply.location() != null) x.getResponseHeaders().set("Location", reply.location());
                // -1 tells HttpServer there is no body; otherwise the exact length is declared.
                x.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
                if (reply.body().length > 0) try (OutputStream out = x.getResponseBody()) {
                    out.write(reply.body());
                }
                x.close();
            });
            // A cached pool lets several requests run at once, such as background loads from a
            // page.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            PORT = server.getAddress().getPort();
            // The JVM accepts this factory only once. Only https is taken over; returning null
            // leaves http and other protocols to the defaults, which is also how the inner http
            // URL below reaches the server.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // The original host becomes the first path segment, and getFile keeps both
                    // path and query.
                    return new URL("http", "localhost", PORT, "/" + u.getHost() + u.getFile()).openConnection();
                }
            });
        } catch (IOException e) {
            // A failed start leaves the class unusable, so every test touching Web fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Web() {
    }

    /** Leert Routen und Protokoll; ohne Route antwortet alles mit 404. */
    static void reset() {
        ROUTES.clear();
        LOG.clear();
    }

    static void on(String hostAndPath, Handler h) {
        ROUTES.put(hostAndPath, h);
    }

    /**
     * Scans LOG from the end so the most recent match wins; null when there is none.
     */
    static Request last(String hostAndPath) {
        for (int i = LOG.size() - 1; i >= 0; i--)
            if ((LOG.get(i).host() + LOG.get(i).path()).equals(hostAndPath)) return LOG.get(i);
        return null;
    }

    /** Die ganze Anmeldekette (Microsoft, Xbox, XSTS, Minecraft-Profil) für einen Spieler. */
    static void signIn(String name, String uuid) {
        // Every route answers with fixed tokens; login_with_xbox yields mc-token-123456, the
        // bearer token SkinsTest checks for.
        String ms = "login.microsoftonline.com/consumers/oauth2/v2.0/";
        on(ms + "devicecode", r -> Reply.json(200, "{\"device_code\":\"dc\",\"user_code\":\"ABCD1234\","
                + "\"verification_uri\":\"https://www.microsoft.com/link\",\"interval\":1,\"expires_in\":60}"));
        on(ms + "token", r -> Reply.json(200, "{\"access_token\":\"ms-token\",\"refresh_token\":\"rt-new\"}"));
        on("user.auth.xboxlive.com/user/authenticate", r -> Reply.json(200,
                "{\"Token\":\"xbl\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"hash\"}]}}"));
        on("xsts.auth.xboxlive.com/xsts/authorize", r -> Reply.json(200,
                "{\"Token\":\"xsts\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"hash\",\"xid\":\"2535\"}]}}"));
        on("api.minecraftservices.com/authentication/login_with_xbox", r -> Reply.json(200,
                "{\"access_token\":\"mc-token-123456\",\"expires_in\":86400}"));
        // Same key as SkinsTest.PROFILE, so a later on for that key replaces this reply with no
        // skins or capes.
        on("api.minecraftservices.com/minecraft/profile", r -> Reply.json(200,
                "{\"id\":\"" + uuid + "\",\"name\":\"" + name + "\",\"skins\":[],\"capes\":[]}"));
    }
}
