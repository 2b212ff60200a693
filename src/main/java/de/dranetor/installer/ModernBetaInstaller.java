/*
 * Checks a GitHub release feed for the newest signed prerelease of a Fabric mod, installs it with
 * the pinned Fabric API jar into a profile-specific game directory, and registers a custom profile
 * in any Minecraft launcher profile files found. check() compares the feed's best candidate with
 * the version read from the installed jar's fabric.mod.json. install() takes a file lock and runs
 * installLocked(), which downloads and verifies everything into temp files before replacing
 * anything. Launcher profile files are snapshotted first and compared byte for byte again before
 * each rewrite, so concurrent edits abort the install. Signatures are stored in a sibling
 * signatures directory, keyed by the mod jar's SHA-256, where verifyInstalled() looks them up.
 */
package de.dranetor.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Guarded acquisition and registration for Ascend beta channel 1.21.11.
 *
 * Installs into a branch-scoped game directory and registers a launcher profile,
 * checking the launcher files for concurrent changes before atomic replacements.
 */
final class ModernBetaInstaller {
    static final String MC = "1.21.11";
    static final String LOADER = "0.20.1";
    static final String API = "0.141.6+1.21.11";
    static final String PROFILE_ID = "ascend-beta-1.21.11";
    static final String PROFILE_NAME = "Ascend Beta 1.21.11";
    /**
     * Evaluates to "ascend-beta-1.21.11-fabric-0.20.1", used as the version folder name, the
     * version JSON file name and the profile's lastVersionId.
     */
    static final String VERSION_ID = PROFILE_ID + "-fabric-" + LOADER;
    static final String MOD = "Ascend-" + MC + "-beta.jar";
    static final String API_MOD = "fabric-api-" + API + ".jar";

    private static final String REPO = "sample-maker/ascend";
    static final String FEED = "https://api.github.com/repos/" + REPO + "/releases?per_page=15";
    static final String ASSETS = "https://github.com/" + REPO + "/releases/download/";
    static final String FABRIC_PROFILE = "https://meta.fabricmc.net/v2/versions/loader/" + MC + "/" + LOADER + "/profile/json";
    static final String FABRIC_API = "https://maven.fabricmc.net/net/fabricmc/fabric-api/fabric-api/" + API + "/" + API_MOD;
    static final String API_HASH = "bdff7fd7e220085cfad2ff9b1f40dde6534ae0b96cf378f97a374bc54cb9ed0f";
    /**
     * A 2 MiB cap for the release feed, the Fabric profile JSON and every local file read through
     * localBytes, such as launcher profiles and proof files.
     */
    private static final int JSON_LIMIT = 2 * 1024 * 1024;
    /**
     * Group 1 is the mod version. Each numeric part has at most 8 digits and no leading zero, and
     * the optional tag starts with beta, rc or alpha; for "Ascend-1.21.11-2.3.0-beta.1.jar" the
     * group is "2.3.0-beta.1".
     */
    private static final Pattern NAME = Pattern.compile("Ascend-1\\.21\\.11-((?:0|[1-9]\\d{0,7})(?:\\.(?:0|[1-9]\\d{0,7})){2}(?:-(?:beta|rc|alpha)(?:[.-][0-9A-Za-z]+)*)?)\\.jar");

    /**
     * Writes the body of url into out and must fail once more than maxBytes would be written; the
     * second constructor lets another implementation be supplied.
     */
    interface Download { void get(String url, OutputStream out, int maxBytes) throws IOException; }
    static final class Candidate {
        final String version; final String url;
        private Candidate(String version, String url) { this.version = version; this.url = url; }
    }

    /**
     * game is root/PROFILE_ID/game; its parent also holds install.lock and the signatures
     * directory.
     */
    private final Path game, minecraft; private final Download download; private final BiPredicate<File, String> signature; private final String apiHash;
    ModernBetaInstaller(Path root, Path minecraftDir) {
        this(root, minecraftDir, ModernBetaInstaller::fetch, GameManager::signatureValid, API_HASH);
    }
    ModernBetaInstaller(Path root, Path minecraftDir, Download download, BiPredicate<File, String> signature, String apiHash) {
        // Paths are made absolute and normalized so that game.toString() is the same string
        // written as gameDir and later compared in profileEdit.
        game = root.toAbsolutePath().normalize().resolve(PROFILE_ID).resolve("game"); minecraft = minecraftDir.toAbsolutePath().normalize();
        this.download = download; this.signature = signature; this.apiHash = apiHash;
    }

