/*
 * Paints the installer's start page from InstallerApp state, top to bottom, with a running y: a
 * title with the version to play, an optional player-card button, a subtitle line, a 2×2 grid of
 * status cards, an optional stats card, a news teaser, the play button with a settings button, and
 * a footer line. The play button row is pinned above BOTTOM first, so the stats and news sections
 * only appear when the space left above it is large enough. Texts and colours come from cards,
 * hint and lastPlayed, which read the phase, file state, update flags and account. Each clickable
 * area is registered with Ui.hit under a zone name after it is drawn, and hover and press amounts
 * are read back from Ui and Anim under the same names. The play button's pixel grid is cached in
 * static images that every call shares.
 */
package de.dranetor.installer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;

/** Startpage: compact hero, status cards, play button, news teaser. */
final class PagePlay {

    /**
     * Not instantiable; every member is static.
     */
    private PagePlay() {}

    /**
     * X and R are the left and right edges of the content column, which is 790 px wide and matches
     * the 790 widths used below. TOP is where layout starts, and BOTTOM is the lower limit the
     * play button row keeps clear of.
     */
    static final float X = 290, R = 1080, TOP = 44, BOTTOM = 670;

    static void paint(Graphics2D d, InstallerApp a) {
        Ui u = a.ui;
        float y = TOP;
        Ui.eyebrow(d, Lang.t("play.eyebrow"), X, y);
        y += 23;
        // The same version string is used in the title and in the files card's ready text.
        String ver = a.game.playVersion(a.version);
        Font ht = Gfx.font(44, true);
        // Trimmed to 620 px so a long title stays clear of the player-card button on the right.
        String hero = Gfx.trim(d, Lang.t("play.title", ver), ht, 620);
        Gfx.text(d, hero, X, y + 38, ht, Theme.TEXT);
        // reopen/edit the local player card anytime
        if (a.card != null) {
            Font cf = Gfx.font(14, true);
            String cl = Lang.t("card.open");
            // Width is the label plus 24 px padding plus 26 px for the icon, because the icon sits
            // at +12 and the text at +38.
            float cw = Gfx.width(d, cl, cf) + 24 + 26;
            float cx = R - cw, cy = y + 10;
            // Hover amount blends the background alpha from .22 to .42.
            float hv = a.ui.h("card:open");
            Gfx.round(d, cx, cy, cw, 36, 18,
                    Theme.mix(Theme.alpha(Theme.acc, .22f), Theme.alpha(Theme.acc, .42f), hv));
            Gfx.icon(d, "user", cx + 12, cy + 9, 18, Theme.TEXT);
            Gfx.text(d, cl, cx + 38, cy + 23, cf, Theme.TEXT);
            a.ui.hit(cx, cy, cw, 36, "card:open");
        }
        y += 30 + 24;
        Font sf = Gfx.font(16, false);
        // While the session is idle the subtitle says when the game was last played; otherwise it
        // shows the session's own status text.
        String sub = a.session.state() == GameSession.State.IDLE
                ? Lang.t("play.sub", lastPlayed(a.cfg.lastPlayed)) : a.session.text();
        // shorter line when the Modern button shares the row (it would overlap the button otherwise)
        Gfx.text(d, Gfx.trim(d, sub, sf, 790 - (ModernGame.bundled() ? 194 : 0)), X, y + 15, sf, Theme.muted);
        // Modern game: a second launch button beside the sub line – only if bundled
        if (ModernGame.bundled())
            u.button(d, 898, y - 10, 182, 36, "playModern", Lang.t("modern.play"), null, Theme.bg2);
        y += 44;

        // Rows come back in the order files, account, OptiFine, RAM, and each holds zone, icon,
        // title, note, colour and icon background.
        Object[][] cards = cards(a, ver);
        float cw = 389, ch = 72, gap = 12;
        // i % 2 picks the column and i / 2 the row; for example i = 3 lands at X + 401, y + 84.
        for (int i = 0; i < 4; i++) {
            float cx = X + i % 2 * (cw + gap);
            float cy = y + i / 2 * (ch + gap);
            // u.card draws the frame and returns a vertical offset, and every content position
            // inside the card is shifted by it.
            float iy = cy + u.card(d, cx, cy, cw, ch, (String) cards[i][0], null);
            Color ic = (Color) cards[i][4], ibg = (Color) cards[i][5];
            Gfx.round(d, cx + 18, iy + 16, 40, 40, 12, ibg);
            Gfx.icon(d, (String) cards[i][1], cx + 28, iy + 26, 20, ic);
            Font tf = Gfx.font(16, true);
            Font bf = Gfx.font(14, false);
            Gfx.text(d, (String) cards[i][2], cx + 18 + 40 + 14, iy + 33, tf, Theme.TEXT);
            // The note gets 389 − 18 − 40 − 14 − 40 = 277 px, which keeps it clear of the status
            // dot at the right edge.
            Gfx.text(d, Gfx.trim(d, (String) cards[i][3], bf, cw - 18 - 40 - 14 - 40),
                    cx + 18 + 40 + 14, iy + 54, bf, Theme.muted);
            Ui.dot(d, cx + cw - 26, iy + ch / 2f, ic, ibg);
        }
        // Advances past both card rows: 72 · 2 + 12 + 24 = 180 px.
        y += ch * 2 + gap + 24;

        // bottom row comes first: it is pinned above BOTTOM and must never be cut off
        float pbH = 76, pbY = BOTTOM - 28 - pbH;

        // stats card: week, else month, else rank – only if there is room
        if (a.week != null && a.week.rounds > 0 && pbY - y > 186) {
            week(d, a, a.week, y);
            y += 76;
        } else if (a.month != null && pbY - y > 186) {
            month(d, a, a.month, y);
            y += 76;
        } else if (a.rank != null && pbY - y > 186) {
            rankCard(d, a, a.rank, y);
            y += 76;
        }

        // news teaser: whatever of the newest version fits
        List<News.Release> rels = a.news.releases;
        // The teaser is drawn only when more than 110 px remain above the play button row.
        if (!rels.isEmpty() && pbY - y > 110) {
            News.Release r = rels.get(0);
            float room = pbY - 24 - y;
            // The natural height is a 54 px header, up to three 26 px items and 12 px padding;
            // with five items that gives 144, but it is capped by the room left.
            float th = Math.min(room, 54 + Math.min(3, r.items.size()) * 26 + 12);
            float ty = y + u.card(d, X, y, 790, th, "news:teaser", null) + 22;
            Gfx.text(d, Lang.t("play.newIn", r.version), X + 22, ty + 13,
                    Gfx.font(16, true), Theme.TEXT);
            Font lf = Gfx.font(13, false);
            String lbl = Lang.t("play.allNews");
            Gfx.text(d, lbl, R - 22 - Gfx.width(d, lbl, lf), ty + 13, lf,
                    Theme.mix(Theme.muted, Theme.TEXT, u.h("news:teaser")));
            int i = 0;
            // Items are drawn while the next 22 px line ends more than 8 px above the card bottom,
            // so a card capped by room shows fewer items.
            for (float iy = ty + 32; i < r.items.size()
                    && iy + 22 < y + th - 8; i++, iy += 26)
                PageNews.item(d, r.items.get(i), X + 22, iy, 790 - 2 * 22, true);
        }
        // 790 − 76 − 12 = 702 px, which leaves a 12 px gap for the 76 px square settings button.
        float pbW = 790 - 76 - 12;
        playButton(d, a, X, pbY, pbW, pbH);

        // game settings button
        float gbX = X + pbW + 12, gbS = 76;
        float gh = u.h("gameSettings");
        // The press offset shifts the drawing down, while the hit rectangle stays at pbY.
        float press = Anim.to("p:gameSettings", "gameSettings".equals(u.pressed), Anim.CLICK);
        Gfx.round(d, gbX, pbY + press, gbS, gbS, 20, Theme.bg1);
        Gfx.border(d, gbX, pbY + press, gbS, gbS, 20, Theme.mix(Theme.line, Theme.acc, gh));
        Gfx.icon(d, "sliders", gbX + 26, pbY + 26 + press, 24, Theme.mix(Theme.muted, Theme.TEXT, gh));
        u.hit(gbX, pbY, gbS, gbS, "gameSettings");

        // one line: status hint on the left, profile and RAM on the right
        Font df = Gfx.font(14, false);
        String prof = Lang.t("play.profile", a.cfg.profileName(), gb(a.cfg.ramGb));
        float pw = Gfx.width(d, prof, df);
        // The hint is trimmed so that it ends 24 px before the right-aligned profile text on the
        // same 668 baseline.
        Gfx.text(d, Gfx.trim(d, hint(a), df, 790 - pw - 24), X, 668, df, Theme.muted);
        Gfx.text(d, prof, R - pw, 668, df, Theme.muted);
    }

