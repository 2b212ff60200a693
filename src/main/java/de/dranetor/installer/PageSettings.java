/*
 * Draws the launcher's settings page and handles its input. paint stacks cards in a clipped
 * viewport that scrolls: the RAM slider, theme chips, a block of switch rows with the beta row, a
 * Lunar card, a backup card, a folders card and a collapsible advanced card. Each clickable area
 * is registered with app.ui under a string key. Later, dragRam, toggle and action receive those
 * keys or pointer positions and change app.cfg or start work. Static state links the steps: paint
 * records the slider track for dragRam, advanced changes the content height, and betaBusy guards
 * the background beta install.
 */
package de.dranetor.installer;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Einstellungen: RAM, Design, Schalter, Lunar, Backup, Ordner, Erweitert. */
final class PageSettings {

    /**
     * X is the left edge that every card, label and button on the page is measured from.
     */
    static final float X = 290f, R = 1080f;
    /**
     * LIST_TOP and LIST_BOTTOM bound the scrolling viewport, so its visible height is 535.
     */
    static final float LIST_TOP = 135, LIST_BOTTOM = 670;

    /**
     * Before the first paint both values are zero, and dragRam then divides by Math.max(1,
     * trackW), which keeps the result finite.
     */
    private static float trackX, trackW;          // vom RAM-Slider gesetzt, damit der Klick ihn findet
    /**
     * Switches the advanced card between 424 and 64 high, both in the scroll limit and in the card
     * drawn at the end of paint.
     */
    static boolean advanced = false;
    /**
     * Set before the beta worker thread starts and cleared on the event thread when it finishes.
     * While it is true, a second check is ignored, the play button does nothing and the check
     * button shows the wait text.
     */
    private static boolean betaBusy = false;

    private PageSettings() {}

    /**
     * LUNAR_H is the height of both the Lunar card and the backup card, and the scroll sums below
     * count it twice.
     */
    static final float LUNAR_H = 144, FOLDERS_H = 126;

