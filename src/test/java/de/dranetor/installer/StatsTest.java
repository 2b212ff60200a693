/*
 * Writes the client's data files under game/config/ascend and checks what the app derives from
 * them: week counts and goals, the month view, the ranked chip and overlay, the player card with
 * its avatar, and the last start time. It then clicks through the views and checks that the month
 * and card overlays export PNGs of fixed sizes into Pictures/Ascend in the home folder. The second
 * test covers fallbacks: no month card without rounds this month, no rank without a summary file,
 * tier names at the range ends, and an out-of-range tier.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Woche, Monat, Rang, Spielerkarte und die letzte Startzeit aus den Datenordnern des Clients. */
class StatsTest extends Fixture {
    /**
     * One day in milliseconds; rounds and the season end are placed relative to now in multiples
     * of it.
     */
    static final long DAY = 86_400_000L;

    @Test
    void roundsBecomeWeekMonthRankAndCardViewsThatExportAsImages() throws Exception {
        // first is one minute ago and keys the moments file below.
        long now = System.currentTimeMillis(), first = now - 60_000;
        File data = new File(root(), "game/config/ascend");
        // Seven entries. Three from the last minutes make the week (won, lost, won; kills 5+1+3 =
        // 9, finals 2+1 = 3). One is 10 days old and is expected as the single previous-week
        // round, and one is 40 days old. The sim round and the one sharedBy a friend must not
        // count, giving 3 rounds and 2 wins.
        write(new File(data, "runden/index.json"), "[{\"id\":" + first + ",\"won\":true,\"kills\":5,\"finals\":2,\"map\":\"Lighthouse!\"},"
                + "{\"id\":" + (now - 120_000) + ",\"won\":false,\"kills\":1,\"deaths\":1},{\"id\":" + (now - 180_000) + ",\"won\":true,\"kills\":3,\"finals\":1},"
                + "{\"id\":" + (now - 10 * DAY) + ",\"won\":true},{\"id\":" + (now - 40 * DAY) + ",\"won\":true},"
                + "{\"id\":" + (now - 5000) + ",\"won\":true,\"sim\":true},{\"id\":" + (now - 6000) + ",\"sharedBy\":\"Freund\"}]");
        // Two moments for the first round; the expected text uses "Triple Kill" and the map name
        // with its "!" dropped.
        write(new File(data, "momente.json"), "{\"rounds\":{\"" + first + "\":[[0,0,0,\"Bett\"],[0,0,1,\"Triple Kill\"]]}}");
        // Four goals are set, but finals is 0 and so switched off, leaving three.
        write(new File(data, "settings.json"), "{\"modules\":{\"weeklygoals\":{\"enabled\":true,"
                + "\"settings\":{\"winrate\":50,\"finals\":0,\"deaths\":1,\"rounds\":3}}}}");
        // ends lies five days and a minute ahead, which daysLeft shows as "5"; peak 1420 and the
        // past peak 1810 appear with tier names from tierOf in the overlay.
        write(new File(data, "ranked-summary.json"), "{\"placed\":true,\"rank\":\"Gold II\",\"rating\":1250,\"tier\":2,"
                + "\"season\":3,\"ends\":" + (now + 5 * DAY + 60_000) + ",\"start\":1000,\"peak\":1420,\"rounds\":12,\"wins\":7,"
                + "\"past\":[{\"season\":2,\"peak\":1810,\"rounds\":30,\"wins\":20}]}");
        write(new File(data, "spielerkarte.json"), "{\"name\":\"Dranetor\",\"at\":5,\"lvl\":12,\"win\":58}");
        // A second card in the default .minecraft folder; the assertions expect the card from the
        // game data folder instead.
        write(new File(home.toFile(), ".minecraft/config/ascend/spielerkarte.json"), "{\"name\":\"Alt\",\"at\":3}");
        write(new File(data, "startzeit.json"), "{\"total\":12345}");
        // Avatar route for the card head; image type 2 is TYPE_INT_ARGB.
        Web.on("mc-heads.net/avatar/Dranetor/96", r -> Web.Reply.bytes(SkinsTest.png(new BufferedImage(8, 8, 2))));

        InstallerApp app = app();
        app.stats();
        WeekStats w = app.week;
        assertEquals(List.of(3, 2, 9, 3, 1), List.of(w.rounds, w.wins, w.kills, w.finals, w.prevRounds));
        assertEquals("Triple Kill · Lighthouse", w.moment);
        assertEquals(3, w.goals.size(), "ein Ziel mit 0 ist aus");
        // Only two goals are met: the win-rate goal needs at least five rounds, and the week has
        // three.
        assertEquals(2, w.goalsDone, "Siegquote erst ab 5 Runden");
        // The 10-day-old round counts for the month only if it falls in the current calendar month
        // in the system zone, so the expected count is 4 or 3.
        boolean tenDaysAgoThisMonth = YearMonth.from(Instant.ofEpochMilli(now - 10 * DAY).atZone(ZoneId.systemDefault()))
                .equals(YearMonth.now());
        assertEquals(tenDaysAgoThisMonth ? 4 : 3, app.month.rounds);
        assertEquals("Gold II · 1250 RP", app.rank.chip());
        assertEquals("5", app.rank.daysLeft());
        assertEquals("Dranetor", app.card.str("name"));
        assertNotNull(app.card.head);
        assertEquals(12345, app.startMs);

        paint(app);
        // Each view must have a clickable area after painting.
        for (String id : new String[]{"week:card", "month:open", "rank:open", "card:open"}) assertTrue(hit(app, id), id);
        app.click("week:card");
        assertEquals(w.details(), app.overlay.text);
        app.overlay = null;
        app.click("rank:open");
        assertTrue(app.overlay.text.contains(Lang.t("rank.peak", "Platin (1420 RP)")));
        assertTrue(app.overlay.text.contains(Lang.t("rank.pastLine", 2, "Meister (1810 RP)", 30, 20)));
        app.overlay = null;

        app.click("month:open");
        assertEquals(Overlay.MONTH, app.overlay.kind);
        paint(app);
        app.click("ov:monthSave");
        File month = new File(home.toFile(), "Pictures/Ascend/Ascend-Monat-" + YearMonth.now() + ".png");
        assertEquals(Lang.t("month.saved", month.getName()), app.overlay.savedTo);
        BufferedImage img = ImageIO.read(month);
        assertEquals(1640, img.getWidth());
        assertEquals(1120, img.getHeight());
        app.click("ov:ok");
        // The card overlay reuses the same save button id and writes a 1280-pixel-wide image named
        // after the player.
        app.click("card:open");
        app.click("ov:monthSave");
        assertEquals(1280, ImageIO.read(new File(home.toFile(), "Pictures/Ascend/Ascend-Karte-Dranetor.png")).getWidth());
    }

