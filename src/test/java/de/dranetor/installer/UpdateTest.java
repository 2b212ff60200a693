package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Client-Updates aus den Releases und die Selbstaktualisierung des Launchers. */
class UpdateTest extends Fixture {
    static final String API = "api.github.com/repos/example-maker/ascend/releases", DL = "https://github.com/example-maker/ascend/";
    static final byte[] JAR = "neuer client".getBytes(StandardCharsets.UTF_8);

    /** Eine Release mit Client-JAR und Signatur; digest ist die SHA-256 im Asset. */
    static String release(String tag, String digest, boolean pre) {
        String jar = "Ascend-" + tag.substring(1) + ".jar";
        return "{\"tag_name\":\"" + tag + "\",\"prerelease\":" + pre + ",\"assets\":[{\"name\":\"" + jar + "\","
                + "\"digest\":\"sha256:" + digest + "\",\"browser_download_url\":\"" + DL + "releases/download/" + tag + "/" + jar + "\"},"
                + "{\"name\":\"" + jar + ".sig\",\"browser_download_url\":\"" + DL + "releases/download/" + tag + "/" + jar + ".sig\"}]}";
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    void aNewerReleaseIsOfferedAndRefusedWithoutAValidSignature() throws Exception {
        Web.on(API + "/latest", r -> Web.Reply.json(200, release("v9.0.0", sha256(JAR), false)));
        Web.on("github.com/example-maker/ascend/releases/download/v9.0.0/Ascend-9.0.0.jar", r -> Web.Reply.bytes(JAR));
        Web.on("github.com/example-maker/ascend/releases/download/v9.0.0/Ascend-9.0.0.jar.sig",
                r -> Web.Reply.bytes("MEUCIQCfremd".getBytes(StandardCharsets.UTF_8)));
        InstallerApp app = app();
        app.checkUpdates();
        assertEquals("9.0.0", app.update[0]);
        until(() -> !app.updating);
        assertEquals(Lang.t("err.update"), app.overlay.title);
        assertEquals(Lang.t("err.update.signature"), app.overlay.text);
        File mods = new File(root(), "game/mods");
        assertArrayEquals(new String[0], mods.list(), "weder JAR noch Reste");
        assertNotNull(app.update, "das Update bleibt angeboten");
        assertTrue(new File(root(), "cache/latest-release.json").isFile());

        // Ein Download, der nicht zur Prüfsumme der Release passt, wird gar nicht erst geprüft.
        String[] wrong = GameManager.releaseOf(Json.obj(Json.parse(release("v9.0.0", sha256(new byte[1]), false))),
                "example-maker/ascend");
        assertEquals(Lang.t("err.update.checksum"),
                assertThrows(IllegalStateException.class, () -> app.game.installUpdate(wrong)).getMessage());
        assertFalse(new File(root(), "update-neu.txt").exists());
    }

    @Test
    void patchNotesOfAnInstalledUpdateShowOnceWithTheirLineBreaks() throws Exception {
        InstallerApp app = app();
        File notes = write(new File(root(), "update-neu.txt"), "9.0.0\nNeu:\u0001- Karte\nNew:\u0001- map");
        app.patchNotes();
        until(() -> app.overlay != null);
        assertEquals(Lang.t("update.notes.title", "9.0.0"), app.overlay.title);
        assertTrue(app.overlay.text.equals("Neu:\n- Karte") || app.overlay.text.equals("New:\n- map"));
        assertFalse(notes.exists(), "nur einmal");
    }

    @Test
    void releasesAreReadFromTheRightPlacesAndTheChannelDecides() throws Exception {
        String ok = release("v2.0.0", "ab", false);
        assertEquals("2.0.0", GameManager.releaseOf(Json.obj(Json.parse(ok)), "example-maker/ascend")[0]);
        assertNull(GameManager.releaseOf(Json.obj(Json.parse(ok.replace(DL, "https://evil.test/"))), "example-maker/ascend"));
        assertNull(GameManager.releaseOf(Json.obj(Json.parse(ok.replace(".jar.sig", ".jar.asc"))), "example-maker/ascend"));
        assertNull(GameManager.releaseOf(Json.obj(Json.parse(ok.replace("Ascend-2.0.0", "Ascend-1.21.11-2.0.0"))),
                "example-maker/ascend"), "die Beta 1.21.11 ist kein Client-Update");

        Web.on(API, r -> Web.Reply.json(200, "[" + release("v3.0.0", "aa", true).replace("\"prerelease\"", "\"draft\":true,\"prerelease\"")
                + "," + release("v2.1.0", "aa", true) + "," + release("v2.0.0", "aa", false) + "]"));
        File cache = new File(root(), "cache");
        assertEquals("2.1.0", GameManager.latestRelease("example-maker/ascend", cache, true)[0], "Entwürfe zählen nicht");
        assertNull(GameManager.latestRelease("example-maker/ascend", cache, false), "die stabile Quelle fehlt");
        Web.reset();
        assertEquals("2.1.0", GameManager.latestRelease("example-maker/ascend", cache, true)[0], "aus dem Cache");
        assertTrue(Web.LOG.stream().noneMatch(r -> r.host().equals("api.github.com")));
    }

    @Test
    void theLauncherUpdatesItselfOnlyInWindowsAndMacInstalls() throws Exception {
        String[] newer = {"9.0.0", DL + "j", "", DL + "s", DL + "m", DL + "ms", DL + "Ascend-Launcher-9.0.0.zip"};
        assertNull(LauncherUpdate.installDir());
        assertNull(LauncherUpdate.check(root(), "1.0.0", newer));

        byte[] client = "client".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> manifest = Map.of("dateien", List.of(Map.of("name", "Ascend-9.0.0.jar", "sha256", sha256(client))));
        File zip = zip("Ascend/", "9.0.0", client, "Ascend/Ascend.exe");
        LauncherUpdate.validatePayload(zip, "9.0.0", manifest, false);
        assertThrows(IOException.class, () -> LauncherUpdate.validatePayload(zip, "9.0.1", manifest, false));
        assertThrows(IOException.class, () -> LauncherUpdate.validatePayload(zip, "9.0.0", manifest, true), "falsches Layout");
        File mac = zip("Ascend.app/Contents/", "9.0.0", client, "Ascend.app/Contents/MacOS/Ascend");
        LauncherUpdate.validatePayload(mac, "9.0.0", manifest, true);
        File evil = zip("Ascend/", "9.0.0", client, "Ascend/../../evil.exe");
        assertEquals("Unsicherer Paketpfad",
                assertThrows(IOException.class, () -> LauncherUpdate.validatePayload(evil, "9.0.0", manifest, false)).getMessage());
        assertEquals("'a'\"'\"'b'", LauncherUpdate.quote("a'b", true));
        assertEquals("'a''b'", LauncherUpdate.quote("a'b", false));
    }

    @Test
    void theMacScriptNeverSignalsReadyForAnArchiveWithTheWrongSum() throws Exception {
        File work = new File(home.toFile(), "work"), stage = new File(home.toFile(), "stage"), ready = new File(work, "ready");
        File archive = write(new File(work, "a.zip"), "kein zip");
        assertTrue(new File(stage, "alt").mkdirs());
        StringBuilder script = new StringBuilder();
        String[][] vars = {{"archive", archive.getPath()}, {"destination", new File(home.toFile(), "Ascend.app").getPath()},
            {"stage", stage.getPath()}, {"ready", ready.getPath()}, {"cancel", new File(work, "cancel").getPath()},
            {"hash", "00"}, {"version", "9.0.0"}, {"parentId", "1"}};
        for (String[] v : vars) script.append(v[0]).append('=').append(LauncherUpdate.quote(v[1], true)).append('\n');
        try (var in = LauncherUpdate.class.getResourceAsStream("/updater/mac.sh")) {
            script.append(new String(InstallerApp.readAll(in), StandardCharsets.UTF_8));
        }
        File sh = write(new File(work, "update.sh"), script.toString());
        assertNotNull(LauncherUpdate.class.getResource("/updater/windows.ps1"));
        Process p = new ProcessBuilder("/bin/sh", sh.getPath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(1, p.waitFor());
        assertFalse(ready.exists());
        assertFalse(stage.exists(), "der Arbeitsordner wird aufgeräumt");
    }

    /** Ein Launcher-Paket: das Launcher-JAR mit Version und Client und ein Eintrag daneben (das Programm). */
    private File zip(String root, String version, byte[] client, String extra) throws Exception {
        File inner = new File(home.toFile(), "inner.jar");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(inner))) {
            z.putNextEntry(new ZipEntry("payload/version.txt"));
            z.write(version.getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("payload/Ascend.jar"));
            z.write(client);
        }
        File zip = File.createTempFile("launcher", ".zip", home.toFile());
        boolean mac = root.startsWith("Ascend.app");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry(root + (mac ? "Resources/" : "app/") + "Ascend-Launcher.jar"));
            z.write(java.nio.file.Files.readAllBytes(inner.toPath()));
            z.putNextEntry(new ZipEntry(extra));
        }
        return zip;
    }
}