    /**
     * The heights summed at the top must equal those painted below, or the scroll limit and
     * scrollbar would not match the visible content.
     */
    static void paint(Graphics2D g, InstallerApp app) {
        Ui ui = app.ui;
        Ui.eyebrow(g, Lang.t("settings.eyebrow"), X, 44);
        Gfx.text(g, Lang.t("settings.title"), X, 103, Gfx.font(40, true), Theme.TEXT);

        // Gesamthöhe des Inhalts für Scrollgrenzen und Scrollleiste
        int slot = InstallerApp.SETTINGS;
        float vh = LIST_BOTTOM - LIST_TOP;
        boolean showDesktop = DesktopAscy.supported();
        // The count is one more than the number of switches shown (9 or 8), because the beta row
        // shares their 64-pixel card.
        int rows = showDesktop ? 10 : 9;              // Schalterzeilen plus Beta-Zeile
        // 306 is the RAM card plus its gap (158), the theme card plus its gap (140) and the
        // block's top padding of 8. With 10 rows and scroll 0 this gives 135 + 306 + 640 + 26 =
        // 1107, the y where lunar is drawn.
        float lunarY = LIST_TOP + 306f + rows * 64f + 8f + 18f;
        float backupY = lunarY + LUNAR_H + 18f;
        float foldersY = backupY + LUNAR_H + 18f;
        float advY = foldersY + FOLDERS_H + 18f;
        // With 10 rows, advY is 1575 and content is 1440 + 64 = 1504 while collapsed, so maxS is
        // 969. Expanded, content is 1864 and maxS is 1329.
        float content = (advY - LIST_TOP) + (advanced ? 424f : 64f);
        float maxS = Math.max(0, content - vh);
        // Both the target and the current scroll are clamped every frame, so collapsing the
        // advanced card or the +260 jump in action never leaves the view past the end.
        app.scrollTarget[slot] = Math.max(0, Math.min(maxS, app.scrollTarget[slot]));
        app.scroll[slot] = Math.max(0, Math.min(maxS, app.scroll[slot]));

        // The clip is applied to a copy, so the scrollbar drawn afterwards on g stays outside the
        // clip.
        Graphics2D cg = (Graphics2D) g.create();
        cg.clip(new Rectangle2D.Float(X - 10, LIST_TOP, 810f, vh));
        // Ui receives the same viewport rectangle while the scrolled content is drawn, and it is
        // reset to null before the scrollbar.
        ui.clip = new float[]{X - 10, LIST_TOP, 810f, vh};
        // Content moves up by the scroll amount. Each card below advances y by its own height plus
        // an 18-pixel gap, matching the sums above.
        float y = LIST_TOP - app.scroll[slot];
        float w = 790f;

        // --- Speicher ---
        ui.card(cg, X, y, w, 140, null, null);
        Gfx.text(cg, Lang.t("ram.title"), X + 22, y + 22 + 19, Gfx.font(16, true), Theme.TEXT);
        String val = PagePlay.gb(app.cfg.ramGb);
        Font fVal = Gfx.font(22, true);
        Gfx.text(cg, val, X + w - 22 - Gfx.width(cg, val, fVal), y + 22 + 21, fVal, Theme.TEXT);
        double max = InstallerApp.maxRam();
        float tx = X + 22, ty = y + 22 + 26 + 22, tw = w - 44;
        // Recorded here each frame so that dragRam maps a pointer x onto the same track that was
        // drawn.
        trackX = tx; trackW = tw;
        // The fraction maps 1 GB to 0 and max to 1, for example (8 − 1) / (16 − 1) ≈ 0.47. The
        // denominator never drops below 0.5, so a max near 1 stays finite. The duration drops from
        // 200 to 0 while the "ram" key is pressed.
        float f = Anim.to("ram", (float)((Math.min(app.cfg.ramGb, max) - 1.0) / Math.max(0.5, max - 1.0)), "ram".equals(ui.pressed) ? 0 : 200);
        Gfx.round(cg, tx, ty, tw, 6, 3, Theme.bg2);
        // The fill is at least 6 wide, so its rounded end stays visible at a fraction of 0.
        Gfx.round(cg, tx, ty, Math.max(6, tw * f), 6, 3, Gfx.hGrad(tx, tw));
        float kx = tx + tw * f;
        Gfx.shadow(cg, kx - 9, ty - 6, 18, 18, 9, 2, 8, Theme.glow);
        Gfx.round(cg, kx - 9, ty - 6, 18, 18, 9, Color.WHITE);
        // The hit area reaches 10 pixels past each end of the 6-pixel track and is 30 high, which
        // makes the thin bar easy to grab.
        ui.hit(tx - 10, ty - 12, tw + 20, 30, "ram");
        Gfx.text(cg, Lang.t("ram.hint", PagePlay.gb(max)), X + 22, ty + 22 + 22, Gfx.font(13, false), Theme.muted);

        // --- Design (geräteübergreifend speichern) ---
        y += 140 + 18;
        ui.card(cg, X, y, w, 122, null, null);
        Gfx.text(cg, Lang.t("theme.title"), X + 22, y + 22 + 15, Gfx.font(16, true), Theme.TEXT);
        Gfx.text(cg, Lang.t("theme.shared"), X + 22 + Gfx.width(cg, Lang.t("theme.title"), Gfx.font(16, true)) + 12,
                y + 22 + 15, Gfx.font(13, false), Theme.muted);
        float sx = X + 22, sy = y + 22 + 22 + 16;
        Font fChip = Gfx.font(14, false);
        // Each chip is 38 + text width + 14 wide and is placed 8 pixels after the previous one on
        // a single line, without wrapping. Its "theme:i" key carries the index into Theme.NAMES.
        for (int i = 0; i < Theme.NAMES.length; i++) {
            String name = Theme.NAMES[i];
            float cw = 38 + Gfx.width(cg, name, fChip) + 14;
            String key = "theme:" + i;
            // ui.h returns the key's highlight amount, which blends the border and text colours of
            // chips that are not selected.
            float h = ui.h(key);
            boolean on = Theme.current() == i;
            Gfx.round(cg, sx, sy, cw, 36, 18, Theme.bg0);
            Gfx.border(cg, sx, sy, cw, 36, 18, on ? Theme.acc : Theme.mix(Theme.line, Theme.muted, h * 0.5f));
            Gfx.round(cg, sx + 6, sy + 6, 24, 24, 12,
                    new GradientPaint(0, sy + 6, Theme.accentOf(i), 0, sy + 30, Theme.accent2Of(i)));
            Gfx.text(cg, name, sx + 6 + 24 + 8, Gfx.baseline(cg, fChip, sy, 36), fChip,
                    on ? Theme.TEXT : Theme.mix(Theme.DESC, Theme.TEXT, h));
            ui.hit(sx, sy, cw, 36, key);
            sx += cw + 8;
        }

        // --- Start ---
        String[][] tg = {
            {"optifine", Lang.t("tog.optifine"),
                app.optifineSource() != null ? Lang.t("tog.optifine.desc") : Lang.t("tog.optifine.none")},
            {"closeOnStart", Lang.t("tog.close"), Lang.t("tog.close.desc")},
            {"autoUpdate", Lang.t("tog.update"),
                app.cfg.updateRepo().isEmpty() ? Lang.t("tog.update.norepo") : Lang.t("tog.update.desc")},
            {"bgAnim", Lang.t("tog.anim"), Lang.t("tog.anim.desc")},
            {"autoJoin", Lang.t("tog.join"), Lang.t("tog.join.desc")},
            {"betaUpdates", Lang.t("tog.beta"), Lang.t("tog.beta.desc")},
            {"modernController", DesktopAscy.text("Controller · Beta 1.21.11", "Controller · Beta 1.21.11"),
                DesktopAscy.text(
                    "Offizielles Controlify: Menüs, Gamepad, Gyro und Vibration",
                    "Official Controlify: menus, gamepad, gyro and vibration")},
            {"modernVoice", DesktopAscy.text("Server-Sprachchat · Beta 1.21.11", "Server voice chat · Beta 1.21.11"),
                DesktopAscy.text(
                    "Simple Voice Chat für unterstützte Server; Einrichtung im Spiel mit V",
                    "Simple Voice Chat for supported servers; configure in game with V")},
            {"desktopAscy", DesktopAscy.text("Ascy auf dem Desktop", "Ascy on the desktop"),
                DesktopAscy.text("Optionaler Begleiter am unteren Bildschirmrand",
                    "Optional companion at the bottom of your screen")},
        };
        // This array is parallel to tg by index, so adding or moving a switch means changing both
        // in the same order.
        boolean[] on = {app.cfg.optifine, app.cfg.closeOnStart, app.cfg.autoUpdate,
                app.cfg.bgAnim, app.cfg.autoJoin, app.cfg.betaUpdates,
                app.cfg.modernController, app.cfg.modernVoice,
                showDesktop && app.desktopAscy.enabled()};
        int shown = showDesktop ? tg.length : tg.length - 1;
        // With nine switches this is 8 + 10 * 64 + 8 = 656, which matches rows * 64 + 16 in the
        // scroll sum above.
        float blockH = 8f + (shown + 1) * 64f + 8f;          // Schalter plus Zeile für die Beta 1.21.11
        y += 122 + 18;
        ui.card(cg, X, y, w, blockH, null, null);
        float ry = y + 8;
        for (int i = 0; i < shown; i++) {
            // The part after "tog:" is the same name that toggle switches on and ui.toggle
            // receives.
            String key = "tog:" + tg[i][0];
            float h = ui.h(key);
            // The row background appears only once the highlight amount passes 0.01, with an alpha
            // of 255 times that amount.
            if (h > 0.01f) Gfx.round(cg, X + 8, ry, w - 16, 64, 14, Gfx.withAlpha(Theme.bg2, Math.round(255 * h)));
            Gfx.text(cg, tg[i][1], X + 24, ry + 27, Gfx.font(15, true), Theme.TEXT);
            Gfx.text(cg, Gfx.trim(cg, tg[i][2], Gfx.font(13, false), w - 120), X + 24, ry + 46,
                    Gfx.font(13, false), Theme.muted);
            ui.toggle(cg, X + w - 8 - 16 - 46, ry + 19, tg[i][0], on[i]);
            ui.hit(X + 8, ry, w - 16, 64, key);
            ry += 64;
        }
        Gfx.text(cg, Lang.t("beta121.title"), X + 24, ry + 26, Gfx.font(15, true), Theme.TEXT);
        // The description is trimmed to w − 316, which leaves room for the two 126-wide buttons
        // and their margins on the right.
        Gfx.text(cg, Gfx.trim(cg, Lang.t("beta121.desc"), Gfx.font(13, false), w - 316),
                X + 24, ry + 45, Gfx.font(13, false), Theme.muted);
        // Both button ids reach action, where "adv:beta121" starts installBeta and
        // "adv:beta121-play" is ignored while betaBusy is set.
        ui.button(cg, X + w - 282, ry + 12, 126, 40, "adv:beta121-play", Lang.t("beta121.play"), null, Theme.bg2);
        ui.button(cg, X + w - 146, ry + 12, 126, 40, "adv:beta121",
                Lang.t(betaBusy ? "beta121.wait" : "beta121.check"), null, Theme.bg2);

        // --- Lunar Client ---
        y += blockH + 18;
        lunar(cg, app, y, w);
        y += LUNAR_H + 18;

        // --- Backup ---
        backup(cg, app, y, w);
        // The backup card reuses LUNAR_H, matching the step from backupY to foldersY in the scroll
        // sum.
        y += LUNAR_H + 18;

        // --- Ordner ---
        folders(cg, app, y, w);
        y += FOLDERS_H + 18;


        // Only the 64-pixel header is drawn and clickable while collapsed; the fields and buttons
        // below appear only when advanced is set.
        ui.card(cg, X, y, w, advanced ? 424 : 64, null, null);
        float ah = ui.h("adv:toggle");
        Gfx.text(cg, Lang.t("adv.title"), X + 22, y + 22 + 17, Gfx.font(16, true),
                Theme.mix(Theme.DESC, Theme.TEXT, ah));
        Graphics2D cc = (Graphics2D) cg.create();
        // The chevron turns by π times the animated 0..1 value of advanced, around its own centre,
        // on a separate copy so the rotation does not affect later drawing.
        cc.rotate(Math.PI * Anim.to("adv", advanced, 180), X + w - 34, y + 22 + 10);
        Gfx.icon(cc, "chevron", X + w - 44, y + 22, 20, Theme.muted);
        cc.dispose();
        ui.hit(X, y, w, 64, "adv:toggle");

        boolean fieldLive = false;
        if (advanced) {
            float by = y + 64;
            // Each field call also places the matching Swing text field over its box. The Java
            // hint shows the auto-detected folder, or the "none" text when javaExe is null.
            fieldLive |= field(cg, app, app.javaField, Lang.t("adv.java"), X + 22, by, w - 44 - 112,
                    app.game.javaExe() == null ? Lang.t("adv.java.none")
                            : Lang.t("adv.java.auto", app.game.javaExe().getParent()));
            ui.button(cg, X + w - 22 - 100, by + 22, 100, 40, "adv:java", Lang.t("adv.choose"), null, Theme.bg2);
            by += 72;
            fieldLive |= field(cg, app, app.argsField, Lang.t("adv.args"), X + 22, by, w - 44,
                    "-XX:+UseStringDeduplication");
            by += 72;
            fieldLive |= field(cg, app, app.idField, Lang.t("adv.clientId"), X + 22, by, w - 44 - 112,
                    "00000000-0000-0000-0000-000000000000");
            ui.button(cg, X + w - 22 - 100, by + 22, 100, 40, "adv:azure", Lang.t("adv.help"), null, Theme.bg2);
            by += 72;
            fieldLive |= field(cg, app, app.nameField, Lang.t("adv.offlineName"), X + 22, by, w - 44, "Spieler");
            by += 72;

            String[][] acts = {{"adv:game", Lang.t("adv.gameDir"), "folder"}, {"adv:shots", Lang.t("adv.shots"), "folder"},
                {"adv:packs", Lang.t("adv.packs"), "folder"}, {"adv:logs", Lang.t("adv.logs"), "doc"},
                {"adv:cache", Lang.t("adv.cache"), "trash"}};
            // Five buttons share the inner width with 8-pixel gaps between them: (790 − 44 − 32) /
            // 5 = 142.8 each.
            float bw = (w - 44 - 8 * (acts.length - 1)) / acts.length;
            for (int i = 0; i < acts.length; i++)
                ui.button(cg, X + 22 + i * (bw + 8), by + 8, bw, 42, acts[i][0], acts[i][1], acts[i][2], Theme.bg2);
        }

        // Clearing ui.clip and disposing the clipped copy ends the scrolled area before the
        // scrollbar is drawn at x 1094.
        ui.clip = null;
        cg.dispose();
        PageNews.scrollbar(g, 1094f, LIST_TOP, vh, content, app.scroll[slot]);
    }