    /** Weekly stats card: rounds, win ratio, trend and highlight; chips open the
     *  month and rank views. */
    static void week(Graphics2D d, InstallerApp a, WeekStats w, float y) {
        Ui u = a.ui;
        float iy = y + u.card(d, X, y, 790, 64, "week:card", null);
        Gfx.round(d, X + 18, iy + 12, 40, 40, 12, Theme.GREEN_T);
        Gfx.icon(d, "chart", X + 28, iy + 22, 20, Theme.GREEN);
        Gfx.text(d, Lang.t("week.title"), X + 72, iy + 29, Gfx.font(16, true), Theme.TEXT);
        // trend vs. previous week
        int prev = w.prevPct();
        // A negative prevPct means there is no previous value, and diff is then forced to 0.
        int diff = prev < 0 ? 0 : w.winPct() - prev;
        // Trend only from 3 points of difference: "▲ +1" is noise, not signal.
        String delta = prev < 0 || Math.abs(diff) < 3 ? "" : (diff > 0 ? "  ▲ +" : "  ▼ ") + diff;
        // Finals per round is printed with one decimal and a decimal comma: 7 finals over 4 rounds
        // is 1.75, which becomes "1,8".
        String line = Lang.t("week.line", w.rounds, w.winPct(),
                String.format(Locale.ROOT, "%.1f", (double) w.finals / w.rounds)
                        .replace('.', ','));
        Font lf = Gfx.font(14, false);
        Gfx.text(d, line, X + 72, iy + 49, lf, Theme.muted);
        if (!delta.isEmpty())
            Gfx.text(d, delta, X + 72 + Gfx.width(d, line, lf), iy + 49, lf,
                    diff > 0 ? Theme.GREEN : Theme.RED);
        MonthStats ms = a.month;
        // The highlight sits lower, at 50 instead of 38, when a month chip occupies the top right
        // of the card.
        float right = iy + (ms == null ? 38 : 50);
        if (!w.moment.isEmpty()) {
            String s = "★ " + w.moment;
            Font mf = Gfx.font(14, true);
            // The highlight is limited to 42 % of the column, about 332 px.
            s = Gfx.trim(d, s, mf, 790 * 0.42f);
            Gfx.text(d, s, R - 22 - Gfx.width(d, s, mf), right, mf, Theme.YELLOW);
        }
        // month chip at the right edge, rank chip left of it
        float bx = R - 18;
        // Chips stack from right to left: the month chip ends at R − 18, and its left edge minus 8
        // becomes the rank chip's right edge.
        if (ms != null) bx = chip(d, a, ms.title() + "  ›", "month:open", Theme.acc, bx, iy + 10) - 8;
        if (a.rank != null)
            chip(d, a, "◆ " + a.rank.chip() + "  ›", "rank:open", a.rank.color(), bx, iy + 10);
    }

