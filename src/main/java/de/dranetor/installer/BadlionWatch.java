package de.dranetor.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingUtilities;

final class BadlionWatch {
    private BadlionWatch() {
    }

    /**
     * Log-Marker für den Start einer Bedwars-Runde. Ändert sich der Text, liefert
     * die Suche 0 Treffer – dann bleibt es einfach still (kein Toast).
     */
    private static final String START = "Protect your bed and destroy the enemy beds.";

    static File dir() {
        return new File(Platform.minecraftDir(), "logs/blclient/minecraft");
    }

    /**
     * Zählt Runden-Startzeilen in allen Log-Files mit mtime > since.
     * latest.log (Klartext) + Rotations-Files (*.log.gz). Format in den Rotations:
     * "YYYY-MM-DD-N.log.gz". Dateiname ist die Quelle für das Datum, bei latest.log
     * dient mtime als Quelle.
     *
     * @return long[2] → [0] = Anzahl Starts, [1] = timestamp (Unix-ms) des neuesten
     *         Starts.
     */
    static long[] games(long since) {
        long[] out = { 0, 0 };
        File d = dir();
        File[] files = d == null ? null
                : d.listFiles((dd, n) -> n.equals("latest.log")
                        || n.matches("\\d{4}-\\d{2}-\\d{2}-\\d+\\.log\\.gz"));
        for (File f : files == null ? new File[0] : files) {
            if (f.lastModified() <= since)
                continue;
            String date;
            if (f.getName().equals("latest.log")) {
                // Laufende Datei: Datum aus der mtime.
                date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified()));
            } else {
                date = f.getName().substring(0, 10);
            }
            try (InputStream raw = new FileInputStream(f);
                    BufferedReader r = new BufferedReader(new InputStreamReader(
                            f.getName().endsWith(".gz") ? new GZIPInputStream(raw) : raw,
                            StandardCharsets.UTF_8))) {
                String line;
                SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while ((line = r.readLine()) != null) {
                    // Expects lines like "[HH:mm:ss] ..." and takes characters 1..8 as the time.
                    if (line.contains(START) && line.length() >= 10 && line.charAt(0) == '[') {
                        String ts = date + " " + line.substring(1, 9);
                        // Rotated files are dated by their file name, so a round just before
                        // midnight that is logged in the next day's file gets the wrong date.
                        long when = parse.parse(ts).getTime();
                        if (when > since) {
                            out[0]++;
                            if (when > out[1])
                                out[1] = when;
                        }
                    }
                }
            } catch (Exception ignore) {
                // kaputte/rotierte Datei → überspringen, andere zählen
            }
        }
        return out;
    }

    static boolean onStart(InstallerApp app) {
        try {
            long since = app.cfg.lastBadlion;
            if (since == 0)
                since = System.currentTimeMillis() - 72 * 3600_000L; // beim ersten Start: letzte 72h
            long[] g = games(since);
            // Vor dem early return speichern, damit dieselben Spiele nicht erneut
            // gezählt werden.
            app.cfg.lastBadlion = Math.max(System.currentTimeMillis(), g[1]);
            app.cfg.save();
            if (g[0] == 0)
                return false;
            String when = new SimpleDateFormat("dd.MM. HH:mm").format(new Date(g[1]));
            SwingUtilities.invokeLater(() -> {
                app.overlay = Overlay.info(Lang.t("badlion.title"),
                        Lang.t("badlion.text", g[0] == 1 ? "Eine Bedwars-Runde" : g[0] + " Bedwars-Runden", when));
                app.repaint();
            });
            return true;
        } catch (Exception ignore) {
            return false; // Erkennung darf den Start nicht blockieren
        }
    }
}
