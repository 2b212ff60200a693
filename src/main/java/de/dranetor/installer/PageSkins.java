/*
 * Draws the skins page and handles its clicks: paint lays out a preview card on the left and, to
 * its right, an account card, a grid of library PNG files and, when capes exist, a cape row,
 * registering hit areas whose string ids action later dispatches on. Selection state lives in
 * app.skins, where picked and pickedImage hold a preview that choose always sets or clears
 * together. Server work goes through withToken, which runs one task at a time on a background
 * thread and reports through the shared status fields that paint reads on the next repaint.
 */
package de.dranetor.installer;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Die „Skins"-Seite: Vorschau-Figur links, Konto-Aktionen, Bibliothek und Capes
 * rechts daneben.
 */
final class PageSkins {
    /**
     * Page bounds in pixels: content starts at X, the right column ends at R, and cards run from
     * TOP down to BOTTOM, which decides how tall the library card can grow.
     */
    static final float X = 290, R = 1080, TOP = 135, BOTTOM = 670;

    /**
     * Decoded skins keyed by absolute path plus modification time, so an edited file is read
     * again; a null value records a file that failed to load, so it is not reread every frame.
     * Entries are only ever added here.
     */
    private static final Map<String, BufferedImage> THUMBS = new HashMap<>();

    /**
     * Volatile because the worker thread in withToken writes these while paint reads them; an
     * empty status makes the account card show its hint text instead.
     */
    static volatile String status = "";
    static volatile boolean statusError;

    private PageSkins() {
    }

    /** Nur mit einem Online-Konto lassen sich Skins bedienen. */
    static boolean online(InstallerApp app) {
        return app.account != null && !app.account.offline;
    }