    /** Right-aligned bar chip; returns its left edge for stacking a further one. */
    private static float chip(Graphics2D d, InstallerApp a, String text, String zone,
                              Color c, float x, float y) {
        Font mf = Gfx.font(13, true);
        // The text gets 12 px padding on each side, and x is moved left by that width so the chip
        // ends at the given x.
        float tw = 24 + Gfx.width(d, text, mf);
        x -= tw;
        float cv = a.ui.h(zone);
        Gfx.round(d, x, y, tw, 24, 12,
                Theme.mix(Theme.alpha(c, .25f), Theme.alpha(c, .45f), cv));
        Gfx.text(d, text, x + 12, y + 17, mf, Theme.TEXT);
        a.ui.hit(x, y, tw, 24, zone);
        return x;
    }
    /**
     * Monthly teaser card, with the whole card as the "month:open" zone. When a rank exists, its
     * chip ends 16 px left of the open label.
     */
    static void month(Graphics2D d, InstallerApp a, MonthStats m, float y) {
        Ui u = a.ui;
        float iy = y + u.card(d, X, y, 790, 64, "month:open", null);
        Gfx.round(d, X + 18, iy + 12, 40, 40, 12, Theme.alpha(Theme.acc, .2f));
        Gfx.icon(d, "chart", X + 28, iy + 22, 20, Theme.acc);
        Gfx.text(d, m.title(), X + 72, iy + 29, Gfx.font(16, true), Theme.TEXT);
        Gfx.text(d, Lang.t("month.teaser", m.rounds, m.winPct()),
                X + 72, iy + 49, Gfx.font(14, false), Theme.muted);
        Font lf = Gfx.font(14, true);
        String lbl = Lang.t("month.open");
        Gfx.text(d, lbl, R - 22 - Gfx.width(d, lbl, lf), iy + 38, lf,
                Theme.mix(Theme.muted, Theme.TEXT, u.h("month:open")));
        if (a.rank != null)
            chip(d, a, "◆ " + a.rank.chip() + "  ›", "rank:open", a.rank.color(),
                    R - 22 - Gfx.width(d, lbl, lf) - 16, iy + 20);
    }

