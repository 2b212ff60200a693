/*
 * Exercises settings: the RAM slider limits, theme, toggles and advanced fields written to
 * game/config/ascend/settings.json and read back, and the screenshot gallery. It also checks the
 * migration from launcher.json, RAM clamping and rounding, keys the launcher does not know
 * surviving a save, and the Json parser and writer.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Einstellungen, Galerie, settings.json und JSON. */
class SettingsTest extends Fixture {

    /**
     * Reads the shared settings.json as a map. It fails if the file is missing or is not an
     * object.
     */
    static Map<String, Object> settings(File root) throws Exception {
        return Json.obj(Json.parse(read(new File(root, "game/config/ascend/settings.json"))));
    }

    @Test
    void ramThemeSwitchesAndAdvancedFieldsAreSavedAndReadBack() throws Exception {
        InstallerApp app = app();
        open(app, InstallerApp.SETTINGS);
        // Dragging far right clamps to maxRam, and dragging to 0 clamps to 1 GB.
        PageSettings.dragRam(app, 10_000);
        assertEquals(InstallerApp.maxRam(), app.cfg.ramGb);
        PageSettings.dragRam(app, 0);
        assertEquals(1.0, app.cfg.ramGb);
        // maxRam lies between 1 and 8 GB in half-GB steps.
        assertTrue(InstallerApp.maxRam() >= 1 && InstallerApp.maxRam() <= 8 && InstallerApp.maxRam() * 2 % 1 == 0);
        app.startMs = 123_000;
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        for (double gb : new double[]{1.5, 2.5, 8}) {
            app.cfg.ramGb = gb;
            String line = (String) PagePlay.cards(app, app.version)[3][3];
            // The fourth entry of the fourth card must fit 389-18-40-14-40 = 277 pixels untrimmed
            // for 1.5, 2.5 and 8 GB.
            assertEquals(line, Gfx.trim(g, line, Gfx.font(14, false), 389 - 18 - 40 - 14 - 40), "passt auf die Karte");
        }

        app.click("theme:3");
        // The chosen theme is written into the client module's settings.
        assertEquals("Glut", Json.obj(Json.obj(Json.obj(settings(root()).get("modules")).get("client")).get("settings"))
                .get("menuTheme"), "das Theme gilt auch im Spiel");
        Theme.set(0, false);
        // Theme 0 is set first, so only loading the saved file can bring back 3.
        new InstallerApp(root());
        assertEquals(3, Theme.current(), "und beim nächsten Start");

        app.click("tog:autoJoin");
        app.click("tog:closeOnStart");
        Map<String, Object> launcher = Json.obj(settings(root()).get("launcher"));
        assertEquals(true, launcher.get("autoJoin"));
        assertEquals(false, launcher.get("closeOnStart"));

        app.click("adv:toggle");
        paint(app);
        app.argsField.setText(" -XX:+UseG1GC ");
        app.nameField.setText("Neo");
        // An empty id field does not stop the offline name from being applied.
        app.idField.setText("");
        app.saveConfig();
        assertEquals("-XX:+UseG1GC", app.cfg.jvmArgs);
        assertEquals("Neo", app.account.name, "das Offline-Konto heißt wie eingetragen");
        // A blank name is ignored and the old name stays.
        app.nameField.setText(" ");
        app.saveConfig();
        assertEquals("Neo", app.cfg.offlineName, "ein leerer Name bleibt beim alten");
        app.click("adv:toggle");

        write(new File(root(), "cache/news.json"), "[]");
        // Clearing the cache deletes the cached news file and reports adv.cache.done.
        app.click("adv:cache");
        assertFalse(new File(root(), "cache/news.json").exists());
        assertEquals(Lang.t("adv.cache.done"), app.overlay.text);
    }

    @Test
    void screenshotsBecomeTilesAndOpeningThemNeedsADesktop() throws Exception {
        File shots = new File(root(), "game/screenshots");
        assertTrue(shots.mkdirs());
        // Only the png and jpg become tiles; the text file gets none.
        ImageIO.write(new BufferedImage(192, 108, BufferedImage.TYPE_INT_RGB), "png", new File(shots, "a.png"));
        ImageIO.write(new BufferedImage(192, 108, BufferedImage.TYPE_INT_RGB), "jpg", new File(shots, "b.jpg"));
        write(new File(shots, "notiz.txt"), "x");
        InstallerApp app = app();
        open(app, InstallerApp.GALLERY);
        assertTrue(hit(app, "gal:0") && hit(app, "gal:1"));
        assertFalse(hit(app, "gal:2"), "nur Bilder");
        app.click("gal:1");
        // Opening a tile without desktop support shows err.folder.
        assertEquals(Lang.t("err.folder"), app.overlay.title);
    }

