/*
 * Draws the news page: a heading, then the changelog as a vertical stack of release cards clipped
 * to the band between LIST_TOP and LIST_BOTTOM, with a scrollbar beside it. Each paint first
 * measures every card with height and itemHeight, then clamps the app's shared scroll and
 * scrollTarget values for the NEWS page, then draws only the cards that reach into the band. The
 * measuring methods copy the wrapping layout of item, so a change to one must be made to the other
 * as well.
 */
package de.dranetor.installer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

final class PageNews {
    private PageNews() {}

    static final float X = 290, R = 1080;
    // sichtbarer Bereich der Changelog-Liste
    static final float LIST_TOP = 135, LIST_BOTTOM = 670;

    static void paint(Graphics2D g, InstallerApp a) {
        Ui.eyebrow(g, Lang.t("news.eyebrow"), X, 44);
        Gfx.text(g, Lang.t("news.title"), X, 103, Gfx.font(40, true), Theme.TEXT);

        List<News.Release> list = a.news.releases;
        if (list.isEmpty()) {
            Gfx.text(g, Lang.t("news.empty"), X, 155, Gfx.font(15f, false), Theme.muted);
            return;
        }

        // aktuelle Version
        String cur = a.game.playVersion(a.version);

        // Gesamthoehe berechnen -> Scroll-Grenzen (Eintragsbreite = Kartenbreite minus Innenabstand)
        float total = 0; float[] hs = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            hs[i] = height(g, list.get(i), R - X - 44);
            // The 16 px gap is counted only between cards. Two cards of 100 and 150 give 100 + 150
            // + 16 = 266.
            total += hs[i] + (i > 0 ? 16 : 0);
        }
        float view = LIST_BOTTOM - LIST_TOP;
        // With total 800 and view 535, maxScroll is 265. Content shorter than the view gives 0.
        float maxScroll = Math.max(0, total - view);
        // Both the target and the current value are clamped, so a list that gets shorter cannot
        // leave the scroll past its new end.
        a.scrollTarget[InstallerApp.NEWS] = Math.max(0, Math.min(maxScroll, a.scrollTarget[InstallerApp.NEWS]));
        a.scroll[InstallerApp.NEWS] = Math.max(0, Math.min(maxScroll, a.scroll[InstallerApp.NEWS]));

        // clipping auf den Liste-Bereich
        Graphics2D cg = (Graphics2D) g.create();
        cg.clip(new Rectangle2D.Float(X - 10, LIST_TOP, R - X + 20, view));
        float y = LIST_TOP - a.scroll[InstallerApp.NEWS];
        for (int i = 0; i < list.size(); i++) {
            float h = hs[i];
            // Cards that lie wholly above or below the band are skipped, but y still advances past
            // them.
            if (y + h > LIST_TOP && y < LIST_BOTTOM) {
                // A card is marked current on an exact version match, or, for the first entry
                // only, when compareVersions(cur, version) is positive.
                card(cg, list.get(i), X, y, R - X, h, list.get(i).version.equals(cur) ||
                        (i == 0 && GameManager.compareVersions(cur, list.get(i).version) > 0));
            }
            y += h + 16;
        }
        cg.dispose();

