/*
 * Exercises the game side of the installer against files under root(). It covers how verify rates
 * the game files and how the play button reacts to that rating, and the launch run up to a start
 * that fails. It also covers the GameSession states and the progress read from log lines, the
 * rollback after repeated crashes, and checksummed downloads that resume and fall back to other
 * sources. Last come the cleaning of JVM options, environment, server addresses and log secrets.
 * Web.on sets the reply for an address, and Web.last returns the last request made to it, or null
 * if there was none.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** Spieldateien, Start von 1.8.9, Sitzung und Startargumente. */
class GameTest extends Fixture {
    /**
     * A recorded request to this address shows that the game files were checked against the
     * version list.
     */
    private static final String MANIFEST = "piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    @Test
    void damagedFilesMakeThePlayButtonRepairWhichEndsAtTheUnreachableDownload() throws Exception {
        InstallerApp app = app();
        assertEquals(GameManager.FileState.MISSING, app.game.verify());
        // classpath.txt names a jar that does not exist under libraries, so verify now reports
        // DAMAGED instead of MISSING.
        write(new File(root(), "classpath.txt"), new File(root(), "libraries/weg.jar").getPath());
        app.files = app.game.verify();
        assertEquals(GameManager.FileState.DAMAGED, app.files);
        assertEquals(Lang.t("hint.damaged"), PagePlay.hint(app));
        app.click("play");
        // until waits for phase to fall back to 0, which marks the end of the background run. No
        // reply is registered for the manifest, so the repair stops there and the overlay offers
        // the repair again.
        until(() -> app.phase == 0);
        assertNotNull(Web.last(MANIFEST));
        assertEquals(Lang.t("err.repair"), app.overlay.title);
        assertTrue(app.overlay.repair, "der Dialog bietet die Reparatur erneut an");
    }

    @Test
    void playPutsClientAndOptiFineIntoModsAndChecksTheGameFilesBeforeLaunching() throws Exception {
        InstallerApp app = app();
        // The script prints only a Java 8 version line, which is enough for the Java check. The
        // run still ends FAILED with err.start, as the assertions below expect.
        File java = write(new File(home.toFile(), "jdk8/bin/java"), "#!/bin/sh\necho 'java version \"1.8.0_392\"'\n");
        assertTrue(java.setExecutable(true));
        app.game.javaOverride = java.getPath();
        write(new File(root(), "optifine/OptiFine_1.8.9_HD_U_M5.jar"), "opti");
        // An older client jar in game/mods is moved to game/mods-alt when the current version is
        // put in place.
        write(new File(root(), "game/mods/Ascend-0.9.0.jar"), "alt");
        // READY skips the repair path, yet the manifest must still be requested before the launch.
        app.files = GameManager.FileState.READY;
        app.click("play");
        until(() -> app.phase == 0);
        File mods = new File(root(), "game/mods");
        assertTrue(new File(mods, "Ascend-" + app.version + ".jar").isFile());
        assertTrue(new File(root(), "game/mods-alt/Ascend-0.9.0.jar").isFile(), "ältere Clients nach mods-alt");
        // The OptiFine jar is copied under a fixed name, whatever the name of its source file.
        assertEquals("opti", read(new File(mods, "OptiFine_1.8.9.jar")));
        assertTrue(read(new File(root(), "game/config/splash.properties")).contains("ascendSplash=1"));
        assertNotNull(Web.last(MANIFEST), "vor dem Start werden die Dateien gegen die Versionsliste geprüft");
        assertEquals(GameSession.State.FAILED, app.session.state());
        assertEquals(Lang.t("err.start", "1.8.9"), app.overlay.title);
    }

