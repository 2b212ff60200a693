/*
 * Shows the mod profiles and a filterable list of switchable modules, and writes module switches
 * into the profile file at app.cfg.file. reload fills three static collections that all methods
 * share. MODULES holds {id, name, desc, category} rows and ENABLED maps each id to its switch.
 * CATS holds the translated "all" entry at index 0, then categories in first-seen order, and cat
 * is the selected index into CATS. paint calls reload every frame, but reload only rereads the
 * files when their modification times change. action handles clicks on category chips, profile
 * buttons and module rows.
 */
package de.dranetor.installer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client: Profil-Auswahl und eine Modul-Liste mit Schaltern und Kategorie-Filter.
 * Die Module stammen aus modules-index.json, die Schalterstellungen aus dem Profil.
 */
final class PageClient {

    static final float X = 290, R = 1080;
    static final float LIST_TOP = 135, LIST_BOTTOM = 670;

    private static final List<String[]> MODULES = new ArrayList<>();
    private static final Map<String, Boolean> ENABLED = new LinkedHashMap<>();
    private static final List<String> CATS = new ArrayList<>();
    /**
     * Stamp of the last load. -1 forces the first load, since both file times are 0 or more.
     */
    private static long loadedStamp = -1;
    /**
     * Selected category index; 0 shows all modules. It survives reloads and is clamped at the end
     * of reload.
     */
    static int cat;

    private PageClient() {
    }

    /** Modul-Liste liegt neben der Konfigurationsdatei. */
    static File index(InstallerApp app) {
        return new File(app.cfg.file.getParentFile(), "modules-index.json");
    }

