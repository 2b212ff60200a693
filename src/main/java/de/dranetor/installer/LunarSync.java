/*
 * Keeps copies of the bundled client jar current in another client's per-profile 1.8.9 mod folders
 * under the user's home. modDirs finds those folders, installed reports the highest version found
 * in them, and state turns that into a status code. update runs install on a background thread,
 * first waiting for the other client to close, and reports through a callback and lastMessage. The
 * volatile waiting and syncing flags are shared with state and block overlapping runs. onStart
 * records the launcher version and starts an automatic update when enabled and the installed copy
 * is older.
 */
package de.dranetor.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class LunarSync {
  /**
   * Status codes returned by state; WAITING appears only while an update waits for the other
   * client to exit.
   */
  static final int NOT_FOUND = 0, CURRENT = 1, OUTDATED = 2, WAITING = 3, NEWER = 4;
  private static volatile boolean waiting, syncing;
  private static volatile String lastMessage = "";

  private LunarSync() {}

  static List<File> modDirs() {
    List<File> dirs = new ArrayList<>();
    // listFiles returns null when the profiles folder is missing, which leaves the list empty.
    File[] profiles = new File(System.getProperty("user.home"), ".lunarclient/profiles").listFiles();
    if (profiles != null) for (File profile : profiles) {
      File mods = new File(profile, "mods/forge-1.8.9");
      if (mods.isDirectory()) dirs.add(mods);
    }
    return dirs;
  }

  static boolean found() {
    return !modDirs().isEmpty();
  }

  static String installed() {
    String best = null;
    for (File dir : modDirs()) {
      File[] files = dir.listFiles();
      for (File file : files == null ? new File[0] : files) {
        String version = versionOf(file);
        if (version != null && (best == null || GameManager.compareVersions(version, best) > 0)) best = version;
      }
    }
    // Null when no folder holds a recognised jar, otherwise the highest version by
    // GameManager.compareVersions.
    return best;
  }

  private static String versionOf(File file) {
    String name = file.getName();
    // Accepts Ascend- or BedwarsClient- jars whose version starts with a digit and returns the
    // text between the first '-' and ".jar", e.g. Ascend-2.1.0.jar gives 2.1.0.
    return file.isFile() && name.matches("(Ascend|BedwarsClient)-[0-9].*\\.jar")
        ? name.substring(name.indexOf('-') + 1, name.length() - 4) : null;
  }

  static boolean running() {
    try {
      // On mac it scans every process command line for "lunar" in any case; on Windows it scans
      // headerless CSV task lines for an image name starting with Lunar Client.
      Process process = Platform.mac()
          ? new ProcessBuilder("/bin/ps", "-axo", "command=").redirectErrorStream(true).start()
          : new ProcessBuilder("tasklist", "/FO", "CSV", "/NH").redirectErrorStream(true).start();
      try (var reader = new BufferedReader(new InputStreamReader(
          process.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          if (Platform.mac() ? line.toLowerCase(Locale.ROOT).contains("lunar")
              : line.startsWith("\"Lunar Client")) return true;
        }
      }
      return false;
    } catch (Exception ignored) {
      // If the process listing fails, mac assumes the client is running and Windows assumes it is
      // not.
      return Platform.mac();
    }
  }

  static int state(String bundled) {
    if (!found()) return NOT_FOUND;
    if (waiting) return WAITING;
    String version = installed();
    // A profile folder with no recognised jar counts as outdated.
    if (version == null) return OUTDATED;
    int compare = GameManager.compareVersions(version, bundled);
    return compare == 0 ? CURRENT : compare < 0 ? OUTDATED : NEWER;
  }

  static String lastMessage() {
    return lastMessage;
  }

  /**
   * synchronized together with the syncing flag allows one sync thread at a time; a call made
   * during a run returns at once and its callback is never invoked.
   */
  static synchronized void update(String bundled, Consumer<String> result) {
    if (syncing) return;
    syncing = true;
    new Thread(() -> {
      try {
        if (running()) {
          // The callback first receives null, signalling a state change that carries no message.
          waiting = true; lastMessage = Lang.t("lunar.waiting"); result.accept(null);
          while (running()) Thread.sleep(3000);
          Thread.sleep(1500);
        }
        String message = install(bundled);
        lastMessage = message; result.accept(message);
      } catch (Exception exception) {
        lastMessage = Lang.t("lunar.failed",
            exception.getMessage() == null ? exception.toString() : exception.getMessage());
        result.accept(lastMessage);
      } finally {
        // Both flags are cleared in finally, so a failed run neither leaves state stuck at WAITING
        // nor blocks later syncs.
        waiting = false;
        syncing = false;
      }
    }, "lunar-sync").start();
  }

  private static String install(String bundled) throws Exception {
    int done = 0;
    for (File dir : modDirs()) {
      File replacement = new File(dir, "Ascend-" + bundled + ".jar");
      File[] files = dir.listFiles();
      for (File old : files == null ? new File[0] : files) {
        // Every recognised jar other than the target name moves to an ascend-alt folder beside
        // mods, replacing an earlier archived file of the same name.
        if (versionOf(old) != null && !old.equals(replacement)) {
          File archive = new File(dir.getParentFile(), "ascend-alt");
          archive.mkdirs();
          Files.move(old.toPath(), new File(archive, old.getName()).toPath(),
              StandardCopyOption.REPLACE_EXISTING);
        }
      }
      // The payload is copied to a .part file and then renamed, so the complete jar appears under
      // its final name only after the copy ends.
      File part = new File(dir, replacement.getName() + ".part");
      try (InputStream input = LunarSync.class.getResourceAsStream("/payload/Ascend.jar")) {
        if (input == null) throw new IllegalStateException(Lang.t("err.payload"));
        Files.copy(input, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      Files.move(part.toPath(), replacement.toPath(), StandardCopyOption.REPLACE_EXISTING);
      done++;
    }
    // done counts folders written; with none, the "none" message is returned.
    return done == 0 ? Lang.t("lunar.none") : Lang.t("lunar.done", bundled);
  }

  static void onStart(InstallerApp app) {
    try {
      Files.write(new File(app.root, "launcher-version.txt").toPath(),
          app.version.getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
    // The automatic run needs the config flag, no bw.noLunar property, an installed copy and an
    // OUTDATED state; the installed check keeps folders without any jar from being filled
    // automatically.
    if (app.cfg.lunarAuto && System.getProperty("bw.noLunar") == null
        && installed() != null && state(app.version) == OUTDATED) update(app.version, message -> {
      // The callback runs on the sync thread; repaint also happens for the null waiting signal.
      if (message != null) app.lunarNotice(message); app.repaint();
    });
  }
}
