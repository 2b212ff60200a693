/*
 * Resolves the login client ID: a non-blank configured value wins, otherwise an ID packaged as a
 * resource is used if it is a well-formed, non-zero GUID.
 */
package de.dranetor.installer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class MicrosoftClientId {
  private static final Pattern GUID = Pattern.compile(
      "[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}");
  /**
   * Read once when the class loads; a missing or unreadable resource yields an empty string.
   */
  private static final String PACKAGED = packaged();

  private MicrosoftClientId() {}

  static boolean valid(String value) {
    return value != null && GUID.matcher(value).matches()
        && !"00000000-0000-0000-0000-000000000000".equals(value);
  }

  static String resolve(String configured) {
    return resolve(configured, PACKAGED);
  }

  static String resolve(String configured, String packaged) {
    String value = configured == null ? "" : configured.trim();
    // A blank value falls back to packaged only when that is valid; otherwise the trimmed value is
    // returned unchecked, which requireValid can then test.
    return value.isEmpty() && valid(packaged) ? packaged : value;
  }

  static void requireValid(String value) {
    if (!valid(value)) throw new IllegalArgumentException(Lang.t("err.login.clientId"));
  }

  private static String packaged() {
    try (var input = MicrosoftClientId.class.getResourceAsStream("/auth/microsoft-client-id.txt")) {
      return input == null ? "" : new String(InstallerApp.readAll(input), StandardCharsets.UTF_8).trim();
    } catch (IOException ignored) {
      return "";
    }
  }
}
