/*
 * Stand-in server (not part of the launcher): stands in for the services the launcher calls and that
 * cannot be reached from these machines - Microsoft device-code sign-in, Xbox Live user and XSTS
 * tokens, the Minecraft services (login_with_xbox, profile, skins, capes, textures), GitHub releases
 * and their downloads, and mc-heads avatars. HTTPS on 127.0.0.1:443 with a certificate made by the
 * JDK's keytool; the launcher reaches it through -Djdk.net.hosts.file=stubs/hosts and
 * -Djavax.net.ssl.trustStore=stubs/data/truststore.p12.
 *
 * Start:  java stubs/StubServer.java [data folder, default stubs/data]
 * Data:   releases/<owner>/<repo>/<tag>/  every file is an asset; body.md is the release text,
 *         an empty file "prerelease" marks a pre-release
 *         capes/<alias>.png               every player owns these capes
 * Sign-in: open https://www.microsoft.com/link (or POST code=...&name=... to it) to confirm a code.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final SecureRandom RANDOM = new SecureRandom();

    /** One signed-in player. */
    static final class Player {
        final String name, id, xuid, uhs;
        volatile String skin, variant = "CLASSIC", cape;
        Player(String name) {
            this.name = name;
            id = UUID.nameUUIDFromBytes(("StubPlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            xuid = String.valueOf(Math.abs((long) name.hashCode()) + 2_535_400_000_000_000L);
            uhs = token("").substring(0, 16);
        }
    }

    /** A device code waiting for confirmation. */
    static final class Device {
        final String code, userCode, clientId;
        final long expires;
        final int interval = 5;
        volatile long lastPoll;
        volatile Player player;
        Device(String clientId, long expires) {
            this.clientId = clientId;
            this.expires = expires;
            code = token("dc-");
            StringBuilder u = new StringBuilder();
            for (int i = 0; i < 8; i++) u.append("BCDFGHJKLMNPQRSTVWXZ".charAt(RANDOM.nextInt(20)));
            userCode = u.toString();
        }
    }

    final Path data;
    final Map<String, Player> players = new ConcurrentHashMap<>();
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Issued tokens of each kind: Microsoft access and refresh, Xbox user, XSTS, Minecraft. */
    final Map<String, Player> msTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>(),
            xblTokens = new ConcurrentHashMap<>(), xstsTokens = new ConcurrentHashMap<>(), mcTokens = new ConcurrentHashMap<>();
    final Map<String, byte[]> textures = new ConcurrentHashMap<>();

    StubServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data").toAbsolutePath();
        Path hosts = Paths.get("stubs/hosts");
        Files.createDirectories(data.resolve("releases"));
        Files.createDirectories(data.resolve("capes"));
        SSLContext ssl = certificate(data, hosts);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubServer stub = new StubServer(data);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "application/json", json(Map.of("error", String.valueOf(e))));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Stand-in server on https://127.0.0.1:443, data " + data);
        System.out.println("Trust store: " + data.resolve("truststore.p12") + " (password changeit)");
    }

    /** Makes the key pair and trust store with keytool once, for every host name in stubs/hosts. */
    static SSLContext certificate(Path data, Path hosts) throws Exception {
        Path keys = data.resolve("stub.p12"), trust = data.resolve("truststore.p12"), cert = data.resolve("stub.cer");
        if (!Files.isRegularFile(keys) || !Files.isRegularFile(trust)) {
            Files.deleteIfExists(keys);
            Files.deleteIfExists(trust);
            StringBuilder san = new StringBuilder("ip:127.0.0.1");
            for (String line : Files.readAllLines(hosts)) {
                String[] parts = line.trim().split("\\s+");
                if (line.trim().startsWith("#") || parts.length < 2) continue;
                for (int i = 1; i < parts.length; i++) san.append(",dns:").append(parts[i]);
            }
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=Ascend stand-in", "-ext", "SAN=" + san, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit");
            keytool(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keys.toString(), "-storepass", "changeit",
                    "-file", cert.toString());
            keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", "changeit");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static void keytool(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
    }

    void handle(HttpExchange x) throws Exception {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        byte[] body = x.getRequestBody().readAllBytes();
        System.out.println(method + " " + host + path);
        switch (host) {
            case "login.microsoftonline.com" -> microsoft(x, path, form(body));
            case "www.microsoft.com", "microsoft.com" -> link(x, form(body).isEmpty() ? query(x) : form(body));
            case "user.auth.xboxlive.com" -> xbox(x, new String(body, StandardCharsets.UTF_8));
            case "xsts.auth.xboxlive.com" -> xsts(x, new String(body, StandardCharsets.UTF_8));
            case "api.minecraftservices.com" -> minecraft(x, path, method, body);
            case "textures.minecraft.net" -> texture(x, path);
            case "mc-heads.net" -> head(x, path);
            case "api.github.com" -> releases(x, path);
            case "github.com" -> download(x, path);
            default -> send(x, 404, "text/plain", "unknown host");
        }
    }

    // ==== Microsoft device code ====

    void microsoft(HttpExchange x, String path, Map<String, String> form) throws IOException {
        if (path.endsWith("/devicecode")) {
            if (form.getOrDefault("client_id", "").isEmpty()) {
                send(x, 400, "application/json", json(Map.of("error", "invalid_request")));
                return;
            }
            Device d = new Device(form.get("client_id"), System.currentTimeMillis() + 900_000);
            devices.put(d.code, d);
            send(x, 200, "application/json", json(Map.of("device_code", d.code, "user_code", d.userCode,
                    "verification_uri", "https://www.microsoft.com/link", "expires_in", 900, "interval", d.interval,
                    "message", "Open https://www.microsoft.com/link and enter " + d.userCode)));
            return;
        }
        if (!path.endsWith("/token")) {
            send(x, 404, "application/json", json(Map.of("error", "not_found")));
            return;
        }
        String grant = form.getOrDefault("grant_type", "");
        Player player;
        if (grant.equals("refresh_token")) {
            player = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (player == null) {
                send(x, 400, "application/json", json(Map.of("error", "invalid_grant")));
                return;
            }
        } else {
            Device d = devices.get(form.getOrDefault("device_code", ""));
            String error = d == null || !d.clientId.equals(form.get("client_id")) ? "bad_verification_code"
                    : System.currentTimeMillis() > d.expires ? "expired_token"
                    : d.player == null && System.currentTimeMillis() - d.lastPoll < d.interval * 1000L - 500 ? "slow_down"
                    : d.player == null ? "authorization_pending" : null;
            if (d != null) d.lastPoll = System.currentTimeMillis();
            if (error != null) {
                send(x, 400, "application/json", json(Map.of("error", error)));
                return;
            }
            devices.remove(d.code);
            player = d.player;
        }
        // Tokens issued here, like every token this server issues, stay valid until it stops,
        // whatever expires_in says, while the real services reject an access token after it
        // expires.
        String access = token("ms-"), refresh = token("rt-");
        msTokens.put(access, player);
        refreshTokens.put(refresh, player);
        send(x, 200, "application/json", json(Map.of("token_type", "Bearer", "access_token", access,
                "refresh_token", refresh, "expires_in", 3600, "scope", "XboxLive.signin offline_access")));
    }

    /** The page where the user confirms a device code; the player name stands for the account. */
    void link(HttpExchange x, Map<String, String> form) throws IOException {
        String code = form.getOrDefault("code", "").trim().toUpperCase(), name = form.getOrDefault("name", "").trim();
        String message = "";
        if (!code.isEmpty()) {
            Device d = devices.values().stream().filter(v -> v.userCode.equals(code)).findFirst().orElse(null);
            if (d == null || System.currentTimeMillis() > d.expires) message = "Unknown or expired code.";
            else if (!name.matches("[A-Za-z0-9_]{3,16}")) message = "Player name: 3 to 16 letters, digits or _.";
            else {
                d.player = players.computeIfAbsent(name, Player::new);
                message = "Signed in as " + name + ". You can close this page.";
            }
        }
        send(x, 200, "text/html; charset=utf-8", "<!doctype html><title>Stand-in sign-in</title><h1>Stand-in sign-in</h1>"
                + "<p>" + message + "</p><form method=post>Code <input name=code> Player <input name=name>"
                + " <button>Confirm</button></form>");
    }

    // ==== Xbox Live ====

    void xbox(HttpExchange x, String body) throws IOException {
        Matcher m = Pattern.compile("\"RpsTicket\"\\s*:\\s*\"d=([^\"]+)\"").matcher(body);
        Player p = m.find() ? msTokens.get(m.group(1)) : null;
        if (p == null) {
            send(x, 401, "application/json", "");
            return;
        }
        String t = token("xbl-");
        xblTokens.put(t, p);
        send(x, 200, "application/json", json(Map.of("Token", t, "DisplayClaims",
                Map.of("xui", List.of(Map.of("uhs", p.uhs))))));
    }

    void xsts(HttpExchange x, String body) throws IOException {
        Matcher m = Pattern.compile("\"UserTokens\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(body);
        Player p = m.find() ? xblTokens.get(m.group(1)) : null;
        if (p == null || !body.contains("rp://api.minecraftservices.com/")) {
            send(x, 401, "application/json", "");
            return;
        }
        String t = token("xsts-");
        xstsTokens.put(t, p);
        send(x, 200, "application/json", json(Map.of("Token", t, "DisplayClaims",
                Map.of("xui", List.of(Map.of("uhs", p.uhs, "xid", p.xuid))))));
    }

    // ==== Minecraft services ====

    void minecraft(HttpExchange x, String path, String method, byte[] body) throws Exception {
        if (path.equals("/authentication/login_with_xbox")) {
            Matcher m = Pattern.compile("XBL3\\.0 x=([^;]+);([^\"]+)").matcher(new String(body, StandardCharsets.UTF_8));
            Player p = m.find() ? xstsTokens.get(m.group(2)) : null;
            if (p == null || !p.uhs.equals(m.group(1))) {
                send(x, 401, "application/json", json(Map.of("errorMessage", "Invalid token")));
                return;
            }
            String t = token("mc-");
            mcTokens.put(t, p);
            send(x, 200, "application/json", json(Map.of("username", p.id, "access_token", t,
                    "token_type", "Bearer", "expires_in", 86400)));
            return;
        }
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        Player p = auth.startsWith("Bearer ") ? mcTokens.get(auth.substring(7)) : null;
        if (p == null) {
            send(x, 401, "application/json", json(Map.of("path", path, "errorMessage", "Unauthorized")));
            return;
        }
        switch (method + " " + path) {
            // Every confirmed player has a profile here, whereas the real service answers this
            // call with 404 for an account that does not own the game.
            case "GET /minecraft/profile" -> { }
            // Only a multipart upload is handled here; the real service also accepts a JSON body
            // that gives the skin by URL.
            case "POST /minecraft/profile/skins" -> {
                String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
                Map<String, byte[]> parts = multipart(body, type.replaceFirst(".*boundary=", ""));
                byte[] png = parts.get("file");
                BufferedImage img = png == null ? null : ImageIO.read(new ByteArrayInputStream(png));
                if (img == null || img.getWidth() != 64 || img.getHeight() != 64 && img.getHeight() != 32) {
                    send(x, 400, "application/json", json(Map.of("errorMessage", "Invalid skin image")));
                    return;
                }
                String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
                textures.put(hash, png);
                p.skin = hash;
                p.variant = "slim".equalsIgnoreCase(new String(parts.getOrDefault("variant", new byte[0]),
                        StandardCharsets.UTF_8).trim()) ? "SLIM" : "CLASSIC";
            }
            case "PUT /minecraft/profile/capes/active" -> {
                Matcher m = Pattern.compile("\"capeId\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(body, StandardCharsets.UTF_8));
                String id = m.find() ? m.group(1) : "";
                // Every player owns every cape found in the capes folder, so any listed id is
                // accepted, while the real service checks the capes of that account.
                if (capes().stream().noneMatch(c -> c[0].equals(id))) {
                    send(x, 400, "application/json", json(Map.of("errorMessage", "Profile does not own cape")));
                    return;
                }
                p.cape = id;
            }
            case "DELETE /minecraft/profile/capes/active" -> p.cape = null;
            default -> {
                send(x, 404, "application/json", json(Map.of("errorMessage", "Not found")));
                return;
            }
        }
        List<Object> skins = new ArrayList<>();
        if (p.skin != null)
            skins.add(Map.of("id", UUID.nameUUIDFromBytes(p.skin.getBytes(StandardCharsets.UTF_8)).toString(),
                    "state", "ACTIVE", "url", "https://textures.minecraft.net/texture/" + p.skin, "variant", p.variant));
        List<Object> capes = new ArrayList<>();
        // A cape id here is the SHA-256 hex of its file, which also serves as its texture key,
        // whereas the real service gives capes UUID ids.
        for (String[] c : capes())
            capes.add(Map.of("id", c[0], "state", c[0].equals(p.cape) ? "ACTIVE" : "INACTIVE", "alias", c[1],
                    "url", "https://textures.minecraft.net/texture/" + c[0]));
        send(x, 200, "application/json", json(Map.of("id", p.id, "name", p.name, "skins", skins, "capes", capes)));
    }

    /** The capes in the data folder: {id from the file's content, alias from its name}. */
    List<String[]> capes() throws Exception {
        List<String[]> out = new ArrayList<>();
        File[] files = data.resolve("capes").toFile().listFiles((d, n) -> n.endsWith(".png"));
        Arrays.sort(files == null ? new File[0] : files);
        for (File f : files == null ? new File[0] : files) {
            byte[] png = Files.readAllBytes(f.toPath());
            String id = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            textures.put(id, png);
            out.add(new String[]{id, f.getName().substring(0, f.getName().length() - 4)});
        }
        return out;
    }

    void texture(HttpExchange x, String path) throws Exception {
        if (textures.isEmpty()) capes();
        byte[] png = textures.get(path.replaceFirst("^/texture/", ""));
        if (png == null) send(x, 404, "text/plain", "");
        else send(x, 200, "image/png", png);
    }

    /** The face of the player's uploaded skin; players without one get a face in a colour of their name. */
    void head(HttpExchange x, String path) throws IOException {
        // Only player names are matched, while the real avatar service also takes UUIDs. An
        // unknown name or a player without an uploaded skin gets a plain square whose hue comes
        // from the name's hash, rather than a default skin face. The size is clamped to 8–512, so
        // a request for 1000 gives 512.
        Matcher m = Pattern.compile("/avatar/([A-Za-z0-9_]{1,16})(?:/(\\d{1,3}))?.*").matcher(path);
        if (!m.matches()) {
            send(x, 404, "text/plain", "");
            return;
        }
        int size = m.group(2) == null ? 64 : Math.max(8, Math.min(512, Integer.parseInt(m.group(2))));
        Player p = players.get(m.group(1));
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        BufferedImage skin = p == null || p.skin == null ? null : ImageIO.read(new ByteArrayInputStream(textures.get(p.skin)));
        if (skin != null) {
            g.drawImage(skin, 0, 0, size, size, 8, 8, 16, 16, null);
            g.drawImage(skin, 0, 0, size, size, 40, 8, 48, 16, null);
        } else {
            g.setColor(Color.getHSBColor((m.group(1).hashCode() & 0xff) / 255f, .45f, .75f));
            g.fillRect(0, 0, size, size);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        send(x, 200, "image/png", png.toByteArray());
    }

    // ==== GitHub releases ====

    void releases(HttpExchange x, String path) throws Exception {
        Matcher m = Pattern.compile("/repos/([^/]+)/([^/]+)/releases(/latest)?").matcher(path);
        if (!m.matches()) {
            send(x, 404, "application/json", json(Map.of("message", "Not Found")));
            return;
        }
        File[] tags = data.resolve("releases").resolve(m.group(1)).resolve(m.group(2)).toFile().listFiles(File::isDirectory);
        List<File> list = new ArrayList<>(Arrays.asList(tags == null ? new File[0] : tags));
        // Releases are ordered newest first by the tag folder's modification time, which also
        // becomes published_at. All of them come back in one response, unlike the GitHub API,
        // which pages its results (30 per page unless asked otherwise).
        list.sort(Comparator.comparingLong(File::lastModified).reversed());
        List<Object> out = new ArrayList<>();
        for (File tag : list) {
            boolean pre = new File(tag, "prerelease").isFile();
            if (m.group(3) != null && pre) continue;
            List<Object> assets = new ArrayList<>();
            File[] files = tag.listFiles(f -> f.isFile() && !f.getName().equals("body.md") && !f.getName().equals("prerelease"));
            Arrays.sort(files);
            for (File f : files)
                assets.add(Map.of("name", f.getName(), "size", f.length(), "digest", "sha256:" + HexFormat.of()
                                .formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))),
                        "browser_download_url", "https://github.com/" + m.group(1) + "/" + m.group(2)
                                + "/releases/download/" + tag.getName() + "/" + f.getName()));
            File body = new File(tag, "body.md");
            Map<String, Object> release = new LinkedHashMap<>();
            release.put("tag_name", tag.getName());
            release.put("name", tag.getName());
            release.put("draft", false);
            release.put("prerelease", pre);
            release.put("published_at", Instant.ofEpochMilli(tag.lastModified()).toString());
            release.put("body", body.isFile() ? Files.readString(body.toPath()) : "");
            release.put("assets", assets);
            out.add(release);
        }
        if (m.group(3) == null) send(x, 200, "application/json", json(out));
        else if (out.isEmpty()) send(x, 404, "application/json", json(Map.of("message", "Not Found")));
        else send(x, 200, "application/json", json(out.get(0)));
    }

    /** Release assets, with byte ranges for resumed downloads. */
    void download(HttpExchange x, String path) throws IOException {
        Matcher m = Pattern.compile("/([^/]+)/([^/]+)/releases/download/([^/]+)/([^/]+)").matcher(path);
        // The file is served straight from the data folder, while GitHub answers a release
        // download with a redirect to another host that holds the bytes.
        File f = m.matches() && !path.contains("..") ? data.resolve("releases").resolve(m.group(1)).resolve(m.group(2))
                .resolve(m.group(3)).resolve(m.group(4)).toFile() : null;
        if (f == null || !f.isFile()) {
            send(x, 404, "text/plain", "Not Found");
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        // Only an open-ended range such as bytes=100- is honoured, giving 206 with the bytes from
        // 100 to the end. A bounded or multi-part range does not match, so the whole file comes
        // back with 200.
        Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        if (range.matches()) {
            long from = Long.parseLong(range.group(1));
            if (from >= all.length) {
                send(x, 416, "text/plain", "");
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            send(x, 206, "application/octet-stream", Arrays.copyOfRange(all, (int) from, all.length));
        } else {
            send(x, 200, "application/octet-stream", all);
        }
    }

    // ==== Helpers ====

    static String token(String prefix) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return prefix + HexFormat.of().formatHex(b);
    }

    static Map<String, String> form(byte[] body) {
        return pairs(new String(body, StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange x) {
        return pairs(x.getRequestURI().getRawQuery());
    }

    static Map<String, String> pairs(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The named parts of a multipart/form-data body. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (head < 0 || !name.find()) continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            out.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    static String json(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet())
                b.append(b.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            return b.append('}').toString();
        }
        if (v instanceof List<?> l) {
            StringBuilder b = new StringBuilder("[");
            for (Object o : l) b.append(b.length() > 1 ? "," : "").append(json(o));
            return b.append(']').toString();
        }
        if (v instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        return String.valueOf(v);
    }

    static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
