/*
 * Keeps three pinned Fabric extension jars in a mods directory in line with the user's choices, by
 * enabling, disabling, restoring from a backup or downloading each one, and it refuses to touch
 * any file whose size or SHA-512 differs from the pinned values. prepare handles the addons in a
 * fixed order. It calls unmanaged to find user-installed jars that declare the same mod id, and it
 * calls valid before every move and after every download. The status overload wraps download in a
 * Download that reports progress before each fetch. Managed jars carry the "ascend-addon-" prefix,
 * and disabled ones also carry a ".disabled" suffix.
 */
package de.dranetor.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Verifies or manages only the exact Ascend extension artifacts. */
final class ModernExtensions {

    /**
     * Only writes the addon's bytes to the given temporary path; prepare verifies the result
     * afterwards with valid before moving it into place.
     */
    interface Download { void get(Addon addon, Path target) throws Exception; }

    /**
     * id is the Fabric mod id compared with other jars' metadata. file is the managed name inside
     * mods. valid accepts a copy only when both bytes and sha512 match.
     */
    static final class Addon {
        final String id;
        final String file;
        final String url;
        final String sha512;
        final long bytes;

        Addon(String id, String name, String url, String sha512, long bytes) {
            this.id = id;
            // unmanaged skips exactly these prefixed names, so a managed jar is never counted as
            // the user's own copy.
            this.file = "ascend-addon-" + name;
            this.url = url;                            // exact Modrinth CDN URL
            this.sha512 = sha512;
            this.bytes = bytes;
        }
    }

    /**
     * sha512 is lowercase hex, because valid compares it with equals against lowercase output; the
     * hash, size and URL must change together or every copy is rejected.
     */
    static final Addon CONTROL = new Addon(
            "controlify",
            "controlify-3.0.1+lts+1.21.11-fabric.jar",
            "https://cdn.modrinth.com/data/DOUdJVEm/versions/qZW7FPjm/"
                    + "controlify-3.0.1%2Blts%2B1.21.11-fabric.jar",
            "1a7bbcba7b721b28ed5e46fa5e94bf795251c9476939f34049a83d64a16ce56c"
                    + "db2a6841c768f4393fa1b1ba67215c67fe7fdd14a29d1770f03d4c812b10fcde",
            8001393L);

    static final Addon YACL = new Addon(
            "yet_another_config_lib_v3",
            "yacl-3.8.2+1.21.11-fabric.jar",
            "https://cdn.modrinth.com/data/1eAoo2KR/versions/pHWDw3Vc/"
                    + "yet_another_config_lib_v3-3.8.2%2B1.21.11-fabric.jar",
            "392db7d471030cca27483ecf58c626a14cd73d71a18afe6d4173c6b030948b"
                    + "8a925b36e708d4cc2c897dfa3f20a7f23b999fc18aa6d36c156da29037601153ac",
            1126948L);

    static final Addon VOICE = new Addon(
            "voicechat",
            "voicechat-fabric-1.21.11-2.6.22.jar",
            "https://cdn.modrinth.com/data/9eGKb6K1/versions/CN53keBo/"
                    + "voicechat-fabric-1.21.11-2.6.22.jar",
            "dab29df8577b220e1c2ad97b784c5acb837501c8ba42d83205c085f44b4a6df7"
                    + "5bce2477b8c2c7905285d248fd2d195b3dc77f169cb11a226dc2965e23f5859a",
            5591115L);

    static void prepare(Path mods, boolean control, boolean voice, BiConsumer<String, Float> status)
            throws Exception {
        // This runs only when no active file, backup or user copy exists, so the 0.025 progress
        // report appears once per real download.
        prepare(mods, control, voice, (Download) (addon, target) -> {
            status.accept(addon.id + " · " + ModernBetaInstaller.MC, 0.025F);
            download(addon, target);
        });
    }

