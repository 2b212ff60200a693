/*
 * Finds, downloads, checks and hands off launcher self-updates. installDir finds the installed
 * launcher folder on Windows or the app bundle on mac, and returns null when the code does not run
 * from such an install. check compares the latest release data with the running version, downloads
 * the platform zip into root/launcher-update, verifies its size and SHA-256 from the manifest,
 * validates the archive and the client inside its launcher jar, and returns a Pending or null.
 * restart writes a platform script filled with the Pending's paths, starts it, and reports success
 * only once the script has signalled readiness.
 */
package de.dranetor.installer;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class LauncherUpdate {
  static final String UNINSTALL_KEY =
      "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"
      + "{F626D374-1341-4718-A875-A6578BC4B8D8}_is1";

  private LauncherUpdate() {}

  static File installDir() {
    try {
      if (Platform.windows()) {
        // The path comes from the jpackage property, with a test property as fallback; an empty
        // value means no packaged install and yields null.
        var launcher = System.getProperty("jpackage.app-path",
            System.getProperty("ascend.launcherDir.test", ""));
        if (launcher.isEmpty()) return null;
        // The property may name either the launcher file or its folder; in both cases the folder
        // must hold Ascend.exe and app/Ascend-Launcher.jar.
        File base = new File(launcher).isDirectory() ? new File(launcher) : new File(launcher).getParentFile();
        return base != null && new File(base, "Ascend.exe").isFile()
            && new File(base, "app/Ascend-Launcher.jar").isFile()
            ? base.getCanonicalFile() : null;
      }
      if (!Platform.mac()) return null;
      // The code source is expected at Ascend.app/Contents/Resources/Ascend-Launcher.jar, so two
      // parents up is Contents and its parent is the bundle, returned only when the executable and
      // the jar sit at those paths.
      var root = new File(LauncherUpdate.class.getProtectionDomain().getCodeSource()
          .getLocation().toURI()).getParentFile().getParentFile();
      var bundle = root.getParentFile();
      if (!bundle.getName().equals("Ascend.app")
          || !new File(root, "MacOS/Ascend").isFile()
          || !new File(root, "Resources/Ascend-Launcher.jar").isFile()) return null;
      return bundle.getCanonicalFile();
    } catch (Exception ignored) {
      // Any failure, such as a code source that is not a file URI, counts as no installed copy.
      return null;
    }
  }

  /**
   * Result of check: the verified zip, the install folder it replaces, the new version and the
   * zip's SHA-256, all handed on to restart.
   */
  static final class Pending {
    final File zip, destination; final String version, sha256;
    Pending(File zip, File destination, String version, String sha256) {
      this.zip = zip; this.destination = destination; this.version = version; this.sha256 = sha256;
    }
  }

  /**
   * latest needs at least seven fields; index 0 is the version, index 6 the release URL, and the
   * array also goes whole to GameManager.manifest. A missing or unsuitable update gives null,
   * while download and checksum failures throw.
   */
  static Pending check(File root, String launcherVersion, String[] latest) throws Exception {
    File destination = installDir();
    if (destination == null || latest == null || latest.length < 7
        || GameManager.compareVersions(latest[0], launcherVersion) <= 0) return null;
    // A skip-once file naming a version suppresses that version for a single check; the file is
    // deleted once read, whether or not its version matches.
    File skip = new File(root, "launcher-update/skip-once");
    if (skip.isFile()) {
      String skipped = new String(Files.readAllBytes(skip.toPath()), StandardCharsets.UTF_8).trim();
      Files.delete(skip.toPath());
      if (latest[0].equals(skipped)) return null;
    }
    var manifest = GameManager.manifest(latest);
    if (manifest == null) return null;
    // For version 2.1.0 this is Ascend-Launcher-2.1.0.zip on Windows and Ascend-Mac-2.1.0.zip on
    // mac.
    String fileName = "Ascend-" + (Platform.mac() ? "Mac-" : "Launcher-") + latest[0] + ".zip";
    var file = entry(manifest, fileName);
    if (file == null) return null;
    String hash = String.valueOf(file.get("sha256")).toLowerCase(Locale.ROOT);
    Object sizeValue = file.get("groesse");
    // The manifest entry must carry a 64-digit hex sha256 and a positive numeric size under
    // "groesse"; the hash is lowercased for the Pending.
    if (!hash.matches("[0-9a-fA-F]{64}") || !(sizeValue instanceof Number)
        || ((Number) sizeValue).longValue() <= 0) return null;
    long size = ((Number) sizeValue).longValue();
    String releaseUrl = latest[6];
    if (Platform.mac()) {
      if (releaseUrl.isEmpty()) return null;
      // On mac the last path segment of the URL is swapped for the mac zip name, e.g.
      // .../v2.1.0/Ascend-Launcher-2.1.0.zip becomes .../v2.1.0/Ascend-Mac-2.1.0.zip.
      releaseUrl = releaseUrl.substring(0, releaseUrl.lastIndexOf('/') + 1) + fileName;
    }
    // On both platforms the URL must end in /fileName, so a URL naming any other file is refused.
    if (!releaseUrl.endsWith("/" + fileName)) return null;
    File updateDir = new File(root, "launcher-update"); Files.createDirectories(updateDir.toPath());
    File target = new File(updateDir, fileName), partial = new File(updateDir, fileName + ".part");
    // An earlier download with the right size and hash is reused; otherwise the data goes to a
    // .part file that is renamed only after it verifies, so target never holds unverified bytes.
    if (!valid(target, hash, size)) {
      Files.deleteIfExists(partial.toPath()); GameManager.download(releaseUrl, partial);
      if (!valid(partial, hash, size)) {
        Files.deleteIfExists(partial.toPath());
        throw new IOException(Lang.t("err.update.checksum"));
      }
      Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // Validation runs for a reused zip as well, and throws when the archive's layout or contents
    // do not match.
    validatePayload(target, latest[0], manifest, Platform.mac());
    return new Pending(target, destination, latest[0], hash);
  }

  private static Map<String, Object> entry(Map<String, Object> manifest, String name) {
    // Linear search of the manifest's "dateien" list for an exact name match; the first match
    // wins.
    for (var item : Json.arr(manifest.get("dateien"))) {
      var file = Json.obj(item); if (name.equals(file.get("name"))) return file;
    }
    return null;
  }

  private static boolean valid(File file, String hash, long size) throws Exception {
    // The length is compared first, so a file of the wrong size is never hashed.
    return file.isFile() && file.length() == size
        && hash.equalsIgnoreCase(GameManager.hash(file, "SHA-256"));
  }

  /**
   * Rejects any entry path that, after backslashes become slashes, is absolute, holds a colon or
   * has a ".." segment. It then requires the platform's executable and launcher jar at fixed
   * paths, and reads that jar as a nested stream: payload/version.txt must equal version, and
   * payload/Ascend.jar must hash to the manifest's sha256 for Ascend-<version>.jar.
   */
  static void validatePayload(File zip, String version, Map<String, Object> manifest, boolean mac)
      throws Exception {
    try (var archive = new ZipFile(zip)) {
      var entries = archive.entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement().getName().replace('\\', '/');
        if (name.startsWith("/") || name.contains(":")
            || Arrays.asList(name.split("/")).contains("..")) {
          throw new IOException("Unsicherer Paketpfad");
        }
      }
      String root = mac ? "Ascend.app/Contents/" : "Ascend/";
      ZipEntry launcher = archive.getEntry(root + (mac ? "Resources/" : "app/")
          + "Ascend-Launcher.jar");
      if (launcher == null || archive.getEntry(root + (mac ? "MacOS/Ascend" : "Ascend.exe")) == null) {
        throw new IOException("Unvollständiges Launcher-Paket");
      }
      Map<String, Object> client = entry(manifest, "Ascend-" + version + ".jar");
      if (client == null) throw new IOException("Client fehlt im Manifest");
      // Both flags start false, so a launcher jar lacking either payload entry fails the final
      // check.
      boolean versionOk = false, clientOk = false;
      try (var nested = new JarInputStream(archive.getInputStream(launcher))) {
        JarEntry nestedEntry;
        while ((nestedEntry = nested.getNextJarEntry()) != null) {
          if (nestedEntry.getName().equals("payload/version.txt")) {
            versionOk = version.equals(new String(
                InstallerApp.readAll(nested), StandardCharsets.UTF_8).trim());
          }
          if (nestedEntry.getName().equals("payload/Ascend.jar")) {
            var digest = MessageDigest.getInstance("SHA-256");
            byte[] data = new byte[65536]; int read;
            while ((read = nested.read(data)) > 0) digest.update(data, 0, read);
            StringBuilder actual = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, and the comparison ignores case.
            for (byte value : digest.digest()) actual.append(String.format("%02x", value));
            clientOk = actual.toString().equalsIgnoreCase(String.valueOf(client.get("sha256")));
          }
        }
      }
      if (!versionOk || !clientOk) {
        throw new IOException("Launcher- und Client-Version passen nicht zur Lieferung");
      }
    }
  }

  /**
   * Returns true only if the script has created the ready file within 60 seconds and is still
   * running; otherwise it writes the cancel file and returns false.
   */
  static boolean restart(Pending pending) throws Exception {
    // A random per-run folder under launcher-update holds the script, its log and the ready and
    // cancel signal files.
    File work = new File(pending.zip.getParentFile(), UUID.randomUUID().toString());
    Files.createDirectory(work.toPath());
    File ready = new File(work, "ready"), cancel = new File(work, "cancel");
    // The runtime name is usually pid@host, so the part before @ goes to the script as parentId.
    String parent = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    // The staging folder sits beside the install folder and is named after the work folder.
    File stage = new File(pending.destination.getParentFile(),
        ".ascend-update-" + work.getName());
    String template; boolean mac = Platform.mac();
    try (var input = LauncherUpdate.class.getResourceAsStream(
        "/updater/" + (mac ? "mac.sh" : "windows.ps1"))) {
      // CRLF becomes LF, so the sh template runs whatever line endings the resource has.
      template = new String(InstallerApp.readAll(input), StandardCharsets.UTF_8)
          .replace("\r\n", "\n");
    }
    String[] names = {"archive", "destination", "stage", "ready", "cancel", "hash", "version", "parentId"};
    String[] values = {pending.zip.getAbsolutePath(), pending.destination.getAbsolutePath(),
        stage.getAbsolutePath(), ready.getAbsolutePath(), cancel.getAbsolutePath(),
        pending.sha256, pending.version, parent};
    StringBuilder data = new StringBuilder();
    // Prepends one assignment per value, name='value' for sh and $name='value' for PowerShell,
    // e.g. $version='2.1.0'.
    for (int index = 0; index < names.length; index++) {
      data.append(mac ? names[index] : "$" + names[index]).append('=')
          .append(quote(values[index], mac)).append('\n');
    }
    var script = new File(work, mac ? "update.sh" : "update.ps1");
    // The Windows script starts with a UTF-8 byte-order mark so Windows PowerShell reads non-ASCII
    // paths as UTF-8.
    Files.write(script.toPath(), ((mac ? "" : "\uFEFF") + data + template)
        .getBytes(StandardCharsets.UTF_8));
    ProcessBuilder builder;
    if (mac) builder = new ProcessBuilder("/bin/sh", script.getAbsolutePath());
    else {
      String command = "& " + quote(script.getAbsolutePath(), false);
      // -EncodedCommand takes Base64 of UTF-16LE text, so the call on the quoted script path needs
      // no further command-line escaping.
      String encoded = Base64.getEncoder().encodeToString(command.getBytes(StandardCharsets.UTF_16LE));
      // PowerShell is started by absolute path under SystemRoot instead of being looked up on
      // PATH.
      File powershell = new File(System.getenv("SystemRoot"),
          "System32/WindowsPowerShell/v1.0/powershell.exe");
      builder = new ProcessBuilder(powershell.getAbsolutePath(), "-NoProfile", "-NonInteractive",
          "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden", "-EncodedCommand", encoded);
      builder.environment().remove("PSModulePath");
    }
    LaunchSecurity.cleanEnvironment(builder.environment());
    Process process = builder.directory(work).redirectErrorStream(true)
        .redirectOutput(new File(work, "update.log")).start();
    // Polls every 100 ms for up to 60 seconds; the loop also ends early once the script exits.
    long deadline = System.currentTimeMillis() + 60_000;
    while (process.isAlive() && !ready.isFile() && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    if (!ready.isFile() || !process.isAlive()) {
      Files.write(cancel.toPath(), new byte[0]);
      return false;
    }
    return true;
  }

  /**
   * Wraps the value in single quotes; for sh an inner ' closes the quote, adds "'" and reopens,
   * while PowerShell doubles it, so it's becomes 'it'"'"'s' or 'it''s'.
   */
  static String quote(String value, boolean posix) {
    return "'" + value.replace("'", posix ? "'\"'\"'" : "''") + "'";
  }
}
