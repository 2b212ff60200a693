/*
 * Keeps the launcher's settings in memory and stores them in the "launcher" object of a shared
 * settings.json, while other keys in that file stay as they are. load fills the fields from the
 * file, or once from an older launcher.json, and then rounds the RAM value. save reads the file
 * again, overwrites only the launcher section and the menu theme, and replaces the file
 * atomically. Both methods are synchronized on the instance so they cannot interleave.
 */
package de.dranetor.installer;

/** Liest und schreibt die Launcher-Einstellungen im Abschnitt „launcher" der settings.json; andere Schlüssel bleiben erhalten. */
final class Config {
    final java.io.File file;
    /**
     * Older standalone settings file. It is read only when settings.json has no launcher section,
     * and deleted after a successful save.
     */
    private final java.io.File legacy;
    /**
     * Default in gigabytes; load rounds it to half steps between 1 and 8.
     */
    double ramGb = 2.5;
    boolean optifine = true, closeOnStart = true, autoUpdate = true, bgAnim = true, autoJoin, lunarAuto = true,
        backupAuto = true, betaUpdates, modernController, modernVoice;
    String offlineName = "Spieler", clientId = "", javaPath = "", jvmArgs = "", discord = "", website = "";
    /**
     * Stored in JSON as doubles and cast back to long on load.
     */
    long lastPlayed, lastCrash, lastBackup, lastBadlion;
    /** Liest settings.json; bei Fehlern eine leere Map. */
    private java.util.Map<String, Object> read() {
        try {
            if (file.isFile()) {
                java.util.Map<String, Object> root = Json.obj(Json.parse(new String(
                    java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8)));
                if (root != null) return root;
            }
        } catch (Exception ignored) { }
        // A missing, unreadable or non-object file gives an empty ordered map, so load keeps the
        // field defaults.
        return new java.util.LinkedHashMap<>();
    }

    private static java.util.Map<String, Object> child(java.util.Map<String, Object> root, String key) {
        Object o = root.get(key);
        // A missing key, or one holding a non-object value, is replaced with a new empty map so
        // that nested puts always have a target.
        if (!(o instanceof java.util.Map)) { o = new java.util.LinkedHashMap<String, Object>(); root.put(key, o); }
        return (java.util.Map<String, Object>) o;
    }

    Config(java.io.File root) {
        file = new java.io.File(root, "game/config/ascend/settings.json");
        legacy = new java.io.File(root, "launcher.json");
    }

