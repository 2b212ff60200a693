/*
 * Builds the update changelog as a list of releases, each with a version, a date and tagged text
 * items. The constructor starts from the changelog bundled as a resource and merges in a cached
 * copy of the online release list. refresh fetches up to 20 releases from the GitHub API, writes
 * them to that cache in the same JSON shape parse reads, and merges them into the current list.
 * merge keeps the first entry per version and sorts newest first. unseen and date serve display: a
 * count of new versions and a DD.MM.YYYY date.
 */
package de.dranetor.installer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Updater-Changelog: primär {@code payload/changelog.json} aus dem JAR, gemergt mit dem online
 * gefetchten Verlauf der GitHub-Releases-API (gecacht für Offline). Lokale Einträge werden *nur*
 * übernommen, wenn ihre Version noch nicht existiert (erster Eintrag pro Version gewinnt).
 */
final class News {
    static final class Item {
        final String tag;
        final String text;
        Item(String tag, String text) { this.tag = tag; this.text = text; }
    }
    static final class Release {
        final String version;
        final String date;     // YYYY-MM-DD
        final List<Item> items;
        Release(String version, String date, List<Item> items) {
            this.version = version; this.date = date; this.items = items;
        }
    }

    private final File cache;
    /**
     * Only ever replaced by assignment, in the constructor and in refresh; volatile makes the new
     * list reference visible to threads that read it.
     */
    volatile List<Release> releases = new ArrayList<>();

