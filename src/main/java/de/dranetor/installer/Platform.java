/*
 * Chooses per-operating-system paths and evaluates the OS rules found in Minecraft version files,
 * with every check derived from the os.name, os.arch and os.version system properties.
 */
package de.dranetor.installer;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/** Betriebssystem-Weichen für Pfade und Bibliotheksregeln. */
final class Platform {
    private Platform() {
    }

    static boolean mac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
    }

    static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** Betriebssystem-Name, wie ihn die Minecraft-Versionsdateien verwenden. */
    static String minecraftOs() {
        return mac() ? "osx" : windows() ? "windows" : "linux";
    }

    static File appData() {
        if (mac())
            return new File(System.getProperty("user.home"), "Library/Application Support");
        // Outside macOS the APPDATA variable is used when set, otherwise the home directory.
        String roaming = System.getenv("APPDATA");
        return new File(roaming == null ? System.getProperty("user.home") : roaming);
    }

    static File minecraftDir() {
        // On macOS the folder has no leading dot.
        return new File(appData(), mac() ? "minecraft" : ".minecraft");
    }

    static File javaExecutable(File javaHome, boolean gui) {
        File macHome = new File(javaHome, "Contents/Home");
        // macOS JDK bundles keep the real home under Contents/Home.
        if (mac() && macHome.isDirectory()) javaHome = macHome;
        String name = windows() ? (gui ? "javaw.exe" : "java.exe") : "java";
        return new File(javaHome, "bin/" + name);
    }

    static boolean matchesOs(Map<String, Object> os) {
        // A missing rule applies everywhere; the name must match exactly, while arch and version
        // are regular expressions.
        if (os == null) return true;
        if (os.containsKey("name") && !minecraftOs().equals(os.get("name"))) return false;
        if (os.containsKey("arch") && !System.getProperty("os.arch", "").matches((String) os.get("arch")))
            return false;
        return !os.containsKey("version")
                || System.getProperty("os.version", "").matches((String) os.get("version"));
    }

    static boolean nativeArchive(File lib) {
        // Matches classifiers such as natives-windows in the file name.
        return lib.getName().contains("natives-" + minecraftOs());
    }
}
