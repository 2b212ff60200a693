/*
 * Paints the about page in one pass, with fixed offsets stacked downward. It draws six label/value
 * tiles in a two-column grid, a row of five link buttons, a diagnostics button with a trimmed
 * description, and two muted text blocks.
 */
package de.dranetor.installer;

import java.awt.Graphics2D;

/**
 * Daten & Über: Version, Pfade, Links, Menü-Hinweis, Fair-Play-Text und der Diagnose-Knopf.
 */
final class PageAbout {

    /**
     * Left and right edges of the content area; the widths below derive from R - X = 790.
     */
    static final float X = 290, R = 1080;

    private PageAbout() {
    }

    static void paint(Graphics2D d, InstallerApp app) {
        Ui ui = app.ui;
        Ui.eyebrow(d, Lang.t("about.eyebrow"), X, 44);
        Gfx.text(d, Lang.t("about.title"), X, 103, Gfx.font(40, true), Theme.TEXT);

        // Zwei Spalten mit Daten-Kacheln
        String[][] rows = {
                {Lang.t("about.version"), app.game.playVersion(app.version)},
                {"Minecraft", "1.8.9 · Forge"},
                {Lang.t("about.modules"), Lang.t("about.modules.value")},
                {Lang.t("about.server"), "Hypixel Bedwars"},
                {Lang.t("about.folder"), Platform.mac() ? "~/Library/Application Support/.ascend"
                        : "%APPDATA%\\.ascend"},
                {Lang.t("about.menu"), Lang.t("about.menu.value")}
        };
        // Two columns with a 12 px gap give (790 - 12) / 2 = 389 px per tile.
        float colW = (R - X - 12) / 2f;
        float ky = 135;
        for (int i = 0; i < rows.length; i++) {
            // Tiles fill left to right, then down. For i = 3, col is 1 and row is 1, so the tile
            // sits at x = 290 + 401 = 691 and y = 135 + 92 = 227.
            int col = i % 2, rr = i / 2;
            float kx = X + col * (colW + 12);
            float yy = ky + rr * 92;
            ui.card(d, kx, yy, colW, 80, null, null);
            Gfx.text(d, rows[i][0], kx + 20, yy + 18 + 13, Gfx.font(13, false), Theme.muted);
            Gfx.text(d, Gfx.trim(d, rows[i][1], Gfx.font(17, true), colW - 40), kx + 20,
                    yy + 18 + 16 + 6 + 17, Gfx.font(17, true), Theme.TEXT);
        }

        // Link-Knöpfe
        float ly = ky + 3 * 92 + 12;
        // The link row starts below exactly three tile rows (y = 423), matching the six entries in
        // rows.
        String[][] links = {
                {"link:discord", "Discord", "chat"},
                {"link:website", "Website", "globe"},
                {"link:licenses", Lang.t("about.licenses"), "doc"},
                {"link:imprint", Lang.t("about.imprint"), "doc"},
                {"link:privacy", Lang.t("about.privacy"), "doc"}
        };
        // Five buttons share 790 px minus four 12 px gaps, giving 148.4 px each, so the 160 px cap
        // does not apply at this width.
        float bw = Math.min(160, (R - X - 12 * (links.length - 1)) / links.length);
        for (int i = 0; i < links.length; i++) {
            ui.button(d, X + i * (bw + 12), ly, bw, 42, links[i][0], links[i][1], links[i][2], Theme.bg1);
        }

        // Diagnose-Knopf mit Beschreibung
        float dy = ly + 58;
        ui.button(d, X, dy, 210, 42, "diag:copy", Lang.t("diag.copy"), "doc", Theme.bg1);
        Gfx.text(d, Gfx.trim(d, Lang.t("diag.description"), Gfx.font(13, false), R - X - 230),
                X + 230, dy + 26, Gfx.font(13, false), Theme.muted);

        // Fair-play-Text
        float fy = dy + 70;
        // A '|' in the translated text marks a line break. Each piece is drawn 22 px below the
        // previous one, and the second block uses 18 px.
        for (String ln : Lang.t("about.fair").split("\\|")) {
            Gfx.text(d, ln, X, fy, Gfx.font(14, false), Theme.muted);
            fy += 22;
        }
        fy += 8;
        for (String ln : Lang.t("about.notofficial").split("\\|")) {
            Gfx.text(d, ln, X, fy, Gfx.font(12, false), Theme.muted);
            fy += 18;
        }
    }
}