    /** Das Spiel-Verzeichnis, dessen Einstellungsdatei zuletzt geändert wurde: dort lag zuletzt ein Start. */
    static java.io.File playDir(InstallerApp app) {
        // Picks the root whose config/ascend/settings.json was written most recently. lastModified
        // is 0 for a missing file, so if both files are missing the tie goes to gameDir.
        java.io.File mc = app.mc, gameDir = app.game.gameDir();
        java.io.File a = new java.io.File(mc, "config/ascend/settings.json");
        java.io.File b = new java.io.File(gameDir, "config/ascend/settings.json");
        return a.lastModified() > b.lastModified() ? mc : gameDir;
    }

    /** Lunar speichert Logs nicht in ihrem {@code .minecraft}: der Client liest sie weiterhin aus dem Lunar-Profil. */
    static java.io.File logsDir(InstallerApp app) {
        java.io.File play = playDir(app);
        // The profile logs folder under the user's home is used only when the play directory is
        // app.mc and that folder exists; otherwise logs are taken from the play directory.
        if (play.equals(app.mc)) {
            java.io.File lunar = new java.io.File(System.getProperty("user.home"),
                    ".lunarclient/profiles/1.8/logs");
            if (lunar.isDirectory()) return lunar;
        }
        return new java.io.File(play, "logs");
    }