    @Test
    void legacySettingsAreMigratedClampedAndForeignKeysKept() throws Exception {
        // The old ram value in MB becomes 3.0 GB. Saving deletes launcher.json and writes the
        // values into settings.json.
        write(new File(root(), "launcher.json"), "{\"ram\":3072,\"optifine\":false,\"offlineName\":\"Alt\"}");
        Config c = new Config(root());
        c.load();
        assertEquals(3.0, c.ramGb);
        assertFalse(c.optifine);
        c.save();
        assertFalse(new File(root(), "launcher.json").exists());
        assertEquals("Alt", Json.obj(settings(root()).get("launcher")).get("offlineName"));

        // Keys the launcher does not know, at the top level, under modules and under launcher,
        // must survive load and save. ramGb 12.3 is clamped to 8.
        write(c.file, "{\"fremd\":[1,2.5,\"x\"],\"modules\":{\"hud\":{\"enabled\":true},\"client\":{\"settings\":{\"menuTheme\":\"Violett\",\"a\":1}}},"
                + "\"launcher\":{\"ramGb\":12.3,\"welcomeSeen\":false,\"eigen\":\"bleibt\"}}");
        c.load();
        assertEquals(8.0, c.ramGb);
        assertFalse(c.welcomeSeen);
        // The menuTheme name stored in the client module selects theme 4.
        assertEquals(4, Theme.current());
        c.save();
        Map<String, Object> s = settings(root());
        assertEquals(List.of(1.0, 2.5, "x"), s.get("fremd"));
        assertEquals(true, Json.obj(Json.obj(s.get("modules")).get("hud")).get("enabled"));
        assertEquals(1.0, Json.obj(Json.obj(Json.obj(s.get("modules")).get("client")).get("settings")).get("a"));
        assertEquals("bleibt", Json.obj(s.get("launcher")).get("eigen"));
        // A truncated file cannot be parsed, so save leaves it as it was instead of writing only
        // the launcher section.
        String halb = "{\"fremd\":[1,2.5";
        write(c.file, halb);
        c.save();
        assertEquals(halb, read(c.file), "eine unlesbare Datei wird nicht mit dem Launcher-Abschnitt allein überschrieben");
        // Each pair is input and expected value: values round to the nearest half GB (2.3 to 2.5,
        // 4.74 to 4.5) and are at least 1.
        for (double[] ram : new double[][]{{2.3, 2.5}, {0.2, 1}, {4.74, 4.5}}) {
            write(c.file, "{\"launcher\":{\"ramGb\":" + ram[0] + "}}");
            c.load();
            assertEquals(ram[1], c.ramGb);
            assertTrue(c.welcomeSeen, "vorhandene Einstellungen zeigen den Willkommensdialog nicht mehr");
        }
    }

    @Test
    void jsonReadsWritesAndRefusesMalformedText() {
        Object v = Json.parse(" {\"b\":[1,-2.5e1,true,null,\"\\u00fc\\n\\\"\"],\"a\":{}} ");
        Map<String, Object> m = Json.obj(v);
        // Object keys keep the order they had in the text.
        assertEquals(List.of("b", "a"), List.copyOf(m.keySet()));
        // Numbers come back as Double and escapes are decoded; the null element is filtered out
        // before comparing.
        assertEquals(List.of(1.0, -25.0, true, "ü\n\""), Json.arr(m.get("b")).stream().filter(x -> x != null).toList());
        // Whole doubles are written without a fraction and the string is escaped again. Writing
        // and then parsing gives back an equal value.
        assertEquals("{\"b\":[1,-25,true,null,\"ü\\n\\\"\"],\"a\":{}}", Json.write(v));
        assertEquals(v, Json.parse(Json.write(v)));
        assertEquals("0.5", Json.write(0.5));
        // obj and arr return null when the value has the other type.
        assertNull(Json.obj(List.of()));
        assertNull(Json.arr("x"));
        // Rejected: empty text, unclosed or trailing input, a trailing comma, a missing colon, a
        // partial literal and an unknown escape.
        for (String bad : new String[]{"", "{", "[1,]", "{\"a\" 1}", "tru", "\"offen", "1 2", "{\"a\":1}}", "\"\\x\""})
            assertThrows(RuntimeException.class, () -> Json.parse(bad), bad);
    }
}
