/*
 * Checks the client page against a modules-index.json written next to the config, reading the mod
 * profile files back through ModProfiles. enabled returns a module's enabled flag in the active
 * profile, or null when the profile has no entry for it.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Client-Seite: Modul-Schalter aus modules-index.json, Kategorien und Mod-Profile. */
class ClientTest extends Fixture {

    static Object enabled(InstallerApp app, String module) throws Exception {
        Map<String, Object> m = Json.obj(ModProfiles.read(app.cfg.file).get("modules"));
        return m == null || Json.obj(m.get(module)) == null ? null : Json.obj(m.get(module)).get("enabled");
    }

    @Test
    void modulesSwitchInTheActiveProfileAndEveryProfileKeepsItsOwn() throws Exception {
        InstallerApp app = app();
        // Two toggleable modules in the categories Anzeige and Kamera, and one that is not
        // toggleable and must get no switch.
        write(new File(app.cfg.file.getParentFile(), "modules-index.json"), "["
                + "{\"id\":\"hud\",\"name\":\"HUD\",\"desc\":\"Anzeige\",\"cat\":\"Anzeige\",\"toggle\":true,\"on\":true},"
                + "{\"id\":\"zoom\",\"name\":\"Zoom\",\"desc\":\"Kamera\",\"cat\":\"Kamera\",\"toggle\":true,\"on\":false},"
                + "{\"id\":\"intern\",\"name\":\"Intern\",\"cat\":\"Anzeige\",\"toggle\":false}]");
        app.saveConfig();
        open(app, InstallerApp.CLIENT);
        assertTrue(hit(app, "cmod:hud") && hit(app, "cmod:zoom"));
        assertFalse(hit(app, "cmod:intern"), "nur schaltbare Module");
        app.click("cmod:zoom");
        assertEquals(true, enabled(app, "zoom"));
        // ccat:2 filters to the Kamera category, and ccat:0 resets the filter before profiles are
        // switched.
        app.click("ccat:2");
        paint(app);
        assertTrue(hit(app, "cmod:zoom"));
        assertFalse(hit(app, "cmod:hud"), "der Filter zeigt nur die Kategorie Kamera");
        app.click("ccat:0");

        // Toggles zoom in Ranked and hud in Training; the checks back in Ranked show that each
        // profile file keeps its own flags.
        app.click("prof:Ranked");
        app.click("cmod:zoom");
        app.click("prof:Training");
        app.click("cmod:hud");
        assertEquals(false, enabled(app, "hud"));
        app.click("prof:Ranked");
        paint(app);
        assertEquals(null, enabled(app, "hud"), "Ranked kennt die Änderung aus Training nicht");
        assertEquals(false, enabled(app, "zoom"));
        assertEquals("Ranked", app.cfg.profileName());
        Config saved = new Config(root());
        saved.load();
        assertEquals("Ranked", saved.modProfile, "der Launcher-Abschnitt überlebt den Wechsel");

        // In phase 2 a module click only shows client.running and leaves the profile unchanged.
        app.phase = 2;
        app.click("cmod:zoom");
        assertEquals(Lang.t("client.running"), app.overlay.text);
        assertEquals(false, enabled(app, "zoom"));
    }

    @Test
    void profileNamesListBuiltInsAndOwnFilesButNoBackups() throws Exception {
        Config cfg = new Config(root());
        write(new File(ModProfiles.dir(cfg), "Eigen.json"), "{}");
        write(new File(ModProfiles.dir(cfg), "Vor-Update.json"), "{}");
        write(new File(ModProfiles.dir(cfg), "Ranked.json"), "{}");
        // Built-ins come first in a fixed order and own files after them; Vor-Update is left out,
        // and the existing Ranked.json is not listed twice. The default name Bedwars is not in the
        // list.
        assertEquals(List.of("Ranked", "Spaß", "Training", "Eigen"), ModProfiles.names(cfg));
        assertEquals("Bedwars", cfg.profileName());
    }
}