    private static void folders(Graphics2D g, InstallerApp app, float y, float w) {
        Ui ui = app.ui;
        ui.card(g, X, y, w, FOLDERS_H, null, null);
        Gfx.text(g, Lang.t("dirs.title"), X + 22, y + 34, Gfx.font(15, true), Theme.TEXT);
        ui.button(g, X + w - 232, y + 8, 210, 40, "diag:copy", Lang.t("diag.copy"), "doc", Theme.bg2);
        java.io.File play = playDir(app);
        // The label tells which of the two roots playDir chose, so the buttons below are read
        // against it.
        String where = play.equals(app.mc) ? "Lunar / .minecraft" : "Ascend-Launcher";
        Gfx.text(g, Gfx.trim(g, Lang.t("dirs.desc", where), Gfx.font(13, false), w - 44),
                X + 22, y + 54, Gfx.font(13, false), Theme.muted);

        String[][] l = {
            {"dir:shots", Lang.t("adv.shots"), "image"}, {"dir:runs", Lang.t("dirs.runs"), "chart"},
            {"dir:logs", Lang.t("adv.logs"), "doc"}, {"dir:crash", Lang.t("dirs.crash"), "info"},
            {"dir:data", Lang.t("dirs.data"), "folder"}};
        // Uses the same five-way split as the advanced buttons: 142.8 pixels each at w = 790.
        float bw = (w - 44 - 8 * (l.length - 1)) / l.length;
        for (int i = 0; i < l.length; i++)
            ui.button(g, X + 22 + i * (bw + 8), y + 70, bw, 40, l[i][0], l[i][1], l[i][2], Theme.bg2);
    }

