/*
 * Controls an optional Windows desktop companion whose executable is bundled as a classpath
 * resource. An empty "enabled" file in the desktop-ascy folder under the base directory acts as
 * the switch. toggle creates or deletes that file, and enabled() reads it through a half-second
 * cache. startIfEnabled extracts the executable under a content-hash name and launches it on a
 * daemon thread. An "english" marker file in the same folder tells the launched process which
 * language to use.
 */
package de.dranetor.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

/** Startet den Desktop-Ascy nur auf ausdruecklichen Installer-Wunsch. */
final class DesktopAscy {
    private static final String RESOURCE = "/desktop/AscyDesktop.exe";
    static final String ENVIRONMENT_KEY = "ASCEND_DESKTOP_ASCY";
    private final Path folder;
    private final Path enabled;
    /**
     * Cache for enabled(). A refreshedAt of 0 means the file was never checked.
     */
    private volatile boolean cachedEnabled;
    private volatile long refreshedAt;

    DesktopAscy(File base) {
        folder = eventFolder(base);
        enabled = folder.resolve("enabled");
    }

    static boolean supported() {
        return Platform.windows() && DesktopAscy.class.getResource(RESOURCE) != null;
    }

    static String text(String german, String english) {
        return english() ? english : german;
    }

    private static boolean english() {
        // Any default language other than German counts as English, e.g. "fr".
        return !"de".equals(Locale.getDefault().getLanguage());
    }

    static Path eventFolder(File base) {
        return new File(base, "desktop-ascy").toPath().toAbsolutePath();
    }

    boolean enabled() {
        long now = System.nanoTime();
        // Rechecks the file every 0.5 s (500,000,000 ns). The zero test forces the first read even
        // when nanoTime is negative. Between checks, outside changes to the file go unseen.
        if (now - refreshedAt >= 500_000_000L || refreshedAt == 0L) {
            cachedEnabled = Files.isRegularFile(enabled);
            refreshedAt = now;
        }
        return cachedEnabled;
    }

    void toggle() throws IOException {
        if (!supported()) {
            return;
        }
        // A true result means the switch was on, so this turns it off and updates the cache at
        // once. It only removes the marker file.
        if (Files.deleteIfExists(enabled)) {
            cachedEnabled = false;
            refreshedAt = System.nanoTime();
            return;
        }
        Files.createDirectories(folder);
        // The file stays empty; only its existence matters.
        Files.write(enabled, new byte[0]);
        cachedEnabled = true;
        refreshedAt = System.nanoTime();
        startIfEnabled();
    }

    void startIfEnabled() {
        if (!supported() || !Files.isRegularFile(enabled)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try (InputStream stream = DesktopAscy.class.getResourceAsStream(RESOURCE)) {
                byte[] bytes = InstallerApp.readAll(stream);
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                // Appends the first 8 digest bytes as 16 lowercase hex digits. A different bundled
                // binary gets a new name, while an identical one reuses the existing file.
                StringBuilder name = new StringBuilder("AscyDesktop-");
                for (int i = 0; i < 8; i++) {
                    name.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
                }
                Path executable = folder.resolve(name + ".exe");
                if (!Files.isRegularFile(executable)) {
                    // The file is written under a temporary name in the same folder and then
                    // moved, so the final name never points at a partly written file. A plain move
                    // is used when an atomic one is unsupported.
                    Path temporary = Files.createTempFile(folder, "ascy-", ".tmp");
                    try {
                        Files.write(temporary, bytes);
                        try {
                            Files.move(temporary, executable,
                                    StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException ignored) {
                            Files.move(temporary, executable, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } finally {
                        // After a successful move the temporary file is gone, so this deletes it
                        // only when writing or moving failed.
                        Files.deleteIfExists(temporary);
                    }
                }
                Path languageMarker = folder.resolve("english");
                if (english()) {
                    Files.write(languageMarker, new byte[0]);
                } else {
                    Files.deleteIfExists(languageMarker);
                }
                // Checked again because the switch may have been turned off during extraction.
                if (Files.isRegularFile(enabled)) {
                    new ProcessBuilder(executable.toString(), folder.toString())
                            .directory(folder.toFile()).start();
                }
            } catch (Exception ex) {
                // Failures are only logged to stderr; the caller is never told.
                System.err.println("Ascy Desktop: " + ex);
            }
        }, "Ascy-Desktop");
        thread.setDaemon(true);
        thread.start();
    }
}
