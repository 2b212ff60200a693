package de.dranetor.installer;

import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Monatsübersicht neben WeekStats, aus demselben lokalen Runden-Index (ohne Simulationen und geteilte
 * Runden): Runden, Siegquote, Kills und Finals, ein Balken je Tag und der beste Tag; als PNG
 * speicherbar.
 */
final class MonthStats {
    static final float W = 820, H = 560;

    final YearMonth month;
    int rounds, wins, kills, finals;
    /** Je Tag des Monats {Runden, Siege}, Index 0 ist der Erste. */
    final int[][] days;
    private long shown;

    private MonthStats(YearMonth month) {
        this.month = month;
        days = new int[month.lengthOfMonth()][2];
    }

    int winPct() { return rounds == 0 ? 0 : Math.round(wins * 100f / rounds); }

    /** Der laufende Kalendermonat aus allen Daten-Ordnern; null ohne Runden. */
    static MonthStats compute(InstallerApp app) {
        MonthStats s = new MonthStats(YearMonth.now());
        Map<Long, Map<String, Object>> runs = new HashMap<>();
        for (File dir : WeekStats.dataDirs(app)) {
            try {
                File idx = new File(dir, "runden/index.json");
                if (!idx.isFile()) continue;
                for (Object o : Json.arr(Json.parse(new String(Files.readAllBytes(idx.toPath()), StandardCharsets.UTF_8)))) {
                    Map<String, Object> r = Json.obj(o);
                    // Dieselbe Runde in mehreren Ordnern zählt einmal (die ID ist ihre Startzeit).
                    if (r != null && !Boolean.TRUE.equals(r.get("sim")) && r.get("sharedBy") == null && r.get("id") instanceof Double)
                        runs.put(((Double) r.get("id")).longValue(), r);
                }
            } catch (Exception ignored) {}                               // kaputter Ordner: nur dieser entfaellt
        }
        for (Map.Entry<Long, Map<String, Object>> e : runs.entrySet()) {
            LocalDate day = Instant.ofEpochMilli(e.getKey()).atZone(ZoneId.systemDefault()).toLocalDate();
            if (!YearMonth.from(day).equals(s.month)) continue;
            boolean won = Boolean.TRUE.equals(e.getValue().get("won"));
            s.rounds++;
            s.wins += won ? 1 : 0;
            s.kills += num(e.getValue().get("kills"));
            s.finals += num(e.getValue().get("finals"));
            s.days[day.getDayOfMonth() - 1][0]++;
            s.days[day.getDayOfMonth() - 1][1] += won ? 1 : 0;
        }
        return s.rounds == 0 ? null : s;
    }

    private static int num(Object o) { return o instanceof Double ? ((Double) o).intValue() : 0; }

    String title() {
        return Lang.t("month.title", month.getMonth().getDisplayName(TextStyle.FULL, Locale.GERMAN), month.getYear());
    }

    /** Der Tag mit den meisten Siegen, bei Gleichstand mit mehr Runden; -1 ohne Runden. */
    int bestDay() {
        int best = -1;
        for (int d = 0; d < days.length; d++)
            if (days[d][0] > 0 && (best < 0 || days[d][1] > days[best][1]
                    || days[d][1] == days[best][1] && days[d][0] > days[best][0])) best = d;
        return best;
    }

