/*
 * Covers four start-up helpers using files placed under the test home and app root. LunarSync
 * replaces an outdated client JAR in the other client's mod folder and keeps the old one aside.
 * Backup zips client data, restores it, and on start makes at most one backup a week. CrashDoctor
 * explains each new crash report once and classifies reports by content, and BadlionWatch counts
 * bedwars rounds in plain and gzipped logs once. The helpers answer through app.overlay or a toast
 * callback, often later, so the tests wait with until before asserting.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** Lunar-Kopien, Backups, Absturzhilfe und der Badlion-Hinweis. */
class ToolsTest extends Fixture {

    @Test
    void lunarProfilesGetTheCurrentClientOnStartAndKeepTheOldOne() throws Exception {
        // Clearing bw.noLunar lets LunarSync act on this run.
        System.clearProperty("bw.noLunar");
        File mods = new File(home.toFile(), ".lunarclient/profiles/1.8/mods/forge-1.8.9");
        // A 0.9.0 JAR is older than app.version, so state reports OUTDATED.
        write(new File(mods, "Ascend-0.9.0.jar"), "alt");
        InstallerApp app = app();
        assertEquals(LunarSync.OUTDATED, LunarSync.state(app.version));
        LunarSync.onStart(app);
        until(() -> app.overlay != null);
        assertEquals(Lang.t("lunar.done", app.version), app.overlay.text);
        assertTrue(new File(mods, "Ascend-" + app.version + ".jar").isFile());
        // The old JAR is moved into ascend-alt beside the mods folder rather than deleted.
        assertTrue(new File(mods.getParentFile(), "ascend-alt/Ascend-0.9.0.jar").isFile());
        assertFalse(new File(mods, "Ascend-0.9.0.jar").exists(), "Lunar lädt nur den neuen Client");
        assertEquals(LunarSync.CURRENT, LunarSync.state(app.version));
        assertEquals(app.version, read(new File(root(), "launcher-version.txt")));
        // A JAR with a higher version than the launcher makes the state NEWER.
        write(new File(mods, "Ascend-99.0.jar"), "neuer");
        assertEquals(LunarSync.NEWER, LunarSync.state(app.version));
    }