    static void paint(Graphics2D g, InstallerApp app) {
        Ui ui = app.ui;
        Skins skins = app.skins;
        Ui.eyebrow(g, Lang.t("skin.eyebrow"), X, 44);
        Gfx.text(g, Lang.t("skin.title"), X, 103, Gfx.font(40, true), Theme.TEXT);

        // Panel links: Skin-Vorschau, Figur mittig
        float skinW = 290;
        float skinH = 535;
        ui.card(g, X, TOP, skinW, skinH, null, null);
        // A picked preview wins over the account's current skin, and the slim flag follows
        // whichever image is shown.
        BufferedImage face = skins.pickedImage != null ? skins.pickedImage : skins.current;
        boolean slim = skins.pickedImage != null ? skins.pickedSlim : skins.slim;

        // Caption falls through in order: the picked file name without its .png suffix, then the
        // current skin, then loading or none while online, else a hint to pick a file.
        String who = skins.picked != null ? skins.picked.getName().replaceAll("(?i)\\.png$", "")
                : skins.current != null ? Lang.t("skin.current")
                : online(app) ? (skins.busy ? Lang.t("skin.loading") : Lang.t("skin.none"))
                : Lang.t("skin.pickHint");
        Gfx.text(g, Gfx.trim(g, who, Gfx.font(16, true), skinW - 44), X + 22, TOP + 37, Gfx.font(16, true), Theme.TEXT);
        Gfx.text(g, skins.picked != null ? Lang.t("skin.preview") : Lang.t("skin.live"), X + 22, TOP + 56, Gfx.font(13, false), Theme.muted);

        // The figure is 16 units wide at 10 pixels each; centred in the 290-wide card that gives
        // fx = X + 65, and the shadow sits under its 32-unit height.
        float px = 10;
        float fw = 16 * px;
        float fx = X + (skinW - fw) / 2;
        float fy = TOP + 82;
        Gfx.round(g, fx + 2 * px, fy + 32 * px - 4, 12 * px, 10, 5, new Color(0, 0, 0, 70));
        if (face != null)
            Skins.drawFront(g, face, fx, fy, px, slim);
        else {
            // Platzhalter-Figur mit Fragezeichen, solange kein Skin da ist
            Gfx.round(g, fx + 4 * px, fy, 8 * px, 8 * px, 10, Theme.bg2);
            Gfx.round(g, fx + 3 * px, fy + 9 * px, 10 * px, 22 * px, 14, Theme.bg2);
            Gfx.centered(g, "?", fx + 8 * px, fy + 4 * px, Gfx.font(28, true), Theme.muted);
        }

        // Klassisch/Schlank – ausgewaehlt fuellt der Button sich
        float segY = TOP + skinH - 22 - 36;
        String[] segLabels = {"Classic", "Slim"};
        float segW = (skinW - 44 - 8) / 2;
        for (int i = 0; i < 2; i++) {
            String id = "skin:var:" + i;
            // Segment 0 is Classic and segment 1 is Slim, so a segment is selected when whether
            // its index is 1 agrees with slim.
            boolean sel = i == 1 == slim;
            float h = ui.h(id);
            float sx = X + 22 + i * (segW + 8);
            Gfx.round(g, sx, segY, segW, 36, 18, sel ? Theme.wash : Theme.bg0);
            Gfx.border(g, sx, segY, segW, 36, 18,
                    sel ? Theme.acc : Theme.mix(Theme.line, Theme.muted, h * .5f));
            Gfx.centered(g, segLabels[i], sx + segW / 2, segY + 18, Gfx.font(14, sel),
                    sel ? Theme.TEXT : Theme.DESC);
            // The variant can only be switched while a file is previewed; for the current skin the
            // two segments just display its model.
            if (skins.picked != null) ui.hit(sx, segY, segW, 36, id);
        }

        // Rechts: Konto/Skin, Bibliothek, Capes
        float rx = X + skinW + 18;
        float rw = R - rx;
        float y = TOP;
        // Offline accounts only get a login prompt; both branches leave y just below a 128-high
        // card plus an 18-pixel gap.
        if (!online(app)) {
            ui.card(g, rx, y, rw, 128, null, null);
            Gfx.text(g, Lang.t("skin.login.title"), rx + 22, y + 22 + 15, Gfx.font(16, true), Theme.TEXT);
            Gfx.text(g, Gfx.trim(g, Lang.t("skin.login.text"), Gfx.font(14, false), rw - 44),
                    rx + 22, y + 22 + 38, Gfx.font(14, false), Theme.muted);
            ui.button(g, rx + 22, y + 128 - 22 - 40, 220, 40, "login", Lang.t("acc.login"), "user", Theme.bg2);
            y += 128 + 18;
        } else {
            // Status und die Knoepfe Waehlen, Hochladen, Speichern/Abbrechen
            ui.card(g, rx, y, rw, 128, null, null);
            Gfx.text(g, Lang.t("skin.new"), rx + 22, y + 22 + 15, Gfx.font(16, true), Theme.TEXT);
            Font sub = Gfx.font(14, false);
            Gfx.text(g, Gfx.trim(g, skins.busy ? Lang.t("skin.working")
                            : status.isEmpty() ? Lang.t("skin.new.hint") : status, sub, rw - 44),
                    rx + 22, y + 22 + 38, sub, statusError ? Theme.RED : Theme.muted);
            // Three equal buttons with two 12-pixel gaps: (482 - 44 - 24) / 3 = 138 pixels each.
            float third = (rw - 44 - 24) / 3;
            float by = y + 128 - 22 - 40;
            ui.button(g, rx + 22, by, third, 40, "skin:pick", Lang.t("skin.pick"), "folder", Theme.bg2);
            // Hochladen: schreibt den gewaehlten Skin auf den Server.
            // Erst mit gewaehltem Skin klickbar, mit Verlauf als Hauptaktion.
            boolean ready = skins.picked != null && !skins.busy;
            if (ready) {
                float h = ui.h("skin:upload");
                Gfx.round(g, rx + 22 + third + 12, by, third, 40, 12, Gfx.vGrad(by, 40));
                // Hover h brightens a white overlay up to alpha 30.
                g.setPaint(new Color(255, 255, 255, Math.round(30 * h)));
                g.fill(Gfx.rr(rx + 22 + third + 12, by, third, 40, 12));
                Gfx.centered(g, Lang.t("skin.upload"), rx + 22 + third + 12 + third / 2, by + 20,
                        Gfx.font(14, true), Theme.TEXT);
                ui.hit(rx + 22 + third + 12, by, third, 40, "skin:upload");
            } else {
                // Without a pick, or while busy, the button is drawn greyed and registers no hit
                // area, so no upload action can arrive.
                Gfx.round(g, rx + 22 + third + 12, by, third, 40, 12, Theme.bg0);
                Gfx.border(g, rx + 22 + third + 12, by, third, 40, 12, Theme.line);
                Gfx.centered(g, Lang.t("skin.upload"), rx + 22 + third + 12 + third / 2, by + 20,
                        Gfx.font(14, true), Theme.off.brighter());
            }
            // Waehrend der Vorschau hebt der Knopf die Wahl auf, sonst speichert er
            // den aktuellen Skin
            ui.button(g, rx + 22 + (third + 12) * 2, by, third, 40,
                    skins.picked != null ? "skin:cancel" : "skin:save",
                    skins.picked != null ? Lang.t("ov.cancel") : Lang.t("skin.save"), null, Theme.bg2);
            y += 128 + 18;
        }

        // Bibliothek
        List<File> library = skins.library();
        // The cape row only takes space when online and capes are known; the library card then
        // shrinks by the 114-pixel row plus its 18-pixel gap.
        float capeRow = online(app) && !skins.capes.isEmpty() ? 114 : 0;
        float libH = BOTTOM - y - (capeRow > 0 ? capeRow + 18 : 0);
        ui.card(g, rx, y, rw, libH, null, null);
        Gfx.text(g, Lang.t("skin.library"), rx + 22, y + 22 + 15, Gfx.font(16, true), Theme.TEXT);
        String folder = Lang.t("skin.folder");
        Font small = Gfx.font(13, false);
        float folderW = Gfx.width(g, folder, small);
        Gfx.text(g, folder, rx + rw - 22 - folderW, y + 22 + 14, small,
                Theme.mix(Theme.muted, Theme.TEXT, ui.h("skin:folder")));
        // The hit box is padded 6 pixels on each side of the right-aligned folder label.
        ui.hit(rx + rw - 22 - folderW - 6, y + 18, folderW + 12, 24, "skin:folder");

        if (library.isEmpty())
            Gfx.text(g, Gfx.trim(g, Lang.t("skin.library.empty"), Gfx.font(14, false), rw - 44),
                    rx + 22, y + 22 + 46, Gfx.font(14, false), Theme.muted);

        float tile = 84;
        float gap = 10;
        float gx = rx + 22;
        float gy = y + 22 + 30;
        // Columns that fit with gaps between them: (482 - 44 + 10) / 94 truncates to 4.
        int columns = (int) ((rw - 44 + gap) / (tile + gap));
        for (int i = 0; i < library.size(); i++) {
            float tx = gx + i % columns * (tile + gap);
            // Each row is the tile plus a 22-pixel name line plus the gap, 116 pixels.
            float ty = gy + i / columns * (tile + 22 + gap);
            // Rows only grow downward, so once one tile overflows every later one would too;
            // without capes the card is 389 high and two rows fit, 8 tiles, with capes it is 257
            // high and only 4 tiles show.
            if (ty + tile + 22 > y + libH - 12) break; // das quadrat läuft sonst aus der karte
            File file = library.get(i);
            // The id carries the index into library(), which action fetches again and
            // bounds-checks, so a click maps back to the right file only if the list keeps its
            // order between paint and click.
            String id = "skin:lib:" + i;
            float h = ui.h(id);
            boolean on = file.equals(skins.picked);
            Gfx.round(g, tx, ty, tile, tile, 14, Theme.bg0);
            Gfx.border(g, tx, ty, tile, tile, 14, on ? Theme.acc : Theme.mix(Theme.line, Theme.acc, h));
            BufferedImage skin = thumb(file);
            // A hovered tile lifts its head by up to 2 pixels.
            Skins.drawHead(g, skin, tx + 18, ty + 18 - h * 2, tile - 36);
            Font tf = Gfx.font(12, false);
            String tname = Gfx.trim(g, file.getName().replaceAll("(?i)\\.png$", ""), tf, tile);
            Gfx.text(g, tname, tx + (tile - Gfx.width(g, tname, tf)) / 2, ty + tile + 16, tf,
                    on ? Theme.TEXT : Theme.muted);
            // The hit area also covers the name line below the tile.
            ui.hit(tx, ty, tile, tile + 20, id);
        }

        // Capes
        float cy = y + libH + 18;
        if (capeRow > 0) {
            ui.card(g, rx, cy, rw, capeRow, null, null);
            Gfx.text(g, Lang.t("skin.capes"), rx + 22, cy + 22 + 15, Gfx.font(16, true), Theme.TEXT);
            float cx = rx + 22;
            float chipY = cy + 22 + 22 + 12;
            boolean any = false;
            // The no-cape pill counts as selected exactly when no cape is active.
            for (Skins.Cape c : skins.capes) any |= c.active;
            cx = pill(g, ui, cx, chipY, "skin:cape:none", Lang.t("skin.noCape"), !any, rx + rw - 22);
            for (Skins.Cape cape : skins.capes)
                cx = pill(g, ui, cx, chipY, "skin:cape:" + cape.id, cape.alias, cape.active, rx + rw - 22);
        }
    }

