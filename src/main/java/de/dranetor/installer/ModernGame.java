package de.dranetor.installer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Startet die Ascend Beta 1.21.11 (Fabric) mit eigenem Java 21: signierte Beta prüfen, Java 21 und die
 * gewählten Erweiterungen bereitstellen, die Spieldateien über die Jobs von GameManager laden und den
 * Befehl aus den Argumenten der Versionsdatei bauen.
 */
final class ModernGame {
    private static final String MC = ModernBetaInstaller.MC, VERSION_ID = ModernBetaInstaller.VERSION_ID;
    private static final boolean BUNDLED = ModernGame.class.getResource("/payload/modern/Ascend.jar") != null
            && ModernGame.class.getResource("/payload/modern/Ascend.jar.sig") != null;

    private final GameManager game;
    /** Der Spielordner, in den ModernBetaInstaller die Beta legt. */
    private final File gameDir;
    /** Das Java 21 des letzten Starts. */
    File java;

    ModernGame(GameManager game) {
        this.game = game;
        gameDir = new File(game.root, ModernBetaInstaller.PROFILE_ID + "/game");
    }

    /** Liegt eine signierte Beta im Launcher-JAR? */
    static boolean bundled() {
        return BUNDLED;
    }

    Process launch(Account account, int memoryMb, String extraArgs, boolean controller, boolean voice,
                   Consumer<Float> onProgress) throws Exception {
        ModernBetaInstaller installer = new ModernBetaInstaller(game.root.toPath(), game.userMc.toPath());
        if (bundled()) installer.installBundled();
        // Die Release-Signatur bleibt in Kraft: ohne signierte Beta endet der Start hier.
        installer.verifyInstalled();
        java = new ModernRuntime(game.dir("runtime").toPath(), game.progress).prepare();
        ModernExtensions.prepare(new File(gameDir, "mods").toPath(), controller, voice, game.progress);
        List<String> cmd = command(installer, account, memoryMb, extraArgs, java, ModernRuntime.architecture(java));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(gameDir);
        LaunchSecurity.cleanEnvironment(pb.environment());
        if (DesktopAscy.supported()) pb.environment().put(DesktopAscy.ENVIRONMENT_KEY, DesktopAscy.eventFolder(game.root).toString());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        GameManager.follow(p, new File(game.logsDir(), "launcher-game-" + MC + ".log"), account.token, onProgress);
        return p;
    }

    /** Lädt die Spieldateien und baut den Startbefehl; arch ist die Architektur des Spiel-Java. */
    List<String> command(ModernBetaInstaller installer, Account account, int memoryMb, String extraArgs, File java,
                         String arch) throws Exception {
        List<String> extra = LaunchSecurity.arguments(extraArgs);
        Map<String, Object> vj = versionJson(), fabric = Json.obj(Json.parse(fabricProfile(installer)));
        List<GameManager.Job> jobs = new ArrayList<>();
        Set<String> cp = new LinkedHashSet<>();
        // Fabric-Bibliotheken stehen vor denen von Minecraft im Klassenpfad.
        for (Object o : Json.arr(fabric.get("libraries"))) {
            Map<String, Object> lib = Json.obj(o);
            String path = GameManager.mavenPath((String) lib.get("name"));
            library(jobs, cp, path, lib.get("url") + path, lib.get("sha1"));
        }
        for (Object o : Json.arr(vj.get("libraries"))) {
            Map<String, Object> lib = Json.obj(o), dl = Json.obj(lib.get("downloads"));
            Map<String, Object> art = dl == null ? null : Json.obj(dl.get("artifact"));
            if (art != null && GameManager.allowed(lib) && fits(String.valueOf(lib.get("name")), arch))
                library(jobs, cp, (String) art.get("path"), (String) art.get("url"), art.get("sha1"));
        }
        Map<String, Object> client = Json.obj(Json.obj(vj.get("downloads")).get("client"));
        File clientJar = new File(game.root, "versions/" + MC + "/" + MC + ".jar");
        jobs.add(new GameManager.Job(clientJar, (String) client.get("url"), (String) client.get("sha1"),
                new File(game.userMc, "versions/" + MC + "/" + MC + ".jar")));
        cp.add(clientJar.getAbsolutePath());
        String assetsId = game.assets(vj, jobs);
        game.runJobs(jobs, "prep.files", .05f, .85f);

        gameDir.mkdirs();
        Map<String, String> v = new HashMap<>();
        v.put("auth_player_name", account.name);
        v.put("version_name", VERSION_ID);
        v.put("game_directory", gameDir.getAbsolutePath());
        v.put("assets_root", new File(game.root, "assets").getAbsolutePath());
        v.put("assets_index_name", assetsId);
        v.put("auth_uuid", account.uuid);
        v.put("auth_access_token", account.token);
        v.put("auth_xuid", account.xuid);
        v.put("user_type", account.offline ? "legacy" : "msa");
        v.put("version_type", String.valueOf(vj.get("type")));
        v.put("natives_directory", game.dir("natives-" + MC).getAbsolutePath());
        v.put("launcher_name", "Ascend-Launcher");
        v.put("library_directory", new File(game.root, "libraries").getAbsolutePath());
        v.put("classpath_separator", File.pathSeparator);
        v.put("classpath", String.join(File.pathSeparator, cp));
        List<String> cmd = new ArrayList<>(List.of(java.getAbsolutePath(), "-Xmx" + memoryMb + "M",
                "-Xms" + Math.min(512, memoryMb) + "M"));
        arguments(vj, "jvm", v, cmd);
        arguments(fabric, "jvm", v, cmd);
        cmd.addAll(extra);
        cmd.add("-XX:+DisableAttachMechanism");
        cmd.add((String) fabric.get("mainClass"));
        arguments(vj, "game", v, cmd);
        arguments(fabric, "game", v, cmd);
        return cmd;
    }

