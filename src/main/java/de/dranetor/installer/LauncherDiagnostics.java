/*
 * Builds a plain-text diagnostic report of the app's state, one "Name: value" line per item.
 * report picks the game's Java executable and collects launcher, client, session, config and
 * system values. Each value passes through line, which flattens line breaks and caps its length.
 * javaDescription reads the release properties file of the Java home that holds the executable,
 * and releaseValue keeps only short values from a narrow character set, so odd or oversized
 * content comes out empty.
 */
package de.dranetor.installer;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/** Erstellt nutzerlesbare Diagnosen ohne geheime oder persönliche Rohdaten. */
final class LauncherDiagnostics {
  private LauncherDiagnostics() {}

  static String report(InstallerApp app) {
    // The session's own Java wins; otherwise the game manager's Java is used only when the
    // session's version equals GameManager.MC, and a null result prints "Nicht verfügbar".
    File java = app.sessionJava != null ? app.sessionJava
        : GameManager.MC.equals(app.session.minecraft()) ? app.game.javaExe() : null;
    StringBuilder out = new StringBuilder("Ascend-Diagnose\n");
    line(out, "Launcher", app.version);
    line(out, "Client (1.8.9)", app.game.playVersion(app.version));
    line(out, "Minecraft", app.session.minecraft());
    line(out, "Spielstatus", app.session.text());
    line(out, "Spieldateien (1.8.9)", app.files.name());
    line(out, "Updatekanal", app.cfg.betaUpdates ? "Beta" : "Stabil");
    line(out, "Betriebssystem", System.getProperty("os.name", "?") + " "
        + System.getProperty("os.version", "?") + " (" + System.getProperty("os.arch", "?") + ")");
    line(out, "Java (Launcher)", System.getProperty("java.version", "?") + " / "
        + System.getProperty("java.vendor", "?"));
    line(out, "Java (Spiel)", javaDescription(java));
    line(out, "Spiel-RAM", PagePlay.gb(app.cfg.ramGb));
    line(out, "OptiFine (1.8.9)", app.cfg.optifine ? "An" : "Aus");
    line(out, "Laufzeit (Sekunden)", String.valueOf(app.session.seconds()));
    Integer exit = app.session.exitCode();
    // A null exit code prints as "Nicht vorhanden" rather than the text "null".
    line(out, "Letzter Exit-Code", exit == null ? "Nicht vorhanden" : exit.toString());
    return out.toString();
  }

  static String javaDescription(File java) {
    if (java == null) return "Nicht verfügbar";
    File parent = java.getParentFile();
    // The home is two levels above the executable, e.g. for /jdk/bin/java the home is /jdk and the
    // file read is /jdk/release.
    File home = parent == null ? null : parent.getParentFile();
    if (home == null) return "Ausgewählt; Versionsangabe nicht verfügbar";
    File release = new File(home, "release");
    // A missing release file, or one over 64 KiB, gets the generic text without being read.
    if (!release.isFile() || release.length() > 65536) return "Ausgewählt; Versionsangabe nicht verfügbar";
    Properties values = new Properties();
    try (var input = Files.newInputStream(release.toPath())) {
      values.load(input);
      String version = releaseValue(values, "JAVA_VERSION");
      // Without a usable version, vendor and architecture are left out too; any read or parse
      // error reaches the catch and returns the same text.
      if (version.isEmpty()) return "Ausgewählt; Versionsangabe nicht verfügbar";
      String vendor = releaseValue(values, "IMPLEMENTOR");
      String arch = releaseValue(values, "OS_ARCH");
      return version + (vendor.isEmpty() ? "" : " / " + vendor)
          + (arch.isEmpty() ? "" : " / " + arch);
    } catch (Exception ignored) {
      return "Ausgewählt; Versionsangabe nicht verfügbar";
    }
  }

  private static String releaseValue(Properties values, String key) {
    // Quotes are removed because release files write values like JAVA_VERSION="17.0.2"; a value
    // survives only if it is 1 to 80 letters, digits, spaces or ._()+- characters.
    String value = values.getProperty(key, "").replace("\"", "").trim();
    return value.matches("[A-Za-z0-9 ._()+-]{1,80}") ? value : "";
  }

  private static void line(StringBuilder out, String name, String value) {
    // Replacing CR and LF keeps each item on one line, and a 250-character value is cut to its
    // first 200.
    String clean = value.replace('\r', ' ').replace('\n', ' ');
    out.append(name).append(": ").append(clean, 0, Math.min(200, clean.length())).append('\n');
  }
}