    /** Returns the newest signed beta that should be installed, or null when the installed beta is current. */
    Candidate check() throws IOException {
        // installed is null when the jar is absent or its manifest fails the checks in modVersion;
        // in that case any candidate found is offered.
        Path mod = game.resolve("mods").resolve(MOD); String installed = regular(mod) ? modVersion(mod) : null;
        // Passing null makes newest consider every prerelease, so that an equal version can be
        // handled below.
        Candidate found = newest(parse(text(FEED, JSON_LIMIT)), null);
        if (found == null || installed == null) return found;
        int order = compare(found.version, installed);
        if (order > 0) return found;
        if (order < 0) return null;
        // An equal version is offered again only when the installed jar has no valid stored
        // signature, so reinstalling repairs the proof.
        try { verifyInstalled(); } catch (Exception ignored) { return found; }
        return null;
    }

    /**
     * The proof is looked up by the jar's current SHA-256, so any change to the jar's bytes points
     * to a different .sig file; a proof larger than 1024 bytes is rejected before it is read.
     */
    void verifyInstalled() throws Exception {
        Path mod = game.resolve("mods").resolve(MOD);
        if (!regular(mod) || modVersion(mod) == null) throw new IOException(Lang.t("modern.betaMissing"));
        Path proof = proofFile(mod);
        if (!regular(proof)
                || Files.size(proof) > 1024
                || !signature.test(mod.toFile(), local(proof))) throw new IOException(Lang.t("modern.betaMissing"));
    }

    /** Installs the signed beta bundled in this JAR without touching Mojang launcher files. */
    void installBundled() throws Exception {
        // Each level is created through directory(), which rejects symbolic links and redirected
        // folders one step at a time.
        directory(game.getParent().getParent(), PROFILE_ID); directory(game.getParent(), "game");
        Path modsDir = directory(game, "mods"); Path mod = modsDir.resolve(MOD);
        // The temp file sits in the mods directory, so the final atomic move stays within one
        // directory.
        Path temp = Files.createTempFile(modsDir, "ascend-bundled-", ".part");
        try (InputStream source = ModernGame.class.getResourceAsStream("/payload/modern/Ascend.jar");
             InputStream proof = ModernGame.class.getResourceAsStream("/payload/modern/Ascend.jar.sig")) {
            if (source == null || proof == null) throw new IOException(Lang.t("modern.missing"));
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            // The signature is capped at 1024 bytes; version is null unless the manifest passes
            // the id, environment and dependency pins.
            String signatureText = limitedText(proof, 1024), version = modVersion(temp);
            if (version == null || !signature.test(temp.toFile(), signatureText)) throw new IOException(Lang.t("modern.missing"));
            if (regular(mod)) {
                String installed = modVersion(mod);
                // An installed jar that is the same or newer and has a verified proof is kept; the
                // finally block still removes the temp copy.
                if (installed != null && compare(installed, version) >= 0 && installedProofValid()) return;
            }
            // The temp file's hash equals the jar's hash after the move, so verifyInstalled finds
            // this proof; regular() here only throws when something other than a file occupies the
            // path. Writing the proof before the move leaves the old jar in place if the write
            // fails.
            Path binding = proofFile(temp); regular(binding);
            atomicWrite(binding, signatureText.getBytes(StandardCharsets.US_ASCII), null);
            replace(temp, mod);
        } finally { Files.deleteIfExists(temp); }
    }

    private Path proofFile(Path modFile) throws Exception {
        return directory(game.getParent(), "signatures").resolve(GameManager.hash(modFile.toFile(), "SHA-256") + ".sig");
    }

