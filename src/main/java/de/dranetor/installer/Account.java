/*
 * Holds one game account, either offline or online, and signs online accounts in through a chain
 * of HTTP token exchanges. `loginMicrosoft` runs a device-code flow: it fetches a code, hands the
 * user code and verification address to a callback, then polls until the user approves.
 * `minecraft` then trades that token through Xbox user auth, XSTS authorize, game login and a
 * profile lookup into a new Account. `refresh` repeats the chain from a stored refresh token and
 * checks that the profile is the same one. The refresh token is kept in plain text in memory and
 * sealed through SecureStore for storage. The `Transport` interface lets callers swap the HTTP
 * layer.
 */
package de.dranetor.installer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class Account {
  final String name;
  final String uuid;
  /**
   * Game access token: "0" for offline accounts, and null for online accounts loaded from disk
   * until a login or refresh fills it.
   */
  final String token;
  final boolean offline;
  final String xuid;
  /**
   * Epoch millis when the access token lapses; 0 for accounts made through the public constructor,
   * so they never report a live session.
   */
  private final long expiresAt;
  /**
   * The refresh token and its sealed form; either may be set alone, and refreshToken unseals
   * lazily.
   */
  private String refresh;
  private String sealed;
  private static final String MICROSOFT = "https://login.microsoftonline.com/consumers/oauth2/v2.0/";
  private static final String SCOPE = "XboxLive.signin offline_access";
  private static final String FORM = "application/x-www-form-urlencoded";
  private static final String JSON = "application/json";
  private static final String XBOX = "https://user.auth.xboxlive.com/user/authenticate";
  private static final String XSTS = "https://xsts.auth.xboxlive.com/xsts/authorize";
  private static final String MINECRAFT = "https://api.minecraftservices.com/";

  Account(String name, String uuid, String token, boolean offline, String refresh) {
    this(name, uuid, token, offline, refresh, "", 0L);
  }

  private Account(String name, String uuid, String token, boolean offline, String refresh, String xuid, long expiresAt) {
    this.name = name;
    this.uuid = uuid;
    this.token = token;
    this.offline = offline;
    this.refresh = refresh;
    this.xuid = xuid;
    this.expiresAt = expiresAt;
  }

  boolean hasGameSession() {
    // Require at least one more minute of token validity.
    return !offline && token != null && expiresAt - System.currentTimeMillis() > 60_000L;
  }

  String refreshToken() {
    if (refresh == null && sealed != null) {
      // The unsealed value is cached in refresh, so later calls skip SecureStore.
      refresh = SecureStore.unprotect(sealed);
    }
    return refresh;
  }

  boolean canRefresh() {
    return !offline && (refresh != null || sealed != null);
  }

  boolean needsSealing() {
    // True right after login or a legacy plaintext load; the next toJson seals it.
    return refresh != null && sealed == null;
  }

  static Account offline(String name) {
    // Name-based UUID of "OfflinePlayer:" plus the name, with dashes stripped to 32 hex digits.
    // The same name always yields the same id.
    String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))
        .toString()
        .replace("-", "");
    return new Account(name, id, "0", true, null);
  }

  static File file(File root) {
    return new File(root, "account.json");
  }

  void save(File root) throws Exception {
    String json = toJson();
    // When sealing fails, nothing is written and any existing file stays as it was.
    if (json != null) {
      Files.write(file(root).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
  }

  String toJson() {
    if (refresh != null && sealed == null) {
      sealed = SecureStore.protect(refresh);
      // Never persist the refresh token unsealed.
      if (sealed == null) {
        return null;
      }
    }
    // Only name, uuid, offline and the sealed token are stored; the access token, xuid and expiry
    // are dropped, so a loaded online account needs a refresh before it has a session.
    return "{\"name\":" + Json.str(name) + ",\"uuid\":" + Json.str(uuid)
        + ",\"offline\":" + offline
        + (sealed != null ? ",\"refreshSealed\":" + Json.str(sealed) : "")
        + "}";
  }

  static Account fromMap(Map<String, Object> source) {
    if (source == null || source.get("name") == null || source.get("uuid") == null) {
      return null;
    }
    boolean off = Boolean.TRUE.equals(source.get("offline"));
    // The casts throw ClassCastException on non-string values; callers catch it. A legacy
    // plaintext "refresh" key is still accepted.
    Account account = new Account((String) source.get("name"), (String) source.get("uuid"),
        off ? "0" : null, off, (String) source.get("refresh"));
    account.sealed = (String) source.get("refreshSealed");
    return account;
  }

  static Account load(File root) {
    // Any failure, including a missing file, bad JSON or wrong field types, ends in null.
    try {
      File file = file(root);
      if (!file.isFile()) {
        return null;
      }
      Object value = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      return fromMap(Json.obj(value));
    } catch (Exception ignored) {
    }
    return null;
  }

  static final class Reply {
    final int status;
    final Map<String, Object> data;

    Reply(int status, Map<String, Object> data) {
      this.status = status;
      this.data = data;
    }

    Map<String, Object> requireOk(String provider) throws IOException {
      // Both a 200 status and a parsed JSON object are needed; for example, a 200 with a non-JSON
      // body fails here.
      if (status != 200 || data == null) {
        throw new IOException(provider + " · HTTP " + status);
      }
      return data;
    }
  }

  interface Transport {
    /**
     * A null body means a GET request; a non-null body is posted with the given content type, and
     * a non-null bearer adds an Authorization header.
     */
    Reply request(String url, String body, String contentType, String bearer) throws Exception;
  }

  private static Reply request(String url, String body, String contentType, String bearer) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed; any 3xx reply comes back below as a Reply with null data.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(20_000);
    connection.setRequestProperty("Accept", "application/json");
    if (bearer != null) {
      connection.setRequestProperty("Authorization", "Bearer " + bearer);
    }
    try {
      if (body != null) {
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) {
          output.write(payload);
        }
      }
      int status = connection.getResponseCode();
      // Status 400 and above is read from the error stream, so the JSON error body of a 400
      // reaches the polling loop.
      InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (input == null || status >= 300 && status < 400) {
        return new Reply(status, null);
      }
      try (InputStream stream = input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) >= 0) {
          // Checked before writing, so the buffered body never exceeds 131072 bytes.
          if (output.size() + read > 128 * 1024) {
            throw new IOException("Anmeldeantwort zu groß");
          }
          output.write(buffer, 0, read);
        }
        try {
          // A body that fails to parse still returns its status, with null data.
          return new Reply(status, Json.obj(Json.parse(output.toString("UTF-8"))));
        } catch (RuntimeException ignored) {
          return new Reply(status, null);
        }
      }
    } finally {
      connection.disconnect();
    }
  }

  static String form(String... values) throws Exception {
    StringBuilder result = new StringBuilder();
    // Arguments alternate key, value: keys are appended raw and values URL-encoded, so form("a",
    // "x y") gives "a=x+y". An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < values.length; i += 2) {
      result.append(i == 0 ? "" : "&").append(values[i]).append('=')
          .append(URLEncoder.encode(values[i + 1], "UTF-8"));
    }
    return result.toString();
  }

  static Account loginMicrosoft(String clientId, Consumer<String[]> onCode) throws Exception {
    return loginMicrosoft(clientId, onCode, Account::request);
  }

  static Account loginMicrosoft(String clientId, Consumer<String[]> onCode, Transport transport) throws Exception {
    MicrosoftClientId.requireValid(clientId);
    Map<String, Object> device = transport.request(MICROSOFT + "devicecode",
        form("client_id", clientId, "scope", SCOPE), FORM, null).requireOk("Microsoft-Gerätecode");
    String verificationUri = required(device, "verification_uri");
    URI verificationTarget = URI.create(verificationUri);
    String verificationHost = verificationTarget.getHost();
    // The verification address is shown to the user only if it is https, has no user info and no
    // explicit port, and its host is one of the two fixed names.
    if (!"https".equals(verificationTarget.getScheme())
        || verificationTarget.getUserInfo() != null
        || verificationTarget.getPort() != -1
        || !("microsoft.com".equals(verificationHost) || "www.microsoft.com".equals(verificationHost))) {
      throw new IOException("Unerwartete Adresse für den Microsoft-Gerätecode");
    }
    String deviceCode = required(device, "device_code");
    // The poll interval defaults to 5 seconds and is capped at 60; the code lifetime defaults to
    // 900 and is capped at 3600.
    long interval = seconds(device, "interval", 5, 60);
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds(device, "expires_in", 900, 3600));
    onCode.accept(new String[] {required(device, "user_code"), verificationUri});
    // Polling stops once one interval or less remains: with 12 seconds left and interval 5 it
    // polls again, and with 5 left it falls through to the expiry error.
    while (deadline - System.nanoTime() > TimeUnit.SECONDS.toNanos(interval)) {
      Thread.sleep(TimeUnit.SECONDS.toMillis(interval));
      Reply reply = transport.request(MICROSOFT + "token", form(
          "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
          "client_id", clientId,
          "device_code", deviceCode), FORM, null);
      if (reply.status == 200) {
        Map<String, Object> token = reply.requireOk("Microsoft");
        // A missing refresh token becomes "", which minecraft stores as null.
        return minecraft(required(token, "access_token"), optional(token, "refresh_token"), transport);
      }
      String error = optional(reply.data, "error");
      // Only 400 replies are examined: pending keeps polling, slow_down adds 5 seconds up to 60,
      // expired ends the loop, and any other error aborts.
      if (reply.status != 400) {
        throw new IOException("Microsoft-Anmeldung · HTTP " + reply.status);
      } else if ("authorization_pending".equals(error)) {
        continue;
      } else if ("slow_down".equals(error)) {
        interval = Math.min(60, interval + 5);
      } else if ("expired_token".equals(error)) {
        break;
      } else {
        throw new IOException("Microsoft-Anmeldung wurde abgebrochen oder abgelehnt");
      }
    }
    throw new IOException("Code abgelaufen – bitte erneut anmelden.");
  }

  static Account refresh(String clientId, Account account) throws Exception {
    return refresh(clientId, account, Account::request);
  }

  static Account refresh(String clientId, Account account, Transport transport) throws Exception {
    MicrosoftClientId.requireValid(clientId);
    String refreshToken = account.refreshToken();
    if (refreshToken == null || refreshToken.isEmpty()) {
      throw new IOException("Bitte erneut mit Microsoft anmelden.");
    }
    Map<String, Object> token = transport.request(MICROSOFT + "token", form(
        "grant_type", "refresh_token",
        "client_id", clientId,
        "refresh_token", refreshToken,
        "scope", SCOPE), FORM, null).requireOk("Microsoft-Anmeldung");
    String nextRefresh = optional(token, "refresh_token");
    // When the reply carries no new refresh token, the old one is reused.
    Account refreshed = minecraft(required(token, "access_token"), nextRefresh.isEmpty() ? refreshToken : nextRefresh, transport);
    // The stored uuid may contain dashes, while new profiles are 32 lowercase hex digits, so the
    // comparison strips dashes and ignores case.
    if (!refreshed.uuid.equalsIgnoreCase(account.uuid.replace("-", ""))) {
      throw new IOException("Microsoft-Anmeldung gehört zu einem anderen Minecraft-Konto");
    }
    return refreshed;
  }

  private static Account minecraft(String microsoftToken, String refreshToken, Transport transport) throws Exception {
    Map<String, Object> xbl = transport.request(XBOX, "{\"Properties\":{\"AuthMethod\":\"RPS\","
        + "\"SiteName\":\"user.auth.xboxlive.com\",\"RpsTicket\":" + Json.str("d=" + microsoftToken)
        + "},\"RelyingParty\":\"http://auth.xboxlive.com\",\"TokenType\":\"JWT\"}", JSON, null)
        .requireOk("Xbox-Anmeldung");
    String userHash = required(xboxUser(xbl), "uhs");
    Map<String, Object> xsts = transport.request(XSTS, "{\"Properties\":{\"SandboxId\":\"RETAIL\","
        + "\"UserTokens\":[" + Json.str(required(xbl, "Token")) + "]},"
        + "\"RelyingParty\":\"rp://api.minecraftservices.com/\",\"TokenType\":\"JWT\"}", JSON, null)
        .requireOk("Xbox-Freigabe");
    Map<String, Object> xui = xboxUser(xsts);
    // The user hash from the XSTS reply must equal the one from the first Xbox reply, tying the
    // two tokens to the same user.
    if (!userHash.equals(required(xui, "uhs"))) {
      throw new IOException("Xbox-Anmeldung passt nicht zur Sitzung");
    }
    // Kept only if it is 1 to 20 digits; otherwise the account stores "".
    String xuid = optional(xui, "xid");
    Map<String, Object> mc = transport.request(MINECRAFT + "authentication/login_with_xbox",
        "{\"identityToken\":" + Json.str("XBL3.0 x=" + userHash + ";" + required(xsts, "Token")) + "}", JSON, null)
        .requireOk("Minecraft-Anmeldung");
    String accessToken = required(mc, "access_token");
    // The lifetime defaults to 3600 seconds and is capped at 86400.
    long expiresAt = System.currentTimeMillis() + TimeUnit.SECONDS
        .toMillis(seconds(mc, "expires_in", 3600, 86400));
    Reply profile = transport.request(MINECRAFT + "minecraft/profile", null, null, accessToken);
    // A 404 here means the signed-in user owns no Java profile, which is reported separately from
    // other failures.
    if (profile.status == 404) {
      throw new IOException("Für dieses Konto wurde kein Minecraft-Java-Profil gefunden.");
    }
    Map<String, Object> body = profile.requireOk("Minecraft-Profil");
    String username = required(body, "name");
    String id = required(body, "id");
    // The name must be 3 to 16 of letters, digits or underscore, and the id exactly 32 hex digits;
    // the id is then lowercased.
    if (!username.matches("[A-Za-z0-9_]{3,16}") || !id.matches("[0-9a-fA-F]{32}")) {
      throw new IOException("Minecraft-Profil ist ungültig");
    }
    return new Account(username, id.toLowerCase(Locale.ROOT), accessToken, false,
        refreshToken.isEmpty() ? null : refreshToken,
        xuid.matches("[0-9]{1,20}") ? xuid : "", expiresAt);
  }

  private static Map<String, Object> xboxUser(Map<String, Object> response) throws IOException {
    Map<String, Object> claims = Json.obj(response.get("DisplayClaims"));
    List<Object> users = claims == null ? null : Json.arr(claims.get("xui"));
    // DisplayClaims.xui must hold exactly one object; an empty list or extra entries are rejected.
    if (users == null || users.size() != 1 || Json.obj(users.get(0)) == null) {
      throw new IOException("Xbox-Konto fehlt");
    }
    return Json.obj(users.get(0));
  }

  private static String optional(Map<String, Object> source, String key) {
    Object value = source == null ? null : source.get(key);
    // Missing keys and non-string values, numbers included, both become "".
    return value instanceof String ? (String) value : "";
  }

  private static String required(Map<String, Object> source, String key) throws IOException {
    String value = optional(source, key);
    // Rejects values that are empty, longer than 32768 characters, or contain any control
    // character.
    if (value.isEmpty() || value.length() > 32_768 || value.chars().anyMatch(Character::isISOControl)) {
      throw new IOException("Unvollständige Anmeldeantwort");
    }
    return value;
  }

  /**
   * An absent key yields the fallback, while a present key must be a whole number of at least 1.
   * For example, 7200 with maximum 3600 gives 3600, and 2.5 or 0 throw.
   */
  private static long seconds(Map<String, Object> source, String key, long fallback, long maximum) throws IOException {
    if (!source.containsKey(key)) {
      return fallback;
    }
    Object value = source.get(key);
    if (!(value instanceof Number)) {
      throw new IOException("Ungültige Anmeldedauer");
    }
    double number = ((Number) value).doubleValue();
    if (!Double.isFinite(number) || number < 1 || number != Math.floor(number)) {
      throw new IOException("Ungültige Anmeldedauer");
    }
    return Math.min((long) number, maximum);
  }

}
