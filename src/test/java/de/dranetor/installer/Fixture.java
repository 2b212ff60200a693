/*
 * Base class for the installer tests: each test gets its own temporary user.home with the app root
 * .ascend under it, and afterwards the class waits for the app's named worker threads before
 * restoring the old home. Static helpers paint the app into an image, open sidebar pages, look up
 * hit ids, wait on conditions and read or write UTF-8 files.
 */
package de.dranetor.installer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Test-Hilfe: ein leeres Zuhause je Test (user.home), die App darauf, Zeichnen und Warten. */
abstract class Fixture {
    @TempDir
    Path home;
    private String oldHome;

    @BeforeEach
    void newHome() {
        Web.reset();
        oldHome = System.getProperty("user.home");
        // The app finds its files through user.home, so it is swapped per test; Theme.set resets
        // the static theme colours that an earlier test may have changed.
        System.setProperty("user.home", home.toString());
        System.setProperty("bw.noLunar", "1");
        Theme.set(0, false);
    }

    /** Wartet auf die Arbeits-Threads der App, damit keiner mehr ins gelöschte Zuhause schreibt. */
    @AfterEach
    void oldHome() throws InterruptedException {
        // Waits up to 10 s for each thread whose name is in WORKERS; a thread still running after
        // that is left behind.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (WORKERS.contains(t.getName())) t.join(10_000);
        System.setProperty("user.home", oldHome);
    }

    private static final java.util.Set<String> WORKERS = java.util.Set.of("account", "cache", "skins", "login", "game",
            "repair", "update", "lunar-sync", "backup", "restore", "gallery", "startup");

    File root() {
        return new File(home.toFile(), ".ascend");
    }

    InstallerApp app() {
        return new InstallerApp(root());
    }

    static BufferedImage paint(InstallerApp app) {
        BufferedImage img = new BufferedImage(InstallerApp.W, InstallerApp.H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        app.paint(g);
        g.dispose();
        return img;
    }

    /** Öffnet eine Seite über ihren Eintrag in der Seitenleiste und zeichnet sie. */
    static void open(InstallerApp app, int page) {
        // Paints before the click and again after it, so hit sees the hit areas of the newly
        // opened page.
        paint(app);
        app.click("nav:" + page);
        paint(app);
    }

    static boolean hit(InstallerApp app, String id) {
        return app.ui.hits.stream().anyMatch(h -> h.id.equals(id));
    }

    static void until(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 20 s, then runs an empty task through the Swing event queue
        // so that work queued there before the condition turned true has finished.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Zeitlimit");
            Thread.sleep(20);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    static File write(File f, String text) throws IOException {
        // Creates missing parent folders first, so tests can write into folders that do not exist
        // yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
