/*
 * Reads the newest ranked summary from the known game data folders into a value object and formats
 * it for display: compute picks the most recently modified ranked-summary.json, read maps its
 * fields, and color, chip, daysLeft and details turn them into text and a tier color. startupMs
 * uses the same newest-file search for startzeit.json. Missing files, bad JSON and wrong field
 * types give null, 0 or empty defaults instead of exceptions.
 */
package de.dranetor.installer;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Die Rang-Werte aus der ranked-summary.json. */
final class RankStats {
    /**
     * Seven tiers, each paired with the color at the same index.
     */
    static final String[] TIERS = {"Bronze", "Silber", "Gold", "Platin", "Diamant", "Meister", "Ascendant"};
    static final int[] COLORS = {0xCD7F32, 0xCBD5E1, 0xFACC15, 0x2DD4BF, 0x60A5FA, 0xC084FC, 0xF472B6};

    boolean placed;
    String rank = "";
    int rating;
    int tier;
    int season;
    /** Ende der Saison in Epoch-Millisekunden. */
    long ends;
    int start;
    int peak;
    int rounds;
    int wins;
    List<Object> past;

    private RankStats() {}

    /** Startzeit (ms) aus der neuesten startzeit.json. 0 = keine. */
    static long startupMs(InstallerApp app) {
        File best = null;
        for (File dir : WeekStats.dataDirs(app)) {
            File file = new File(dir, "startzeit.json");
            // The newest file by modification time wins across all data folders.
            if (file.isFile() && (best == null || file.lastModified() > best.lastModified())) best = file;
        }
        try {
            Map<String, Object> obj = best == null ? null
                    : Json.obj(Json.parse(new String(Files.readAllBytes(best.toPath()), StandardCharsets.UTF_8)));
            // Only a Double total is accepted, truncated to whole milliseconds; anything else
            // counts as no startup time.
            return obj == null || !(obj.get("total") instanceof Double) ? 0 : ((Double) obj.get("total")).longValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Neueste ranked-summary.json aller bekannten Spielordner, oder null wenn nichts da ist. */
    static RankStats compute(InstallerApp app) {
        File best = null;
        for (File dir : WeekStats.dataDirs(app)) {
            File file = new File(dir, "ranked-summary.json");
            if (file.isFile() && (best == null || file.lastModified() > best.lastModified())) best = file;
        }
        return best == null ? null : read(best);
    }

    static RankStats read(File file) {
        try {
            Map<String, Object> obj = Json.obj(Json.parse(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            if (obj == null) return null;
            RankStats s = new RankStats();
            s.placed = Boolean.TRUE.equals(obj.get("placed"));
            s.rating = num(obj, "rating");
            s.tier = num(obj, "tier");
            s.season = num(obj, "season");
            s.start = num(obj, "start");
            s.peak = num(obj, "peak");
            s.rounds = num(obj, "rounds");
            s.wins = num(obj, "wins");
            s.ends = obj.get("ends") instanceof Double ? ((Double) obj.get("ends")).longValue() : 0;
            s.rank = obj.get("rank") instanceof String ? (String) obj.get("rank") : "";
            s.past = Json.arr(obj.get("past"));
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    private static int num(Map<String, Object> obj, String key) {
        // Missing or non-numeric values read as 0; fractions are truncated.
        return obj.get(key) instanceof Double ? ((Double) obj.get(key)).intValue() : 0;
    }

    Color color() {
        // Negative tiers get grey, and tiers past the table clamp to the last color.
        return new Color(tier < 0 ? 0x94A3B8 : COLORS[Math.min(tier, COLORS.length - 1)]);
    }

    String chip() {
        return placed ? Lang.t("rank.chip", rank, rating) : Lang.t("rank.placement");
    }

    String daysLeft() {
        // Whole days left, rounded down: 36 hours gives 1, and an end already passed gives 0.
        return String.valueOf(Math.max(0, ends - System.currentTimeMillis()) / 86_400_000L);
    }

    String details() {
        StringBuilder text = new StringBuilder();
        text.append(placed ? Lang.t("rank.now", rank, rating) : Lang.t("rank.placement")).append('\n');
        text.append(Lang.t("rank.season", season, daysLeft())).append('\n');
        // Win rate in percent, 0 with no rounds: 7 wins of 9 rounds is 77.8, rounded to 78.
        int rate = rounds == 0 ? 0 : Math.round(wins * 100f / rounds);
        text.append(Lang.t("rank.rounds", rounds, wins, rate)).append('\n');
        int since = rating - start;
        // Gains and zero get an explicit plus sign; losses already carry their minus.
        text.append(Lang.t("rank.since", (since >= 0 ? "+" : "") + since)).append('\n');
        text.append(Lang.t("rank.peak", tierOf(peak))).append('\n');
        if (past != null && !past.isEmpty()) {
            text.append('\n').append(Lang.t("rank.past")).append('\n');
            // neueste zuerst, hoechstens die letzten fuenf
            for (int i = past.size() - 1; i >= 0 && i >= past.size() - 5; i--) {
                Map<String, Object> entry = Json.obj(past.get(i));
                // With eight entries the loop visits indices 7 down to 3; entries that are not
                // objects are skipped.
                if (entry != null)
                    text.append(Lang.t("rank.pastLine", num(entry, "season"), tierOf(num(entry, "peak")),
                            num(entry, "rounds"), num(entry, "wins"))).append('\n');
            }
        }
        text.append('\n').append(Lang.t("rank.hint"));
        return text.toString();
    }

    /** Liga zu einem Spitzen-RP-Wert. */
    static String tierOf(int peak) {
        int[] thresholds = {0, 1000, 1200, 1400, 1600, 1800, 2000};
        int tier = 0;
        // The highest threshold reached wins: 1350 passes 0, 1000 and 1200, giving Gold (1350 RP);
        // anything below 1000, negatives included, is Bronze.
        for (int i = 0; i < thresholds.length; i++) if (peak >= thresholds[i]) tier = i;
        return TIERS[tier] + " (" + peak + " RP)";
    }
}
