package de.dranetor.installer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Skin-Bibliothek (PNG-Dateien im Ordner skins) und das Minecraft-Profil des Kontos: aktueller Skin,
 * Capes, Hochladen und Cape-Wahl über die Minecraft-Dienste.
 */
final class Skins {
    private static final String PROFILE = "https://api.minecraftservices.com/minecraft/profile";

    static final class Cape {
        final String id, alias;
        final boolean active;
        Cape(String id, String alias, boolean active) { this.id = id; this.alias = alias; this.active = active; }
    }

    final File dir;
    volatile File picked;
    volatile BufferedImage pickedImage, current;
    volatile boolean pickedSlim, slim, busy, loaded;
    volatile List<Cape> capes = new ArrayList<>();

    Skins(File dir) {
        this.dir = dir;
    }

    /** Die PNG-Dateien der Bibliothek, neueste zuerst. */
    List<File> library() {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(java.util.Locale.ROOT).endsWith(".png"));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return new ArrayList<>(Arrays.asList(files));
    }

    File addToLibrary(File source, String name) throws IOException {
        dir.mkdirs();
        File copy = new File(dir, name.toLowerCase(java.util.Locale.ROOT).endsWith(".png") ? name : name + ".png");
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /** Legt den aktuellen Skin des Kontos in die Bibliothek; null, solange keiner geladen ist. */
    File saveCurrent(String name) throws IOException {
        BufferedImage skin = current;
        if (skin == null) return null;
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        ImageIO.write(skin, "png", out);
        return out;
    }

    /** Lädt Profil, aktiven Skin samt Modell und die Capes. */
    void load(String token) throws Exception {
        Map<String, Object> profile = Json.obj(Json.parse(new String(request("GET", PROFILE, token, null, null),
                StandardCharsets.UTF_8)));
        BufferedImage skin = null;
        boolean thin = false;
        for (Object o : list(profile.get("skins"))) {
            Map<String, Object> s = Json.obj(o);
            if (s != null && "ACTIVE".equals(s.get("state")) && s.get("url") instanceof String) {
                skin = ImageIO.read(new ByteArrayInputStream(GameManager.fetch((String) s.get("url"))));
                thin = "SLIM".equalsIgnoreCase(String.valueOf(s.get("variant")));
            }
        }
        List<Cape> list = new ArrayList<>();
        for (Object o : list(profile.get("capes"))) {
            Map<String, Object> c = Json.obj(o);
            if (c != null && c.get("id") instanceof String)
                list.add(new Cape((String) c.get("id"), String.valueOf(c.get("alias")), "ACTIVE".equals(c.get("state"))));
        }
        current = skin;
        slim = thin;
        capes = list;
        loaded = true;
    }

    private static List<Object> list(Object o) {
        return Json.arr(o) == null ? new ArrayList<>() : Json.arr(o);
    }

    /** Lädt ein PNG als neuen Skin hoch (Formular variant + file), danach das Profil neu. */
    void upload(String token, File png, boolean slimModel) throws Exception {
        String boundary = "----Ascend" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"variant\"\r\n\r\n"
                + (slimModel ? "slim" : "classic") + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"skin.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(png.toPath()));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        request("POST", PROFILE + "/skins", token, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        load(token);
    }

    /** Setzt das Cape mit dieser ID aktiv, null nimmt es ab; danach das Profil neu. */
    void cape(String token, String id) throws Exception {
        if (id == null) request("DELETE", PROFILE + "/capes/active", token, null, null);
        else request("PUT", PROFILE + "/capes/active", token, "application/json",
                ("{\"capeId\":" + Json.str(id) + "}").getBytes(StandardCharsets.UTF_8));
        load(token);
    }

    private static byte[] request(String method, String url, String token, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(20_000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            if (status >= 300) {
                // Die Dienste nennen den Grund in errorMessage; fehlt er, bleibt es beim Status.
                String reason = "";
                try (InputStream err = c.getErrorStream()) {
                    Map<String, Object> e = err == null ? null
                            : Json.obj(Json.parse(new String(InstallerApp.readAll(err), StandardCharsets.UTF_8)));
                    if (e != null && e.get("errorMessage") instanceof String) reason = " · " + e.get("errorMessage");
                } catch (RuntimeException ignored) {
                }
                throw new IOException(Lang.t("skin.err.http", status) + reason);
            }
            try (InputStream in = c.getInputStream()) {
                return InstallerApp.readAll(in);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Ein Skin-PNG mit 64×64 oder dem alten 64×32, sonst null. */
    static BufferedImage read(File file) {
        try {
            BufferedImage img = ImageIO.read(file);
            return img != null && img.getWidth() == 64 && (img.getHeight() == 64 || img.getHeight() == 32) ? img : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Vorderansicht 16×32 Skin-Pixel der Größe px, mit den Überlagen (Hut, Jacke, Ärmel, Hose). */
    static void drawFront(Graphics2D g0, BufferedImage skin, float x, float y, float px, boolean slim) {
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        boolean legacy = skin.getHeight() == 32;
        int arm = slim ? 3 : 4;
        // {Quelle x, Quelle y, Breite, Höhe, Ziel x, Ziel y}; der alte 64×32-Skin spiegelt rechts nach links.
        int[][] base = {{8, 8, 8, 8, 4, 0}, {20, 20, 8, 12, 4, 8}, {44, 20, arm, 12, 4 - arm, 8},
            {legacy ? 44 : 36, legacy ? 20 : 52, arm, 12, 12, 8}, {4, 20, 4, 12, 4, 20}, {legacy ? 4 : 20, legacy ? 20 : 52, 4, 12, 8, 20}};
        int[][] layer = legacy ? new int[][]{{40, 8, 8, 8, 4, 0}} : new int[][]{{40, 8, 8, 8, 4, 0}, {20, 36, 8, 12, 4, 8},
            {44, 36, arm, 12, 4 - arm, 8}, {52, 52, arm, 12, 12, 8}, {4, 36, 4, 12, 4, 20}, {4, 52, 4, 12, 8, 20}};
        for (int[][] part : new int[][][]{base, layer}) {
            for (int[] p : part) {
                boolean mirror = legacy && part == base && (p == base[3] || p == base[5]);
                int sx = mirror ? p[0] + p[2] : p[0], sx2 = mirror ? p[0] : p[0] + p[2];
                g.drawImage(skin, Math.round(x + p[4] * px), Math.round(y + p[5] * px),
                        Math.round(x + (p[4] + p[2]) * px), Math.round(y + (p[5] + p[3]) * px),
                        sx, p[1], sx2, p[1] + p[3], null);
            }
        }
        g.dispose();
    }

    /** Gesicht mit Hut-Ebene; ohne Skin eine schlichte Kachel. */
    static void drawHead(Graphics2D g0, BufferedImage skin, float x, float y, float size) {
        if (skin == null) {
            Gfx.round(g0, x, y, size, size, 8, Theme.bg2);
            return;
        }
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        for (int sx : new int[]{8, 40})
            g.drawImage(skin, Math.round(x), Math.round(y), Math.round(x + size), Math.round(y + size), sx, 8, sx + 8, 16, null);
        g.dispose();
    }
}
