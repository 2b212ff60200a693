/*
 * Builds a weekly summary from local JSON files of played rounds and their moments. compute scans
 * each folder found by dataDirs and collects the round-index entries, keyed by a numeric id that
 * is used as an epoch-millisecond time. It also keeps the highest-weighted moment per round id. It
 * then walks the rounds newest first to fill the counts for the last 7 days and the 7 days before,
 * the per-day buckets and the best moment. After that it calls goals, which evaluates the weekly
 * goal settings against rounds since Monday. details turns the filled instance into multi-line
 * text.
 */
package de.dranetor.installer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wochenuebersicht aus den lokalen Runden-Indizes und ihren Momenten: Wochen-Siegquote,
 * Kills/Finals, der beste Moment, Tages-Detail und Wochenziele - nur aus lokalen Daten.
 */
final class WeekStats {

    /**
     * These counts cover the rolling last 7 days.
     */
    int rounds, wins, kills, finals;
    /**
     * These counts cover the 7 days before that.
     */
    int prevRounds, prevWins;
    /** Ziel-Zeilen plus Anzahl erreichter Ziele. */
    final List<String> goals = new ArrayList<>();
    int goalsDone;
    /**
     * Stays empty when no round in the week has a recorded moment.
     */
    String moment = "";
    /** Tages-Eintraege {Tag, Runden, Siege} fuer das Detail (neueste zuerst). */
    final List<Object[]> days = new ArrayList<>();

    /**
     * Instances are created only through compute.
     */
    private WeekStats() {}

    /**
     * Example: 7 wins in 12 rounds gives 58.33, which rounds to 58. Zero rounds gives 0.
     */
    int winPct() { return rounds == 0 ? 0 : Math.round(wins * 100f / rounds); }
    /**
     * Returns -1, not 0, when the previous week has no rounds, so that "no data" differs from "0 %
     * won".
     */
    int prevPct() { return prevRounds == 0 ? -1 : Math.round(prevWins * 100f / prevRounds); }

    /** Moegliche Daten-Ordner: Spielordner + Minecraft-Ordner + Lunar-Profile. */
    static List<File> dataDirs(InstallerApp app) {
        List<File> out = new ArrayList<>();
        List<File> cfgs = new ArrayList<>();
        cfgs.add(new File(app.game.gameDir(), "config"));
        cfgs.add(new File(Platform.minecraftDir(), "config"));
        File lunar = new File(System.getProperty("user.home"), ".lunarclient/profiles");
        File[] profs = lunar.listFiles();
        // listFiles returns null when the profiles folder is missing, and an empty array stands in
        // so the loop simply adds nothing.
        for (File p : profs != null ? profs : new File[0]) cfgs.add(new File(p, "config"));
        for (File c : cfgs)
            for (String n : new String[]{"ascend", "bwclient"}) {
                File d = new File(c, n);
                if (d.isDirectory()) out.add(d);
            }
        return out;
    }

    /** Namen bereinigen: nur Buchstaben, Ziffern, Leerzeichen, Apostroph und Bindestrich. */
    static String clean(String n) { return n == null ? "" : n.replaceAll("[^\\p{L}\\p{N} '\\-]", "").trim(); }

    /**
     * Ranks moment kinds. For kind 1 the base is 70 for a double, 85 for a triple and 100
     * otherwise, plus 10 if the text contains "Final". For example, "Triple Final" gives 95.
     * Unknown kinds get 5.
     */
    static int weight(int kind, String extra) {
        switch (kind) {
            case 0:  return 30;
            case 1:  return (extra.startsWith("Doppel") || extra.startsWith("Double") ? 70
                          : extra.startsWith("Triple") ? 85 : 100) + (extra.contains("Final") ? 10 : 0);
            case 2:  return 42;
            case 3:  return 55;
            case 4:  return 50;
            default: return 5;
        }
    }