    /**
     * Only non-draft prereleases are considered. An asset URL must start with ASSETS and continue
     * as exactly "tag/name" with its own asset name. A jar counts only if its name matches NAME,
     * has at most 80 characters and has a "name.sig" asset in the same release whose URL is the
     * jar URL plus ".sig". Returns the highest version strictly above installed, or null.
     */
    static Candidate newest(Object releases, String installed) throws IOException {
        List<Object> list = Json.arr(releases); if (list == null) throw new IOException("Ungültige Release-Liste");
        Candidate best = null;
        for (Object item : list) {
            Map<String, Object> release = Json.obj(item);
            if (release == null || Boolean.TRUE.equals(release.get("draft")) || !Boolean.TRUE.equals(release.get("prerelease"))) continue;
            List<Object> assets = Json.arr(release.get("assets")); if (assets == null) continue;
            Map<String, String> urls = new LinkedHashMap<>();
            for (Object value : assets) { Map<String, Object> asset = Json.obj(value); if (asset != null) {
                String asName = string(asset, "name"), asUrl = string(asset, "browser_download_url");
                if (asUrl.startsWith(ASSETS)) {
                    String relative = asUrl.substring(ASSETS.length());
                    // The character class allows dots, so the prefix checks keep "./" and "../"
                    // out of the relative part; a relative part such as "v1/x.jar" passes only for
                    // the asset named "x.jar".
                    if (relative.matches("[A-Za-z0-9._-]+/[A-Za-z0-9._-]+") && !relative.startsWith("./") && !relative.startsWith("../") && relative.endsWith("/" + asName)) urls.put(asName, asUrl);
                }
            } }
            for (Map.Entry<String, String> entry : urls.entrySet()) {
                if (entry.getKey().length() > 80) continue; Matcher name = NAME.matcher(entry.getKey()); String url = entry.getValue();
                if (name.matches() && (url + ".sig").equals(urls.get(entry.getKey() + ".sig"))) {
                    // Ties keep the candidate found first, because a version equal to best is
                    // skipped.
                    String version = name.group(1); if (installed != null && compare(version, installed) <= 0) continue; if (best != null && compare(version, best.version) <= 0) continue; best = new Candidate(version, url);
                }
            }
        }
        return best;
    }

    /**
     * The part before the first '-' is compared by GameManager.compareVersions. A tagged version
     * ranks below the untagged one. Tags are split on '.': numeric segments compare as BigInteger
     * with no overflow, a numeric segment ranks below an alphanumeric one, and when one tag is a
     * prefix of the other the longer tag wins. Examples: "1.0.0-rc" vs "1.0.0" gives -1, and
     * "1.0.0-beta.2" vs "1.0.0-beta.10" gives -1.
     */
    static int compare(String left, String right) {
        String[] a = left.split("-", 2), b = right.split("-", 2);
        int core = GameManager.compareVersions(a[0], b[0]);
        if (core != 0) return core;
        // The arguments are swapped on purpose: a length of 2 (tagged) against 1 gives
        // Integer.compare(1, 2) = -1.
        if (a.length != b.length) return Integer.compare(b.length, a.length);
        if (a.length == 1) return 0;
        String[] as = a[1].split("\\."), bs = b[1].split("\\.");
        for (int i = 0; i < Math.min(as.length, bs.length); i++) {
            boolean an = as[i].matches("\\d+"), bn = bs[i].matches("\\d+");
            int c = an && bn ? new BigInteger(as[i]).compareTo(new BigInteger(bs[i])) : an != bn ? (an ? -1 : 1) : as[i].compareTo(bs[i]);
            if (c != 0) return c;
        }
        return Integer.compare(as.length, bs.length);
    }