        // Scrollbalken
        scrollbar(g, R + 14, LIST_TOP, view, total, a.scroll[InstallerApp.NEWS]);
    }

    static void scrollbar(Graphics2D g, float x, float y, float view, float total, float scroll) {
        // This also stops the division by zero at the next step when total equals view.
        if (total <= view) return;
        // The thumb size follows view/total with a floor of 30: view 535 and total 1070 give
        // 267.5. t runs from 0 to 1 across the scroll range.
        float h = Math.max(30, view * view / total);
        float t = scroll / (total - view);
        Gfx.round(g, x, y + (view - h) * t, 4, h, 2, Theme.line);
    }

    static float height(Graphics2D g, News.Release rel, float w) {
        // 60 matches card's offset of 22 + 38 before the first item. Each item adds 8, the last 8
        // is taken back, and 22 is added for bottom padding. One 22 px item gives 60 + 30 + 14 =
        // 104.
        float h = 60;
        for (News.Item it : rel.items) h += itemHeight(g, it, w) + 8;
        return h + 22 - 8;
    }

    static void card(Graphics2D g, News.Release rel, float x, float y, float w, float h, boolean current) {
        Gfx.round(g, x, y, w, h, 20, Theme.bg1);
        Gfx.border(g, x, y, w, h, 20, current ? Theme.acc : Theme.line);
        float cy = y + 22;
        // Versionstitel + Badge
        Font tf = Gfx.font(20, true);
        float tw = Gfx.text(g, rel.version, x + 22, cy + 19, tf, Theme.TEXT);
        if (current) {
            Font bf = Gfx.font(10, true);
            String b = Lang.t("news.current");
            float bw = Gfx.width(g, b, bf) + 16;
            float bx = x + 22 + tw + 12;
            Gfx.round(g, bx, cy + 3, bw, 20, 12, Gfx.hGrad(bx, bw));
            Gfx.centered(g, b, bx + bw / 2, cy + 13, bf, Theme.TEXT);
        }
        // datum rechts
        String date = News.date(rel.date);
        Font df = Gfx.font(14f, false);
        Gfx.text(g, date, x + w - 22 - Gfx.width(g, date, df), cy + 18, df, Theme.muted);
        cy += 38;
        for (News.Item it : rel.items) {
            float ih = item(g, it, x + 22, cy, w - 44, false);
            cy += ih + 8;
        }
    }

    // hoehe eines eintrags (ungekuerzt, wie in der card-Liste)
    static float itemHeight(Graphics2D g, News.Item it, float w) {
        Font f = Gfx.font(15f, false);
        // This must equal the text width in item, or measured and drawn heights differ.
        float tagW = tagWidth(g), tw = w - tagW - 12;
        List<String> lines = Gfx.wrap(g, it.text, f, tw);
        // 21 px per wrapped line, with a minimum of 22 even for a single line or empty text.
        return Math.max(22, lines.size() * 21);
    }

    // zeichnet Tag + text (oben ausgerichtet), gibt tatsaechliche hoehe zurueck
    static float item(Graphics2D g, News.Item it, float x, float top, float w, boolean trimmed) {
        Font tf = Gfx.font(11f, true);
        Font f = Gfx.font(15f, false);
        // tag
        String tag = tagText(it.tag); float tagW = tagWidth(g);
        java.awt.Color bg, fg;
        if ("FIX".equals(it.tag)) { bg = Theme.GREEN_T; fg = new java.awt.Color(0x8FF0B8); }
        else if ("UPDATE".equals(it.tag)) { bg = Theme.YELLOW_T; fg = new java.awt.Color(0xFFE08A); }
        else { bg = Theme.wash; fg = Theme.soft; }
        Gfx.round(g, x, top + 1, tagW, 20, 8, bg);
        Gfx.centered(g, tag, x + tagW / 2, top + 11, tf, fg);
        // text
        float tx = x + tagW + 12, tw = w - tagW - 12;
        // Trimmed mode draws one shortened line and always reports 22. card passes false, so its
        // heights match itemHeight.
        if (trimmed) {
            Gfx.text(g, Gfx.trim(g, it.text, f, tw), tx, top + 16, f, Theme.DESC);
            return 22;
        }
        List<String> lines = Gfx.wrap(g, it.text, f, tw);
        float ly = top + 16;
        for (String l : lines) { Gfx.text(g, l, tx, ly, f, Theme.DESC); ly += 21; }
        return Math.max(22, lines.size() * 21);
    }

    static float tagWidth(Graphics2D g) {
        Font tf = Gfx.font(11f, true);
        // All tags share the width of the widest of the three labels, so the item texts line up.
        float m = Math.max(Gfx.width(g, tagText("NEU"), tf), Math.max(Gfx.width(g, tagText("FIX"), tf), Gfx.width(g, tagText("UPDATE"), tf)));
        return m + 16;
    }

    /**
     * Any tag other than FIX or UPDATE, including null, gets the "new" label.
     */
    static String tagText(String tag) { return "FIX".equals(tag) ? Lang.t("tag.fix") : "UPDATE".equals(tag) ? Lang.t("tag.update") : Lang.t("tag.new"); }
}