    /** Pillknopf für die Capes. Gibt den nächsten Platz zurück, umbrechen nicht. */
    private static float pill(Graphics2D g, Ui ui, float x, float y, String id, String text, boolean on, float clip) {
        Font f = Gfx.font(14, false);
        // Width is the text plus 14 pixels of padding on each side.
        float w = Gfx.width(g, text, f) + 28;
        // Because a skipped pill returns x unchanged, a later, shorter alias can still fit in the
        // same row.
        if (x + w > clip) return x; // passt nicht mehr in die Zeile
        float h = ui.h(id);
        Gfx.round(g, x, y, w, 36, 18, on ? Theme.wash : Theme.bg0);
        Gfx.border(g, x, y, w, 36, 18, on ? Theme.acc : Theme.mix(Theme.line, Theme.muted, h * .5f));
        Gfx.centered(g, text, x + w / 2, y + 18, f, on ? Theme.TEXT : Theme.DESC);
        ui.hit(x, y, w, 36, id);
        return x + w + 8;
    }

    /** Ein Skin, einmal gelesen und je Pfad und Änderungszeit zwischengespeichert (auch Fehlschläge). */
    static BufferedImage thumb(File file) {
        String key = file.getAbsolutePath() + file.lastModified();
        BufferedImage found = THUMBS.get(key);
        // containsKey separates a cached failure, stored as null, from a path never seen.
        if (found == null && !THUMBS.containsKey(key)) {
            found = Skins.read(file);
            THUMBS.put(key, found);
        }
        return found;
    }