    /** Versionsstand und Auto-Update des Lunar Client. */
    private static void lunar(Graphics2D g, InstallerApp app, float y, float w) {
        Ui ui = app.ui;
        ui.card(g, X, y, w, LUNAR_H, null, null);
        // The switch maps each state to a text and a colour. default covers every other state,
        // including OUTDATED, and uses the "missing" text when no installed version is known.
        int state = LunarSync.state(app.version);
        String have = LunarSync.installed();
        String info;
        Color col;
        switch (state) {
            case LunarSync.NOT_FOUND -> { info = Lang.t("lunar.notfound"); col = Theme.muted; }
            case LunarSync.CURRENT -> { info = Lang.t("lunar.current", have); col = Theme.GREEN; }
            case LunarSync.WAITING -> { info = Lang.t("lunar.waiting"); col = Theme.YELLOW; }
            case LunarSync.NEWER -> { info = Lang.t("lunar.newer", have); col = Theme.muted; }
            default -> { info = have == null ? Lang.t("lunar.missing", app.version)
                                : Lang.t("lunar.outdated", have, app.version); col = Theme.YELLOW; }
        }
        float y0 = y + 8;
        // Status links, Button rechts
        Gfx.text(g, Lang.t("lunar.title"), X + 24, y0 + 27, Gfx.font(15, true), Theme.TEXT);
        float btw = 190;
        // The status text is trimmed so it ends before the 190-wide button on the right.
        Gfx.text(g, Gfx.trim(g, info, Gfx.font(13, false), w - 60 - btw),
                X + 24, y0 + 46, Gfx.font(13, false), col);

        // The button appears only for OUTDATED (accent "update") or CURRENT (plain "again"); the
        // other states show text alone.
        if (state == LunarSync.OUTDATED || state == LunarSync.CURRENT)
            ui.button(g, X + w - 8 - 16 - btw, y0 + 12, btw, 40, "lunar:update",
                    state == LunarSync.CURRENT ? Lang.t("lunar.again") : Lang.t("lunar.update"),
                    state == LunarSync.CURRENT ? "check" : "bolt", state == LunarSync.CURRENT ? Theme.bg2 : Theme.acc);

        float ty = y0 + 64;
        float h = ui.h("tog:lunarAuto");
        if (h > 0.01f) Gfx.round(g, X + 8, ty, w - 16, 64, 14, Gfx.withAlpha(Theme.bg2, Math.round(255 * h)));
        Gfx.text(g, Lang.t("lunar.auto"), X + 24, ty + 27, Gfx.font(15, true), Theme.TEXT);
        Gfx.text(g, Gfx.trim(g, Lang.t("lunar.auto.desc"), Gfx.font(13, false), w - 120),
                X + 24, ty + 46, Gfx.font(13, false), Theme.muted);
        // Uses the same layout as the switch rows in paint. The "tog:lunarAuto" key ends up in
        // toggle as "lunarAuto".
        ui.toggle(g, X + w - 8 - 16 - 46, ty + 19, "lunarAuto", app.cfg.lunarAuto);
        ui.hit(X + 8, ty, w - 16, 64, "tog:lunarAuto");
    }