    News(File root) {
        this.cache = new File(root, "cache/news.json");
        // Basis ist *immer* die changelog.json aus dem JAR.
        List<Release> local = parse(read(News.class.getResourceAsStream("/payload/changelog.json")));
        // Stays the bundled list when no cache file exists or reading or parsing the cache throws.
        List<Release> merged = local;
        if (cache.isFile()) {
            try {
                List<Release> online = parse(new String(java.nio.file.Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
                // Cached entries come first, so they win over bundled ones of the same version.
                merged = merge(online, local);
            } catch (Exception ignored) {}
        }
        releases = merged;
    }

    /**
     * Falls back to an empty JSON array for a missing resource or a read error, so parse then
     * yields an empty list.
     */
    private static String read(java.io.InputStream in) {
        try {
            return in == null ? "[]" : new String(InstallerApp.readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "[]";
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    static List<Release> parse(String json) {
        List<Release> out = new ArrayList<>();
        List<?> arr = Json.arr(Json.parse(json));
        // Input that is not a JSON array gives an empty list.
        if (arr == null) return out;
        for (Object o : arr) {
            Map<?, ?> r = Json.obj(o);
            List<Item> items = new ArrayList<>();
            for (Object io : Json.arr(r.get("items"))) {
                Map<?, ?> im = Json.obj(io);
                items.add(new Item(String.valueOf(im.get("tag")), String.valueOf(im.get("text"))));
            }
            out.add(new Release(String.valueOf(r.get("version")), String.valueOf(r.get("date")), items));
        }
        return out;
    }

    /** Fetched zuerst, local ergänzt — erster Eintrag pro Version gewinnt. */
    static List<Release> merge(List<Release> fetched, List<Release> local) {
        Map<String, Release> byVersion = new LinkedHashMap<>();
        for (Release r : fetched) byVersion.put(r.version, r);
        // A version already taken from the first list is skipped, so the first entry per version
        // wins.
        for (Release r : local) if (!byVersion.containsKey(r.version)) byVersion.put(r.version, r);
        List<Release> out = new ArrayList<>(byVersion.values());
        // The arguments are swapped in the comparator to sort in descending version order.
        out.sort((a, b) -> GameManager.compareVersions(b.version, a.version)); // neueste zuerst
        return out;
    }

    /** Holt bis zu 20 Releases von GitHub, cacht sie und übernimmt sie (versionsgenau, Online-Einträge gewinnen). */
    void refresh(String repo) {
        // An empty repo means no fetch at all, and the cache and list stay unchanged.
        if (repo.isEmpty()) return;
        try {
            List<Release> online = new ArrayList<>();
            List<?> arr = Json.arr(Json.parse(GameManager.get("https://api.github.com/repos/" + repo + "/releases?per_page=20")));
            for (Object ro : arr) {
                Map<?, ?> o = Json.obj(ro);
                // A leading "v" or "V" is stripped so tags like "v1.2" match bundled versions like
                // "1.2".
                String ver = String.valueOf(o.get("tag_name")).replaceFirst("^[vV]", "");
                String date = String.valueOf(o.get("published_at"));
                List<Item> items = new ArrayList<>();
                for (String raw : String.valueOf(o.get("body")).split("\\r?\\n")) {
                    // Leading bullet markers "-", "*" or "•" and the following whitespace are
                    // removed.
                    String line = raw.trim().replaceFirst("^[-*•]\\s*", "");
                    // Headings and blank lines are dropped; "null" is what String.valueOf gives
                    // for a missing body.
                    if (line.isEmpty() || line.startsWith("#") || line.equals("null")) continue;
                    String tag = guessTag(line);
                    // An explicit prefix such as "[FIX]: ..." or "neu ..." overrides the guessed
                    // tag and is removed from the text; a word that only starts so ("Neue",
                    // "Neuübersetzung") is no prefix, and the boundary counts umlauts as letters.
                    java.util.regex.Matcher prefix = java.util.regex.Pattern
                            .compile("^\\[?(NEU|FIX|UPDATE)\\b\\]?:?\\s*(.*)$", java.util.regex.Pattern.CASE_INSENSITIVE
                                    | java.util.regex.Pattern.UNICODE_CHARACTER_CLASS).matcher(line);
                    if (prefix.matches()) {
                        tag = prefix.group(1).toUpperCase();
                        line = prefix.group(2);
                    }
                    items.add(new Item(tag, line));
                }
                // Keeps the YYYY-MM-DD part of the timestamp; a missing value becomes "null",
                // which is too short, so the date is empty.
                online.add(new Release(ver, date.length() >= 10 ? date.substring(0, 10) : "", items));
            }
            // An empty result leaves both the cache file and the current list untouched.
            if (online.isEmpty()) return;
            // The JSON is written by hand in the exact shape parse expects, so the next
            // constructor run can read it back.
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < online.size(); i++) {
                Release r = online.get(i);
                sb.append(i == 0 ? "" : ",").append("{\"version\":").append(Json.str(r.version))
                        .append(",\"date\":").append(Json.str(r.date)).append(",\"items\":[");
                for (int j = 0; j < r.items.size(); j++)
                    sb.append(j == 0 ? "" : ",").append("{\"tag\":").append(Json.str(r.items.get(j).tag))
                            .append(",\"text\":").append(Json.str(r.items.get(j).text)).append('}');
                sb.append("]}");
            }
            cache.getParentFile().mkdirs();
            java.nio.file.Files.write(cache.toPath(), sb.append(']').toString().getBytes(StandardCharsets.UTF_8));
            // Fresh online entries win, and older ones from the cache or the bundled list fill in
            // the other versions.
            releases = merge(online, releases);
        } catch (Exception ignored) {}
    }

    static String guessTag(String line) {
        String t = line.toLowerCase();
        // FIX is tested before UPDATE, so "Absturz jetzt behoben" becomes FIX although "jetzt"
        // matches UPDATE too; a line matching neither becomes NEU.
        if (t.matches(".*(behoben|absturz|abgestürzt|abgesichert|repariert|fehler|fix|crash|hänger|stürzt).*")) return "FIX";
        if (t.matches(".*(jetzt|besser|überarbeitet|schneller|statt|neu gestaltet|mehr |weniger|kürzer|größer).*")) return "UPDATE";
        return "NEU";
    }

    /** Wie viele Versionen neuer als die zuletzt gesehene sind — höchstens 1, wenn noch keine gesehen wurde. */
    int unseen(String since) {
        int n = 0;
        for (Release r : releases)
            if (since.isEmpty() ? n < 1 : GameManager.compareVersions(r.version, since) > 0) n++;
        return n;
    }

    static String date(String raw) {
        // YYYY-MM-DD becomes DD.MM.YYYY; any other string, including an empty date, is returned
        // unchanged.
        return raw.matches("\\d{4}-\\d{2}-\\d{2}")
                ? raw.substring(8, 10) + "." + raw.substring(5, 7) + "." + raw.substring(0, 4) : raw;
    }
}
