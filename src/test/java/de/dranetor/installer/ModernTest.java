/*
 * Exercises the 1.21.11 beta. Starting it from the settings page without a bundled beta fails, and
 * ModernGame builds the launch command from the vanilla version file and a Fabric profile. That
 * command covers classpath order, OS and architecture rules, option checks and the re-check of
 * library checksums. ModernBetaInstaller is driven through injected Download and signature lambdas
 * that serve bytes from a map. It covers the release feed, signed installs with a launcher profile
 * and version ordering. Further parts cover ModernExtensions' verification and user-owned mods,
 * and ModernRuntime's archive path rules and Java check.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Beta 1.21.11: Signaturprüfung, Installation mit Profil, Spieldateien und Startbefehl, Erweiterungen, Java 21. */
class ModernTest extends Fixture {
    /**
     * A Fabric loader profile that inherits from 1.21.11 with the Knot client main class, one JVM
     * option containing spaces and two Maven libraries. It is reused with its id replaced.
     */
    static final String FABRIC = "{\"id\":\"fabric-loader-0.20.1-1.21.11\",\"inheritsFrom\":\"1.21.11\","
            + "\"mainClass\":\"net.fabricmc.loader.impl.launch.knot.KnotClient\","
            + "\"arguments\":{\"jvm\":[\"-DFabricMcEmu= net.minecraft.client.main.Main \"],\"game\":[]},\"libraries\":["
            + "{\"name\":\"net.fabricmc:fabric-loader:0.20.1\",\"url\":\"https://maven.fabricmc.net/\"},"
            + "{\"name\":\"net.fabricmc:intermediary:1.21.11\",\"url\":\"https://maven.fabricmc.net/\"}]}";

    @Test
    void theBetaStartFromSettingsEndsAtTheReleaseSignature() throws Exception {
        InstallerApp app = app();
        open(app, InstallerApp.SETTINGS);
        // The beta play button switches to the play page. With no bundled beta the 1.21.11 session
        // ends FAILED with modern.betaMissing.
        app.click("adv:beta121-play");
        assertEquals(InstallerApp.PLAY, app.page);
        until(() -> app.phase == 0);
        assertEquals(Lang.t("modern.betaMissing"), app.overlay.text);
        assertEquals("1.21.11", app.session.minecraft());
        assertEquals(GameSession.State.FAILED, app.session.state());
        assertFalse(ModernGame.bundled());
    }

    /** Legt eine Datei an und liefert ihre SHA-1 für die Versionsdatei. */
    private String file(String path, String content) throws Exception {
        // write returns the file, so the hash is taken from the bytes actually on disk.
        return GameTest.sha1(Files.readAllBytes(write(new File(root(), path), content).toPath()));
    }

    /**
     * The sha1 is that of a jar really written under libraries/ whose content is the library name.
     * rules is appended raw, so it is either "" or a ",\"rules\":[…]" fragment.
     */
    private String lib(String name, String path, String rules) throws Exception {
        return "{\"name\":\"" + name + "\",\"downloads\":{\"artifact\":{\"path\":\"" + path + "\",\"url\":\"https://libraries.minecraft.net/"
                + path + "\",\"sha1\":\"" + file("libraries/" + path, name) + "\"}}" + rules + "}";
    }