    private void library(List<GameManager.Job> jobs, Set<String> cp, String path, String url, Object sha1) {
        File target = new File(game.root, "libraries/" + path);
        jobs.add(new GameManager.Job(target, url, sha1 instanceof String ? (String) sha1 : null,
                new File(game.userMc, "libraries/" + path)));
        cp.add(target.getAbsolutePath());
    }

    /** Die Versionsdatei 1.21.11 aus dem Manifest, geprüft gegen dessen SHA-1 und danach zwischengespeichert. */
    private Map<String, Object> versionJson() throws Exception {
        File file = new File(game.root, "versions/" + MC + "/" + MC + ".json");
        if (!file.isFile()) {
            Map<String, Object> entry = null;
            for (Object o : Json.arr(Json.obj(Json.parse(GameManager.get(GameManager.MANIFEST))).get("versions")))
                if (MC.equals(Json.obj(o).get("id"))) entry = Json.obj(o);
            if (entry == null) throw new IllegalStateException(Lang.t("err.version", MC));
            GameManager.ensure(new GameManager.Job(file, (String) entry.get("url"), (String) entry.get("sha1"),
                    new File(game.userMc, "versions/" + MC + "/" + MC + ".json")));
        }
        return Json.obj(Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    /** Das von ModernBetaInstaller geprüfte Fabric-Profil, einmal geladen und zwischengespeichert. */
    private String fabricProfile(ModernBetaInstaller installer) throws Exception {
        File file = new File(game.root, "versions/" + VERSION_ID + "/" + VERSION_ID + ".json");
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), installer.fabricVersion());
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Argumente einer Art (jvm, game) samt Regeln; Regeln mit features (Demo, Auflösung, Quick Play) gelten nie. */
    private static void arguments(Map<String, Object> json, String kind, Map<String, String> values, List<String> out) {
        Map<String, Object> args = Json.obj(json.get("arguments"));
        List<Object> list = args == null ? null : Json.arr(args.get(kind));
        for (Object a : list == null ? List.of() : list) {
            Object value = a;
            if (a instanceof Map) {
                Map<String, Object> m = Json.obj(a);
                boolean features = false;
                for (Object r : Json.arr(m.get("rules")) == null ? List.of() : Json.arr(m.get("rules")))
                    features |= Json.obj(r).get("features") != null;
                if (features || !GameManager.allowed(m)) continue;
                value = m.get("value");
            }
            for (Object part : value instanceof List ? (List<?>) value : List.of(value)) out.add(fill(String.valueOf(part), values));
        }
    }

    /** Ersetzt ${name}; unbekannte Namen werden leer. */
    private static String fill(String text, Map<String, String> values) {
        Matcher m = Pattern.compile("\\$\\{([a-z_]+)}").matcher(text);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(values.getOrDefault(m.group(1), "")));
        return m.appendTail(b).toString();
    }

    /** Native Archive (Klassifikator natives-os oder natives-os-arch) nur für die Architektur des Spiel-Java. */
    private static boolean fits(String name, String arch) {
        String[] p = name.split(":");
        if (p.length < 4 || !p[3].startsWith("natives-")) return true;
        String suffix = p[3].replaceFirst("^natives-[a-z]+", "");
        return arch.matches("aarch64|arm64") ? suffix.matches("-arm64|-aarch_64")
                : arch.matches("x86|i[3-6]86") ? suffix.equals("-x86") : suffix.isEmpty();
    }
}