    /** Führt eine Aktion mit einem Spielertoken aus, ohne das Fenster einzufrieren. */
    static void withToken(InstallerApp app, String doneMsg, Task task) {
        Skins skins = app.skins;
        // Only one task runs at a time: a click while busy is dropped, and busy is set here on the
        // calling thread before the worker starts, so a second quick click cannot slip in.
        if (skins.busy) return;
        skins.busy = true;
        statusError = false;
        new Thread(() -> {
            try {
                // The token is fetched on the worker thread as well, so a slow or failing
                // minecraftToken ends up in status instead of blocking the window.
                task.run(app.minecraftToken());
                // A null doneMsg empties status, so the card shows its hint again.
                status = doneMsg == null ? "" : doneMsg;
            } catch (Exception e) {
                statusError = true;
                // Only the first line of a multi-line message is kept, since the status is drawn
                // trimmed on a single row.
                status = e.getMessage() == null ? Lang.t("err.generic") : e.getMessage().split("\n")[0];
            } finally {
                // Runs after failures too, so busy never stays set, and the repaint lets paint
                // show the new status.
                skins.busy = false;
                app.repaint();
            }
        }, "skins").start();
    }

    /** Holt Skin und Capes vom Server, sobald der Reiter geöffnet wird. */
    static void opened(InstallerApp app) {
        // Skipped while offline, once the skins are loaded, or while another task is running.
        if (!online(app) || app.skins.loaded || app.skins.busy) return;
        withToken(app, null, app.skins::load);
    }