    @Test
    void sessionFollowsTheGameLogAndEndsByStateAndCode() {
        // The session reads its clock from this counter in nanoseconds. It is 0 at begin, so
        // 125_000_000_000 later shows a runtime of 2:05.
        AtomicLong now = new AtomicLong();
        GameSession s = new GameSession(now::get);
        s.begin("1.8.9");
        assertEquals(GameSession.State.PREPARING, s.state());
        s.launched();
        // Known log lines map to fixed fractions: the tweak class line gives .08 and the
        // mods-loaded line gives .94. An unknown line returns the value passed in, so progress
        // never falls.
        assertEquals(.08f, GameManager.launchProgress("[12:00] Loading tweak class name x", 0f));
        assertEquals(.94f, GameManager.launchProgress("Forge Mod Loader has successfully loaded 7 mods", .4f));
        assertEquals(.4f, GameManager.launchProgress("noise", .4f), "nie rückwärts");

        InstallerApp app = app();
        app.session.begin("1.8.9");
        app.session.launched();
        app.phase = 1;
        // At .94 the session only waits. Only 1f makes it RUNNING and moves phase to 2.
        app.launchProgress(.94f);
        assertEquals(GameSession.State.WAITING, app.session.state());
        app.launchProgress(1f);
        assertEquals(GameSession.State.RUNNING, app.session.state());
        assertEquals(2, app.phase);

        now.set(125_000_000_000L);
        s.ready();
        assertEquals(Lang.t("session.running", "1.8.9", "2:05"), s.text());
        s.stopping();
        // After stopping, ready returns false and the state does not go back to RUNNING.
        assertFalse(s.ready(), "ein beendeter Lauf wird nicht wieder aktiv");
        // Exit code 143 with the flag set ends as ENDED. The second run below was never confirmed
        // by ready, so it ends FAILED even with exit code 0.
        s.finish(143, true);
        assertEquals(GameSession.State.ENDED, s.state());
        s.begin("1.21.11");
        s.launched();
        s.finish(0, false);
        assertEquals(GameSession.State.FAILED, s.state(), "nie bestätigt heißt gescheitert");
        assertEquals(Lang.t("session.failed.code", "1.21.11", 0), s.text());
    }

    @Test
    void twoCrashedStartsRollBackToTheNewestOlderClient() throws Exception {
        GameManager game = app().game;
        write(new File(root(), "game/mods/Ascend-1.2.0.jar"), "neu");
        write(new File(root(), "game/mods-alt/Ascend-1.1.0.jar"), "alt");
        write(new File(root(), "game/mods-alt/Ascend-1.1.0.jar.sig"), "sig");
        write(new File(root(), "game/mods-alt/Ascend-1.0.0.jar"), "älter");
        // The first failed start returns false and the second triggers the rollback. The newest
        // jar in mods-alt (1.1.0, not 1.0.0) moves to mods together with its .sig. 1.2.0 is parked
        // as gesperrt-…jar.aus.
        assertFalse(game.startFailed("1.2.0"));
        assertTrue(game.startFailed("1.2.0"));
        assertEquals("1.1.0", game.installedVersion());
        assertTrue(new File(root(), "game/mods/Ascend-1.1.0.jar.sig").isFile());
        assertTrue(new File(root(), "game/mods-alt/gesperrt-Ascend-1.2.0.jar.aus").isFile());
        // A blocked version is replaced by the installed one, while any other requested version
        // passes through unchanged.
        assertEquals("1.1.0", game.playVersion("1.2.0"), "die gesperrte Version wird nicht wieder gespielt");
        assertEquals("1.3.0", game.playVersion("1.3.0"));
        // A successful start deletes the crash counter file.
        game.startOk();
        assertFalse(new File(root(), "start-abstuerze.txt").exists());
        // Components are compared as numbers, so 10 beats 9, and a missing component counts as
        // zero.
        assertTrue(GameManager.compareVersions("1.10", "1.9.9") > 0);
        assertEquals(0, GameManager.compareVersions("1.0", "1.0.0"));
    }

    @Test
    void downloadsResumeCheckTheirSumAndTryTheNextSource() throws Exception {
        byte[] data = "Ascend-Daten".repeat(500).getBytes(StandardCharsets.UTF_8);
        String sha1 = sha1(data);
        Web.on("a.test/datei", r -> {
            // The handler takes the digits of the Range header as the start offset and answers 206
            // with the rest. A 1000-byte .part file therefore resumes with bytes=1000-.
            int from = r.range() == null ? 0 : Integer.parseInt(r.range().replaceAll("\\D", ""));
            return new Web.Reply(from == 0 ? 200 : 206, Arrays.copyOfRange(data, from, data.length), null);
        });
        File target = new File(home.toFile(), "dl/datei");
        // The data is ASCII, so these 1000 characters are exactly 1000 bytes.
        write(new File(target.getPath() + ".part"), new String(data, 0, 1000, StandardCharsets.UTF_8));
        GameManager.ensure(new GameManager.Job(target, "https://a.test/datei", sha1, null));
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(target.toPath()));
        assertEquals("bytes=1000-", Web.last("a.test/datei").range());

