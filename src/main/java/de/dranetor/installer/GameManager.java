package de.dranetor.installer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameManager {
    static final String MC = "1.8.9", MC_VERSION_SHA1 = "d546f1707a3f2b7d034eece5ea2e311eda875787", FORGE = "1.8.9-11.15.1.2318-1.8.9", MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    static final String FORGE_UNIVERSAL_PATH = "net/minecraftforge/forge/" + FORGE + "/forge-" + FORGE + "-universal.jar";
    static final String FORGE_UNIVERSAL_SHA1 = "beda619c465af293e63952dd573c137c17c0a4cd";
    static final String JAVA8_API = "https://api.adoptium.net/v3/assets/latest/8/hotspot?os=" + (Platform.mac() ? "mac" : "windows") + "&architecture=x64&image_type=jre&vendor=eclipse";
    static final String[] FORGE_REPOS = new String[]{"https://maven.minecraftforge.net/", "https://libraries.minecraft.net/", "https://repo1.maven.org/maven2/", "https://maven.creeperhost.net/"};
    // Forge-Libraries für 1.8.9 mit gepinnten Prüfsummen
    static final String[][] FORGE_LIBS = new String[][]{
        {"net.minecraft:launchwrapper:1.12", "111e7bea9c968cdb3d06ef4632bf7ff0824d0f36"},
        {"org.ow2.asm:asm-all:5.0.3", "4333508b8dd8ee72aa4e39afa713b3a74579b773"},
        {"jline:jline:2.13", "2d9530d0a25daffaffda7c35037b046b627bb171"},
        {"com.typesafe.akka:akka-actor_2.11:2.3.3", "ed62e9fc709ca0f2ff1a3220daa8b70a2870078e"},
        {"com.typesafe:config:1.2.1", "f771f71fdae3df231bcd54d5ca2d57f0bf93f467"},
        {"org.scala-lang:scala-actors-migration_2.11:1.1.0", "dfa8bc42b181d5b9f1a5dd147f8ae308b893eb6f"},
        {"org.scala-lang:scala-compiler:2.11.1", "56ea2e6c025e0821f28d73ca271218b8dd04926a"},
        {"org.scala-lang.plugins:scala-continuations-library_2.11:1.0.2", "0e517c53a7e9acd6b1668c5a35eccbaa3bab9aac"},
        {"org.scala-lang.plugins:scala-continuations-plugin_2.11.1:1.0.2", "f361a3283452c57fa30c1ee69448995de23c60f7"},
        {"org.scala-lang:scala-library:2.11.1", "0e11da23da3eabab9f4777b9220e60d44c1aab6a"},
        {"org.scala-lang:scala-parser-combinators_2.11:1.0.1", "f05d7345bf5a58924f2837c6c1f4d73a938e1ff0"},
        {"org.scala-lang:scala-reflect:2.11.1", "6580347e61cc7f8e802941e7fde40fa83b8badeb"},
        {"org.scala-lang:scala-swing_2.11:1.0.1", "b1cdd92bd47b1e1837139c1c53020e86bb9112ae"},
        {"org.scala-lang:scala-xml_2.11:1.0.2", "7a80ec00aec122fba7cd4e0d4cdd87ff7e4cb6d0", "820fbca7e524b530fdadc594c39d49a21ea0337e"},
        {"lzma:lzma:0.0.1", "521616dc7487b42bef0e803bd2fa3faf668101d7"},
        {"net.sf.jopt-simple:jopt-simple:4.6", "306816fb57cf94f108a43c95731b08934dcae15c"},
        {"java3d:vecmath:1.5.2", "79846ba34cbd89e2422d74d53752f993dcc2ccaf"},
        {"net.sf.trove4j:trove4j:3.0.3", "42ccaf4761f0dfdfa805c9e340d99a755907e2dd"}
    };
    private static final String[] SCALA_MODULES = new String[]{"scala-parser-combinators_2.11", "scala-xml_2.11", "scala-swing_2.11"};
    static final String UPDATE_REPO = "example-maker/ascend";
    static final long UPDATE_CACHE_MS = 21600000L;
    static final String RELEASE_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAErv5MHRSAGCdRqFrjfeWmtQ5WwQyh0UyOZjFkPObmgQ8DxfdQXm95ekjT4EFQs3Ji3pSJK6CEOzXJ4gZj2rnfvQ==";
    // Logzeilen, an denen der Ladefortschritt des Spiels erkannt wird.
    static final Object[][] LAUNCH_STAGES = {{"Loading tweak class name", .08f}, {"Forge Mod Loader version", .18f},
        {"Searching ", .28f}, {"Attempting connection with missing mods", .4f}, {"Constructing mods", .4f},
        {"Reloading ResourceManager", .55f}, {"Ascend", .62f}, {"Starting up SoundSystem", .8f},
        {"Sound engine started", .88f}, {"Forge Mod Loader has successfully loaded", .94f},
        {"[Start] bis zum Hauptmen", 1f}};
    final File root, userMc;
    final BiConsumer<String, Float> progress;
    String javaOverride = "";

    GameManager(File root, File userMc, BiConsumer<String, Float> progress) {
        this.root = root;
        this.userMc = userMc;
        this.progress = progress;
    }

    File dir(String s) {
        File f = new File(root, s);
        f.mkdirs();
        return f;
    }

    File gameDir() {
        return dir("game");
    }

    File modsDir() {
        return dir("game/mods");
    }

    File logsDir() {
        return dir("logs");
    }

    boolean ready() {
        return new File(root, "versions/" + MC + "/" + MC + ".jar").isFile() && new File(root, "libraries/forge-universal.jar").isFile() && javaExe() != null && classpath() != null;
    }

    // Liest den gespeicherten Klassenpfad; fehlende Einträge werden relativ zu root neu aufgelöst.
    String classpath() {
        File s = new File(root, "classpath.txt");
        if (!s.isFile()) return null;
        try {
            String cp = new String(Files.readAllBytes(s.toPath()), StandardCharsets.UTF_8).trim();
            List<String> keep = new ArrayList<>();
            boolean changed = false;
            String rootPath = root.getAbsolutePath();
            for (String entry : cp.split(Pattern.quote(File.pathSeparator))) {
                if (entry.trim().isEmpty()) continue;
                File jar = new File(entry);
                if (!jar.isFile()) {
                    String relative = entry.replace('/', File.separatorChar);
                    int marker = Math.max(relative.lastIndexOf(File.separator + "libraries" + File.separator), relative.lastIndexOf(File.separator + "versions" + File.separator));
                    jar = marker < 0 ? null : new File(rootPath + relative.substring(marker));
                    if (jar == null || !jar.isFile()) return null;
                    entry = jar.getAbsolutePath();
                    changed = true;
                }
                keep.add(entry);
            }
            String patched = String.join(File.pathSeparator, keep);
            if (changed) Files.write(s.toPath(), patched.getBytes(StandardCharsets.UTF_8));
            return keep.isEmpty() ? null : patched;
        } catch (Exception e) {
            return null;
        }
    }

    File javaExe() {
        if (javaOverride != null && !javaOverride.trim().isEmpty()) {
            File java = new File(javaOverride.trim());
            if (java.isDirectory()) java = Platform.javaExecutable(java, true);
            if (java.isFile() && isJava8(Platform.windows() ? new File(java.getParentFile(), "java.exe") : java)) return java;
            return null;
        }
        // macOS: die laufende JVM nutzen, sofern sie Java 8 auf x86_64 ist.
        if (Platform.mac()) {
            File current = Platform.javaExecutable(new File(System.getProperty("java.home")), false);
            if (isJava8(current)) return current;
        }
        File rt = new File(root, "runtime");
        File[] runtimes = rt.listFiles();
        if (runtimes != null) for (File f : runtimes) {
            File exe = Platform.javaExecutable(f, true), cmd = Platform.javaExecutable(f, false);
            if (exe.isFile() && isJava8(cmd)) return exe;
        }
        String home = System.getenv("JAVA_HOME");
        if (home != null && !home.trim().isEmpty()) {
            File exe = Platform.javaExecutable(new File(home.trim()), true);
            if (exe.isFile() && isJava8(Platform.javaExecutable(new File(home.trim()), false))) return exe;
        }
        return null;
    }

    private static final Map<String, Boolean> JAVA8_CHECKED = new ConcurrentHashMap<>();

    static boolean isJava8(File java) {
        if (!java.isFile()) return false;
        // Ergebnis je Pfad merken, damit nicht bei jeder Prüfung ein Java-Prozess startet.
        return JAVA8_CHECKED.computeIfAbsent(java.getAbsolutePath(), path -> {
            try {
                ProcessBuilder v = new ProcessBuilder(path, "-XshowSettings:properties", "-version").redirectErrorStream(true);
                LaunchSecurity.cleanEnvironment(v.environment());
                Process p = v.start();
                String out = new String(InstallerApp.readAll(p.getInputStream()), StandardCharsets.UTF_8);
                p.waitFor(10, TimeUnit.SECONDS);
                return out.matches("(?s).*version \"1\\.8[._].*") && (!Platform.mac() || out.matches("(?s).*os.arch\\s*=\\s*(x86_64|amd64)\\s.*"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    static String get(String url) throws Exception {
        return new String(fetch(url), StandardCharsets.UTF_8);
    }

    static final int MAX_REDIRECTS = 5;

    static HttpURLConnection open(String url, long resumeAt) throws Exception {
        int redirects = 0;
        while (true) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "Ascend-Launcher");
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setInstanceFollowRedirects(false);
            if (resumeAt > 0) c.setRequestProperty("Range", "bytes=" + resumeAt + "-");
            int s = c.getResponseCode();
            // Weiterleitungen manuell folgen, damit ihre Zahl begrenzt bleibt.
            if (s == 301 || s == 302 || s == 303 || s == 307 || s == 308) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null || redirects++ >= MAX_REDIRECTS) throw new IOException("Zu viele Weiterleitungen bei " + url);
                url = new URL(new URL(url), location).toString();
                continue;
            }
            if (s >= 400 && s != 416) { c.disconnect(); throw new HttpStatus(s, url); }
            return c;
        }
    }

    static byte[] fetch(String url) throws Exception {
        try (InputStream in = open(url, 0).getInputStream()) {
            return InstallerApp.readAll(in);
        }
    }

    static void download(String url, File target) throws Exception {
        // Unterbrochenen Download fortsetzen.
        // 416 bedeutet, dass die Datei bereits vollständig ist.
        long offset = target.isFile() ? target.length() : 0;
        HttpURLConnection c = open(url, offset);
        int status = c.getResponseCode();
        if (status == 416) return;
        boolean append = offset > 0 && status == 206;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target, append)) {
            byte[] b = new byte[1 << 16];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
    }

    static String sha1(File f) throws Exception {
        return hash(f, "SHA-1");
    }

    static String hash(File f, String algorithm) throws Exception {
        MessageDigest d = MessageDigest.getInstance(algorithm);
        try (InputStream in = Files.newInputStream(f.toPath())) {
            byte[] b = new byte[1 << 16];
            for (int n; (n = in.read(b)) > 0; ) d.update(b, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte x : d.digest()) s.append(String.format("%02x", x));
        return s.toString();
    }

    static boolean matches(File f, String[] sums) throws Exception {
        if (sums == null) return true;
        String sha1 = null, sha256 = null;
        for (String expected : sums) {
            if (expected.toLowerCase(Locale.ROOT).length() == 64) {
                if (sha256 == null) sha256 = hash(f, "SHA-256");
                if (expected.toLowerCase(Locale.ROOT).equals(sha256)) return true;
            } else {
                if (sha1 == null) sha1 = sha1(f);
                if (expected.toLowerCase(Locale.ROOT).equals(sha1)) return true;
            }
        }
        return false;
    }

    static boolean ok(File f, String sum) throws Exception {
        return ok(f, sum == null ? null : new String[]{sum});
    }

    static boolean ok(File f, String[] sums) throws Exception {
        return f.isFile() && f.length() > 0 && matches(f, sums);
    }

    // Nur transiente Fehler (Serverfehler, Verbindungsabbrüche) wiederholen;
    // 404 und andere Clientfehler bleiben sofort endgültig.
    private static boolean retryable(Exception e) {
        if (e instanceof HttpStatus) return ((HttpStatus) e).code >= 500;
        return e instanceof IOException;
    }

    // Stellt die Datei sicher: vorhandene oder lokale Kopie mit passender Prüfsumme nutzen,
    // sonst jede Quelle bis zu dreimal versuchen und abgebrochene Downloads fortsetzen.
    static void ensure(Job job) throws Exception {
        if (ok(job.target, job.sums)) return;
        job.target.getParentFile().mkdirs();
        if (job.local != null && ok(job.local, job.sums)) {
            Files.copy(job.local.toPath(), job.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        File part = new File(job.target.getPath() + ".part");
        Exception last = null;
        for (int u = 0; u < job.urls.length; u++) {
            if (u > 0) part.delete();
            boolean mismatched = false;
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    boolean resumed = part.isFile() && part.length() > 0;
                    download(job.urls[u], part);
                    if (!matches(part, job.sums)) {
                        part.delete();
                        // Auch ein frischer Download passt nicht: diese Quelle aufgeben.
                        if (!resumed && mismatched) {
                            last = new IllegalStateException("Pr\u00fcfsumme falsch: " + job.target.getName() + " von " + job.urls[u]);
                            break;
                        }
                        mismatched = true;
                        continue;
                    }
                    Files.move(part.toPath(), job.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return;
                } catch (Exception e) {
                    last = e;
                    if (retryable(e) && attempt < 2) {
                        Thread.sleep(800L * (attempt + 1));
                        continue;
                    }
                    break;
                }
            }
        }
        part.delete();
        throw new DownloadFailed(job.target.getName(), last);
    }

    static final class HttpStatus extends IOException {
        final int code;
        HttpStatus(int code, String url) { super("HTTP " + code + " bei " + url); this.code = code; }
    }

    // Zieldatei mit Quellen, erwarteten Prüfsummen und optionaler lokaler Kopie.
    static final class Job {
        final File target, local;
        final String[] urls, sums;
        Job(File target, String url, String sha1, File local) {
            this(target, new String[]{url}, sha1 == null ? null : new String[]{sha1}, local);
        }
        Job(File target, String[] urls, String[] sums, File local) {
            this.target = target;
            this.sums = sums;
            this.urls = urls;
            this.local = local;
        }
    }

    static final class DownloadFailed extends Exception {
        DownloadFailed(String file, Throwable cause) {
            super(Lang.t("err.download", file), cause);
        }
    }

    enum FileState { CHECKING, READY, MISSING, DAMAGED }

    static String[] forgeLibUrls(String gav) {
        String path = mavenPath(gav);
        List<String> urls = new ArrayList<>();
        for (String repo : FORGE_REPOS) urls.add(repo + path);
        // Scala-Module zusätzlich unter der Gruppe org.scala-lang.modules suchen.
        String[] p = gav.split(":");
        for (String mod : SCALA_MODULES)
            if (p[0].equals("org.scala-lang") && p[1].equals(mod))
                urls.add(urls.size() - 1, "https://repo1.maven.org/maven2/" + mavenPath("org.scala-lang.modules:" + p[1] + ":" + p[2]));
        return urls.toArray(new String[0]);
    }

    static Job forgeUniversal(File root) {
        return new Job(new File(root, "libraries/forge-universal.jar"),
            new String[]{"https://maven.minecraftforge.net/" + FORGE_UNIVERSAL_PATH,
                "https://maven.creeperhost.net/" + FORGE_UNIVERSAL_PATH,
                "https://files.minecraftforge.net/maven/" + FORGE_UNIVERSAL_PATH},
            new String[]{FORGE_UNIVERSAL_SHA1}, null);
    }

    static Job java8(File target) throws Exception {
        for (Object ro : Json.arr(Json.parse(get(JAVA8_API)))) {
            Map<String, Object> b = Json.obj(Json.obj(ro).get("binary"));
            Map<String, Object> pkg = Json.obj(b.get("package"));
            // Archivformat je Plattform: .tar.gz auf macOS, sonst .zip.
            if (pkg != null && String.valueOf(pkg.get("name")).endsWith(Platform.mac() ? ".tar.gz" : ".zip") && pkg.get("checksum") != null)
                return new Job(target, new String[]{(String) pkg.get("link")}, new String[]{(String) pkg.get("checksum")}, null);
        }
        throw new IllegalStateException(Lang.t("err.java.download"));
    }

    void runJobs(List<Job> jobs, String label, float from, float to) throws Exception {
        Map<String, Job> unique = new LinkedHashMap<>();
        for (Job j : jobs) unique.putIfAbsent(j.target.getAbsolutePath(), j);
        List<Job> list = new ArrayList<>(unique.values());
        if (list.isEmpty()) return;
        ExecutorService pool = Executors.newFixedThreadPool(4);
        AtomicInteger done = new AtomicInteger();
        int total = list.size();
        try {
            List<Future<Void>> tasks = new ArrayList<>();
            for (Job j : list) tasks.add(pool.submit(() -> {
                ensure(j);
                int d = done.incrementAndGet();
                // Nicht jede der tausenden Asset-Dateien einzeln melden.
                if (d % 8 == 0 || d == total) progress.accept(Lang.t(label, d, total), from + (to - from) * d / total);
                return null;
            }));
            for (Future<Void> task : tasks) try {
                task.get();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        } finally {
            pool.shutdownNow();
        }
    }

    static String mavenPath(String gav) {
        String[] p = gav.split(":");
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2]
            + (p.length > 3 ? "-" + p[3] : "") + ".jar";
    }

    private Map<String, Object> versionJson(boolean refresh) throws Exception {
        File cached = new File(root, "versions/" + MC + "/" + MC + ".json");
        if (!refresh && cached.isFile()) {
            if (!MC_VERSION_SHA1.equals(sha1(cached))) throw new IllegalStateException(Lang.t("err.launch.files"));
            return Json.obj(Json.parse(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8)));
        }
        Map<String, Object> manifest = Json.obj(Json.parse(get(MANIFEST)));
        String versionUrl = null;
        for (Object v : Json.arr(manifest.get("versions"))) {
            Map<String, Object> entry = Json.obj(v);
            if (MC.equals(entry.get("id"))) versionUrl = (String) entry.get("url");
        }
        if (versionUrl == null) throw new IllegalStateException(Lang.t("err.version", MC));
        String versionJson = get(versionUrl);
        Files.write(new File(dir("versions/" + MC), MC + ".json").toPath(), versionJson.getBytes(StandardCharsets.UTF_8));
        if (!MC_VERSION_SHA1.equals(sha1(cached))) throw new IllegalStateException(Lang.t("err.launch.files"));
        return Json.obj(Json.parse(versionJson));
    }

    FileState verify() {
        return verify(false);
    }

    // Prüft alle Pflichtdateien gegen ihre Prüfsummen. Unveränderte Dateien werden über
    // Größe und Änderungszeit wiedererkannt; force verwirft die gespeicherten Stempel.
    FileState verify(boolean force) {
        if (!ready()) return new File(root, "classpath.txt").isFile() ? FileState.DAMAGED : FileState.MISSING;
        try {
            List<Job> jobs = jobs(versionJson(false), null);
            Map<String, String> stamps = force ? new ConcurrentHashMap<>() : loadStamps();
            ExecutorService pool = Executors.newFixedThreadPool(4);
            boolean good = true;
            try {
                List<Future<Boolean>> tasks = new ArrayList<>();
                for (Job j : jobs) tasks.add(pool.submit(() -> {
                    String key = stampKey(j.target);
                    String fp = stampOf(j.target);
                    if (fp != null && fp.equals(stamps.get(key))) return true;
                    if (!ok(j.target, j.sums)) { stamps.remove(key); return false; }
                    stamps.put(key, fp);
                    return true;
                }));
                for (Future<Boolean> t : tasks) good &= t.get();
            } finally {
                pool.shutdownNow();
            }
            saveStamps(stamps);
            return good ? FileState.READY : FileState.DAMAGED;
        } catch (Exception e) {
            return FileState.DAMAGED;
        }
    }

    // Der nächste Abgleich soll wieder den ganzen Bestand prüfen, nicht nur neue Dateien.
    void forgetStamps() {
        new File(root, "verified.txt").delete();
    }

    private String stampKey(File f) {
        String abs = f.getAbsolutePath(), base = root.getAbsolutePath();
        return abs.startsWith(base) ? abs.substring(base.length() + 1).replace('\\', '/') : abs;
    }

    private static String stampOf(File f) {
        return f.isFile() ? f.length() + ":" + f.lastModified() : null;
    }

    private Map<String, String> loadStamps() {
        Map<String, String> m = new ConcurrentHashMap<>();
        File s = new File(root, "verified.txt");
        try {
            if (s.isFile()) for (String line : Files.readAllLines(s.toPath(), StandardCharsets.UTF_8)) {
                int t = line.indexOf('\t');
                if (t > 0) m.put(line.substring(0, t), line.substring(t + 1));
            }
        } catch (Exception e) {
            m.clear(); // unlesbarer Stempel: lieber neu beweisen als blind vertrauen
        }
        return m;
    }

    private void saveStamps(Map<String, String> m) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        try {
            File s = new File(root, "verified.txt.tmp");
            Files.write(s.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(s.toPath(), new File(root, "verified.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) { // ohne Stempel wird eben neu geprüft
        }
    }

    private List<Job> jobs(Map<String, Object> vj, List<String> cpOut) throws Exception {
        List<Job> jobs = new ArrayList<>();
        Map<String, Object> clientObj = Json.obj(Json.obj(vj.get("downloads")).get("client"));
        File client = new File(root, "versions/" + MC + "/" + MC + ".jar");
        jobs.add(new Job(client, (String) clientObj.get("url"), (String) clientObj.get("sha1"), new File(userMc, "versions/" + MC + "/" + MC + ".jar")));
        for (Object lo : Json.arr(vj.get("libraries"))) {
            Map<String, Object> l = Json.obj(lo);
            Map<String, Object> dl = Json.obj(l.get("downloads"));
            if (!allowed(l) || dl == null) continue;
            Map<String, Object> art = Json.obj(dl.get("artifact"));
            if (art != null) {
                File dest = new File(root, "libraries/" + art.get("path"));
                jobs.add(new Job(dest, (String) art.get("url"), (String) art.get("sha1"), new File(userMc, "libraries/" + art.get("path"))));
                if (cpOut != null) cpOut.add(dest.getAbsolutePath());
            }
            Map<String, Object> nat = Json.obj(l.get("natives"));
            if (nat != null && nat.get(Platform.minecraftOs()) != null) {
                String cls = ((String) nat.get(Platform.minecraftOs())).replace("${arch}", "64");
                Map<String, Object> c = Json.obj(Json.obj(dl.get("classifiers")).get(cls));
                if (c != null) jobs.add(new Job(new File(root, "libraries/" + c.get("path")), (String) c.get("url"), (String) c.get("sha1"), new File(userMc, "libraries/" + c.get("path"))));
            }
        }
        String assetsId = assets(vj, jobs);
        jobs.add(forgeUniversal(root));
        for (String[] lib : FORGE_LIBS) {
            String path = mavenPath(lib[0]);
            jobs.add(new Job(new File(root, "libraries/" + path), forgeLibUrls(lib[0]), Arrays.copyOfRange(lib, 1, lib.length), new File(userMc, "libraries/" + path)));
        }
        if (cpOut != null) {
            // Forge und seine Libraries vor die Minecraft-Libraries stellen.
            for (String[] lib : FORGE_LIBS) cpOut.add(0, new File(root, "libraries/" + mavenPath(lib[0])).getAbsolutePath());
            cpOut.add(0, new File(root, "libraries/forge-universal.jar").getAbsolutePath());
            // Client-Jar ans Ende des Klassenpfads.
            cpOut.add(client.getAbsolutePath());
        }
        // Asset-Index-ID für den Start merken.
        Files.write(new File(root, "assetindex.txt").toPath(), assetsId.getBytes(StandardCharsets.UTF_8));
        return jobs;
    }

    // Asset-Jobs einer Versionsdatei (auch für ModernGame); liefert die ID des Asset-Index.
    String assets(Map<String, Object> vj, List<Job> jobs) throws Exception {
        // Asset-Index sofort laden, er listet alle Asset-Objekte.
        Map<String, Object> ai = Json.obj(vj.get("assetIndex"));
        String assetsId = (String) ai.get("id");
        File index = new File(root, "assets/indexes/" + assetsId + ".json");
        Job idx = new Job(index, (String) ai.get("url"), (String) ai.get("sha1"), new File(userMc, "assets/indexes/" + assetsId + ".json"));
        ensure(idx);
        jobs.add(idx);
        Map<String, Object> objects = Json.obj(Json.obj(Json.parse(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8))).get("objects"));
        for (Object o : objects.values()) {
            String hash = (String) Json.obj(o).get("hash");
            String sub = hash.substring(0, 2) + "/" + hash;
            jobs.add(new Job(new File(root, "assets/objects/" + sub), "https://resources.download.minecraft.net/" + sub, hash, new File(userMc, "assets/objects/" + sub)));
        }
        return assetsId;
    }

    void prepare() throws Exception {
        progress.accept(Lang.t("prep.manifest"), .02f);
        Map<String, Object> vj = versionJson(true);
        List<String> cp = new ArrayList<>();
        List<Job> jobs = jobs(vj, cp);
        runJobs(jobs, "prep.files", .05f, .85f);
        // Alles verifiziert: Stempel notieren, damit die erste Prüfung kurz ist.
        Map<String, String> stamps = new HashMap<>();
        for (Job j : jobs) {
            String fp = stampOf(j.target);
            if (fp != null) stamps.put(stampKey(j.target), fp);
        }
        saveStamps(stamps);
        // Natives entpacken
        File nat = dir("natives");
        for (Job j : jobs) if (Platform.nativeArchive(j.target)) unzipNatives(j.target, nat);
        // Java 8 laden, wenn keines gefunden wird.
        if (javaExe() == null) {
            progress.accept(Lang.t("prep.java"), .87f);
            File out = new File(dir("runtime"), Platform.mac() ? "jre8.tar.gz" : "jre8.zip");
            ensure(java8(out));
            progress.accept(Lang.t("prep.unzip"), .95f);
            if (Platform.mac()) {
                Process tar = new ProcessBuilder("/usr/bin/tar", "-xzf", out.getAbsolutePath(), "-C", dir("runtime").getAbsolutePath())
                    .redirectErrorStream(true).start();
                String tarOut = new String(InstallerApp.readAll(tar.getInputStream()), StandardCharsets.UTF_8);
                if (tar.waitFor() != 0 || javaExe() == null) throw new IOException(Lang.t("err.java.download") + " " + tarOut);
            } else {
                unzip(out, dir("runtime"));
            }
            out.delete();
        }
        Files.write(new File(root, "classpath.txt").toPath(), String.join(File.pathSeparator, cp).getBytes(StandardCharsets.UTF_8));
        progress.accept(Lang.t("prep.done"), 1f);
    }

    static boolean allowed(Map<String, Object> lib) {
        List<Object> rules = Json.arr(lib.get("rules"));
        if (rules == null) return true;
        boolean allowed = false;
        for (Object ro : rules) {
            Map<String, Object> r = Json.obj(ro);
            if (Platform.matchesOs(Json.obj(r.get("os")))) allowed = "allow".equals(r.get("action"));
        }
        return allowed;
    }

    private static void unzipNatives(File jar, File out) throws Exception {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
                Files.copy(in, new File(out, new File(e.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void unzip(File zip, File out) throws Exception {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File dest = new File(out, e.getName());
                if (!dest.getCanonicalPath().startsWith(out.getCanonicalPath())) continue;
                if (e.isDirectory()) dest.mkdirs();
                else {
                    dest.getParentFile().mkdirs();
                    Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // --- Versions- und Update-Verwaltung ---
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parseInt(pa[i]) : 0, y = i < pb.length ? parseInt(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            // Nur die Ziffern eines Versionsteils zählen.
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String versionOf(File f) {
        String n = f.getName();
        return n.matches("(Ascend|BedwarsClient)-[0-9].*\\.jar") ? n.substring(n.indexOf('-') + 1, n.length() - 4) : null;
    }

    private static void moveClient(File from, File to) throws Exception {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File sig = new File(from.getPath() + ".sig");
        if (sig.isFile()) Files.move(sig.toPath(), new File(to.getPath() + ".sig").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    String installedVersion() {
        String best = null;
        File[] files = modsDir().listFiles();
        if (files != null) for (File f : files) {
            String v = versionOf(f);
            if (v != null && (best == null || compareVersions(v, best) > 0)) best = v;
        }
        return best;
    }

    // Ermittelt die zu startende Version: die neuere aus installierter und angefragter.
    // Ist die angefragte Version gesperrt, wird die installierte gespielt.
    String playVersion(String requested) {
        String installed = installedVersion();
        if (requested.equals(badVersion()) && installed != null && !installed.equals(requested)) return installed;
        return installed != null && compareVersions(installed, requested) > 0 ? installed : requested;
    }

    // In mods-alt bleiben nur die beiden neuesten Versionen; ältere werden samt Signatur gelöscht.
    void pruneOld() {
        File[] files = dir("game/mods-alt").listFiles();
        if (files == null) return;
        List<File> versions = new ArrayList<>();
        for (File f : files) if (versionOf(f) != null) versions.add(f);
        versions.sort((a, b) -> compareVersions(versionOf(b), versionOf(a)));
        for (int i = 2; i < versions.size(); i++) {
            versions.get(i).delete();
            new File(versions.get(i).getPath() + ".sig").delete();
        }
    }

    String badVersion() {
        try {
            File f = new File(root, "update-gesperrt.txt");
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    // Start erfolgreich: Absturzzähler zurücksetzen.
    void startOk() {
        new File(root, "start-abstuerze.txt").delete();
    }

    // Zählt Startabstürze je Version. Ab dem zweiten wird die Version gesperrt und auf die
    // neueste ältere Version aus mods-alt zurückgewechselt, sofern es eine gibt.
    boolean startFailed(String version) {
        File crashes = new File(root, "start-abstuerze.txt");
        int count = 0;
        try {
            if (crashes.isFile()) {
                String[] p = new String(Files.readAllBytes(crashes.toPath()), StandardCharsets.UTF_8).trim().split(" ");
                if (p.length == 2 && p[0].equals(version)) count = Integer.parseInt(p[1]);
            }
            count++;
            Files.write(crashes.toPath(), (version + " " + count).getBytes(StandardCharsets.UTF_8));
            if (count < 2) return false;
            File fallback = null;
            File[] old = dir("game/mods-alt").listFiles();
            for (File f : old == null ? new File[0] : old) {
                String v = versionOf(f);
                if (v != null && compareVersions(v, version) < 0 && (fallback == null || compareVersions(v, versionOf(fallback)) > 0)) fallback = f;
            }
            if (fallback == null) return false;
            File current = new File(modsDir(), "Ascend-" + version + ".jar");
            if (current.isFile()) moveClient(current, new File(dir("game/mods-alt"), "gesperrt-" + current.getName() + ".aus"));
            moveClient(fallback, new File(modsDir(), fallback.getName()));
            Files.write(new File(root, "update-gesperrt.txt").toPath(), version.getBytes(StandardCharsets.UTF_8));
            crashes.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String[] latestRelease(String repo) {
        return latestRelease(repo, null);
    }

    static String[] latestRelease(String repo, File cacheDir) {
        return latestRelease(repo, cacheDir, false);
    }

    static String apiBase() {
        return System.getProperty("ascend.updateApi", "https://api.github.com");
    }

    static String downloadPrefix(String repo) {
        return System.getProperty("ascend.updateDl", "https://github.com/" + repo + "/");
    }

    // Neueste Freigabe: für den stabilen Kanal zuerst von der Website, sonst aus den
    // GitHub-Releases, deren Antwort im Cache-Ordner zwischengespeichert wird.
    static String[] latestRelease(String repo, File cacheDir, boolean beta) {
        if (repo.isEmpty()) return null;
        String[] site = websiteRelease();
        if (site != null && !beta) return site;
        File cache = cacheDir == null ? null : new File(cacheDir, beta ? "latest-release-beta.json" : "latest-release.json");
        try {
            String body;
            if (cache != null && cache.isFile() && System.currentTimeMillis() - cache.lastModified() < UPDATE_CACHE_MS) {
                body = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
            } else {
                body = quick(apiBase() + "/repos/" + repo + (beta ? "/releases?per_page=10" : "/releases/latest"));
                if (cache != null) {
                    cache.getParentFile().mkdirs();
                    Files.write(cache.toPath(), body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Object parsed = Json.parse(body);
            if (!beta) return releaseOf(Json.obj(parsed), repo);
            String[] best = null;
            for (Object ro : Json.arr(parsed)) {
                Map<String, Object> r = Json.obj(ro);
                if (Boolean.TRUE.equals(r.get("draft"))) continue;
                String[] rel = releaseOf(r, repo);
                if (rel != null && (best == null || compareVersions(rel[0], best[0]) > 0)) best = rel;
            }
            return best != null && (site == null || compareVersions(site[0], best[0]) < 0) ? best : site;
        } catch (Exception e) {
            return site;
        }
    }

    // Freigabe von der Website; gilt nur mit gültiger Signatur, stabilem Kanal und SHA-256 des Clients.
    static String[] websiteRelease() {
        try {
            String base = System.getProperty("ascend.updateWebsite", "https://updates.example/downloads");
            String json = quick(base + "/ascend-update.json");
            String sig = quick(base + "/ascend-update.json.sig");
            if (!signatureValid(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), sig)) return null;
            Map<String, Object> m = Json.obj(Json.parse(json));
            String version = String.valueOf(m.get("version"));
            if (!version.matches("[0-9]+(?:\\.[0-9]+){1,3}") || !"stabil".equals(m.get("kanal"))) return null;
            String jar = "Ascend-" + version + ".jar", zip = "Ascend-Launcher-" + version + ".zip";
            String sha256 = "", launcher = "";
            for (Object fo : Json.arr(m.get("dateien"))) {
                Map<String, Object> f = Json.obj(fo);
                if (jar.equals(f.get("name")) && f.get("sha256") instanceof String) sha256 = (String) f.get("sha256");
                if (zip.equals(f.get("name"))) launcher = base + "/" + zip;
            }
            if (!sha256.matches("[0-9a-fA-F]{64}")) return null;
            return new String[]{version, base + "/" + jar, sha256, base + "/" + jar + ".sig",
                base + "/ascend-update.json", base + "/ascend-update.json.sig", launcher};
        } catch (Exception e) {
            return null;
        }
    }

    // Abfrage mit kurzen Zeitlimits und begrenzten Weiterleitungen.
    static String quick(String url) throws Exception {
        int redirects = 0;
        while (redirects <= MAX_REDIRECTS) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", "Ascend-Launcher");
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setInstanceFollowRedirects(false);
            int s = c.getResponseCode();
            if (s >= 300 && s < 400 && c.getHeaderField("Location") != null) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                redirects++;
                continue;
            }
            if (s >= 400) throw new HttpStatus(s, url);
            try (InputStream in = c.getInputStream()) {
                return new String(InstallerApp.readAll(in), StandardCharsets.UTF_8);
            }
        }
        throw new IOException("Zu viele Weiterleitungen bei " + url);
    }

    // Liest eine GitHub-Release: Client-Jar, Signatur, Manifest und Launcher-Zip.
    // Links außerhalb von downloadPrefix werden nicht übernommen.
    static String[] releaseOf(Map<String, Object> release, String repo) {
        String version = String.valueOf(release.get("tag_name")).replaceFirst("^[vV]", "");
        String jarName = null, jarUrl = null, sha256 = "", sigUrl = null, manifestUrl = "", manifestSig = "", launcher = "";
        for (Object ao : Json.arr(release.get("assets"))) {
            Map<String, Object> a = Json.obj(ao);
            String name = String.valueOf(a.get("name"));
            if (name.endsWith(".jar") && !name.contains("-dev") && !name.contains("sources") && !name.startsWith("Ascend-1.21.11-")) {
                jarName = name;
                jarUrl = String.valueOf(a.get("browser_download_url"));
                Object digest = a.get("digest");
                sha256 = digest instanceof String && ((String) digest).startsWith("sha256:") ? ((String) digest).substring(7) : "";
            }
        }
        for (Object ao : Json.arr(release.get("assets"))) {
            Map<String, Object> a = Json.obj(ao);
            if (jarName != null && (jarName + ".sig").equals(a.get("name"))) sigUrl = String.valueOf(a.get("browser_download_url"));
            String name = String.valueOf(a.get("name"));
            if (name.equals("ascend-update.json")) manifestUrl = String.valueOf(a.get("browser_download_url"));
            else if (name.equals("ascend-update.json.sig")) manifestSig = String.valueOf(a.get("browser_download_url"));
            else if (name.matches("Ascend-Launcher-[0-9][0-9A-Za-z.\\-]*\\.zip")) launcher = String.valueOf(a.get("browser_download_url"));
        }
        String prefix = downloadPrefix(repo);
        if (jarUrl != null && sigUrl != null && version.matches("[0-9][0-9A-Za-z.\\-]*") && jarUrl.startsWith(prefix) && sigUrl.startsWith(prefix))
            return new String[]{version, jarUrl, sha256, sigUrl, manifestUrl.startsWith(prefix) ? manifestUrl : "",
                manifestSig.startsWith(prefix) ? manifestSig : "", launcher.startsWith(prefix) ? launcher : ""};
        return null;
    }

    void installUpdate(String[] rel) throws Exception {
        File jar = new File(modsDir(), "Ascend-" + rel[0] + ".jar");
        File part = new File(jar.getPath() + ".part");
        part.delete();
        download(rel[1], part);
        if (!rel[2].isEmpty() && !rel[2].equalsIgnoreCase(hash(part, "SHA-256"))) {
            part.delete();
            throw new IllegalStateException(Lang.t("err.update.checksum"));
        }
        String sig = get(rel[3]);
        if (!signatureValid(part, sig)) {
            part.delete();
            throw new IllegalStateException(Lang.t("err.update.signature"));
        }
        Map<String, Object> manifest = manifest(rel);
        Map<String, Object> notes = manifest == null ? null : Json.obj(manifest.get("patchnotes"));
        if (notes != null) {
            String de = String.valueOf(notes.get("de")), en = String.valueOf(notes.get("en"));
            // Version, deutsche und englische Notizen je eine Zeile; Umbrüche werden durch das Zeichen 0x01 ersetzt.
            Files.write(new File(root, "update-neu.txt").toPath(),
                (rel[0] + "\n" + de.replace("\n", "\u0001") + "\n" + en.replace("\n", "\u0001")).getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(jar.getPath() + ".sig").toPath(), sig.getBytes(StandardCharsets.US_ASCII));
        Files.move(part.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // Signiertes Update-Manifest; nur gültig, wenn es zur Version der Freigabe passt.
    static Map<String, Object> manifest(String[] rel) {
        if (rel.length >= 6 && !rel[4].isEmpty() && !rel[5].isEmpty()) {
            try {
                byte[] body = fetch(rel[4]);
                String sig = get(rel[5]);
                if (!signatureValid(new ByteArrayInputStream(body), sig)) return null;
                Map<String, Object> m = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                return m != null && rel[0].equals(String.valueOf(m.get("version"))) ? m : null;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    static boolean signatureValid(InputStream in, String sig) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(RELEASE_KEY)));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(key);
            byte[] b = new byte[1 << 16];
            for (int n; (n = in.read(b)) > 0; ) v.update(b, 0, n);
            return v.verify(Base64.getDecoder().decode(sig.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    static boolean signatureValid(File f, String sig) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(RELEASE_KEY)));
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(key);
            try (InputStream in = Files.newInputStream(f.toPath())) {
                byte[] b = new byte[1 << 16];
                for (int n; (n = in.read(b)) > 0; ) v.update(b, 0, n);
            }
            return v.verify(Base64.getDecoder().decode(sig.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    // Der Client muss dem mitgelieferten Payload gleichen oder gültig signiert sein;
    // fehlt die .sig-Datei, wird sie vom passenden Release geladen.
    void verifyClient(File jar) throws Exception {
        String version = versionOf(jar);
        if (version == null || !jar.isFile()) throw new IllegalStateException(Lang.t("err.launch.client"));
        String bundled;
        try (InputStream in = GameManager.class.getResourceAsStream("/payload/version.txt")) {
            bundled = new String(InstallerApp.readAll(in), StandardCharsets.UTF_8).trim();
        }
        if (version.equals(bundled)) {
            try (InputStream in = GameManager.class.getResourceAsStream("/payload/Ascend.jar")) {
                if (in != null) {
                    MessageDigest d = MessageDigest.getInstance("SHA-256");
                    byte[] b = new byte[1 << 16];
                    for (int n; (n = in.read(b)) > 0; ) d.update(b, 0, n);
                    StringBuilder s = new StringBuilder();
                    for (byte x : d.digest()) s.append(String.format("%02x", x));
                    if (s.toString().equals(hash(jar, "SHA-256"))) return;
                }
            }
            throw new IllegalStateException(Lang.t("err.launch.client"));
        }
        File sig = new File(jar.getPath() + ".sig");
        if (sig.isFile()) {
            if (signatureValid(jar, new String(Files.readAllBytes(sig.toPath()), StandardCharsets.US_ASCII))) return;
        } else if (version.matches("[0-9]+(?:\\.[0-9]+)*")) {
            try {
                String remote = get("https://github.com/" + UPDATE_REPO + "/releases/download/v" + version + "/" + jar.getName() + ".sig");
                if (signatureValid(jar, remote)) {
                    Files.write(sig.toPath(), remote.getBytes(StandardCharsets.US_ASCII));
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        throw new IllegalStateException(Lang.t("err.launch.client"));
    }

    // Klassenpfad für den Start, nachdem alle Jars gegen ihre Prüfsummen geprüft wurden.
    private String verifiedClasspath() throws Exception {
        List<String> cp = new ArrayList<>();
        List<Job> jobs = jobs(versionJson(false), cp);
        for (Job j : jobs) if (j.target.getName().endsWith(".jar") && !ok(j.target, j.sums)) throw new IllegalStateException(Lang.t("err.launch.files"));
        for (Job j : jobs) if (Platform.nativeArchive(j.target)) unzipNatives(j.target, dir("natives"));
        return String.join(File.pathSeparator, cp);
    }

    void installMods(String version, boolean optifine, File optifineJar) throws Exception {
        File mods = modsDir();
        String play = playVersion(version);
        File client = new File(mods, "Ascend-" + play + ".jar");
        if (!client.isFile()) {
            try (InputStream in = GameManager.class.getResourceAsStream("/payload/Ascend.jar")) {
                if (in == null) throw new IllegalStateException(Lang.t("err.payload"));
                Files.copy(in, client.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        verifyClient(client);
        // Ältere Clients nach mods-alt verschieben, neuere entfernen.
        File[] files = mods.listFiles();
        if (files != null) for (File f : files) {
            String v = versionOf(f);
            if (v == null || v.equals(play)) continue;
            if (compareVersions(v, play) < 0) moveClient(f, new File(dir("game/mods-alt"), f.getName()));
            else {
                f.delete();
                new File(f.getPath() + ".sig").delete();
            }
        }
        pruneOld();
        File optifineTarget = new File(mods, "OptiFine_1.8.9.jar");
        if (optifine && optifineJar != null && (!optifineTarget.isFile() || optifineTarget.length() != optifineJar.length()))
            Files.copy(optifineJar.toPath(), optifineTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else if (!optifine && optifineTarget.isFile()) optifineTarget.delete();
        fastSplash();
    }

    // Forge-Ladebildschirm abschalten; die Markierung ascendSplash sorgt dafür, dass das nur einmal geschieht.
    void fastSplash() {
        try {
            File f = new File(gameDir(), "config/splash.properties");
            String s = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
            if (s.contains("ascendSplash=")) return;
            f.getParentFile().mkdirs();
            String patched = s.isEmpty() ? "enabled=false\n" : s.replaceAll("(?m)^enabled=true\\s*$", "enabled=false");
            Files.write(f.toPath(), (patched + (patched.endsWith("\n") ? "" : "\n") + "ascendSplash=1\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    Process launch(Account account, int memoryMb, String extraArgs, String server, Consumer<Float> onProgress) throws Exception {
        List<String> jvmArgs = LaunchSecurity.arguments(extraArgs);
        File java = javaExe();
        if (java == null) throw new IllegalStateException(Lang.t("err.java"));
        String version = installedVersion();
        verifyClient(new File(modsDir(), "Ascend-" + version + ".jar"));
        String cp = verifiedClasspath();
        String assetIndex = new String(Files.readAllBytes(new File(root, "assetindex.txt").toPath()), StandardCharsets.UTF_8).trim();
        List<String> cmd = new ArrayList<>();
        cmd.add(java.getAbsolutePath());
        cmd.add("-Xmx" + memoryMb + "M");
        cmd.add("-Xms" + Math.min(512, memoryMb) + "M");
        cmd.add("-Djava.library.path=" + new File(root, "natives").getAbsolutePath());
        cmd.add("-XX:+UseG1GC");
        cmd.add("-XX:+UnlockExperimentalVMOptions");
        cmd.add("-XX:G1NewSizePercent=20");
        cmd.add("-XX:G1ReservePercent=20");
        cmd.add("-XX:MaxGCPauseMillis=30");
        cmd.add("-XX:G1HeapRegionSize=32M");
        cmd.add("-XX:+DisableExplicitGC");
        cmd.addAll(jvmArgs);
        cmd.add("-XX:+DisableAttachMechanism");
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add("net.minecraft.launchwrapper.Launch");
        cmd.add("--username");
        cmd.add(account.name);
        cmd.add("--version");
        cmd.add("1.8.9-forge (Ascend)");
        cmd.add("--gameDir");
        cmd.add(gameDir().getAbsolutePath());
        cmd.add("--assetsDir");
        cmd.add(new File(root, "assets").getAbsolutePath());
        cmd.add("--assetIndex");
        cmd.add(assetIndex);
        cmd.add("--uuid");
        cmd.add(account.uuid);
        cmd.add("--accessToken");
        cmd.add(account.token);
        cmd.add("--userProperties");
        cmd.add("{}");
        cmd.add("--userType");
        cmd.add(account.offline ? "legacy" : "msa");
        if (server != null) {
            String[] hp = hostPort(server);
            cmd.add("--server");
            cmd.add(hp[0]);
            cmd.add("--port");
            cmd.add(hp[1]);
        }
        cmd.add("--tweakClass");
        cmd.add("net.minecraftforge.fml.common.launcher.FMLTweaker");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(gameDir());
        LaunchSecurity.cleanEnvironment(pb.environment());
        if (DesktopAscy.supported()) pb.environment().put(DesktopAscy.ENVIRONMENT_KEY, DesktopAscy.eventFolder(root).toString());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        follow(p, new File(logsDir(), "launcher-game.log"), account.token, onProgress);
        return p;
    }

    // Spielausgabe ohne Zugangsdaten ins Log schreiben und daraus den Ladefortschritt ableiten (auch für ModernGame).
    static void follow(Process p, File log, String token, Consumer<Float> onProgress) {
        Thread t = new Thread(() -> {
            float f = 0f;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter w = new PrintWriter(Files.newBufferedWriter(log.toPath(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    w.println(maskSecrets(line, token));
                    float next = launchProgress(line, f);
                    if (next > f) {
                        f = next;
                        onProgress.accept(f);
                    }
                }
            } catch (Exception ignored) {
            }
        }, "game-log");
        t.setDaemon(true);
        t.start();
    }

    static float launchProgress(String line, float current) {
        float best = current;
        for (Object[] stage : LAUNCH_STAGES)
            if (line.contains((String) stage[0])) best = Math.max(best, (Float) stage[1]);
        return best;
    }

    // Zerlegt "host", "host:port" oder "[ipv6]:port"; ungültige Ports werden zu 25565.
    static String[] hostPort(String address) {
        String a = address.trim();
        String host = a, port = "25565";
        int colon = a.indexOf(':');
        if (a.startsWith("[") && a.indexOf(']') > 0) {
            int close = a.indexOf(']');
            host = a.substring(1, close);
            if (a.startsWith(":", close + 1)) port = a.substring(close + 2);
        } else if (colon > 0 && colon == a.lastIndexOf(':')) {
            host = a.substring(0, colon);
            port = a.substring(colon + 1);
        }
        if (!port.matches("[0-9]{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) port = "25565";
        return new String[]{host, port};
    }

    static String maskSecrets(String line, String token) {
        if (token != null && token.length() >= 8) line = line.replace(token, "***");
        return line.replaceAll("(?i)(Session ID is )[^\\s)]+", "$1***")
            .replaceAll("(?i)(--accessToken|accessToken|access_token|clientToken)([\"'=:,\\s]+)[A-Za-z0-9._\\-]{6,}", "$1$2***");
    }
}
