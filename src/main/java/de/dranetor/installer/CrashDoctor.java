/*
 * Finds the most recent crash report or JVM error log written after a cutoff time, searching the
 * game directory, the Minecraft directory and each Lunar profile folder. It turns that report into
 * a localized title, a cause with a hint, and a report excerpt. onStart drives the flow: it takes
 * the cutoff from the stored lastCrash (or three days back), calls newest, then analyze, and
 * stores the report's modification time. It then queues an error overlay on the Swing event
 * thread. analyze classifies by ordered substring checks, so an earlier pattern wins over any
 * later one.
 */
package de.dranetor.installer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Durchsucht Ascend, Vanilla und die Lunar-Profile nach frischen
 * Absturzberichten: klar erkennbare Ursachen werden in klarer Sprache
 * angezeigt.
 */
final class CrashDoctor {
    private CrashDoctor() {}

    /**
     * Builds [directory, site label] pairs in search order. Lunar profiles are added only when
     * user.home is set; a missing profiles folder makes listFiles return null, which yields no
     * entries.
     */
    private static List<Object[]> places(InstallerApp app) {
        List<Object[]> p = new ArrayList<>();
        String home = System.getProperty("user.home");
        p.add(new Object[]{app.game.gameDir(), "Ascend"});
        p.add(new Object[]{Platform.minecraftDir(), "Minecraft/Lunar"});
        if (home != null) {
            File[] prof = new File(home, ".lunarclient/profiles").listFiles();
            for (File f : prof == null ? new File[0] : prof) {
                p.add(new Object[]{f, "Lunar"});
            }
        }
        return p;
    }

    /** Jüngste Ausgabedatei jünger als {@code after}: [Datei, Ort]. */
    static Object[] newest(InstallerApp app, long after) {
        File best = null;
        String site = null;
        for (Object[] place : places(app)) {
            File dir = (File) place[0];
            List<File> seen = new ArrayList<>();
            // listFiles returns null for a missing or unreadable folder, so each result falls back
            // to an empty array. crash-*.txt files come from the crash-reports subfolder, while
            // hs_err_pid*.log files come from the directory itself.
            File[] a = new File(dir, "crash-reports").listFiles(
                    (d, n) -> n.startsWith("crash-") && n.endsWith(".txt"));
            for (File f : a == null ? new File[0] : a) {
                seen.add(f);
            }
            File[] b = dir.listFiles(
                    (d, n) -> n.startsWith("hs_err_pid") && n.endsWith(".log"));
            for (File f : b == null ? new File[0] : b) {
                seen.add(f);
            }
            // Both comparisons are strict. With after = 1000 and files at 1000 and 1500, only the
            // 1500 file qualifies. On equal times the file found first, from the earlier place, is
            // kept.
            for (File f : seen) {
                if (f.lastModified() > after
                        && (best == null || f.lastModified() > best.lastModified())) {
                    best = f;
                    site = (String) place[1];
                }
            }
        }
        // Null means no place holds a report newer than the cutoff.
        return best == null ? null : new Object[]{best, site};
    }