    /** Rank teaser card; opens the rank page. */
    static void rankCard(Graphics2D d, InstallerApp a, RankStats r, float y) {
        Ui u = a.ui;
        float iy = y + u.card(d, X, y, 790, 64, "rank:open", null);
        Color c = r.color();
        Gfx.round(d, X + 18, iy + 12, 40, 40, 12, Theme.alpha(c, .2f));
        // The diamond is centred in the 40 px icon box, at X + 18 + 20.
        Gfx.centered(d, "◆", X + 38, iy + 32, Gfx.font(20, true), c);
        Gfx.text(d, r.chip(), X + 72, iy + 29, Gfx.font(16, true), Theme.TEXT);
        Gfx.text(d, Lang.t("rank.season", r.season, r.daysLeft()),
                X + 72, iy + 49, Gfx.font(14, false), Theme.muted);
        Font lf = Gfx.font(14, true);
        String lbl = Lang.t("rank.open");
        Gfx.text(d, lbl, R - 22 - Gfx.width(d, lbl, lf), iy + 38, lf,
                Theme.mix(Theme.muted, Theme.TEXT, u.h("rank:open")));
    }

    /** Status card data: zone, icon, title, note, color, icon background. */
    static Object[][] cards(InstallerApp a, String ver) {
        Color ok = Theme.GREEN, okT = Theme.GREEN_T;
        Color warn = Theme.YELLOW, warnT = Theme.YELLOW_T;
        Object[] files;
        // a launcher update has the highest priority – the file card states the blocker
        if (a.startupUpdating)
            files = row("card:files", "files", Lang.t("card.files"), a.startupStatus, warn, warnT);
        else if (a.updating)
            files = row("card:files", "files", Lang.t("card.files"), Lang.t("files.updating"), warn, warnT);
        else if (a.update != null && a.files == GameManager.FileState.READY)
            files = row("card:files", "files", Lang.t("card.files"), Lang.t("files.update", a.update[0]), warn, warnT);
        else if (a.phase == 3) // repair running
            files = row("card:files", "files", Lang.t("card.files"),
                    Lang.t("files.repairing", Math.round(a.progress * 100)), Theme.muted, Theme.bg2);
        else switch (a.files) {
            case READY -> files = row("card:files", "files", Lang.t("card.files"),
                    Lang.t("files.ready", ver), ok, okT);
            case MISSING -> files = row("card:files", "files", Lang.t("card.files"),
                    Lang.t("files.missing"), Theme.muted, Theme.bg2);
            case DAMAGED -> files = row("card:files", "files", Lang.t("card.files"),
                    Lang.t("files.damaged"), Theme.RED, Theme.RED_T);
            // Any file state not listed above is shown as still being checked.
            default -> files = row("card:files", "files", Lang.t("card.files"),
                    Lang.t("files.checking"), Theme.muted, Theme.bg2);
        }
        Account acc = a.account;
        boolean real = acc != null && !acc.offline;
        // The account card has three cases: a real account that needs sealing gets a warning, a
        // real account shows its name online, and a null or offline account is shown as offline.
        Object[] account = real && acc.needsSealing()
                ? row("card:account", "user", Lang.t("card.account"),
                Lang.t("auth.storage.session"), warn, warnT)
                : real
                ? row("card:account", "user", Lang.t("card.account"),
                Lang.t("account.online", acc.name), ok, okT)
                : row("card:account", "user", Lang.t("card.account"),
                Lang.t("account.offline"), warn, warnT);
        boolean hasJar = a.optifineSource() != null;
        // OptiFine that is switched off is neutral; when it is switched on, the card is green only
        // if optifineSource finds a jar.
        Object[] opti = !a.cfg.optifine
                ? row("card:optifine", "bolt", "OptiFine", Lang.t("optifine.off"), Theme.muted, Theme.bg2)
                : hasJar
                ? row("card:optifine", "bolt", "OptiFine", Lang.t("optifine.on"), ok, okT)
                : row("card:optifine", "bolt", "OptiFine", Lang.t("optifine.missing"), warn, warnT);
        double ram = a.cfg.ramGb;
        // The last start time is shown in whole seconds, so 12400 ms prints "12". It is appended
        // only when the value is positive.
        String startHint = a.startMs > 0
                ? " · " + Lang.t("start.last", String.format(Locale.GERMANY, "%.0f", a.startMs / 1000.0)) : "";
        // Below 2 GB the card warns; 2 to 3 GB counts as good and anything above as high, and both
        // of those stay green.
        Object[] ramRow = ram < 2
                ? row("card:ram", "chip", Lang.t("card.ram"),
                Lang.t("ram.low", gb(ram)) + startHint, warn, warnT)
                : row("card:ram", "chip", Lang.t("card.ram"),
                Lang.t(ram <= 3 ? "ram.good" : "ram.high", gb(ram)) + startHint, ok, okT);
        return new Object[][] { files, account, opti, ramRow };
    }

