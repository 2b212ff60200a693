/*
 * Manages named mod profiles, stored as JSON copies of the config file in a profiles folder beside
 * it. switchTo saves the live config under the old profile's name, loads the new profile or starts
 * it from the current data, carries the launcher section across, records the profile name, and
 * writes the result through write, which replaces files by an atomic move. read, write and child
 * are the JSON helpers it uses.
 */
package de.dranetor.installer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mod Profiles anlegen und wechseln; Modul-Einstellungen leben im Profil. */
final class ModProfiles {
  static final String[] BUILTIN = {"Ranked", "Spaß", "Training"};

  private ModProfiles() {}

  static File dir(Config cfg) {
    return new File(cfg.file.getParentFile(), "profiles");
  }

  static List<String> names(Config cfg) {
    List<String> list = new ArrayList<>();
    // Built-in names come first, then saved names in listing order without duplicates; files
    // starting with Vor- are left out.
    for (String b : BUILTIN) list.add(b);
    File[] files = dir(cfg).listFiles();
    if (files != null) for (File f : files) {
      String n = f.getName();
      if (n.endsWith(".json") && !n.startsWith("Vor-")) {
        n = n.substring(0, n.length() - 5);
        if (!list.contains(n)) list.add(n);
      }
    }
    return list;
  }

  static boolean exists(Config cfg, String name) {
    return new File(dir(cfg), name + ".json").isFile();
  }

  /** Tauscht das Modul-Profil in der BW-Config. */
  static void switchTo(Config cfg, String newProfile) throws Exception {
    String old = cfg.modProfile;
    if (newProfile.equals(old)) return;
    File d = dir(cfg);
    d.mkdirs();
    // With an empty old name the live config is not saved before the switch.
    if (cfg.file.isFile() && !old.isEmpty())
      Files.copy(cfg.file.toPath(), new File(d, old + ".json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    File target = new File(d, newProfile + ".json");
    Map<String, Object> cur = read(cfg.file);
    // For a new profile next is the same map as cur, so the profile starts from the live settings.
    Map<String, Object> next = target.isFile() ? read(target) : cur;
    // der launcher-Abschnitt bleibt beim Profilwechsel erhalten
    if (cur.get("launcher") != null) next.put("launcher", cur.get("launcher"));
    // child creates missing levels, so modules.profiles.settings.profileName is set even in an
    // empty config.
    child(child(child(next, "modules"), "profiles"), "settings").put("profileName", newProfile);
    write(cfg.file, next);
    // An existing profile file is not rewritten here; only cfg.file receives the launcher section
    // and the new profile name.
    if (!target.isFile()) write(target, next); // neues Profil startet mit aktuellen Daten
    cfg.modProfile = newProfile;
  }

  /**
   * A missing file or one that holds no object reads as empty. A file that cannot be read or parsed
   * throws, so that nothing written from its contents replaces it.
   */
  static Map<String, Object> read(File f) throws Exception {
    if (f.isFile()) {
      Map<String, Object> m = Json.obj(Json.parse(
          new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
      if (m != null) return m;
    }
    return new LinkedHashMap<>();
  }

  static void write(File f, Map<String, Object> data) throws Exception {
    f.getParentFile().mkdirs();
    // The data goes to a sibling temp file that is atomically moved over f, so f holds either the
    // old or the new contents and never a partial write.
    File tmp = new File(f.getPath() + ".launcher.tmp");
    Files.write(tmp.toPath(), Json.write(data).getBytes(StandardCharsets.UTF_8));
    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> child(Map<String, Object> parent, String key) {
    Object v = parent.get(key);
    // A missing or non-map value is replaced by a new empty map stored in parent, so changes to
    // the returned map reach parent.
    if (!(v instanceof Map)) {
      v = new LinkedHashMap<String, Object>();
      parent.put(key, v);
    }
    return (Map<String, Object>) v;
  }
}