    @Test
    void backupZipsTheClientDataAndRestoresIt() throws Exception {
        InstallerApp app = app();
        File data = new File(root(), "game/config/ascend");
        // index.json must be in the zip; momente.json and the sim-maps folder must be left out.
        write(new File(data, "runden/index.json"), "[1]");
        write(new File(data, "momente.json"), "{}");
        write(new File(data, "sim-maps/karte.dat"), "x");
        // Settings from bwclient under .minecraft land under minecraft/ in the zip.
        write(new File(home.toFile(), ".minecraft/config/bwclient/settings.json"), "{\"alt\":true}");
        List<String> toasts = new ArrayList<>();
        // backup reports through the toast callback when done, so the test waits for the first
        // toast.
        Backup.backup(app, toasts::add);
        until(() -> !toasts.isEmpty());
        File zip = Backup.latest();
        assertNotNull(zip);
        // With no Documents folder in the home, backups go straight to Ascend-Backups there.
        assertEquals(new File(home.toFile(), "Ascend-Backups"), zip.getParentFile(), "ohne Documents im Zuhause");
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("launcher/runden/index.json"));
            assertNotNull(z.getEntry("minecraft/settings.json"));
            assertNull(z.getEntry("launcher/momente.json"));
            assertNull(z.getEntry("launcher/sim-maps/karte.dat"));
        }
        assertTrue(app.cfg.lastBackup > 0);

        // Changes the file so the restore can be seen bringing back [1].
        write(new File(data, "runden/index.json"), "[2]");
        toasts.clear();
        Backup.restore(app, zip, toasts::add);
        until(() -> !toasts.isEmpty());
        // The toast names 2 restored files and the zip.
        assertEquals(Lang.t("backup.restored", 2, zip.getName()), toasts.get(0));
        assertEquals("[1]", read(new File(data, "runden/index.json")));

        // With lastBackup at 0 and no zip left, onStart is due for a new backup.
        app.cfg.lastBackup = 0;
        System.clearProperty("bw.noLunar");
        assertTrue(zip.delete());
        Backup.onStart(app);
        until(() -> Backup.latest() != null && !Backup.busy());
        // A backup time of now makes the next onStart do nothing even though no zip exists, so the
        // weekly limit follows the stored time.
        app.cfg.lastBackup = System.currentTimeMillis();
        assertTrue(Backup.latest().delete());
        Backup.onStart(app);
        assertFalse(Backup.busy(), "höchstens einmal pro Woche");
    }

    @Test
    void aNewCrashReportIsExplainedOnceAndBadlionRoundsAreCounted() throws Exception {
        InstallerApp app = app();
        // An OutOfMemoryError with "Java heap space" must be explained as the memory case.
        File report = write(new File(root(), "game/crash-reports/crash-2026-12-12_10.00.00-client.txt"),
                "---- Minecraft Crash Report ----\nDescription: Unexpected error\n\njava.lang.OutOfMemoryError: Java heap space\n");
        assertTrue(CrashDoctor.onStart(app));
        until(() -> app.overlay != null);
        assertTrue(app.overlay.title.endsWith("(Ascend)"));
        assertTrue(app.overlay.text.startsWith(Lang.t("crash.memory")));
        assertTrue(app.overlay.details.startsWith(report.getAbsolutePath()));
        // The report's modification time is stored in lastCrash, so the next onStart finds nothing
        // newer and returns false.
        assertEquals(report.lastModified(), app.cfg.lastCrash);
        assertFalse(CrashDoctor.onStart(app), "derselbe Bericht nur einmal");

        // Each row holds file name, content and expected text key: an hs_err file naming the C2
        // compiler thread maps to the JIT case, a stack frame in net.optifine to its own case, and
        // anything else to unknown, which quotes the Description line "Boom".
        String[][] cases = {{"hs_err_pid1.log", "# C2 CompilerThread0", "crash.jit"},
            {"crash-a.txt", "Description: x\n\tat net.optifine.Config.x(Config.java:1)", "crash.optifine"},
            {"crash-b.txt", "Description: Boom\n\tat net.minecraft.Foo.bar(Foo.java:1)", "crash.unknown"}};
        for (String[] c : cases) {
            String[] result = CrashDoctor.analyze(write(new File(home.toFile(), c[0]), c[1]), "Lunar");
            assertTrue(result[1].startsWith(Lang.t(c[2], "Boom")), c[2]);
        }

        File logs = BadlionWatch.dir();
        // The chat line that starts a round; latest.log holds it twice with an unrelated line
        // between and the gzipped log once, three starts in all, while the overlay is expected to
        // report two rounds.
        String start = "[12:00:00] [Client thread/INFO]: [CHAT] Protect your bed and destroy the enemy beds.\n";
        write(new File(logs, "latest.log"), start + "[12:20:00] sonst etwas\n" + start.replace("12:00:00", "12:30:00"));
        try (OutputStreamWriter w = new OutputStreamWriter(new GZIPOutputStream(
                new FileOutputStream(new File(logs, "2020-01-01-1.log.gz"))), StandardCharsets.UTF_8)) {
            w.write(start);
        }
        // Sets the gzipped log's modification time to one second after the epoch.
        assertTrue(new File(logs, "2020-01-01-1.log.gz").setLastModified(1_000L));
        app.overlay = null;
        assertTrue(BadlionWatch.onStart(app));
        until(() -> app.overlay != null);
        // Compares only the text before the first comma of the formatted message.
        assertTrue(app.overlay.text.startsWith(Lang.t("badlion.text", "2 Bedwars-Runden", "").split(",")[0]));
        assertFalse(BadlionWatch.onStart(app), "gezählte Runden kommen nicht wieder");
    }
}