    /**
     * @return {titel, ursache samt erste Schritte, der Bericht}. Erkannt wird
     *         nur, was sich wirklich belegen lässt.
     */
    static String[] analyze(File crash, String site) throws Exception {
        String text = new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8);
        // Uses the default time zone and gives text like "05.03. 14:07".
        String when = new SimpleDateFormat("dd.MM. HH:mm").format(new Date(crash.lastModified()));
        // Empty when no "Description:" marker exists; it is used only in the fallback branch.
        String desc = firstLine(text, "Description:");
        String cause;
        String hint;
        // Branch order decides the result. For example, an hs_err log mentioning OutOfMemoryError
        // is reported as a memory problem, because that check comes before the hs_err checks.
        if (text.contains("lunar$renderGlowing") || text.contains("LocalDoubleRefImpl")) {
            cause = Lang.t("crash.lunarglow");
            hint = Lang.t("crash.lunarglow.tip");
        } else if (text.contains("BiomeColorHelper") && text.contains("ClassCastException")) {
            cause = Lang.t("crash.forgechunk");
            hint = Lang.t("crash.forgechunk.tip");
        } else if (text.contains("OutOfMemoryError") || text.contains("Java heap space")
                || text.contains("GC overhead")) {
            cause = Lang.t("crash.memory");
            hint = Lang.t("crash.memory.tip");
        } else if (crash.getName().startsWith("hs_err")
                && (text.contains("C2 CompilerThread") || text.contains("C2Compiler"))) {
            cause = Lang.t("crash.jit");
            hint = Lang.t("crash.jit.tip");
        } else if (crash.getName().startsWith("hs_err")) {
            cause = Lang.t("crash.jvm");
            hint = Lang.t("crash.jvm.tip");
        } else if (text.contains("Stack overflow") && text.contains("GL")) {
            cause = Lang.t("crash.glstack");
            hint = Lang.t("crash.glstack.tip");
        } else if (topFrames(text, 12).contains("net.optifine")
                || topFrames(text, 12).contains("optifine.")
                || text.contains("OptiFine") && text.contains("MixinTransformer")) {
            cause = Lang.t("crash.optifine");
            hint = Lang.t("crash.optifine.tip");
        } else if (topFrames(text, 12).contains("de.dranetor.client")) {
            // The cause names the first frame in that package, or "?" when none is found.
            cause = Lang.t("crash.mod", frame(text, "de.dranetor.client"));
            hint = Lang.t("crash.mod.tip");
        } else {
            cause = Lang.t("crash.unknown", desc.isEmpty() ? crash.getName() : desc);
            hint = Lang.t("crash.unknown.tip");
        }
        String title = Lang.t("crash.title", when, site);
        // The third element holds the absolute path, a blank line, then at most the first 40 lines
        // of the report.
        return new String[]{title, cause + "\n\n" + hint, crash.getAbsolutePath() + "\n\n" + head(text, 40)};
    }

    /**
     * Returns the trimmed rest of the line after the first occurrence of the marker, up to the
     * text's end if no newline follows. For example, "Description: Rendering entity\n" gives
     * "Rendering entity".
     */
    private static String firstLine(String text, String after) {
        int i = text.indexOf(after);
        if (i < 0) {
            return "";
        }
        int e = text.indexOf('\n', i);
        return text.substring(i + after.length(), e < 0 ? text.length() : e).trim();
    }

    /**
     * Collects up to n trimmed "at " lines from the first stack trace. Lines before the first
     * frame are skipped, and "..." lines do not end the trace. Any other line after a frame, such
     * as "Caused by:", stops the scan.
     */
    private static String topFrames(String text, int n) {
        StringBuilder b = new StringBuilder();
        int got = 0;
        for (String line : text.split("\n")) {
            if (line.trim().startsWith("at ")) {
                b.append(line.trim()).append('\n');
                if (++got >= n) {
                    break;
                }
            } else if (got > 0 && !line.trim().startsWith("at ") && !line.trim().startsWith("...")) {
                break;
            }
        }
        return b.toString();
    }

    /** Erster Stack-Frame eines Pakets, ohne führendes "at ". */
    private static String frame(String text, String pkg) {
        // Unlike topFrames, this scans the whole text, so the frame returned may lie in a later
        // trace.
        for (String line : text.split("\n")) {
            String s = line.trim();
            if (s.startsWith("at " + pkg)) {
                // Drops the three characters of "at ".
                return s.substring(3);
            }
        }
        return "?";
    }

    private static String head(String text, int n) {
        String[] lines = text.split("\n");
        StringBuilder b = new StringBuilder();
        // Each kept line gets a newline, even the last one.
        for (int i = 0; i < Math.min(n, lines.length); i++) {
            b.append(lines[i]).append('\n');
        }
        return b.toString();
    }

    /**
     * Beim Start nach Abstürzen seit dem letzten Besuch schauen und bei
     * einem klaren Fall die Hilfeseite zeigen.
     *
     * @return ob eine Seite angezeigt wurde
     */
    static boolean onStart(InstallerApp app) {
        try {
            // On the first run (lastCrash 0) it looks back 3 * 24 * 3600 * 1000 = 259,200,000 ms,
            // which is three days.
            long since = app.cfg.lastCrash != 0
                    ? app.cfg.lastCrash
                    : System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
            Object[] f = newest(app, since);
            if (f == null) {
                // Storing the current time when nothing was found means later starts never rescan
                // the three-day window.
                if (app.cfg.lastCrash == 0) {
                    app.cfg.lastCrash = System.currentTimeMillis();
                    app.cfg.save();
                }
                return false;
            }
            File crash = (File) f[0];
            String[] analysis = analyze(crash, (String) f[1]);
            // The timestamp is saved before the overlay is shown, so the same report is not
            // offered on the next start. If analyze throws first, it stays unsaved and the report
            // is tried again.
            app.cfg.lastCrash = crash.lastModified();
            app.cfg.save();
            // Overlay and repaint are set on the event dispatch thread.
            SwingUtilities.invokeLater(() -> {
                app.overlay = Overlay.error(analysis[0], analysis[1], analysis[2]);
                app.repaint();
            });
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