    static void prepare(Path mods, boolean control, boolean voice, Download download)
            throws Exception {
        // This is computed once, before any moves. A user-installed controlify jar keeps YACL
        // selected even when control is false.
        boolean manualController = unmanaged(mods, "controlify");
        for (Addon addon : new Addon[] { YACL, CONTROL, VOICE }) {
            boolean selected = addon == VOICE ? voice
                    : addon == YACL ? control || manualController : control;
            Path active = mods.resolve(addon.file);
            Path disabled = mods.resolve(addon.file + ".disabled");
            // Links are rejected before any check or move, so neither the verification nor the
            // ATOMIC_MOVE calls ever act through a link.
            if (Files.isSymbolicLink(active) || Files.isSymbolicLink(disabled))
                throw new IOException("Extension path redirected: " + addon.id);
            // A tampered active jar aborts the whole run instead of being disabled or overwritten,
            // and addons handled earlier in the loop keep the state they were moved into.
            if (Files.exists(active) && !valid(active, addon))
                throw new IOException("Changed extension preserved: " + addon.file);

            if (!selected) {
                if (Files.exists(active)) {
                    // An existing backup is never overwritten. ATOMIC_MOVE also fails outright
                    // where the filesystem cannot rename atomically.
                    if (Files.exists(disabled))
                        throw new IOException("Extension backup already exists: " + addon.id);
                    Files.move(active, disabled, StandardCopyOption.ATOMIC_MOVE);
                }
                continue;
            }
            if (Files.exists(active)) {
                // A managed copy and a user copy that declare the same id would both load, so this
                // combination is an error rather than a silent choice.
                if (unmanaged(mods, addon.id))
                    throw new IOException("Both managed and user extension present: " + addon.id);
                continue;
            }
            // The user's own jar satisfies the selection, so nothing is restored or downloaded.
            if (unmanaged(mods, addon.id))
                continue;
            if (Files.exists(disabled)) {
                // The backup is checked again before it is re-enabled, because it may have changed
                // while it was disabled.
                if (!valid(disabled, addon))
                    throw new IOException("Changed extension backup preserved");
                Files.move(disabled, active, StandardCopyOption.ATOMIC_MOVE);
                continue;
            }
            // The temporary file is created inside mods so the final atomic move stays on one
            // filesystem. Its ".part" suffix keeps it out of the "*.jar" scan in unmanaged.
            Path target = Files.createTempFile(mods, "ascend-addon-", ".part");
            try {
                download.get(addon, target);
                if (!valid(target, addon))
                    throw new IOException("Extension verification failed: " + addon.id);
                Files.move(target, active, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary path no longer exists, so this only
                // removes partial or rejected downloads.
                Files.deleteIfExists(target);
            }
        }
    }

    /**
     * Returns true if any jar other than a link or a managed name holds a fabric.mod.json whose
     * top-level "id" equals id. Jars that are not zips are skipped, and other errors propagate to
     * prepare.
     */
    private static boolean unmanaged(Path mods, String id) throws Exception {
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : jars) {
                String name = jar.getFileName().toString();
                if (Files.isSymbolicLink(jar) || name.equals(CONTROL.file)
                        || name.equals(YACL.file) || name.equals(VOICE.file))
                    continue;
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry entry = zip.getEntry("fabric.mod.json");
                    if (entry == null || entry.getSize() > 1 << 20)
                        continue;
                    try (InputStream in = zip.getInputStream(entry)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // The limit is 1 << 20 = 1048576 bytes. getSize returns -1 when the
                            // size is unknown, which passes the earlier check, so this loop is
                            // what enforces the limit.
                            if (out.size() + read > 1 << 20)
                                throw new IOException("Mod metadata too large");
                            out.write(buffer, 0, read);
                        }
                        if (id.equals(Json.obj(Json.parse(new String(out.toByteArray(),
                                StandardCharsets.UTF_8))).get("id")))
                            return true;
                    }
                } catch (ZipException ignored) {
                    // Not a readable jar; skip it.
                }
            }
        }
        return false;
    }

    static boolean valid(Path jar, Addon addon) throws Exception {
        // The cheap checks come first: a CONTROL file that is not exactly 8001393 bytes is
        // rejected without being hashed.
        if (!Files.isRegularFile(jar) || Files.isSymbolicLink(jar)
                || Files.size(jar) != addon.bytes)
            return false;
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        try (InputStream in = Files.newInputStream(jar)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1)
                sha512.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : sha512.digest())
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!addon.sha512.equals(hex.toString()))
            return false;
        // Even a matching hash also requires a fabric.mod.json entry.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.getEntry("fabric.mod.json") != null;
        }
    }

    private static void download(Addon addon, Path target) throws Exception {
        URI uri = new URI(addon.url);
        // Only HTTPS to the Modrinth CDN host is accepted, so any other pinned URL fails before a
        // connection is opened.
        if (!"https".equals(uri.getScheme()) || !"cdn.modrinth.com".equals(uri.getHost()))
            throw new IOException("Untrusted extension URL");
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so a 3xx response becomes the non-200 error below instead of
        // a fetch from another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "Ascend/modern-extensions");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Extension HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream();
                    OutputStream out = Files.newOutputStream(target)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // The download stops as soon as it passes the pinned size, so an oversized
                    // response is never fully written. A short response is caught after the loop.
                    if (total > addon.bytes)
                        throw new IOException("Extension size exceeded");
                    out.write(buffer, 0, read);
                }
                if (total != addon.bytes)
                    throw new IOException("Incomplete extension");
            }
        } finally {
            connection.disconnect();
        }
    }
}
