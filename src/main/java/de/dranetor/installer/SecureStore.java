package de.dranetor.installer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Versiegelt Anmelde-Geheimnisse für diesen Nutzer und dieses Gerät: Windows über DPAPI (aktueller
 * Nutzer), macOS über den Anmelde-Schlüsselbund. Geheimnisse laufen nur über die Standardeingabe,
 * nie über die Befehlszeile. Anderswo gibt es kein Siegel (null), das Konto gilt dann nur für
 * diese Sitzung.
 */
final class SecureStore {
    private static final String SERVICE = "Ascend-Launcher";

    private SecureStore() {
    }

    static String protect(String secret) {
        if (secret == null) return null;
        if (Platform.windows())
            return powershell("[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::Protect("
                    + "[Text.Encoding]::UTF8.GetBytes($s), $null, 'CurrentUser'))", secret);
        if (!Platform.mac()) return null;
        // Der Schlüsselbund-Eintrag heißt nach einer Zufalls-ID; nur diese ID landet in accounts.json.
        StringBuilder hex = new StringBuilder();
        for (byte b : secret.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        String id = UUID.randomUUID().toString();
        run(new ProcessBuilder("/usr/bin/security", "-i"),
                "add-generic-password -U -a " + id + " -s " + SERVICE + " -X " + hex + "\n");
        // Der interaktive Modus meldet keinen Erfolg; gilt nur, was sich wieder lesen lässt.
        return secret.equals(unprotect(id)) ? id : null;
    }

    static String unprotect(String sealed) {
        if (sealed == null) return null;
        if (Platform.windows())
            return powershell("[Text.Encoding]::UTF8.GetString([Security.Cryptography.ProtectedData]::Unprotect("
                    + "[Convert]::FromBase64String($s), $null, 'CurrentUser'))", sealed);
        if (!Platform.mac() || !sealed.matches("[0-9a-f-]{36}")) return null;
        return run(new ProcessBuilder("/usr/bin/security", "find-generic-password", "-a", sealed, "-s", SERVICE, "-w"), "");
    }

    private static String powershell(String expression, String input) {
        File exe = new File(System.getenv("SystemRoot"), "System32/WindowsPowerShell/v1.0/powershell.exe");
        return run(new ProcessBuilder(exe.getAbsolutePath(), "-NoProfile", "-NonInteractive", "-Command",
                "Add-Type -AssemblyName System.Security; $s = [Console]::In.ReadToEnd().Trim(); " + expression), input);
    }

    /** Startet das Werkzeug, schreibt die Eingabe und liefert die erste Ausgabezeile, bei Fehlern null. */
    private static String run(ProcessBuilder builder, String input) {
        try {
            LaunchSecurity.cleanEnvironment(builder.environment());
            Process process = builder.redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream out = process.getOutputStream()) {
                out.write(input.getBytes(StandardCharsets.UTF_8));
            }
            String output = new String(InstallerApp.readAll(process.getInputStream()), StandardCharsets.UTF_8).trim();
            if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0 || output.isEmpty()) {
                process.destroyForcibly();
                return null;
            }
            return output.split("\\R")[0];
        } catch (Exception e) {
            return null;
        }
    }
}
