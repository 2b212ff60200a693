/*
 * Keeps the online accounts as a JSON array in accounts.json, with every list-changing method
 * synchronized on the class. `remember` and `forget` re-read the file, change the list and write
 * it back. When the file is missing or unreadable, `list` imports a single online account from the
 * single-account file and writes it back as the array.
 */
package de.dranetor.installer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Accounts {
  private Accounts() {
  }

  static File file(File root) {
    return new File(root, "accounts.json");
  }

  static synchronized List<Account> list(File root) {
    List<Account> result = new ArrayList<>();
    try {
      File file = file(root);
      if (file.isFile()) {
        Object value = Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Object entry : Json.arr(value)) {
          Account account = Account.fromMap(Json.obj(entry));
          if (account != null) {
            result.add(account);
          }
        }
        // A readable file returns here even when it holds no accounts; read or parse errors fall
        // through to the import below.
        return result;
      }
    } catch (Exception ignored) {
    }
    Account legacy = Account.load(root);
    if (legacy != null && !legacy.offline) {
      result.add(legacy);
      save(root, result);
    }
    return result;
  }

  static synchronized void save(File root, List<Account> accounts) {
    StringBuilder builder = new StringBuilder("[");
    for (int i = 0; i < accounts.size(); i++) {
      String json = accounts.get(i).toJson();
      if (json == null) {
        // One account that cannot be sealed cancels the whole write, leaving the previous file
        // unchanged.
        return;
      }
      builder.append(i == 0 ? "" : ",").append(json);
    }
    builder.append(']');
    try {
      Files.write(file(root).toPath(), builder.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {
    }
  }

  static synchronized void remember(File root, Account account) {
    if (account == null || account.offline) {
      return;
    }
    List<Account> accounts = list(root);
    boolean replaced = false;
    for (int i = 0; i < accounts.size(); i++) {
      // Every entry with an exactly equal uuid string is replaced, and the account is appended
      // only if none matched.
      if (account.uuid.equals(accounts.get(i).uuid)) {
        accounts.set(i, account);
        replaced = true;
      }
    }
    if (!replaced) {
      accounts.add(account);
    }
    save(root, accounts);
  }

  static synchronized void forget(File root, String uuid) {
    List<Account> accounts = list(root);
    // The loop runs backwards so removals do not shift entries that are still unchecked.
    for (int i = accounts.size() - 1; i >= 0; i--) {
      if (accounts.get(i).uuid.equals(uuid)) {
        accounts.remove(i);
      }
    }
    save(root, accounts);
  }

  static Map<String, Object> raw(File root) {
    try {
      // Any read or parse failure yields null.
      return Json.obj(Json.parse(new String(Files.readAllBytes(file(root).toPath()), StandardCharsets.UTF_8)));
    } catch (Exception ignored) {
      return null;
    }
  }
}