    static void reload(InstallerApp app, boolean force) {
        // A change to either file moves the stamp (config time × 31 + index time). A missing file
        // counts as 0, so creating or deleting the index also triggers a reload.
        long stamp = app.cfg.file.lastModified() * 31 + index(app).lastModified();
        if (!force && stamp == loadedStamp) {
            return;
        }
        // The stamp is stored before reading, so a failed parse is not retried until a file
        // changes again or force is set.
        loadedStamp = stamp;
        MODULES.clear();
        ENABLED.clear();
        CATS.clear();
        CATS.add(Lang.t("client.all"));

        try {
            File f = index(app);
            if (f.isFile()) {
                List<?> in = Json.arr(Json.parse(new String(
                        Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                for (Object o : in) {
                    Map<?, ?> m = Json.obj(o);
                    if (!Boolean.TRUE.equals(m.get("toggle"))) continue; // nur schaltbare Module
                    // A missing category becomes the text "null" through String.valueOf and shows
                    // up as its own chip.
                    String cat = String.valueOf(m.get("cat"));
                    MODULES.add(new String[] { str(m, "id"), str(m, "name"), str(m, "desc"), cat });
                    if (!CATS.contains(cat)) CATS.add(cat);
                    // The index's "on" value is the default; anything but Boolean true counts as
                    // off.
                    ENABLED.put(String.valueOf(m.get("id")), Boolean.TRUE.equals(m.get("on")));
                }
            }
        } catch (Exception ignored) {
            // Fehlende oder unlesbare Liste: es bleibt bei dem, was geladen wurde
        }

        // Schalterstellungen aus dem Profil überschreiben die Vorgaben der Liste.
        Map<String,Object> profile;
        try {
            // If the profile cannot be read, the index defaults stay in place.
            profile = Json.obj(ModProfiles.read(app.cfg.file).get("modules"));
        } catch (Exception unreadable) {
            profile = null;
        }
        if (profile != null) {
            for (String[] mod : MODULES) {
                Map<?,?> m = Json.obj(profile.get(mod[0]));
                // Only a Boolean "enabled" overrides. Other types, and modules absent from the
                // profile, keep the index default.
                if (m != null && m.get("enabled") instanceof Boolean) ENABLED.put(mod[0], (Boolean) m.get("enabled"));
            }
        }
        // CATS may shrink after a reload, and clamping keeps cat a valid index. CATS always holds
        // at least the "all" entry.
        cat = Math.min(cat, CATS.size() - 1);
    }

    private static String str(Map<?, ?> m, String k) {
        return String.valueOf(m.get(k));
    }

    private static List<String[]> visible() {
        List<String[]> out = new ArrayList<>();
        for (String[] mod : MODULES) {
            // Index 0 is the "all" entry and matches every module. Any other index needs an exact
            // category text match.
            if (cat == 0 || mod[3].equals(CATS.get(cat))) {
                out.add(mod);
            }
        }
        return out;
    }

    static void paint(Graphics2D d, InstallerApp app) {
        Ui ui = app.ui;
        reload(app, false);
        Ui.eyebrow(d, Lang.t("client.eyebrow"), X, 44);
        Gfx.text(d, Lang.t("client.title"), X, 103, Gfx.font(40, true), Theme.TEXT);

        // Any phase other than 0 counts as running. The switches are still drawn, but action
        // blocks changes.
        boolean running = app.phase != 0;
        final int scrollSlot = InstallerApp.CLIENT;
        List<String[]> shown = visible();
        float listViewH = LIST_BOTTOM - LIST_TOP;
        // The height covers the profile section and module header (272 px), 60 px per row (at
        // least one, for the empty message) and 16 px padding. With 5 rows, 272 + 300 + 16 = 588
        // against a 535 px view, so the scroll max is 53.
        float content = 272 + 60 * Math.max(1, shown.size()) + 16;
        float max = Math.max(0, content - listViewH);
        // Both the target and the current offset are clamped. A list that shrinks through a filter
        // change or reload then never stays scrolled past its end.
        app.scrollTarget[scrollSlot] = Math.max(0, Math.min(max, app.scrollTarget[scrollSlot]));
        app.scroll[scrollSlot] = Math.max(0, Math.min(max, app.scroll[scrollSlot]));
        Graphics2D s = (Graphics2D) d.create();
        s.clip(new Rectangle2D.Float(X - 10, LIST_TOP, R - X + 20, listViewH));
        // ui.clip mirrors the graphics clip while list items are drawn and registered, and is set
        // back to null after the rows.
        ui.clip = new float[] { X - 10, LIST_TOP, R - X + 20, listViewH };
        float baseY = LIST_TOP - app.scroll[scrollSlot];
        float cw = R - X;

        // == Profil-Kopfzeile ==
        ui.card(s, X, baseY, cw, 134, null, null);
        Gfx.text(s, Lang.t("client.profile"), X + 22, baseY + 22 + 15, Gfx.font(16, true), Theme.TEXT);
        Gfx.text(s, Gfx.trim(s, running ? Lang.t("client.running") : Lang.t("client.profile.desc"),
                        Gfx.font(13, false), cw - 44), X + 22, baseY + 22 + 15 + 22, Gfx.font(13, false),
                running ? Theme.YELLOW : Theme.muted);

        // Profil-Knöpfe; noch nicht angelegte Profile mit "+ " davor
        float px = X + 22, py = baseY + 22 + 22 + 16 + 22;
        Font smallF = Gfx.font(14, false);
        // An empty profile name means no profile is active, so no button is highlighted.
        String active = app.cfg.modProfile.isEmpty() ? null : app.cfg.modProfile;
        for (String name : ModProfiles.names(app.cfg)) {
            String show = (ModProfiles.exists(app.cfg, name) || name.equals(active)) ? name : "+ " + name;
            float bw = 18 + Gfx.width(s, show, smallF) + 18;
            // Buttons stay on one line. The first one that would cross the right padding ends the
            // loop, and later profiles are not drawn.
            if (px + bw > X + cw - 22) {
                break;
            }
            String id = "prof:" + name;
            float hov = ui.h(id);
            boolean on = name.equals(active);
            Gfx.round(s, px, py, bw, 36, 18, on ? Gfx.hGrad(px, bw) : Theme.bg0);
            if (!on) {
                Gfx.border(s, px, py, bw, 36, 18, Theme.mix(Theme.line, Theme.muted, hov * 0.5f));
            }
            Gfx.text(s, show, px + 18, Gfx.baseline(s, smallF, py, 36), smallF,
                    on ? Theme.TEXT : Theme.mix(Theme.DESC, Theme.TEXT, hov));
            ui.hit(px, py, bw, 36, id);
            px += bw + 8;
        }

        // == Modul Liste mit Cat-Filter ==
        float my = baseY + 152;
        // Counts enabled modules across all categories, not only the filtered ones.
        int activeCount = 0;
        for (String[] mod : MODULES) {
            if (Boolean.TRUE.equals(ENABLED.get(mod[0]))) {
                activeCount++;
            }
        }
        // Since my is 152 below the list start, the card ends at 270 + 60n, which leaves 18 px of
        // the content height as bottom padding.
        ui.card(s, X, my, cw, 120 + 60 * Math.max(1, shown.size()) + 16 - 18, null, null);
        Gfx.text(s, Lang.t("client.modules"), X + 22, my + 22 + 15, Gfx.font(16, true), Theme.TEXT);
        String cnt = Lang.t("client.count", activeCount, MODULES.size());
        Font cf = Gfx.font(13, false);
        Gfx.text(s, cnt, X + cw - 22 - Gfx.width(s, cnt, cf), my + 22 + 15, cf, Theme.muted);

        // Kategorie-Filter
        float catX = X + 22, catY = my + 22 + 30;
        Font catF = Gfx.font(13, false);
        for (int ci = 0; ci < CATS.size(); ci++) {
            String lab = CATS.get(ci);
            float bw = 14 + Gfx.width(s, lab, catF) + 14;
            // Same rule as the profile buttons: chips that would overflow end the row.
            if (catX + bw > X + cw - 22) {
                break;
            }
            // The chip id carries the CATS index, which action parses back.
            String id = "ccat:" + ci;
            boolean on = cat == ci;
            float hov = ui.h(id);
            Gfx.round(s, catX, catY, bw, 30, 15, on ? Theme.bg2 : Theme.bg0);
            Gfx.border(s, catX, catY, bw, 30, 15, on ? Theme.acc : Theme.mix(Theme.line, Theme.muted, hov * 0.5f));
            Gfx.text(s, lab, catX + 14, Gfx.baseline(s, catF, catY, 30), catF,
                    on ? Theme.TEXT : Theme.mix(Theme.DESC, Theme.TEXT, hov));
            ui.hit(catX, catY, bw, 30, id);
            catX += bw + 6;
        }

        // Modul-Zeilen
        float rowY = my + 100;
        if (MODULES.isEmpty()) {
            Gfx.text(s, Lang.t("client.noindex"), X + 22, rowY + 30, Gfx.font(14, false), Theme.muted);
        }
        for (String[] mod : shown) {
            // Rows outside the view are skipped but still advance rowY so later rows keep their
            // positions.
            if (rowY > LIST_BOTTOM || rowY + 60 < LIST_TOP) {
                rowY += 60;
                continue;
            }
            String id = "cmod:" + mod[0];
            float hov = ui.h(id);
            if (hov > 0.01f) {
                Gfx.round(s, X + 8, rowY, cw - 16, 60, 14, Gfx.withAlpha(Theme.bg2, Math.round(255 * hov)));
            }
            Gfx.text(s, mod[1], X + 24, rowY + 25, Gfx.font(15, true), Theme.TEXT);
            Font mdf = Gfx.font(13, false);
            Gfx.text(s, Gfx.trim(s, mod[2], mdf, cw - 130), X + 24, rowY + 44, mdf, Theme.muted);
            // The switch sits flush right at X + cw - 70 = 1010.
            ui.toggle(s, X + cw - 8 - 16 - 46, rowY + 17, "cm:" + mod[0],
                    Boolean.TRUE.equals(ENABLED.get(mod[0])));
            // The whole row is the hit area; a click on it flips the module in action.
            ui.hit(X + 8, rowY, cw - 16, 60, id);
            rowY += 60;
        }

        ui.clip = null;
        s.dispose();
        PageNews.scrollbar(d, R + 14, LIST_TOP, listViewH, content, app.scroll[scrollSlot]);
    }

    static void action(InstallerApp app, String id) {
        boolean running = app.phase != 0;
        // Filtering works even while running, and it scrolls the list back to the top.
        if (id.startsWith("ccat:")) {
            cat = Integer.parseInt(id.substring(5));
            app.scrollTarget[InstallerApp.CLIENT] = 0;
            return;
        }
        if (running) {
            app.overlay = Overlay.info(Lang.t("client.running.title"), Lang.t("client.running"));
            return;
        }
        try {
            if (id.startsWith("prof:")) {
                ModProfiles.switchTo(app.cfg, id.substring(5));
                app.saveConfig();
                // force rebuilds the lists from the new profile even if the file times did not
                // change.
                reload(app, true);
            } else if (id.startsWith("cmod:")) {
                String key = id.substring(5);
                // The new state is the inverse of the cached one, so a module missing from ENABLED
                // is switched on.
                boolean on = !Boolean.TRUE.equals(ENABLED.get(key));
                // The profile is read, its modules/<id> entry is set, and the whole map is written
                // back.
                Map<String,Object> p = ModProfiles.read(app.cfg.file);
                Map<String,Object> mods = ModProfiles.child(p, "modules");
                Map<String,Object> one = ModProfiles.child(mods, key);
                one.put("enabled", on);
                ModProfiles.write(app.cfg.file, p);
                ENABLED.put(key, on);
                app.configStamp = app.cfg.stamp();
            }
        } catch (Exception ex) {
            // Any failure is reported with the generic message. ENABLED is only updated after a
            // successful write, so it stays as it was.
            app.error(Lang.t("err.generic"), ex);
        }
    }
}
