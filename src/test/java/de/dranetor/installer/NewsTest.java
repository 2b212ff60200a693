/*
 * Exercises News, which joins releases from the GitHub releases API with the changelog bundled in
 * the JAR and caches the online list for offline use. It covers turning release bodies into tagged
 * items and the teaser on the start page. It also covers the unseen count, which opening the news
 * page resets by saving seenVersion.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Neuigkeiten aus dem JAR und den GitHub-Releases, Anriss auf der Startseite, Zähler in der Seitenleiste. */
class NewsTest extends Fixture {

    @Test
    void releasesJoinTheBundledChangelogAndTheBadgeClearsOnTheNewsPage() throws Exception {
        // The heading line is dropped. "[FIX]:" gives an explicit tag, and "*" and "•" bullets get
        // guessed tags; CRLF and LF both split lines.
        Web.on("api.github.com/repos/example-maker/ascend/releases", r -> Web.Reply.json(200,
                "[{\"tag_name\":\"v9.1.0\",\"published_at\":\"2026-12-01T10:00:00Z\",\"body\":\"## Titel\\r\\n"
                        + "- [FIX]: Absturz im Menü\\n* Neue Karte\\n* Neuübersetzung\\n• Jetzt schneller\\n\"}]"));
        InstallerApp app = app();
        String bundled = app.news.releases.get(0).version;
        assertEquals(app.version, bundled, "das Changelog im JAR nennt die eigene Version");
        app.news.refresh(app.cfg.updateRepo());
        News.Release online = app.news.releases.get(0);
        assertEquals("9.1.0", online.version);
        // The publish timestamp keeps only its date part.
        assertEquals("2026-12-01", online.date);
        assertEquals(List.of("FIX:Absturz im Menü", "NEU:Neue Karte", "NEU:Neuübersetzung", "UPDATE:Jetzt schneller"),
                online.items.stream().map(i -> i.tag + ":" + i.text).toList());
        // The online release sorts above the bundled one.
        assertEquals(bundled, app.news.releases.get(1).version);
        // A new News reads the cached online list without any request.
        assertEquals("9.1.0", new News(root()).releases.get(0).version, "offline aus dem Cache");

        paint(app);
        assertTrue(hit(app, "news:teaser"));
        // Only the online release counts as unseen. Opening the page via the teaser clears it and
        // saves its version.
        assertEquals(1, app.news.unseen(app.cfg.seenVersion));
        app.click("news:teaser");
        assertEquals(InstallerApp.NEWS, app.page);
        assertEquals(0, app.news.unseen(app.cfg.seenVersion));
        Config saved = new Config(root());
        saved.load();
        assertEquals("9.1.0", saved.seenVersion);
    }

    @Test
    void mergeTagsDatesAndUnseenCounts() {
        List<News.Release> merged = News.merge(
                List.of(new News.Release("1.2", "", List.of(new News.Item("FIX", "online")))),
                List.of(new News.Release("1.2", "", List.of(new News.Item("NEU", "lokal"))),
                        new News.Release("1.10", "", List.of()), new News.Release("1.3", "", List.of())));
        // The result is ordered by version, highest first and numeric per part, so 1.10 comes
        // before 1.3. For a duplicate version the first list's entry wins.
        assertEquals(List.of("1.10", "1.3", "1.2"), merged.stream().map(r -> r.version).toList());
        assertEquals("online", merged.get(2).items.get(0).text);
        // Fix wording gives FIX, "überarbeitet" gives UPDATE, and anything else gives NEU.
        assertEquals("FIX", News.guessTag("Fehler beim Laden, jetzt besser"));
        assertEquals("UPDATE", News.guessTag("Menü überarbeitet"));
        assertEquals("NEU", News.guessTag("Monatskarte"));
        // ISO dates become dd.MM.yyyy. Text that is not a date passes through unchanged.
        assertEquals("05.03.2024", News.date("2024-03-05"));
        assertEquals("bald", News.date("bald"));
        News news = new News(root());
        news.releases = merged;
        // With nothing seen, only the newest release counts. With 1.2 seen the two newer ones
        // count, and with 1.10 seen none do.
        assertEquals(1, news.unseen(""));
        assertEquals(2, news.unseen("1.2"));
        assertEquals(0, news.unseen("1.10"));
    }
}