        AtomicInteger calls = new AtomicInteger();
        Web.on("b.test/kaputt", r -> Web.Reply.bytes("falsch".getBytes(StandardCharsets.UTF_8)));
        // The first source fails its checksum and the second answers 503 once. ensure must retry
        // that source and then succeed.
        Web.on("b.test/ok", r -> calls.incrementAndGet() == 1 ? Web.Reply.json(503, "{}") : Web.Reply.bytes(data));
        File second = new File(home.toFile(), "dl/zwei");
        GameManager.ensure(new GameManager.Job(second, new String[]{"https://b.test/kaputt", "https://b.test/ok"},
                new String[]{sha1}, null));
        assertEquals(2, calls.get(), "ein Serverfehler wird wiederholt");
        assertEquals(sha1, GameManager.sha1(second));

        File local = write(new File(home.toFile(), ".minecraft/x.jar"), new String(data, StandardCharsets.UTF_8));
        File third = new File(home.toFile(), "dl/drei");
        // A local file with the expected SHA-1 is copied and no request is made.
        GameManager.ensure(new GameManager.Job(third, "https://b.test/nie", sha1, local));
        assertEquals(sha1, GameManager.sha1(third));
        assertEquals(null, Web.last("b.test/nie"), "die passende lokale Kopie spart den Download");

        Web.on("c.test/fehlt", r -> Web.Reply.json(404, "{}"));
        File missing = new File(home.toFile(), "dl/vier");
        // A 404 is not retried. It fails with a message naming the file and leaves no .part file
        // behind.
        Exception e = assertThrows(GameManager.DownloadFailed.class,
                () -> GameManager.ensure(new GameManager.Job(missing, "https://c.test/fehlt", sha1, null)));
        assertEquals(Lang.t("err.download", "vier"), e.getMessage());
        assertEquals(1, Web.LOG.stream().filter(r -> r.host().equals("c.test")).count(), "404 ohne Wiederholung");
        assertFalse(new File(missing.getPath() + ".part").exists());
    }

    @Test
    void launchArgumentsAddressesAndLogsAreCheckedAndCleaned() {
        // Options are split on whitespace and keep their order. -Xmx8G is dropped from the result.
        assertEquals(List.of("-Xss4m", "-XX:+UseG1GC", "-XX:MaxGCPauseMillis=50"),
                LaunchSecurity.arguments("  -Xmx8G -Xss4m   -XX:+UseG1GC -XX:MaxGCPauseMillis=50 "));
        // Each of these options makes the whole string fail, even after a valid -Xss1m.
        for (String bad : new String[]{"-javaagent:evil.jar", "-Dfml.coreMods.load=x", "-Xss1.5m", "-XX:OnError=calc"})
            assertThrows(IllegalStateException.class, () -> LaunchSecurity.arguments("-Xss1m " + bad), bad);
        // The lower-case java_tool_options is removed as well, so the key match does not depend on
        // case. Only PATH survives.
        Map<String, String> env = new HashMap<>(Map.of("java_tool_options", "-javaagent:x", "_JAVA_OPTIONS", "x",
                "CLASSPATH", "y", "PATH", "/bin"));
        LaunchSecurity.cleanEnvironment(env);
        assertEquals(Map.of("PATH", "/bin"), env);

        // The default port is 25565 and spaces are trimmed. IPv6 brackets are removed, and the
        // out-of-range port 99999 falls back to 25565.
        assertArrayEquals(new String[]{"mc.hypixel.net", "25565"}, GameManager.hostPort("mc.hypixel.net"));
        assertArrayEquals(new String[]{"play.example", "25566"}, GameManager.hostPort(" play.example:25566 "));
        assertArrayEquals(new String[]{"::1", "25565"}, GameManager.hostPort("[::1]:99999"));
        // The given token, the value after --accessToken and the text after "Session ID is" each
        // become ***.
        assertEquals("Setting user: *** --accessToken *** Session ID is ***",
                GameManager.maskSecrets("Setting user: mc-token-123456 --accessToken abcdefgh Session ID is token:x",
                        "mc-token-123456"));
    }

    /**
     * Returns lower-case hex SHA-1, two digits per byte. Other test classes use it as well.
     */
    static String sha1(byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) s.append(String.format("%02x", b));
        return s.toString();
    }
}