    /** Berechnet die Woche aus allen Daten-Ordnern. */
    @SuppressWarnings("unchecked")
    static WeekStats compute(InstallerApp app) {
        WeekStats s = new WeekStats();
        // WEEK is 7 × 24 × 3600 × 1000 milliseconds.
        long now = System.currentTimeMillis(), WEEK = 604_800_000L;
        Map<Long, Map<String, Object>> runs = new HashMap<>();          // Runden-Index ohne Simulationen und geteilte Runden
        Map<String, Object[]> bestMoment = new HashMap<>();             // roundId -> {weight, extra}
        for (File dir : dataDirs(app)) {
            try {
                File idx = new File(dir, "runden/index.json");
                if (idx.isFile())
                    for (Object o : Json.arr(Json.parse(new String(Files.readAllBytes(idx.toPath()), StandardCharsets.UTF_8)))) {
                        Map<String, Object> r = Json.obj(o);
                        // Only entries with a numeric id are kept. JSON numbers arrive as Double
                        // here.
                        if (r != null && !Boolean.TRUE.equals(r.get("sim")) && r.get("sharedBy") == null
                                && r.get("id") instanceof Double)
                            runs.put(((Double) r.get("id")).longValue(), r);
                    }
                File m = new File(dir, "momente.json");
                if (m.isFile()) {
                    Map<String, Object> root = Json.obj(Json.parse(new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8)));
                    Map<String, Object> rounds = root != null ? Json.obj(root.get("rounds")) : null;
                    for (Map.Entry<String, Object> e : (rounds != null ? rounds : new HashMap<String, Object>()).entrySet()) {
                        // Each moment is a list with the kind number at index 2 and the text at
                        // index 3. A malformed entry throws, and the catch below then drops the
                        // rest of that folder, while rounds already read from its index remain.
                        for (List<?> t : (List<List<?>>) (List<?>) Json.arr(e.getValue())) {
                            int kind = ((Double) t.get(2)).intValue();
                            String extra = String.valueOf(t.get(3));
                            int w = weight(kind, extra);
                            Object[] cur = bestMoment.get(e.getKey());
                            // Because of the strict comparison, the first moment seen keeps its
                            // place on equal weight.
                            if (cur == null || w > (Integer) cur[0]) bestMoment.put(e.getKey(), new Object[]{w, extra});
                        }
                    }
                }
            } catch (Exception ignored) {}                               // kaputter Ordner: nur dieser entfaellt
        }
        SimpleDateFormat day = new SimpleDateFormat("EEE dd.MM.", Locale.GERMAN);
        // Insertion order follows the newest-first loop, so days end up newest first.
        Map<String, int[]> byDay = new LinkedHashMap<>();
        int bestW = -1;
        List<Long> ids = new ArrayList<>(runs.keySet());
        ids.sort((a, b) -> Long.compare(b, a));                  // neueste zuerst
        for (long id : ids) {
            Map<String, Object> r = runs.get(id);
            boolean won = Boolean.TRUE.equals(r.get("won"));
            long age = now - id;
            // This is a rolling 7-day window, unlike the Monday-based window used by goals.
            if (age < WEEK) {
                s.rounds++; s.wins += won ? 1 : 0;
                s.kills += num(r.get("kills")); s.finals += num(r.get("finals"));
                int[] c = byDay.computeIfAbsent(day.format(new Date(id)), k -> new int[2]);
                c[0]++; c[1] += won ? 1 : 0;
                Object[] best = bestMoment.get(String.valueOf(id));
                // bestW starts at -1, so the first weighted moment always wins. With newest-first
                // order and a strict comparison, the newest round wins a tie.
                if (best != null && (Integer) best[0] > bestW) {
                    bestW = (Integer) best[0];
                    String name = clean(String.valueOf(r.get("map")));
                    s.moment = best[1] + (name.isEmpty() ? "" : " · " + name);
                }
            } else if (age < 2 * WEEK) {
                // Rounds 7 to 14 days old feed the previous-week rate; older rounds are ignored.
                s.prevRounds++; s.prevWins += won ? 1 : 0;
            }
        }
        for (Map.Entry<String, int[]> e : byDay.entrySet())
            s.days.add(new Object[]{e.getKey(), e.getValue()[0], e.getValue()[1]});
        // The full round map is passed, and goals applies its own cutoff at Monday.
        goals(app, s, runs);
        return s;
    }

    /** Liest den Ziel-Trackerstand aus settings.json; fehlt Modul/Datei bleibt alles leer. */
    private static void goals(InstallerApp app, WeekStats s, Map<Long, Map<String, Object>> runs) {
        Map<String, Object> cfg = null;
        for (File dir : dataDirs(app)) {
            try {
                File f = new File(dir, "settings.json");
                Map<String, Object> root = f.isFile()
                        ? Json.obj(Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))) : null;
                Map<String, Object> modules = root == null ? null : Json.obj(root.get("modules"));
                Map<String, Object> goals = modules == null ? null : Json.obj(modules.get("weeklygoals"));
                // Settings come from the first folder whose weeklygoals module is enabled. If that
                // module has no settings object, cfg stays null.
                if (goals != null && Boolean.TRUE.equals(goals.get("enabled"))) { cfg = Json.obj(goals.get("settings")); break; }
            } catch (Exception ignored) {}
        }
        if (cfg == null) return;                                  // Modul aus oder keine Daten
        // This is 00:00 local time on the current week's Monday, or today if today is Monday.
        long monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        int rounds = 0, won = 0, finals = 0, deaths = 0;
        for (Map.Entry<Long, Map<String, Object>> e : runs.entrySet()) {
            // Rounds are filtered only by a lower bound, with no upper cutoff.
            if (e.getKey() < monday) continue;
            rounds++;
            won += Boolean.TRUE.equals(e.getValue().get("won")) ? 1 : 0;
            finals += num(e.getValue().get("finals"));
            deaths += num(e.getValue().get("deaths"));
        }
        // The defaults are a 40 % win rate, 1.5 finals and 2.0 deaths per round, and 30 rounds. A
        // missing or non-numeric setting falls back to its default.
        double gWin = goal(cfg, "winrate", 40), gFin = goal(cfg, "finals", 1.5),
               gDth = goal(cfg, "deaths", 2.0), gRnd = goal(cfg, "rounds", 30);
        if (gWin > 0) {                                            // 0 = Ziel ausgeschaltet
            double pct = rounds == 0 ? 0 : won * 100.0 / rounds;
            // This goal needs at least 5 rounds. For example, 3 wins in 6 rounds gives 50 %, which
            // meets 40.
            add(s, rounds >= 5 && pct >= gWin, Lang.t("goal.win", Math.round(pct), Math.round(gWin)));
        }
        if (gFin > 0) {
            double v = rounds == 0 ? 0 : (double) finals / rounds;
            add(s, rounds >= 3 && v >= gFin, Lang.t("goal.finals", String.format(Locale.GERMAN, "%.1f", v),
                    String.format(Locale.GERMAN, "%.1f", gFin)));
        }
        if (gDth > 0) {
            double v = rounds == 0 ? 0 : (double) deaths / rounds;
            // The deaths goal is a ceiling, so a lower value is better.
            add(s, rounds >= 3 && v <= gDth, Lang.t("goal.deaths", String.format(Locale.GERMAN, "%.1f", v),
                    String.format(Locale.GERMAN, "%.1f", gDth)));
        }
        if (gRnd > 0) add(s, rounds >= gRnd, Lang.t("goal.rounds", rounds, Math.round(gRnd)));
    }

    private static double goal(Map<String, Object> cfg, String key, double def) {
        Object v = cfg == null ? null : cfg.get(key);
        return v instanceof Double ? (Double) v : def;
    }

    private static void add(WeekStats s, boolean done, String text) {
        // Lines that are met get a check mark and the others a bullet.
        s.goals.add((done ? "✔ " : "• ") + text);
        if (done) s.goalsDone++;
    }

    private static int num(Object o) { return o instanceof Double ? ((Double) o).intValue() : 0; }

    /** Mehrzeiliger Detailtext: Tages-Zeilen, Kills/Finals, Ziele, beste Aktion. */
    String details() {
        StringBuilder b = new StringBuilder();
        for (Object[] d : days) {
            // r is at least 1, because a day bucket exists only after a round has incremented it.
            // Example: 3 rounds with 2 wins prints "67 % Siege".
            int r = (Integer) d[1], w = (Integer) d[2];
            b.append(d[0]).append(": ").append(r)
             .append(r == 1 ? " Runde, " : " Runden, ").append(Math.round(w * 100f / r)).append(" % Siege\n");
        }
        // The kills and finals line is always printed, even for an empty week.
        b.append("\n").append(Lang.t("week.kills", kills, finals));
        if (!goals.isEmpty()) {
            b.append("\n\n").append(Lang.t("goal.title", goalsDone, goals.size()));
            for (String g : goals) b.append('\n').append(g);
        }
        if (!moment.isEmpty()) b.append('\n').append(Lang.t("week.best", moment));
        return b.toString();
    }
}