    /** Backup-Karte: Stand, Sofort-Backup, Wiederherstellen, Ordner und Auto-Backup. */
    private static void backup(Graphics2D g, InstallerApp app, float y, float w) {
        Ui ui = app.ui;
        ui.card(g, X, y, w, LUNAR_H, null, null);
        java.io.File last = Backup.latest();
        String info;
        // A running backup's status wins over the date of the last backup. The size is in whole
        // megabytes by integer division, so 5,500,000 bytes shows as 5 MB.
        if (Backup.busy()) info = Lang.t("backup.running", Backup.status());
        else if (last == null) info = Lang.t("backup.never");
        else {
            info = Lang.t("backup.last",
                    new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new java.util.Date(last.lastModified())),
                    last.length() / (1024 * 1024) + " MB");
        }

        float y0 = y + 8;
        float bw = 150, rw = 150, fw = 100, gap = 8;
        // The three buttons are right-aligned: X + w − 24 − 400 − 16, which is X + 350 at w = 790.
        // That leaves the status 310 pixels.
        float bx = X + w - 8 - 16 - bw - rw - fw - 2 * gap;     // alle drei rechts, der Status bekommt den Rest
        Gfx.text(g, Lang.t("backup.title"), X + 24, y0 + 27, Gfx.font(15, true), Theme.TEXT);
        Gfx.text(g, Gfx.trim(g, info, Gfx.font(13, false), bx - X - 40),
                X + 24, y0 + 46, Gfx.font(13, false), Backup.busy() ? Theme.YELLOW : Theme.muted);

        ui.button(g, bx, y0 + 12, bw, 40, "backup:now", Lang.t("backup.now"), "check",
                Backup.busy() ? Theme.bg2 : Theme.acc);
        ui.button(g, bx + bw + gap, y0 + 12, rw, 40, "backup:restore", Lang.t("backup.restore"),
                "folder", Theme.bg2);
        ui.button(g, bx + bw + rw + 2 * gap, y0 + 12, fw, 40, "backup:folder", Lang.t("backup.folder"),
                "folder", Theme.bg2);