    /**
     * The varargs array is returned as it is, so a row holds its arguments in call order.
     */
    private static Object[] row(Object... o) { return o; }

    /**
     * Whole values drop the decimal: 4.0 gives "4 GB", while 2.5 gives "2.5 GB".
     */
    static String gb(double g) {
        return (g == Math.rint(g) ? String.valueOf((int) g) : String.valueOf(g)) + " GB";
    }

    /** Status line below the play button: what happens next. */
    static String hint(InstallerApp a) {
        // startup update first: the hint explains why launch is blocked
        if (a.startupUpdating) return a.startupStatus;
        // During a launch, waiting for the session takes precedence over the step text.
        if (a.phase == 1) {
            if (a.session.state() == GameSession.State.WAITING)
                return Lang.t("session.waiting.hint");
            // no step text yet: generic starting hint
            return a.step.isEmpty() ? Lang.t("hint.starting") : a.step;
        }
        if (a.phase == 3) return a.step;   // repair lines are concrete progress, keep them
        if (a.phase == 2) return Lang.t("hint.running");
        if (a.files == GameManager.FileState.DAMAGED) return Lang.t("hint.damaged");
        if (a.files == GameManager.FileState.MISSING) return Lang.t("hint.missing");
        // The ready hint differs only by whether a non-offline account is present.
        return a.account != null && !a.account.offline ? Lang.t("hint.ready") : Lang.t("hint.offline");
    }

    /**
     * ts is epoch milliseconds, and zero or a negative value means never played. The age is
     * clamped at 0, so a timestamp in the future reads as now.
     */
    static String lastPlayed(long ts) {
        if (ts <= 0) return Lang.t("time.never");
        long m = Math.max(0, (System.currentTimeMillis() - ts) / 60000);
        if (m < 1) return Lang.t("time.now");
        if (m < 60) return m == 1 ? Lang.t("time.min1") : Lang.t("time.min", m);
        // For example 150 minutes gives h = 2, and 1500 minutes gives h = 25 and then days = 1.
        long h = m / 60;
        if (h < 24) return h == 1 ? Lang.t("time.h1") : Lang.t("time.h", h);
        long days = h / 24;
        return days == 1 ? Lang.t("time.d1") : Lang.t("time.d", days);
    }

