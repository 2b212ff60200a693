/*
 * Drives the app on a fresh home through first start, every sidebar page, text keys, about-page
 * links, diagnostics and the desktop Ascy switch. Steps click hit ids directly and then read the
 * app's fields, and a test paints wherever it checks what is drawn.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Start, Seiten, Willkommen, Diagnose und Über-Seite, Ascy. */
class AppTest extends Fixture {

    @Test
    void firstStartWelcomesThenEveryPageOpensFromTheSidebar() throws Exception {
        InstallerApp app = app();
        // startup finishes in the background, so the test waits for the WELCOME overlay and paints
        // it before probing the point 140, 300.
        app.startup();
        until(() -> app.overlay != null && app.overlay.kind == Overlay.WELCOME);
        paint(app);
        assertEquals("ov:bg", app.ui.at(140, 300), "der Dialog sperrt den Hintergrund");
        app.click("ov:welcomeLater");
        assertNull(app.overlay);
        // A new Config loaded from the same root shows that welcomeLater stored welcomeSeen.
        Config again = new Config(root());
        again.load();
        assertTrue(again.welcomeSeen);

        // One hit id that each page must draw, by page index; page 1 has none to check.
        String[] own = {"play", null, "ram", "skin:folder", "link:licenses", "gal:folder", "ccat:0"};
        for (int page = 0; page < 7; page++) {
            open(app, page);
            assertEquals(page, app.page);
            assertTrue(own[page] == null || hit(app, own[page]), own[page]);
            assertTrue(hit(app, "min") && hit(app, "close") && hit(app, "account"));
        }
        assertEquals(GameManager.FileState.MISSING, app.files);
        assertEquals("Spieler", app.account.name);
    }

    @Test
    void welcomeMainStartsTheSignInAndAsksForAClientIdFirst() {
        InstallerApp app = app();
        app.overlay = Overlay.welcome();
        app.click("ov:welcomeMain");
        assertEquals(Overlay.AZURE, app.overlay.kind);
    }

    @Test
    void everyTextKeyOfTheCodeIsInTheGermanFile() throws Exception {
        Properties de = new Properties();
        try (var in = Files.newBufferedReader(Path.of("src/main/resources/lang/de.properties"))) {
            de.load(in);
        }
        // Group 1 catches keys passed to Lang.t, group 2 bare literals with the prefixes btn, ram,
        // beta121, nav or session; keys ending in a dot are only prefixes and are skipped.
        Pattern call = Pattern.compile("Lang\\.t\\(\"([^\"]+)\"|\"((?:btn|ram|beta121|nav|session)\\.[a-zA-Z.0-9]+)\"");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = call.matcher(Files.readString(f));
                while (m.find()) {
                    String key = m.group(1) != null ? m.group(1) : m.group(2);
                    if (!key.endsWith(".")) assertTrue(de.containsKey(key), key + " in " + f.getFileName());
                }
            }
        }
        // Session keys are built from the enum names, so each state is checked on its own.
        for (GameSession.State s : GameSession.State.values())
            assertTrue(de.containsKey("session." + s.name().toLowerCase()), s.name());
    }

    @Test
    void aboutLinksAndDiagnostics() {
        InstallerApp app = app();
        open(app, InstallerApp.ABOUT);
        // Without a discord link, the click shows the about.nolink text instead of opening a page.
        app.click("link:discord");
        assertEquals(Lang.t("about.nolink"), app.overlay.text);
        app.overlay = null;
        app.click("link:licenses");
        assertEquals(Overlay.LICENSES, app.overlay.kind);
        app.overlay = null;
        // ohne Desktop kein Browser: die Fehlermeldung sagt, welche Seite nicht aufging
        app.click("link:imprint");
        assertEquals(Overlay.ERROR, app.overlay.kind);
        assertTrue(app.overlay.title.contains("launcher.example/impressum"));

        // The report must start with a fixed header, list the game files as CHECKING and leave out
        // the user's home path.
        String report = LauncherDiagnostics.report(app);
        assertTrue(report.startsWith("Ascend-Diagnose\nLauncher: " + app.version + "\n"));
        assertTrue(report.contains("Spieldateien (1.8.9): CHECKING"));
        assertFalse(report.contains(System.getProperty("user.home")), "keine persönlichen Pfade");
    }

    @Test
    void desktopAscyStaysOffWhereItsProgramIsNotShipped() {
        InstallerApp app = app();
        // The desktop Ascy program is not shipped here, so toggling changes nothing, writes no
        // enabled file, and the settings page draws no switch.
        assertFalse(DesktopAscy.supported());
        PageSettings.toggle(app, "desktopAscy");
        assertFalse(app.desktopAscy.enabled());
        assertFalse(new File(root(), "desktop-ascy/enabled").exists());
        open(app, InstallerApp.SETTINGS);
        assertFalse(hit(app, "tog:desktopAscy"));
    }
}
