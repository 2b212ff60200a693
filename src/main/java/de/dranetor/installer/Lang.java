package de.dranetor.installer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * i18n: Deutsch ist das gebuendelte Fallback. Fehlt ein Schluessel in der
 * aktiven Sprache, greift der deutsche Wert; fehlt auch der, wird der
 * Schluessel selbst ausgegeben.
 */
final class Lang {

    private Lang() {
    }

    /**
     * German is loaded once at class init and stays as the fallback. A missing file simply yields
     * an empty set.
     */
    private static final Properties DE = load("de");
    private static Properties cur = DE;

    private static Properties load(String code) {
        Properties p = new Properties();
        try (InputStream in = Lang.class.getResourceAsStream("/lang/" + code + ".properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // fehlende Sprachdatei ist kein Absturzgrund – de/key greift zurueck
        }
        return p;
    }

    static void use(String code) {
        // Any other code is reloaded from the resources on every call. An unknown code leaves cur
        // empty, so every lookup falls back to German.
        cur = "de".equals(code) ? DE : load(code);
    }

    static String t(String key, Object... args) {
        String v = cur.getProperty(key, DE.getProperty(key, key));
        for (int i = 0; i < args.length; i++) {
            // Placeholders {0}, {1}, ... are replaced literally, with no escaping, and all
            // occurrences are replaced. Extra arguments are ignored, and unused placeholders stay
            // in the text.
            v = v.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return v;
    }
}