    // ==== play button effect ====

    private static BufferedImage grid;
    private static BufferedImage gridShaped;

    /** Fading pixel grid strip, 30 px high, cached per width. */
    static BufferedImage grid(int physW) {
        // The strip is rebuilt only when the requested width differs from the cached one.
        if (grid == null || grid.getWidth() != physW) {
            grid = new BufferedImage(physW, 30, BufferedImage.TYPE_INT_ARGB);
            var g = grid.createGraphics();
            // There are five rows of 6 px squares from the bottom up, with alpha 46, 37, 28, 18
            // and 9. Odd rows are shifted by 6 px, which gives a checker pattern.
            for (int row = 0; row < 5; row++) {
                g.setPaint(new Color(255, 255, 255, Math.round(46f * (1f - row / 5f))));
                for (int px = row % 2 * 6; px < physW; px += 12)
                    g.fillRect(px, 30 - 6 * (row + 1), 6, 6);   // fade upward
            }
            g.dispose();
        }
        return grid;
    }

    // Reused, screen-resolution-specific cache of the already rounded-clipped
    // grid mask.
    private static String gridKey = "";

    private static BufferedImage gridShaped(Graphics2D d, float w, float h) {
        double sx = d.getTransform().getScaleX();
        // The key combines rounded width, height and scale percent, for example "702x76@150". Any
        // change to these rebuilds the mask.
        String key = Math.round(w) + "x" + Math.round(h) + "@" + Math.round(sx * 100);
        if (gridShaped == null || !key.equals(gridKey)) {
            // The image is sized in device pixels: at scale 1.5, a width of 702 becomes ceil(1053)
            // = 1053.
            gridShaped = new BufferedImage((int) Math.ceil(w * sx), (int) Math.ceil(h * sx),
                    BufferedImage.TYPE_INT_ARGB_PRE);
            var g = gridShaped.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.scale(sx, sx);
            // The clip uses the same radius 20 as the button shape, so the grid's corners follow
            // the rounded edge.
            g.clip(Gfx.rr(0, 0, w, h, 20));
            g.drawImage(grid((int) w), 0, (int) (h - 30), null);
            g.dispose();
            gridKey = key;
        }
        return gridShaped;
    }