    /** Klicks auf der Seite. */
    static void action(InstallerApp app, String action) {
        Skins skins = app.skins;
        if (action.equals("skin:pick")) {
            FileDialog dialog = new FileDialog(app.frame(), Lang.t("skin.pick.title"));
            dialog.setFile("*.png");
            dialog.setVisible(true);
            // getFile is null when the dialog is closed without a choice.
            if (dialog.getFile() == null) return;
            File file = new File(dialog.getDirectory(), dialog.getFile());
            // A file that does not decode is rejected before anything is copied into the library.
            BufferedImage loaded = Skins.read(file);
            if (loaded == null) {
                statusError = true;
                status = Lang.t("skin.err.format");
                return;
            }
            try {
                // Kopie in die Bibliothek; klappt das nicht, gilt die Originaldatei
                File copy = skins.addToLibrary(file, file.getName());
                choose(skins, copy, loaded);
            } catch (Exception ignored) {
                choose(skins, file, loaded);
            }
            return;
        }
        if (action.startsWith("skin:lib:")) {
            List<File> library = skins.library();
            // 9 is the length of the skin:lib: prefix; the slot is checked against the freshly
            // fetched library, since the list may have changed after paint.
            int slot = Integer.parseInt(action.substring(9));
            if (slot < library.size()) {
                File file = library.get(slot);
                if (file.equals(skins.picked)) choose(skins, null, null); // zweiter Klick wählt ab
                else choose(skins, file, Skins.read(file));
            }
            return;
        }
        if (action.startsWith("skin:var:")) {
            // Only the preview's variant changes; it is sent with the next upload.
            skins.pickedSlim = action.endsWith("1");
            return;
        }
        if (action.equals("skin:cancel")) {
            choose(skins, null, null);
            return;
        }
        if (action.equals("skin:upload")) {
            if (skins.picked == null) return;
            File file = skins.picked;
            // File and variant are captured now, so changes made while the upload runs do not
            // alter what is sent.
            boolean slim = skins.pickedSlim;
            withToken(app, Lang.t("skin.uploaded"), token -> {
                skins.upload(token, file, slim);
                // Runs on the worker thread after a successful upload; a failure keeps the
                // selection, and so does another skin picked while the upload ran.
                if (file.equals(skins.picked)) choose(skins, null, null);
            });
            return;
        }
        if (action.equals("skin:save")) {
            try {
                // The account name, or Skin without an account, is passed to saveCurrent; a null
                // result means there was no current skin and is shown as an error.
                File saved = skins.saveCurrent(app.account != null ? app.account.name : "Skin");
                statusError = saved == null;
                status = saved == null ? Lang.t("skin.none") : Lang.t("skin.saved", saved.getName());
            } catch (Exception e) {
                statusError = true;
                status = e.getMessage() == null ? Lang.t("err.generic") : e.getMessage();
            }
            return;
        }
        if (action.equals("skin:folder")) {
            app.open(skins.dir);
            return;
        }
        if (action.startsWith("skin:cape:")) {
            // 10 is the length of the skin:cape: prefix; the id none from the no-cape pill becomes
            // null for skins.cape.
            String id = action.substring(10);
            withToken(app, Lang.t("skin.capeSet"), token -> skins.cape(token, "none".equals(id) ? null : id));
        }
    }

    private static void choose(Skins skins, File file, BufferedImage face) {
        // A preview exists only with a decoded image: an unreadable library file leaves the pick
        // empty.
        skins.picked = face == null ? null : file;
        skins.pickedImage = face;
        // Every new pick starts with the account's own variant, and any earlier status message is
        // cleared.
        skins.pickedSlim = skins.slim;
        statusError = false;
        status = "";
    }

    /**
     * Work run by withToken; it receives the token from app.minecraftToken(), and any exception it
     * throws becomes the error status.
     */
    interface Task {
        void run(String accessToken) throws Exception;
    }
}
