/*
 * Finds or installs a Java 21 runtime and returns the launcher to start it with. prepare probes
 * configured homes and earlier installs by running each one's java. If none passes, it asks the
 * Adoptium API for the latest Temurin 21 JRE for this OS and CPU, downloads it against the listed
 * checksum and extracts it into a temporary directory. After checking the result, it moves it
 * atomically into a directory named by the checksum. probe and the tar steps share run, which
 * captures output in a temp file and fails on timeout or a nonzero exit.
 */
package de.dranetor.installer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ModernRuntime {
  private final Path runtime;
  /**
   * Receives a status message and a fraction; prepare reports only the start of a download, at
   * 0.01.
   */
  private final BiConsumer<String, Float> progress;

  ModernRuntime(Path runtime, BiConsumer<String, Float> progress) { this.runtime = runtime; this.progress = progress; }

  File prepare() throws Exception {
    // Insertion order sets the probe order: ASCEND_JAVA21_HOME, java.home, JAVA_HOME, then earlier
    // installs; an equal path is probed once.
    Set<File> candidates = new LinkedHashSet<>();
    for (String home : Arrays.asList(System.getenv("ASCEND_JAVA21_HOME"), System.getProperty("java.home"), System.getenv("JAVA_HOME")))
      if (home != null && !home.trim().isEmpty()) candidates.add(new File(home.trim()));
    Path root = ModernBetaInstaller.directory(runtime, "java21");
    // listFiles gives null when root cannot be listed, and the loop is then skipped.
    File[] previous = root.toFile().listFiles(File::isDirectory);
    // Only non-link directories named like the 64-hex checksum directories made below count as
    // earlier installs.
    if (previous != null) for (File directory : previous)
      if (directory.getName().matches("[a-f0-9]{64}") && !Files.isSymbolicLink(directory.toPath())) candidates.add(directory);
    for (File candidate : candidates) {
      File executable = Platform.javaExecutable(candidate, false);
      // The first candidate that passes wins, so later ones are never probed.
      if (compatible(probe(executable))) return windowed(candidate);
    }
    progress.accept(Lang.t("modern.runtime"), 0.01F);
    String operating = Platform.mac() ? "mac" : Platform.windows() ? "windows" : "linux";
    String processor = System.getProperty("os.arch", "");
    // Any other value, such as "amd64", maps to x64.
    String architecture = processor.equals("aarch64") || processor.equals("arm64") ? "aarch64" : "x64";
    Object document = Json.parse(GameManager.get("https://api.adoptium.net/v3/assets/latest/21/hotspot?os="+operating
        +"&architecture="+architecture+"&image_type=jre&vendor=eclipse"));
    List<?> assets = Json.arr(document);
    if (assets == null || assets.isEmpty()) throw new IOException(Lang.t("modern.java"));
    // Only the first listed asset is used.
    Map<?, ?> asset = Json.obj(assets.get(0));
    Map<?, ?> pkg = Json.obj(Json.obj(asset.get("binary")).get("package"));
    if (pkg == null) throw new IOException(Lang.t("modern.java"));
    String checksum = String.valueOf(pkg.get("checksum")), link = String.valueOf(pkg.get("link"));
    String extension = Platform.windows() ? ".zip" : ".tar.gz";
    // The checksum must be 64 lowercase hex digits because it later names the install directory.
    if (!checksum.matches("[a-f0-9]{64}")
        || !link.startsWith("https://github.com/adoptium/temurin21-binaries/releases/download/")
        || !link.endsWith(extension)) throw new IOException(Lang.t("modern.java"));
    Path archive = root.resolve("jre21"+extension);
    // Refuses when the archive or its .part sibling is a symbolic link, so the download cannot be
    // written elsewhere.
    if (Files.isSymbolicLink(archive) || Files.isSymbolicLink(archive.resolveSibling(archive.getFileName()+".part")))
      throw new IOException("Java-Downloadpfad umgeleitet");
    GameManager.ensure(new GameManager.Job(archive.toFile(), link, checksum, null));
    // Unpacking under root keeps the later ATOMIC_MOVE on one file store.
    Path unpacked = Files.createTempDirectory(root, "unpack-");
    if (Platform.windows()) unzip(archive, unpacked);
    else {
      // validate every entry name before letting tar extract anything
      String listing = run(new ProcessBuilder("/usr/bin/tar", "-tzf", archive.toString()));
      // archivePath throws on the first bad name, so tar extracts nothing unless every listed
      // entry passes.
      for (String entry : listing.split("\\r?\\n")) archivePath(unpacked, entry);
      run(new ProcessBuilder("/usr/bin/tar", "-xzf", archive.toString(), "-C", unpacked.toString()));
    }
    File[] children = unpacked.toFile().listFiles(File::isDirectory);
    // The archive must yield exactly one top-level directory whose java passes compatible.
    if (children == null || children.length != 1 || !compatible(probe(Platform.javaExecutable(children[0], false))))
      throw new IOException(Lang.t("modern.java"));
    Path target = root.resolve(checksum);
    // A plain directory already at this checksum was probed above and failed, so it is moved aside
    // under a random suffix instead of being deleted.
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)
          || Files.isSymbolicLink(target)
          || !target.toRealPath().getParent().equals(root.toRealPath()))
        throw new IOException("Java-Laufzeitpfad umgeleitet");
      Files.move(target, root.resolve(checksum+".damaged-"+UUID.randomUUID()), StandardCopyOption.ATOMIC_MOVE);
    }
    Files.move(children[0].toPath(), target, StandardCopyOption.ATOMIC_MOVE);
    Files.delete(unpacked);
    return windowed(target.toFile());
  }

  /**
   * Prefers the windowed launcher when that file exists, else the plain one.
   */
  private static File windowed(File home) {
    File value = Platform.javaExecutable(home, true);
    return value.isFile() ? value : Platform.javaExecutable(home, false);
  }

  static boolean compatible(String text) {
    // The trailing whitespace demands exactly 21, so a version such as 210 fails; each listed
    // module must also report @21.
    return text.matches("(?s).*java.specification.version = 21\\s.*") && text.contains("java.desktop@21")
        && text.contains("java.net.http@21") && text.contains("jdk.unsupported@21")
        && text.contains("jdk.crypto.ec@21");
  }

  /**
   * For probe output containing "os.arch = aarch64" this returns aarch64; it fails when the output
   * is incompatible or lacks that line.
   */
  static String architecture(File home) throws Exception {
    String text = probe(home);
    Matcher matcher = Pattern.compile("(?m)^\\s*os\\.arch = ([A-Za-z0-9_]+)\\s*$").matcher(text);
    if (!compatible(text) || !matcher.find()) throw new IOException(Lang.t("modern.java"));
    return matcher.group(1);
  }

  private static String probe(File executable) {
    // On Windows the java.exe beside the given file is run, so a windowed launcher is probed
    // through its console sibling.
    if (Platform.windows()) executable = new File(executable.getParentFile(), "java.exe");
    if (!executable.isFile()) return "";
    // Any failure yields an empty string, which compatible rejects.
    try { return run(new ProcessBuilder(executable.getAbsolutePath(), "-XshowSettings:properties", "--list-modules")); }
    catch (Exception ignored) { return ""; }
  }

  private static String run(ProcessBuilder builder) throws Exception {
    // Output goes to a file rather than a pipe, so a long listing cannot stall the child.
    Path capture = Files.createTempFile("ascend-runtime-", ".txt");
    Process process = null;
    try {
      LaunchSecurity.cleanEnvironment(builder.environment());
      process = builder.redirectErrorStream(true).redirectOutput(capture.toFile()).start();
      // Stderr is merged into the capture; over 45 seconds or a nonzero exit throws.
      if (!process.waitFor(45, TimeUnit.SECONDS) || process.exitValue() != 0) throw new IOException(Lang.t("modern.java"));
      return new String(Files.readAllBytes(capture), StandardCharsets.UTF_8);
    } finally {
      // Kills a child still running after the timeout and waits; the capture is deleted on every
      // path.
      if (process != null && process.isAlive()) process.destroyForcibly().waitFor();
      Files.deleteIfExists(capture);
    }
  }

  static Path archivePath(Path root, String name) throws IOException {
    Path result = root.resolve(name).normalize();
    // Rejects backslashes, colons, absolute names, any ".." segment and results outside root:
    // "jdk/../../x" normalizes outside and fails, while "jdk-21/bin/java" passes.
    if (name.contains("\\") || name.contains(":") || name.startsWith("/") || !result.startsWith(root)
        || name.matches("(?:.*[/])?\\.\\.(?:/.*)?"))
      throw new IOException("Ungültiger Java-Archivpfad");
    return result;
  }

  private static void unzip(Path archive, Path destination) throws IOException {
    // One GiB budget shared by all entries.
    long remaining = 1L<<30;
    try(ZipInputStream input = new ZipInputStream(Files.newInputStream(archive))) {
      ZipEntry entry; byte[] buffer = new byte[65536];
      while((entry = input.getNextEntry()) != null) {
        Path output = archivePath(destination, entry.getName());
        if(entry.isDirectory()) { Files.createDirectories(output); continue; }
        Files.createDirectories(output.getParent());
        // CREATE_NEW makes a repeated entry name fail instead of overwriting.
        try(OutputStream file = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
          for(int read; (read = input.read(buffer)) >= 0;) {
            remaining -= read;
            if(remaining < 0) throw new IOException("Java-Archiv zu groß");
            file.write(buffer, 0, read);
          }
        }
      }
    }
  }
}