    @Test
    void behindTheSignatureFilesAndCommandComeFromTheVersionAndFabricProfiles() throws Exception {
        InstallerApp app = app();
        // With these rules the command must include natives-linux and leave out the jar that is
        // allowed only on osx.
        String linux = ",\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"linux\"}}]";
        String obj = GameTest.sha1("sound".getBytes(StandardCharsets.UTF_8));
        // Asset objects live under objects/<first two hex digits>/<hash>, matching the single
        // object in index 29.
        file("assets/objects/" + obj.substring(0, 2) + "/" + obj, "sound");
        // The client jar, the asset index and the libraries all carry hashes of files already
        // present. --demo is tied to the is_demo_user feature and -XstartOnFirstThread to osx.
        write(new File(root(), "versions/1.21.11/1.21.11.json"), "{\"type\":\"release\","
                + "\"downloads\":{\"client\":{\"url\":\"https://piston-data.mojang.com/c.jar\",\"sha1\":\"" + file("versions/1.21.11/1.21.11.jar", "mc") + "\"}},"
                + "\"assetIndex\":{\"id\":\"29\",\"url\":\"https://piston-meta.mojang.com/29.json\",\"sha1\":\""
                + file("assets/indexes/29.json", "{\"objects\":{\"a\":{\"hash\":\"" + obj + "\"}}}") + "\"},\"libraries\":["
                + lib("org.lwjgl:lwjgl:3.3.3", "org/lwjgl/lwjgl.jar", "") + ","
                + lib("org.lwjgl:lwjgl:3.3.3:natives-linux", "org/lwjgl/natives-linux.jar", linux) + ","
                + lib("org.lwjgl:lwjgl:3.3.3:natives-linux-arm64", "org/lwjgl/natives-linux-arm64.jar", linux) + ","
                + lib("ca.weblite:java-objc-bridge:1.1", "ca/objc.jar", linux.replace("linux", "osx")) + "],"
                + "\"arguments\":{\"game\":[\"--username\",\"${auth_player_name}\",\"--version\",\"${version_name}\","
                + "\"--assetIndex\",\"${assets_index_name}\",\"--accessToken\",\"${auth_access_token}\",\"--userType\",\"${user_type}\","
                + "\"--xuid\",\"${auth_xuid}\",{\"rules\":[{\"action\":\"allow\",\"features\":{\"is_demo_user\":true}}],\"value\":\"--demo\"}],"
                + "\"jvm\":[{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}],\"value\":[\"-XstartOnFirstThread\"]},"
                + "\"-Djava.library.path=${natives_directory}\",\"-cp\",\"${classpath}\"]}}");
        String id = ModernBetaInstaller.VERSION_ID;
        // The profile is stored under VERSION_ID, so that id is what appears after --version.
        write(new File(root(), "versions/" + id + "/" + id + ".json"), FABRIC.replace("fabric-loader-0.20.1-1.21.11", id));
        file("libraries/net/fabricmc/fabric-loader/0.20.1/fabric-loader-0.20.1.jar", "loader");
        file("libraries/net/fabricmc/intermediary/1.21.11/intermediary-1.21.11.jar", "mappings");

        ModernBetaInstaller installer = new ModernBetaInstaller(root().toPath(), app.mc.toPath());
        // 3072 becomes -Xmx3072M. The architecture amd64 is what excludes the arm64 natives jar.
        List<String> cmd = new ModernGame(app.game).command(installer, Account.offline("Spieler"), 3072,
                "-XX:+UseG1GC", new File("/jdk21/bin/java"), "amd64");
        // -Xms512M is fixed. ${natives_directory} resolves to natives-1.21.11 under root.
        assertEquals(List.of("/jdk21/bin/java", "-Xmx3072M", "-Xms512M",
                "-Djava.library.path=" + new File(root(), "natives-1.21.11").getAbsolutePath()), cmd.subList(0, 4));
        // The classpath is split on the platform separator. The Fabric libraries come first and
        // the game jar comes last.
        String[] cp = cmd.get(cmd.indexOf("-cp") + 1).split(File.pathSeparator);
        assertTrue(cp[0].endsWith("fabric-loader-0.20.1.jar"), "Fabric zuerst");
        assertTrue(cp[cp.length - 1].endsWith("versions/1.21.11/1.21.11.jar"), "das Spiel zuletzt");
        String all = String.join(" ", cp);
        assertTrue(all.contains("natives-linux.jar") && all.contains("lwjgl.jar"));
        assertFalse(all.contains("arm64") || all.contains("objc"), "nur was zu System und Architektur passt");
        int main = cmd.indexOf("net.fabricmc.loader.impl.launch.knot.KnotClient");
        // The user's options and the profile's JVM option come before the main class. The option
        // with spaces stays a single element.
        assertTrue(main > cmd.indexOf("-XX:+UseG1GC") && cmd.indexOf("-DFabricMcEmu= net.minecraft.client.main.Main ") < main);
        // An offline account yields token 0, user type legacy and an empty xuid. --demo is missing
        // because the feature is not set.
        assertEquals(List.of("--username", "Spieler", "--version", id, "--assetIndex", "29", "--accessToken", "0",
                "--userType", "legacy", "--xuid", ""), cmd.subList(main + 1, cmd.size()));
        assertFalse(cmd.contains("-XstartOnFirstThread"));
        // LaunchSecurity's ban on -javaagent applies to this command too.
        assertThrows(IllegalStateException.class, () -> new ModernGame(app.game).command(installer,
                Account.offline("Spieler"), 3072, "-javaagent:x.jar", new File("java"), "amd64"));

        // The new content no longer matches the stored sha1, so command tries to fetch the library
        // again and fails with DownloadFailed.
        write(new File(root(), "libraries/org/lwjgl/lwjgl.jar"), "verändert");
        assertThrows(GameManager.DownloadFailed.class, () -> new ModernGame(app.game).command(installer,
                Account.offline("Spieler"), 3072, "", new File("java"), "amd64"), "eine veränderte Bibliothek wird neu geladen");
    }