    synchronized void load() {
        java.util.Map<String, Object> root = read(), data = Json.obj(root.get("launcher"));
        if (data == null && legacy.isFile()) { // altes launcher.json, RAM dort in Megabyte
            try {
                data = Json.obj(Json.parse(new String(java.nio.file.Files.readAllBytes(legacy.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8)));
                // The old file stores RAM in megabytes, e.g. 3072 / 1024 = 3.0 GB.
                if (data != null && data.get("ram") instanceof Double) data.put("ramGb", (Double) data.get("ram") / 1024);
            } catch (Exception ignored) { data = null; }
        }
        if (data != null) {
            // Each key only replaces the current value when it has the right JSON type; otherwise
            // the field keeps its previous or default value.
            ramGb = num(data, "ramGb", ramGb);
            optifine = bool(data, "optifine", optifine);
            closeOnStart = bool(data, "closeOnStart", closeOnStart);
            autoUpdate = bool(data, "autoUpdate", autoUpdate);
            betaUpdates = bool(data, "betaUpdates", betaUpdates);
            // Unlike most fields, these two fall back to false and not to their current value.
            modernController = bool(data, "modernController", false);
            modernVoice = bool(data, "modernVoice", false);
            bgAnim = bool(data, "bgAnim", bgAnim);
            autoJoin = bool(data, "autoJoin", autoJoin);
            lunarAuto = bool(data, "lunarAuto", lunarAuto);
            backupAuto = bool(data, "backupAuto", backupAuto);
            offlineName = text(data, "offlineName", offlineName);
            clientId = text(data, "clientId", clientId);
            javaPath = text(data, "javaPath", javaPath);
            jvmArgs = text(data, "jvmArgs", jvmArgs);
            discord = text(data, "discord", discord);
            website = text(data, "website", website);
            lastPlayed = (long) num(data, "lastPlayed", 0);
            lastCrash = (long) num(data, "lastCrash", 0);
            lastBackup = (long) num(data, "lastBackup", 0);
            lastBadlion = (long) num(data, "lastBadlion", 0);
            seenVersion = text(data, "seenVersion", seenVersion);
            // A missing key counts as already seen, unlike the field default of false.
            welcomeSeen = bool(data, "welcomeSeen", true);
            modProfile = text(data, "modProfile", modProfile);
        }
        var m = Json.obj(Json.obj(root.get("modules")) == null ? null : Json.obj(root.get("modules")).get("client"));
        var s = m == null ? null : Json.obj(m.get("settings"));
        Theme.set(Theme.index(s == null ? null : String.valueOf(s.get("menuTheme"))), false);
        // Doubling, rounding and halving snaps to 0.5 steps, e.g. 2.3 becomes 2.5; 0.2 rounds to 0
        // and is raised to 1, while 9 is lowered to 8.
        ramGb = Math.max(1, Math.min(8, Math.round(ramGb * 2) / 2.0)); // auf halbe Gigabyte gerundet, 1 bis 8
    }

    /** Schreibt den Abschnitt „launcher" und das Menü-Theme über eine Temp-Datei; alles andere bleibt unverändert. */
    synchronized void save() {
        try {
            // The file is read again right before writing, so keys written by others since load
            // remain; a file that cannot be read or parsed throws here and is not overwritten.
            var root = ModProfiles.read(file);
            // Only the keys below are overwritten, so any other keys already in the launcher
            // object remain.
            var data = child(root, "launcher");
            data.put("ramGb", ramGb);
            data.put("optifine", optifine);
            data.put("closeOnStart", closeOnStart);
            data.put("autoUpdate", autoUpdate);
            data.put("betaUpdates", betaUpdates);
            data.put("modernController", modernController);
            data.put("modernVoice", modernVoice);
            data.put("bgAnim", bgAnim);
            data.put("autoJoin", autoJoin);
            data.put("lunarAuto", lunarAuto);
            data.put("backupAuto", backupAuto);
            data.put("offlineName", offlineName);
            data.put("clientId", clientId);
            data.put("javaPath", javaPath);
            data.put("jvmArgs", jvmArgs);
            data.put("discord", discord);
            data.put("website", website);
            // Longs are written as doubles to match the Double check in load.
            data.put("lastPlayed", (double) lastPlayed);
            data.put("lastCrash", (double) lastCrash);
            data.put("lastBackup", (double) lastBackup);
            data.put("lastBadlion", (double) lastBadlion);
            data.put("seenVersion", seenVersion);
            data.put("welcomeSeen", welcomeSeen);
            data.put("modProfile", modProfile);
            // Menü-Theme liegt in den Einstellungen des Client-Moduls
            var cs = child(child(child(root, "modules"), "client"), "settings");
            cs.put("menuTheme", Theme.name());
            file.getParentFile().mkdirs();
            // Writes to a temp file first and then moves it over the target atomically, so readers
            // see either the old or the new file, never a partial one.
            var tmp = new java.io.File(file.getPath() + ".launcher.tmp");
            java.nio.file.Files.write(tmp.toPath(), Json.write(root).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            // Only reached after the move succeeds, so the legacy settings are never lost before
            // they exist in settings.json. Any error makes save do nothing, with no report.
            if (legacy.isFile()) legacy.delete();
        } catch (Exception ignored) { }
    }

    boolean welcomeSeen;
    String seenVersion = "", modProfile = "";

    /** Profilname aus modules.profiles.settings, sonst „Bedwars". */
    String profileName() {
        // Reads the file again on every call, so it reflects changes made by others since load.
        var root = Json.obj(read().get("modules"));
        var p = root == null ? null : Json.obj(root.get("profiles"));
        var sv = p == null ? null : Json.obj(p.get("settings"));
        var name = sv == null ? null : sv.get("profileName");
        // A blank or whitespace-only name also falls back to "Bedwars".
        return name != null && !name.toString().trim().isEmpty() ? name.toString().trim() : "Bedwars";
    }

    /** Repository, aus dem Updates geladen werden. */
    String updateRepo() { return GameManager.UPDATE_REPO; }

    /** Änderungszeit der Einstellungsdatei. */
    long stamp() { return file.lastModified(); }

    /**
     * These helpers return the fallback when the key is missing or has a different JSON type, e.g.
     * "ramGb": "3" as a string is ignored.
     */
    private static double num(java.util.Map<String, Object> data, String key, double fallback) {
        return data.get(key) instanceof Double ? (Double) data.get(key) : fallback;
    }

    private static boolean bool(java.util.Map<String, Object> data, String key, boolean fallback) {
        return data.get(key) instanceof Boolean ? (Boolean) data.get(key) : fallback;
    }

    private static String text(java.util.Map<String, Object> data, String key, String fallback) {
        return data.get(key) instanceof String ? (String) data.get(key) : fallback;
    }
}