        float ty = y0 + 64;
        float h = ui.h("tog:backupAuto");
        if (h > 0.01f) Gfx.round(g, X + 8, ty, w - 16, 64, 14, Gfx.withAlpha(Theme.bg2, Math.round(255 * h)));
        Gfx.text(g, Lang.t("backup.auto"), X + 24, ty + 27, Gfx.font(15, true), Theme.TEXT);
        Gfx.text(g, Gfx.trim(g, Lang.t("backup.auto.desc"), Gfx.font(13, false), w - 120),
                X + 24, ty + 46, Gfx.font(13, false), Theme.muted);
        ui.toggle(g, X + w - 8 - 16 - 46, ty + 19, "backupAuto", app.cfg.backupAuto);
        ui.hit(X + 8, ty, w - 16, 64, "tog:backupAuto");
        // Because this repaint happens inside paint, the page redraws continuously until
        // Backup.busy turns false.
        if (Backup.busy()) app.repaint();   // hält Status und Fortschrittszeile am Leben
    }

    /** Zeigt das Backup-Ergebnis als Hinweis im Launcher. */
    private static void backupNotice(InstallerApp app, String text) {
        // The overlay is set and repainted on the Swing event thread, whichever thread delivers
        // the backup result.
        SwingUtilities.invokeLater(() -> {
            app.overlay = Overlay.info(Lang.t("backup.title"), text);
            app.repaint();
        });
    }

    /** @return true wenn das Feld gerade sichtbar ist. */
    static boolean field(Graphics2D g, InstallerApp app, JTextField f, String label, float x, float y, float w, String hint) {
        Gfx.text(g, label, x, y + 13, Gfx.font(13, false), Theme.muted);
        float fy = y + 22, fh = 40;
        boolean focus = f.isFocusOwner();
        Gfx.round(g, x, fy, w, fh, 12, Theme.bg0);
        Gfx.border(g, x, fy, w, fh, 12, focus ? Theme.acc : Theme.line);
        // The hint appears only while the field is empty and unfocused, so typed text or the caret
        // is never overdrawn.
        if (f.getText().isEmpty() && !focus) {
            Font hintF = Gfx.font(14, false);
            Gfx.text(g, Gfx.trim(g, hint, hintF, w - 24), x + 12, Gfx.baseline(g, hintF, fy, fh), hintF, Theme.off.brighter());
        }
        // The field is shown only when its whole box lies inside the viewport, the settings page
        // is open and more than Anim.PAGE has passed since pageAt.
        boolean visible = fy >= LIST_TOP && fy + fh <= LIST_BOTTOM && app.page == InstallerApp.SETTINGS
                & System.currentTimeMillis() - app.pageAt > Anim.PAGE;
        app.placeField(f, x, fy, w, fh, visible);
        return visible;
    }

    static void dragRam(InstallerApp app, float mx) {
        double max = InstallerApp.maxRam();
        // The pointer x becomes a 0..1 fraction of the track recorded by paint, clamped at both
        // ends.
        float f = Math.max(0, Math.min(1, (mx - trackX) / Math.max(1, trackW)));
        // Doubling and rounding gives half-gigabyte steps. With max = 16 and f = 0.47, 1 + 7.05 =
        // 8.05 → 16.1 → 16 → 8.0 GB. The result is then clamped to between 1 and max.
        app.cfg.ramGb = Math.max(1, Math.min(max, Math.round((1 + f * (max - 1)) * 2) / 2d));
        app.repaint();
    }

    /**
     * Flips the config flag named by the key. Turning optifine on without a source also fetches
     * it, and turning autoUpdate on with an update pending installs it at once. An unknown key
     * changes nothing.
     */
    static void toggle(InstallerApp app, String what) {
        Config c = app.cfg;
        switch (what) {
            case "optifine"    -> { c.optifine = !c.optifine; if (c.optifine && app.optifineSource() == null) app.fetchOptifine(); }
            case "closeOnStart" -> c.closeOnStart = !c.closeOnStart;
            case "autoUpdate"  -> { c.autoUpdate = !c.autoUpdate; if (c.autoUpdate && app.update != null) app.installUpdateNow(); }
            case "bgAnim"      -> c.bgAnim = !c.bgAnim;
            case "autoJoin"    -> c.autoJoin = !c.autoJoin;
            case "modernController" -> c.modernController = !c.modernController;
            case "modernVoice" -> c.modernVoice = !c.modernVoice;
            case "betaUpdates" -> c.betaUpdates = !c.betaUpdates;
            case "desktopAscy" -> toggleDesktopAscy(app);
            case "lunarAuto"  -> c.lunarAuto = !c.lunarAuto;
            case "backupAuto" -> c.backupAuto = !c.backupAuto;
        }
    }

    /**
     * The check, the download and the install run on a named worker thread; only the dialogs run
     * on the event thread.
     */
    private static void installBeta(InstallerApp app) {
        if (betaBusy) return;
        betaBusy = true;
        new Thread(() -> {
            String message;
            try {
                ModernBetaInstaller installer = new ModernBetaInstaller(app.root.toPath(), app.game.userMc.toPath());
                ModernBetaInstaller.Candidate candidate = installer.check();
                if (candidate == null) message = Lang.t("beta121.none");
                else {
                    // A one-element array lets the lambda passed to invokeAndWait return the
                    // user's choice to the worker, which waits for the dialog to close.
                    boolean[] confirmed = {false};
                    SwingUtilities.invokeAndWait(() -> confirmed[0] = JOptionPane.showConfirmDialog(app.frame(),
                            Lang.t("beta121.confirm", candidate.version), Lang.t("beta121.title"),
                            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION);
                    if (confirmed[0]) {
                        installer.install(candidate);
                        message = Lang.t("beta121.installed", candidate.version, ModernBetaInstaller.PROFILE_NAME);
                    } else message = null;
                }
            } catch (Exception e) {
                message = Lang.t("beta121.failed", e.getMessage());
            }
            final String finalMessage = message;
            // betaBusy is reset on the event thread in every outcome, including exceptions, so the
            // buttons work again afterwards.
            SwingUtilities.invokeLater(() -> {
                betaBusy = false;
                if (finalMessage != null) JOptionPane.showMessageDialog(app.frame(), finalMessage,
                        Lang.t("beta121.title"), JOptionPane.INFORMATION_MESSAGE);
            });
        }, "Ascend-1.21.11-Beta").start();
    }

    /**
     * If saving the desktop setting throws an IOException, an error overlay appears instead of the
     * exception spreading.
     */
    static void toggleDesktopAscy(InstallerApp app) {
        try {
            app.desktopAscy.toggle();
        } catch (java.io.IOException e) {
            app.overlay = Overlay.error("Ascy Desktop",
                    DesktopAscy.text("Die Einstellung konnte nicht gespeichert werden.", "Could not save the setting."),
                    e.getMessage());
        }
    }

    /**
     * Dispatches button ids registered by paint and by other pages; an unknown id does nothing.
     */
    static void action(InstallerApp app, String id) {
        switch (id) {
            // The beta check starts only while app.phase is 0.
            case "adv:beta121" -> { if (app.phase == 0) installBeta(app); }
            case "adv:beta121-play" -> { if (!betaBusy) app.playModernClicked(true); }
            case "adv:toggle"  -> {
                advanced = !advanced;
                // beim Aufklappen die neuen Felder ins Bild rollen
                if (advanced) app.scrollTarget[InstallerApp.SETTINGS] += 260;
            }
            case "adv:java"    -> {
                FileDialog fd = new FileDialog(app.frame(), Lang.t("adv.java.pick"));
                fd.setFile(Platform.windows() ? "javaw.exe" : "java");
                fd.setVisible(true);
                // Path and config change only when a file was picked; a cancelled dialog returns a
                // null name.
                if (fd.getFile() != null) app.javaField.setText(new java.io.File(fd.getDirectory(), fd.getFile()).getAbsolutePath());
                if (fd.getFile() != null) app.saveConfig();
            }
            case "adv:azure"   -> app.overlay = Overlay.azure();
            // "adv:" folders always use gameDir, while the "dir:" ids below resolve through
            // playDir.
            case "adv:game"    -> app.open(app.game.gameDir());
            case "dir:shots"   -> app.open(new java.io.File(playDir(app), "screenshots"));
            case "dir:runs"    -> app.open(new java.io.File(playDir(app), "config/ascend/runden"));
            case "dir:logs"    -> app.open(logsDir(app));
            case "dir:crash"   -> { java.io.File c = new java.io.File(playDir(app), "crash-reports");
                // Opens the play directory itself when it has no crash-reports folder yet.
                app.open(c.isDirectory() ? c : playDir(app)); }
            case "dir:data"    -> app.open(new java.io.File(playDir(app), "config/ascend"));
            case "adv:shots"   -> app.open(new java.io.File(app.game.gameDir(), "screenshots"));
            case "adv:packs"   -> app.open(new java.io.File(app.game.gameDir(), "resourcepacks"));
            case "adv:logs"    -> app.open(app.game.logsDir());
            case "adv:cache"   -> {
                // Clears the cached files and head first, then reloads news and the head on a
                // background thread so the UI is not blocked.
                delete(new java.io.File(app.root, "cache"));
                app.head = null;
                app.overlay = Overlay.info(Lang.t("adv.cache"), Lang.t("adv.cache.done"));
                new Thread(() -> { app.news.refresh(app.cfg.updateRepo()); app.loadHead(); app.repaint(); }, "cache").start();
            }
            case "link:discord" -> {
                // Only a value starting with "http" is opened; anything else shows the no-link
                // notice.
                if (app.cfg.discord.startsWith("http")) app.browse(app.cfg.discord);
                else app.overlay = Overlay.info("Discord", Lang.t("about.nolink"));
            }
            case "link:website" -> {
                // ohne feste URL auf die GitHub-Seite des Update-Repos ausweichen
                String repo = app.cfg.updateRepo();
                // Without a website value, the update repo names the page, for example
                // "owner/name" becomes its GitHub address. With neither, url stays empty and the
                // notice appears.
                String url = app.cfg.website.startsWith("http") ? app.cfg.website
                        : repo.isEmpty() ? "" : "https://github.com/" + repo;
                if (url.isEmpty()) app.overlay = Overlay.info("Website", Lang.t("about.nolink"));
                else app.browse(url);
            }
            case "lunar:update" -> {
                // The callback shows a non-null message as a Lunar notice and repaints either way.
                LunarSync.update(app.version, msg -> { if (msg != null) app.lunarNotice(msg); app.repaint(); });
                app.repaint();
            }
            case "backup:now" -> { Backup.backup(app, msg -> backupNotice(app, msg)); app.repaint(); }
            case "backup:restore" -> {
                // nur solange weder Lunar läuft noch ein Start aktiv ist
                if (LunarSync.running() || app.phase != 0) {
                    app.overlay = Overlay.info(Lang.t("backup.title"), Lang.t("backup.ingame"));
                    break;
                }
                FileDialog fd = new FileDialog(app.frame(), Lang.t("backup.pick"));
                // The backup folder is created first so the dialog can open in it.
                Backup.dir().mkdirs();
                fd.setDirectory(Backup.dir().getAbsolutePath());
                fd.setFile("*.zip");
                fd.setVisible(true);
                if (fd.getFile() != null)
                    Backup.restore(app, new java.io.File(fd.getDirectory(), fd.getFile()),
                            msg -> backupNotice(app, msg));
                app.repaint();
            }
            case "backup:folder" -> { Backup.dir().mkdirs(); app.open(Backup.dir()); }
            case "link:licenses" -> app.overlay = Overlay.licenses();
            case "link:imprint" -> app.browse("https://launcher.example/impressum");
            case "link:privacy" -> app.browse("https://launcher.example/datenschutz");
        }
    }

    /**
     * Deletes the tree depth first, so each directory is empty before its own delete. listFiles is
     * null for a plain file, which ends the recursion.
     */
    static void delete(java.io.File f) {
        java.io.File[] c = f.listFiles();
        if (c != null) for (java.io.File x : c) delete(x);
        f.delete();
    }
}