    /**
     * Builds a jar in memory holding only fabric.mod.json with id bwclient, the given version and
     * dependencies on 1.21.11, Fabric loader, Fabric API and Java 21.
     */
    static byte[] mod(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("fabric.mod.json"));
            z.write(("{\"id\":\"bwclient\",\"environment\":\"client\",\"version\":\"" + version + "\",\"depends\":{\"minecraft\":\"1.21.11\","
                    + "\"fabricloader\":\">=0.20.1\",\"fabric-api\":\"0.141.6+1.21.11\",\"java\":\">=21\"}}").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    @Test
    void aSignedBetaInstallsWithItsProfileAndABadSignatureChangesNothing() throws Exception {
        Path mc = home.resolve(".minecraft");
        Files.createDirectories(root().toPath());
        write(mc.resolve("launcher_profiles.json").toFile(), "{\"profiles\":{\"x\":{\"name\":\"Eigenes\"}},\"settings\":{}}");
        // The asset and its .sig both sit under ASSETS plus the release tag.
        String name = "Ascend-1.21.11-1.2.0-beta.1.jar", url = ModernBetaInstaller.ASSETS + "v1.2.0-beta.1/" + name;
        Map<String, byte[]> web = new HashMap<>();
        web.put(ModernBetaInstaller.FEED, ("[{\"prerelease\":true,\"assets\":[{\"name\":\"" + name + "\",\"browser_download_url\":\"" + url + "\"},"
                + "{\"name\":\"" + name + ".sig\",\"browser_download_url\":\"" + url + ".sig\"}]}]").getBytes(StandardCharsets.UTF_8));
        web.put(url, mod("1.2.0-beta.1"));
        web.put(url + ".sig", "gut".getBytes(StandardCharsets.UTF_8));
        web.put(ModernBetaInstaller.FABRIC_API, "api".getBytes(StandardCharsets.UTF_8));
        web.put(ModernBetaInstaller.FABRIC_PROFILE, FABRIC.getBytes(StandardCharsets.UTF_8));
        // Every download writes the bytes stored for the URL in the map.
        ModernBetaInstaller.Download download = (u, out, max) -> out.write(web.get(u));
        // SHA-256 of the served API bytes, so the Fabric API mod passes its checksum.
        String apiHash = UpdateTest.sha256("api".getBytes(StandardCharsets.UTF_8));

        // This verifier rejects every signature. The first bundled install creates the beta
        // folders and then fails with modern.missing.
        ModernBetaInstaller refusing = new ModernBetaInstaller(root().toPath(), mc, download, (f, s) -> false, apiHash);
        assertEquals(Lang.t("modern.missing"), assertThrows(IOException.class, refusing::installBundled).getMessage(),
                "der erste Start legt die Beta-Ordner an und prüft dann die mitgelieferte Beta");
        // check only reads the feed and finds the beta even with a refusing verifier. The
        // signature matters only during install.
        ModernBetaInstaller.Candidate found = refusing.check();
        assertEquals("1.2.0-beta.1", found.version);
        assertThrows(IOException.class, () -> refusing.install(found));
        Path mods = root().toPath().resolve("ascend-beta-1.21.11/game/mods");
        // The refused install leaves the mods folder empty and adds no launcher profile.
        assertEquals(List.of(), List.of(mods.toFile().list()), "ohne gültige Signatur bleibt nichts liegen");
        assertFalse(read(mc.resolve("launcher_profiles.json").toFile()).contains(ModernBetaInstaller.PROFILE_ID));

        // Accepts only the signature text that the .sig URL serves.
        ModernBetaInstaller signed = new ModernBetaInstaller(root().toPath(), mc, download, (f, s) -> s.equals("gut"), apiHash);
        signed.install(signed.check());
        signed.verifyInstalled();
        assertTrue(Files.isRegularFile(mods.resolve(ModernBetaInstaller.MOD)) && Files.isRegularFile(mods.resolve(ModernBetaInstaller.API_MOD)));
        // Existing profiles are kept. The new profile points lastVersionId at VERSION_ID.
        Map<String, Object> profiles = Json.obj(Json.obj(Json.parse(read(mc.resolve("launcher_profiles.json").toFile()))).get("profiles"));
        assertEquals(ModernBetaInstaller.VERSION_ID, Json.obj(profiles.get(ModernBetaInstaller.PROFILE_ID)).get("lastVersionId"));
        assertTrue(profiles.containsKey("x"), "fremde Profile bleiben");
        String id = ModernBetaInstaller.VERSION_ID;
        assertEquals(id, Json.obj(Json.parse(read(mc.resolve("versions/" + id + "/" + id + ".json").toFile()))).get("id"));
        // check returns null once the newest feed entry equals the installed beta, and installing
        // that same version again throws.
        assertNull(signed.check(), "die installierte Beta ist aktuell");
        assertThrows(IOException.class, () -> signed.install(found), "nicht dieselbe Version noch einmal");
        // Appended bytes change the jar, so its stored signature no longer verifies.
        Files.write(mods.resolve(ModernBetaInstaller.MOD), mod("1.2.0-beta.1"), java.nio.file.StandardOpenOption.APPEND);
        assertThrows(IOException.class, signed::verifyInstalled, "eine veränderte Beta verliert ihre Signatur");
    }

    @Test
    void releaseVersionsExtensionsAndJavaArchivesFollowTheirRules() throws Exception {
        // A release ranks above its prereleases, and numeric beta parts compare as numbers (10
        // over 2). A non-numeric part ranks above a numeric one.
        assertTrue(ModernBetaInstaller.compare("1.2.0", "1.2.0-beta.9") > 0);
        assertTrue(ModernBetaInstaller.compare("1.2.0-beta.10", "1.2.0-beta.2") > 0);
        assertTrue(ModernBetaInstaller.compare("1.2.0-beta.x", "1.2.0-beta.10") > 0);
        String a = ModernBetaInstaller.ASSETS + "v1/Ascend-1.21.11-1.0.0.jar";
        String asset = "{\"name\":\"Ascend-1.21.11-1.0.0.jar\",\"browser_download_url\":\"" + a + "\"},"
                + "{\"name\":\"Ascend-1.21.11-1.0.0.jar.sig\",\"browser_download_url\":\"" + a + ".sig\"}";
        // A candidate needs prerelease true, no draft flag and a jar with a matching .sig asset.
        // With 1.0.0 already installed, newest returns null.
        assertEquals("1.0.0", ModernBetaInstaller.newest(Json.parse("[{\"prerelease\":true,\"assets\":[" + asset + "]}]"), null).version);
        for (String bad : new String[]{"\"prerelease\":false", "\"prerelease\":true,\"draft\":true"})
            assertNull(ModernBetaInstaller.newest(Json.parse("[{" + bad + ",\"assets\":[" + asset + "]}]"), null), bad);
        assertNull(ModernBetaInstaller.newest(Json.parse("[{\"prerelease\":true,\"assets\":[" + asset.replace(".sig\"", ".asc\"") + "]}]"), null));
        assertNull(ModernBetaInstaller.newest(Json.parse("[{\"prerelease\":true,\"assets\":[" + asset + "]}]"), "1.0.0"));

        Path mods = Files.createDirectories(home.resolve("mods"));
        // With both flags false nothing is downloaded; the throwing Download proves that.
        ModernExtensions.prepare(mods, false, false, (ModernExtensions.Download) (x, t) -> { throw new AssertionError(); });
        List<String> asked = new ArrayList<>();
        // Writes the wrong bytes, so every extension fails verification. asked records which ids
        // were requested.
        ModernExtensions.Download wrong = (x, t) -> {
            asked.add(x.id);
            Files.write(t, "falsch".getBytes(StandardCharsets.UTF_8));
        };
        // The message names the first extension that failed. No partial file remains in mods.
        assertEquals("Extension verification failed: yet_another_config_lib_v3",
                assertThrows(IOException.class, () -> ModernExtensions.prepare(mods, true, false, wrong)).getMessage());
        assertEquals(0, mods.toFile().list().length, "kein halber Download bleibt");
        // A user's own jar declaring id voicechat counts as the voice chat mod, so with the second
        // flag on nothing is fetched.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(mods.resolve("meins.jar")))) {
            z.putNextEntry(new ZipEntry("fabric.mod.json"));
            z.write("{\"id\":\"voicechat\"}".getBytes(StandardCharsets.UTF_8));
        }
        asked.clear();
        ModernExtensions.prepare(mods, false, true, wrong);
        assertEquals(List.of(), asked, "der eigene Sprachchat des Nutzers gilt");
        // A symbolic link in place of the voice chat file is refused.
        Files.createSymbolicLink(mods.resolve(ModernExtensions.VOICE.file), home.resolve("anderswo"));
        assertThrows(IOException.class, () -> ModernExtensions.prepare(mods, false, true, wrong));

        Path unpack = home.resolve("unpack");
        // Relative entry names resolve inside the unpack folder.
        assertEquals(unpack.resolve("jdk/bin/java"), ModernRuntime.archivePath(unpack, "jdk/bin/java"));
        // Rejected: leaving the folder, absolute paths, backslashes, drive-like colons, and any ..
        // segment even when it stays inside.
        for (String bad : new String[]{"../x", "jdk/../../x", "/etc/passwd", "a\\b", "c:x", "a/../b"})
            assertThrows(IOException.class, () -> ModernRuntime.archivePath(unpack, bad), bad);
        // compatible requires specification version 21 and each listed module at @21. Version 17
        // or a missing jdk.crypto.ec fails.
        String java21 = "java.specification.version = 21\n java.desktop@21\njava.net.http@21\njdk.unsupported@21\njdk.crypto.ec@21";
        assertTrue(ModernRuntime.compatible(java21));
        assertFalse(ModernRuntime.compatible(java21.replace("version = 21", "version = 17")));
        assertFalse(ModernRuntime.compatible(java21.replace("jdk.crypto.ec@21", "")));
    }
}