    /** Die 820×560-Karte; im Overlay wachsen die Balken hoch, der Export zeichnet sie fertig. */
    void paint(Graphics2D g, float x, float y, boolean export) {
        if (!export && shown == 0) shown = System.currentTimeMillis();
        float grow = export || Anim.reduced ? 1f : Anim.out((System.currentTimeMillis() - shown) / 440f);
        Gfx.round(g, x, y, W, H, 22, Theme.bg1);
        Graphics2D cg = (Graphics2D) g.create();
        cg.clip(Gfx.rr(x, y, W, H, 22));
        cg.setPaint(new GradientPaint(x, y, Theme.alpha(Theme.acc, .55f), x + W, y + 120, Theme.alpha(Theme.acc2, .25f)));
        cg.fillRect((int) x, (int) y, (int) W, 120);
        cg.setPaint(new GradientPaint(0, y + 80, new java.awt.Color(0, 0, 0, 0), 0, y + 120, Theme.bg1));
        cg.fillRect((int) x, (int) y + 80, (int) W, 41);
        cg.dispose();
        Gfx.border(g, x, y, W, H, 22, Theme.line);

        float pad = 32;
        Ui.eyebrow(g, Lang.t("month.eyebrow"), x + pad, y + 28);
        Gfx.text(g, title(), x + pad, y + 84, Gfx.font(32, true), Theme.TEXT);
        String wr = winPct() + " %";
        Font big = Gfx.font(38, true), small = Gfx.font(13, false);
        Gfx.text(g, wr, x + W - pad - Gfx.width(g, wr, big), y + 72, big, Theme.TEXT);
        String wl = Lang.t("card.win");
        Gfx.text(g, wl, x + W - pad - Gfx.width(g, wl, small), y + 92, small, Theme.DESC);

        // Kennzahlen: vier Kacheln mit drei 10-px-Abständen
        String[][] nums = {{String.valueOf(rounds), Lang.t("card.rounds")}, {String.valueOf(wins), Lang.t("month.wins")},
            {String.valueOf(kills), Lang.t("month.kills")}, {String.valueOf(finals), Lang.t("card.finals")}};
        float ny = y + 128, nw = (W - 2 * pad - 3 * 10) / 4, nh = 68;
        for (int i = 0; i < nums.length; i++) {
            float bx = x + pad + i * (nw + 10);
            Gfx.round(g, bx, ny, nw, nh, 14, Theme.bg0);
            Gfx.border(g, bx, ny, nw, nh, 14, Theme.line);
            Gfx.centered(g, nums[i][0], bx + nw / 2, ny + 28, Gfx.font(24, true), Theme.TEXT);
            Gfx.centered(g, nums[i][1], bx + nw / 2, ny + 51, Gfx.font(12, false), Theme.muted);
        }

        // Ein Balken je Tag: Runden hell, der Siegesanteil im Akzentverlauf
        float cx = x + pad, cy = y + 236, cw = W - 2 * pad, ch = 200;
        Gfx.text(g, Lang.t("month.days"), cx, cy, Gfx.tracked(11, true, .12f), Theme.muted);
        int max = 1;
        for (int[] d : days) max = Math.max(max, d[0]);
        int best = bestDay();
        float slot = cw / days.length, bw = Math.max(4, slot - 6), base = cy + 20 + ch;
        for (int d = 0; d < days.length; d++) {
            float bx = cx + d * slot + (slot - bw) / 2;
            float rh = ch * days[d][0] / max * grow, wh = ch * days[d][1] / max * grow;
            Gfx.round(g, bx, cy + 20, bw, ch, 3, Theme.alpha(Theme.bg0, .6f));
            if (rh > 0) Gfx.round(g, bx, base - rh, bw, rh, 3, d == best ? Theme.soft : Theme.line);
            if (wh > 0) Gfx.round(g, bx, base - wh, bw, wh, 3, Gfx.vGrad(base - wh, wh));
            if (d == 0 || (d + 1) % 5 == 0)
                Gfx.centered(g, String.valueOf(d + 1), bx + bw / 2, base + 14, Gfx.font(11, false), Theme.muted);
        }
        if (best >= 0) {
            String line = Lang.t("month.best", String.format(Locale.ROOT, "%02d.%02d.", best + 1, month.getMonthValue()),
                    days[best][1], days[best][0]);
            Gfx.text(g, line, cx, base + 50, Gfx.font(15, true), Theme.YELLOW);
        }
        Gfx.text(g, "Ascend · " + Lang.t("month.motto"), x + pad, y + H - 20, Gfx.font(13, true), Theme.muted);
    }

    /** Speichert die Karte in doppelter Größe als PNG nach ~/Pictures/Ascend, wie CardStats.save. */
    File save() throws Exception {
        return CardStats.png("Ascend-Monat-" + month + ".png", W, H, g -> paint(g, 0, 0, true));
    }
}