    /** Play button: gradient with pixel grid, breathing glow and reflex sweep;
     *  determinate fill bar while launching. */
    static void playButton(Graphics2D d, InstallerApp a, float x, float y, float w, float h) {
        Ui u = a.ui;
        // Damaged files change the button only while idle (phase 0); a repair in progress (phase
        // 3) uses the same flat style.
        boolean dmg = a.phase == 0 && a.files == GameManager.FileState.DAMAGED;
        boolean rep = a.phase == 3; // repair running
        // Pressing has no visual effect while launching (phase 1).
        float pp = Anim.to("p:play", "play".equals(u.pressed) && a.phase != 1, Anim.CLICK);
        y += pp;
        RoundRectangle2D.Float shape = Gfx.rr(x, y, w, h, 20);
        if (dmg || rep) {
            Gfx.fill(d, shape, Theme.bg2);
            Gfx.border(d, x, y, w, h, 20, Theme.mix(Theme.line, Theme.acc, u.h("play")));
        } else {
            // glow that breathes in idle mode
            Gfx.shadow(d, x, y, w, h, 20, 14, 40, Theme.glow);
            if (a.phase == 0 && !Anim.reduced) {
                // p follows a cosine from 0 to 1 and back every 2.8 s, which drives the glow's
                // alpha between .25 and .70.
                float p = .5f - .5f * (float) Math.cos(System.currentTimeMillis() % 2800 / 2800.0 * Math.PI * 2);
                // The composite is set on a copy, so d keeps its own composite.
                var g2 = (Graphics2D) d.create();
                g2.setComposite(AlphaComposite.SrcOver.derive(.25f + .45f * p));
                Gfx.shadow(g2, x, y, w, h, 20, 6, 56, Theme.glow);
                g2.dispose();
            }
            Gfx.fill(d, shape, Gfx.vGrad(y, h));
            // grid pixels via cached rounded-clip mask, aligned to device pixels
            BufferedImage mask = gridShaped(d, w, h);
            AffineTransform base = d.getTransform();
            Point2D p0 = base.transform(new Point2D.Float(x, y), null);
            // The mask is drawn with an identity scale at the rounded device position, so its
            // pixels map one to one; the original transform is restored right after.
            d.setTransform(new AffineTransform(1, 0, 0, 1, Math.round(p0.getX()), Math.round(p0.getY())));
            d.drawImage(mask, 0, 0, null);
            d.setTransform(base);
            Graphics2D o = (Graphics2D) d.create();
            // hover brightness
            float hv = u.h("play");
            // Hover adds a white overlay of up to alpha 22.
            if (hv > 0) { o.setPaint(new Color(255, 255, 255, Math.round(22 * hv))); o.fill(shape); }
            // reflex sweep runs during the first 900 ms of every 3.6 s
            long m = System.currentTimeMillis() % 3600;
            boolean sweep = a.phase == 0 && !Anim.reduced && m < 900;
            // Clipping is needed only when the progress fill or the sweep paints inside the shape.
            if (a.phase == 1 || sweep) o.clip(shape);
            if (a.phase == 1) {
                // This uses the same Anim key and arguments as the percent in the label, so the
                // bar and the number stay in step.
                float pv = Anim.to("progress", a.progress, 200); // smoothed – no jumps
                o.setPaint(new Color(255, 255, 255, 46));
                o.fill(new Rectangle2D.Float(x, y, w * pv, h));
            }
            // reflex sweep: light beam flows across about every 3.6 s
            if (a.phase == 0 && !Anim.reduced) {
                float t = m / 900f;
                if (t < 1) {
                    // Over t in 0..1 the beam's start is eased from 120 px left of the button to
                    // 120 px past its right edge.
                    float sx = x - 120 + (w + 240) * Anim.inOut(t);
                    Path2D beam = new Path2D.Float();
                    beam.moveTo(sx, y + h);
                    beam.lineTo(sx + 40, y);
                    beam.lineTo(sx + 90, y);
                    beam.lineTo(sx + 50, y + h);
                    beam.closePath();
                    // The cyclic gradient goes from transparent at sx to alpha 70 at sx + 45 and
                    // back, so the 90 px beam is brightest near its middle.
                    o.setPaint(new GradientPaint(sx, 0, new Color(255, 255, 255, 0), sx + 45, 0, new Color(255, 255, 255, 70), true));
                    o.fill(beam);
                }
            }
            o.dispose();
        }
        // The label follows a priority order: startup update, launching, running, repairing,
        // damaged, then the default play text.
        String label, icon = "play";
        if (a.startupUpdating) { label = Lang.t("launcher.update.button"); icon = null; }
        else if (a.phase == 1) {
            // launch progress in percent, or waiting for the session
            label = a.session.state() == GameSession.State.WAITING
                    ? Lang.t("btn.waiting")
                    : Lang.t("btn.starting", Math.round(Anim.to("progress", a.progress, 200) * 100));
            icon = null;
        }
        else if (a.phase == 2) { label = Lang.t("btn.running"); icon = "stop"; }
        else if (rep) { label = Lang.t("btn.repairing", Math.round(a.progress * 100)); icon = null; }
        else if (dmg) { label = Lang.t("btn.repair"); icon = null; }
        else label = Lang.t(ModernGame.bundled() ? "btn.playLegacy" : "btn.play");
        Font pf = Gfx.tracked(24, true, .08f);
        // An icon adds 36 px (22 px icon and 14 px gap), and the icon and text are centred as one
        // group.
        float tw = Gfx.width(d, label, pf), lw = tw + (icon != null ? 36 : 0);
        float tx = x + (w - lw) / 2;
        if (icon != null) { Gfx.icon(d, icon, tx, y + (h - 22) / 2, 22, Theme.TEXT); tx += 36; }
        Gfx.text(d, label, tx, Gfx.baseline(d, pf, y, h), pf, Theme.TEXT);
        // hit rect in base coordinates (without press offset)
        u.hit(x, y - pp, w, h, "play");
    }
}