    @Test
    void emptyMonthsRanksAndTiersFallBack() throws Exception {
        InstallerApp app = app();
        // One round, 40 days old, so never in the current month.
        write(new File(root(), "game/config/ascend/runden/index.json"), "[{\"id\":" + (System.currentTimeMillis() - 40 * DAY) + "}]");
        assertNull(MonthStats.compute(app), "ohne Runden in diesem Monat keine Karte");
        // No ranked-summary.json exists yet, so there is no rank.
        assertNull(RankStats.compute(app));
        // tierOf appends the rating to the tier name; -5 still maps to the lowest tier and 2400 to
        // the top one.
        assertEquals("Bronze (-5 RP)", RankStats.tierOf(-5));
        assertEquals("Ascendant (2400 RP)", RankStats.tierOf(2400));
        // Tier 99 is outside the colour table and ends=1 is long past; the expected colour is
        // COLORS[6], daysLeft clamps to 0, and without placed the chip shows the placement text.
        write(new File(root(), "game/config/ascend/ranked-summary.json"), "{\"tier\":99,\"ends\":1}");
        RankStats r = RankStats.compute(app);
        assertEquals(new Color(RankStats.COLORS[6]), r.color());
        assertEquals("0", r.daysLeft());
        assertEquals(Lang.t("rank.placement"), r.chip());
    }
}
