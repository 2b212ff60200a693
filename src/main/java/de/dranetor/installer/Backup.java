/*
 * Creates zip backups of two config data folders and restores them on a background thread. A
 * volatile busy flag lets only one job start at a time, and a volatile status holds the path
 * currently being processed for display. Archives are named backup-yyyy-MM-dd_HH-mm.zip in a
 * folder under the user's home. Only the newest four are kept after each backup. onStart starts an
 * automatic backup when one is due.
 */
package de.dranetor.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class Backup {

    private Backup() {
    }

    /**
     * Each entry is {root folder, zip prefix}. Backup uses the prefix as the first path segment of
     * every entry, and restore matches that same segment to find the target root.
     */
    private static List<Object[]> sources(InstallerApp app) {
        List<Object[]> out = new ArrayList<>();
        out.add(new Object[] { data(new File(app.game.gameDir(), "config")), "launcher" });
        out.add(new Object[] { data(new File(Platform.minecraftDir(), "config")), "minecraft" });
        return out;
    }

    /**
     * Falls back to the "bwclient" folder only when "ascend" is not a directory and "bwclient" is.
     */
    private static File data(File config) {
        File neu = new File(config, "ascend"), alt = new File(config, "bwclient");
        return !neu.isDirectory() && alt.isDirectory() ? alt : neu;
    }

    private static final int KEEP = 4;

    /**
     * Uses Documents when it exists, otherwise the home folder. An older backup folder is renamed
     * to the new name only if the new one does not yet exist.
     */
    static File dir() {
        File docs = new File(System.getProperty("user.home"), "Documents");
        if (!docs.isDirectory())
            docs = new File(System.getProperty("user.home"));
        File neu = new File(docs, "Ascend-Backups"), alt = new File(docs, "Bedwars-Client-Backups");
        if (!neu.exists() && alt.isDirectory())
            alt.renameTo(neu);
        return neu;
    }

    private static volatile boolean busy;
    private static volatile String status = "";

    static boolean busy() {
        return busy;
    }

    static String status() {
        return status;
    }

    /**
     * The timestamp in the name sorts lexically in time order, so the last element is the newest
     * archive. Returns null when no archive exists.
     */
    static File latest() {
        File[] files = dir().listFiles((d, n) -> n.startsWith("backup-") && n.endsWith(".zip"));
        if (files == null || files.length == 0)
            return null;
        Arrays.sort(files);
        return files[files.length - 1];
    }

    /**
     * Under jarvis/ only .json files are kept, and .onnx.json files are dropped. Elsewhere, temp
     * and partial files and the listed data files are left out.
     */
    private static boolean skip(String path) {
        if (path.startsWith("jarvis/"))
            return !path.endsWith(".json") || path.endsWith(".onnx.json");
        return path.startsWith("sim-maps/") || path.endsWith(".tmp") || path.endsWith(".part")
                || path.equals("sim-verhalten.dat") || path.equals("momente.json") || path.equals("maptipps.json")
                || path.equals("verteidigung.json");
    }

    static void backup(InstallerApp app, Consumer<String> toast) {
        if (busy)
            return;
        busy = true;
        new Thread(() -> {
            try {
                File dir = dir();
                dir.mkdirs();
                String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date());
                File out = new File(dir, "backup-" + stamp + ".zip");
                // Writing to a ".zip.part" file keeps an unfinished archive out of the
                // backup-*.zip filter. Only the completed file is moved into place, replacing any
                // backup from the same minute.
                File part = new File(out.getPath() + ".part");
                int files = 0;
                try (ZipOutputStream zip = new ZipOutputStream(
                        new BufferedOutputStream(new FileOutputStream(part), 65536))) {
                    zip.setLevel(java.util.zip.Deflater.BEST_SPEED);
                    for (Object[] source : sources(app)) {
                        File root = (File) source[0];
                        if (root.isDirectory())
                            files += add(zip, root, root, (String) source[1]);
                    }
                }
                Files.move(part.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                prune(dir);
                app.cfg.lastBackup = System.currentTimeMillis();
                app.cfg.save();
                status = "";
                // The size is reported in whole megabytes using integer division, so an archive
                // under 1 MB shows "0 MB".
                toast.accept(Lang.t("backup.done", files, (out.length() / 1048576) + " MB", out.getName()));
            } catch (Exception e) {
                status = "";
                toast.accept(Lang.t("backup.failed", String.valueOf(e.getMessage())));
            } finally {
                busy = false;
            }
        }, "backup").start();
    }

    /**
     * Recurses into directories and returns the number of files written. Zip entry names use
     * forward slashes even where the platform separator is a backslash.
     */
    private static int add(ZipOutputStream zip, File root, File file, String prefix) throws IOException {
        if (file.isDirectory()) {
            int n = 0;
            for (File child : java.util.Objects.requireNonNullElse(file.listFiles(), new File[0]))
                n += add(zip, root, child, prefix);
            return n;
        }
        String rel = root.toPath().relativize(file.toPath()).toString().replace('\\', '/');
        if (skip(rel))
            return 0;
        status = rel;
        zip.putNextEntry(new ZipEntry(prefix + "/" + rel));
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            copy(in, zip);
        }
        zip.closeEntry();
        return 1;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
    }

    /**
     * Sorting by name puts the oldest archives first. All but the last KEEP (4) are deleted.
     */
    private static void prune(File dir) {
        File[] backups = dir.listFiles((d, n) -> n.startsWith("backup-") && n.endsWith(".zip"));
        if (backups == null || backups.length <= KEEP)
            return;
        Arrays.sort(backups);
        for (int i = 0; i < backups.length - KEEP; i++)
            backups[i].delete();
    }

    /**
     * Each entry's first path segment picks the root folder. Directory entries, names without a
     * slash, names containing "..", and unknown prefixes are skipped. Restored files overwrite
     * existing ones, and files not in the archive are left untouched.
     */
    static void restore(InstallerApp app, File backup, Consumer<String> toast) {
        if (busy)
            return;
        busy = true;
        new Thread(() -> {
            try {
                int files = 0;
                try (ZipInputStream zip = new ZipInputStream(
                        new BufferedInputStream(new FileInputStream(backup), 65536))) {
                    ZipEntry e;
                    while ((e = zip.getNextEntry()) != null) {
                        String name = e.getName();
                        int slash = name.indexOf('/');
                        if (e.isDirectory() || slash < 0 || name.contains(".."))
                            continue;
                        Object[] matched = null;
                        for (Object[] source : sources(app))
                            if (name.substring(0, slash).equals(source[1]))
                                matched = source;
                        if (matched == null)
                            continue;
                        File root = (File) matched[0];
                        File target = new File(root, name.substring(slash + 1));
                        target.getParentFile().mkdirs();
                        status = name;
                        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                            copy(zip, out);
                        }
                        files++;
                    }
                }
                status = "";
                toast.accept(Lang.t("backup.restored", files, backup.getName()));
            } catch (Exception ex) {
                status = "";
                toast.accept(Lang.t("backup.failed", String.valueOf(ex.getMessage())));
            } finally {
                busy = false;
            }
        }, "restore").start();
    }

    /**
     * Runs only when auto-backup is on, more than 604800000 ms (seven days) have passed since the
     * last backup, and the bw.noLunar property is unset. The callback only repaints, so no message
     * is shown.
     */
    static void onStart(InstallerApp app) {
        if (!app.cfg.backupAuto || System.currentTimeMillis() - app.cfg.lastBackup <= 604800000L
                || System.getProperty("bw.noLunar") != null)
            return;
        backup(app, m -> app.repaint());
    }
}