    /**
     * The profile files are listed before locking. tryLock returns null while another process
     * holds install.lock, so a second install fails at once instead of waiting; try-with-resources
     * releases the lock.
     */
    void install(Candidate candidate) throws Exception {
        List<Path> profiles = launcherProfiles();
        directory(game.getParent().getParent(), PROFILE_ID);
        directory(game.getParent(), "game"); Path mods = directory(game, "mods");
        try (FileChannel lockChannel = FileChannel.open(game.getParent().resolve("install.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
             FileLock lock = lockChannel.tryLock()) {
            if (lock == null) throw new IOException("Eine Beta-Installation läuft bereits");
            installLocked(candidate, profiles, mods);
        }
    }

    private void installLocked(Candidate candidate, List<Path> profiles, Path mods) throws Exception {
        // These regular() calls only reject entries that are not files; their results are not
        // used.
        Path modTarget = mods.resolve(MOD), apiTarget = mods.resolve(API_MOD); regular(modTarget); regular(apiTarget);
        String installed = Files.exists(modTarget) ? modVersion(modTarget) : null;
        if (installed != null) {
            int order = compare(candidate.version, installed);
            // Downgrades are refused, and so is the same version with a valid proof; the same
            // version with a broken proof goes ahead as a repair, matching check().
            if (order < 0 || (order == 0 && installedProofValid())) throw new IOException("Diese oder eine neuere Beta ist bereits installiert");
        }
        List<ProfileEdit> edits = new ArrayList<>();
        // Each edit snapshots the file's current bytes; null means the profile is already
        // registered with this gameDir and version.
        for (Path profile : profiles) { ProfileEdit edit = profileEdit(profile); if (edit != null) edits.add(edit); }

        Path downloadedMod = Files.createTempFile(mods, "ascend-beta-", ".part"), downloadedApi = null;
        try {
            copy(candidate.url, downloadedMod, 64 * 1024 * 1024);
            String signatureText = text(candidate.url + ".sig", 1024);
            // The version inside the downloaded jar must equal the one taken from the asset name,
            // which ties the feed entry to the jar's manifest.
            if (!signature.test(downloadedMod.toFile(), signatureText) || !candidate.version.equals(modVersion(downloadedMod))) throw new IOException("Beta-Signatur oder Minecraft-/Fabric-Kompatibilität ungültig");
            // The Fabric API jar is downloaded only when it is missing or its hash differs from
            // the pinned one.
            if (!Files.exists(apiTarget) || !apiHash.equals(GameManager.hash(apiTarget.toFile(), "SHA-256"))) {
                downloadedApi = Files.createTempFile(mods, "fabric-api-", ".part"); copy(FABRIC_API, downloadedApi, 16 * 1024 * 1024);
                if (!apiHash.equals(GameManager.hash(downloadedApi.toFile(), "SHA-256"))) throw new IOException("Fabric API hat eine abweichende Prüfsumme");
            }

            if (!profiles.isEmpty()) {
                // The version JSON is written only when a launcher profile file exists, and only
                // when its parsed content differs from what is on disk.
                byte[] version = fabricVersion(); Path versionDir = directory(directory(minecraft, "versions"), VERSION_ID);
                Path versionFile = versionDir.resolve(VERSION_ID + ".json");
                if (!regular(versionFile) || !parse(local(versionFile)).equals(parse(new String(version, StandardCharsets.UTF_8)))) atomicWrite(versionFile, version, null);
            }

            // All snapshots are checked before the first replacement. Then the API jar, the
            // profiles (each checked again inside atomicWrite) and the proof follow, and the mod
            // comes last, so the installed version advances only after every earlier step
            // succeeds.
            for (ProfileEdit edit : edits) edit.verify();
            if (downloadedApi != null) replace(downloadedApi, apiTarget);
            for (ProfileEdit edit : edits) atomicWrite(edit.path, edit.revised, edit.original);
            Path binding = proofFile(downloadedMod); regular(binding);
            atomicWrite(binding, signatureText.getBytes(StandardCharsets.US_ASCII), null);
            replace(downloadedMod, modTarget);
        } finally { Files.deleteIfExists(downloadedMod); if (downloadedApi != null) Files.deleteIfExists(downloadedApi); }
    }

    private boolean installedProofValid() { try { verifyInstalled(); return true; } catch (Exception ignored) { return false; } }

    private List<Path> launcherProfiles() throws IOException {
        List<Path> found = new ArrayList<>();
        if (!Files.exists(minecraft, LinkOption.NOFOLLOW_LINKS)) return found;
        // A missing folder yields no profiles and the install continues; a folder that is a
        // symbolic link or not a directory aborts it.
        if (!Files.isDirectory(minecraft, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(minecraft)) throw new IOException("Minecraft-Ordner umgeleitet");
        for (String name : Arrays.asList("launcher_profiles.json", "launcher_profiles_microsoft_store.json")) {
            Path path = minecraft.resolve(name); if (regular(path)) found.add(path);
        }
        return found;
    }

    private ProfileEdit profileEdit(Path path) throws IOException {
        byte[] original = localBytes(path); Object parsed = parse(new String(original, StandardCharsets.UTF_8));
        Map<String, Object> root = Json.obj(parsed); Map<String, Object> profiles = root == null ? null : Json.obj(root.get("profiles"));
        if (profiles == null) throw new IOException("Minecraft-Profile konnten nicht gelesen werden");
        if (profiles.containsKey(PROFILE_ID)) {
            Map<String, Object> profile = Json.obj(profiles.get(PROFILE_ID));
            // An existing entry is accepted only if it points at this game directory and version;
            // any other entry under this id aborts instead of being overwritten.
            if (profile != null && game.toString().equals(profile.get("gameDir")) && VERSION_ID.equals(profile.get("lastVersionId"))) return null;
            throw new IOException("Die Profilkennung ist bereits anderweitig belegt");
        }
        String now = Instant.now().toString();
        Map<String, Object> profile = new LinkedHashMap<>(); profile.put("name", PROFILE_NAME); profile.put("type", "custom");
        profile.put("created", now); profile.put("lastUsed", now); profile.put("icon", "Furnace");
        profile.put("lastVersionId", VERSION_ID); profile.put("gameDir", game.toString()); profiles.put(PROFILE_ID, profile);
        return new ProfileEdit(path, original, Json.write(root).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Checks the Fabric meta profile's id, inheritsFrom and mainClass, requires every library to
     * come from the Fabric maven with a three-part coordinate, and requires the pinned loader and
     * intermediary. It then renames id to VERSION_ID to match the folder and file name.
     */
    byte[] fabricVersion() throws IOException {
        Object value = parse(text(FABRIC_PROFILE, JSON_LIMIT)); Map<String, Object> profile = Json.obj(value);
        if (profile == null || !("fabric-loader-" + LOADER + "-" + MC).equals(profile.get("id")) || !MC.equals(profile.get("inheritsFrom"))
                || !"net.fabricmc.loader.impl.launch.knot.KnotClient".equals(profile.get("mainClass"))) throw new IOException("Fabric-Profil passt nicht zu Minecraft " + MC);
        List<Object> libraries = Json.arr(profile.get("libraries")); Set<String> names = new HashSet<>();
        if (libraries == null) throw new IOException("Fabric-Bibliotheken fehlen");
        for (Object item : libraries) {
            Map<String, Object> lib = Json.obj(item);
            if (lib == null || !"https://maven.fabricmc.net/".equals(lib.get("url")) || !string(lib, "name").matches("[A-Za-z0-9._+-]+:[A-Za-z0-9._+-]+:[A-Za-z0-9._+-]+")) throw new IOException("Unerwartete Fabric-Bibliothek");
            names.add(string(lib, "name"));
        }
        if (!names.contains("net.fabricmc:fabric-loader:" + LOADER) || !names.contains("net.fabricmc:intermediary:" + MC)) throw new IOException("Fabric-Bibliotheken fehlen");
        profile.put("id", VERSION_ID); return Json.write(profile).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns null for a file that is not a zip, a missing manifest, a wrong id or environment, or
     * a version or dependency that fails the pins; the manifest is capped at 32768 bytes.
     */
    private static String modVersion(Path path) throws IOException {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json"); if (entry == null) return null;
            String text; try (InputStream in = zip.getInputStream(entry)) { text = limitedText(in, 32768); }
            Map<String, Object> mod = Json.obj(parse(text));
            if (mod == null || !"bwclient".equals(mod.get("id")) || !"client".equals(mod.get("environment"))) return null;
            String version = string(mod, "version"); Map<String, Object> depends = Json.obj(mod.get("depends"));
            return version.matches("[0-9]{1,8}(?:\\.[0-9]{1,8}){2}(?:-[0-9A-Za-z.-]{1,40})?") && depends != null
                    && MC.equals(depends.get("minecraft")) && matchesPin(depends, "fabricloader", LOADER)
                    && matchesPin(depends, "fabric-api", API)
                    && matchesPin(depends, "java", "21") ? version : null;
        } catch (ZipException invalid) { return null; }
    }
    private static boolean matchesPin(Map<String, Object> depends, String key, String version) {
        // A missing key passes, and so does an exact value or ">=" with the pinned version: for
        // fabricloader, ">=0.20.1" passes and ">=0.19.0" fails.
        return !depends.containsKey(key) || version.equals(depends.get(key)) || (">=" + version).equals(depends.get(key));
    }

    /**
     * A missing or non-string value becomes "", so callers can use String methods without null
     * checks; an empty URL fails the ASSETS prefix test in newest.
     */
    private static String string(Map<String, Object> object, String key) { Object value = object.get(key); return value instanceof String ? (String) value : ""; }
    private static Object parse(String text) throws IOException { try { return Json.parse(text); } catch (RuntimeException invalid) { throw new IOException("Ungültige JSON-Datei"); } }
    private String text(String url, int limit) throws IOException { java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); download.get(url, out, limit); return out.toString(StandardCharsets.UTF_8.name()); }
    private void copy(String url, Path path, int limit) throws IOException { try (OutputStream out = Files.newOutputStream(path)) { download.get(url, out, limit); } }
    private static String limitedText(InputStream in, int limit) throws IOException { java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); transfer(in, out, limit); return out.toString(StandardCharsets.UTF_8.name()); }
    /**
     * limit counts down per chunk and the throw comes before that chunk is written, so with 1024
     * left a 1500-byte read gives -476 and fails. The 45-second deadline is checked only between
     * reads.
     */
    private static void transfer(InputStream in, OutputStream out, int limit) throws IOException { long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45); byte[] buffer = new byte[65536]; int read; while ((read = in.read(buffer)) >= 0) { if ((limit -= read) < 0 || System.nanoTime() > deadline) throw new IOException("Datei zu groß oder Zeitlimit erreicht"); out.write(buffer, 0, read); } }
    /**
     * Makes at most three requests. Redirects are followed by hand, only for release-asset URLs,
     * and only to https on release-assets.githubusercontent.com with the default port and no user
     * info. A length of -1 (unknown) passes the check and transfer still enforces the limit; a 200
     * whose declared length is too large throws "Download HTTP 200".
     */
    private static void fetch(String initialUrl, OutputStream out, int limit) throws IOException {
        URI current = URI.create(initialUrl); boolean releaseAsset = initialUrl.startsWith(ASSETS);
        for (int redirect = 0; redirect < 3; redirect++) {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) current.toURL().openConnection();
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(8000); connection.setRequestProperty("User-Agent", "Ascend-Launcher");
            try {
                int status = connection.getResponseCode();
                if (status == 200 && connection.getContentLengthLong() <= limit) { try (InputStream in = connection.getInputStream()) { transfer(in, out, limit); } return; }
                String location = connection.getHeaderField("Location");
                if (!releaseAsset || status < 300 || status >= 400 || location == null) throw new IOException("Download HTTP " + status);
                current = current.resolve(location);
                if (!"https".equals(current.getScheme()) || current.getUserInfo() != null || current.getPort() != -1 || !"release-assets.githubusercontent.com".equals(current.getHost())) throw new IOException("Download-Weiterleitung abgelehnt");
            } finally { connection.disconnect(); }
        }
        throw new IOException("Zu viele Download-Weiterleitungen");
    }

    /**
     * Creates the directory if it is absent, then rejects a non-directory, a symbolic link, or a
     * real path whose parent is not the real path of parent.
     */
    static Path directory(Path parent, String name) throws IOException { Path path = parent.resolve(name); if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(path); if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path) || !path.toRealPath().getParent().equals(parent.toRealPath())) throw new IOException("Ordner umgeleitet: " + name); return path; }
    private static boolean regular(Path path) throws IOException { if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return false; if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unerwarteter Dateityp"); return true; }
    private static byte[] localBytes(Path path) throws IOException { java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); try (InputStream in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) { transfer(in, out, JSON_LIMIT); } return out.toByteArray(); }
    private static String local(Path path) throws IOException { return new String(localBytes(path), StandardCharsets.UTF_8); }
    /**
     * The temp file is created next to the target so the move can be atomic. When original is
     * given, the target is read again just before the move and the write aborts if the launcher
     * changed it; the temp file is always deleted.
     */
    private static void atomicWrite(Path target, byte[] bytes, byte[] original) throws IOException { Path temp = Files.createTempFile(target.getParent(), "ascend-profile-", ".part"); try { Files.write(temp, bytes); if (original != null && !Arrays.equals(original, localBytes(target))) throw new IOException("Minecraft Launcher hat die Profile geändert. Bitte schließen und erneut versuchen."); replace(temp, target); } finally { Files.deleteIfExists(temp); } }
    private static void replace(Path source, Path target) throws IOException { Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
    /**
     * Holds one launcher profile file's bytes as first read and the rewritten bytes with the new
     * profile; verify() fails if the file no longer matches the snapshot.
     */
    private static final class ProfileEdit {
        final Path path; final byte[] original, revised;
        ProfileEdit(Path path, byte[] original, byte[] revised) { this.path = path; this.original = original; this.revised = revised; }
        void verify() throws IOException { if (!Arrays.equals(original, localBytes(path))) throw new IOException("Minecraft-Profile wurden inzwischen geändert"); }
    }
}
