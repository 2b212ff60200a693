/*
 * Drives the Microsoft sign-in through the app's overlays and also directly through
 * Account.loginMicrosoft and Account.refresh, with Web as a fake network and chain as an in-memory
 * Transport. The chain runs device code, token polling, Xbox user token, XSTS, Minecraft login and
 * profile, and the tests change one reply at a time to check polling, refusals and consistency
 * checks. Stored accounts are checked through Accounts on the per-test home from Fixture.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Microsoft-Anmeldung, Konten wechseln, entfernen und erneuern. */
class AccountTest extends Fixture {
    static final String CLIENT = "1b2e3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d", ID = "0123456789abcdef0123456789abcdef";

    @Test
    void signInWithTheDeviceCodeMakesTheAccountActiveSwitchableAndRemovable() throws Exception {
        // Prepares the fake web replies for a sign-in as Dranetor with this id.
        Web.signIn("Dranetor", ID);
        InstallerApp app = app();
        // Without a client id the first call shows the AZURE help; once cfg.clientId is set, the
        // second call opens the DEVICE code overlay.
        app.startLogin();
        assertEquals(Overlay.AZURE, app.overlay.kind, "ohne Client-ID zuerst die Hilfe");
        app.cfg.clientId = CLIENT;
        app.startLogin();
        assertEquals(Overlay.DEVICE, app.overlay.kind);
        // The sign-in finishes on another thread, so the test waits until the account is no longer
        // offline and the overlay has closed.
        until(() -> !app.account.offline);
        until(() -> app.overlay == null);
        assertEquals("Dranetor", app.account.name);
        // The device-code request body must carry the configured client id.
        assertTrue(Web.last("login.microsoftonline.com/consumers/oauth2/v2.0/devicecode").text().contains(CLIENT));
        assertEquals("mc-token-123456", app.minecraftToken());
        // Hier gibt es keinen sicheren Speicher: das Konto gilt nur für diese Sitzung.
        assertTrue(app.account.needsSealing());
        assertFalse(Accounts.file(root()).exists());
        assertEquals(Lang.t("auth.storage.session"), PagePlay.cards(app, app.version)[1][3]);

        Account other = Account.fromMap(Map.of("name", "Zweiter", "uuid", "ff", "offline", false, "refreshSealed", "s"));
        app.accounts = new ArrayList<>(List.of(app.account, other));
        app.click("account");
        assertEquals(Overlay.ACCOUNTS, app.overlay.kind);
        // ov:accUse switches to the account with uuid ff and moves it to the front; ov:accDel then
        // removes it, and the remaining account becomes active again.
        app.click("ov:accUse:ff");
        assertSame(other, app.account);
        assertSame(other, app.accounts.get(0));
        app.click("ov:accDel:ff");
        assertEquals("Dranetor", app.account.name);
        // Removing the last signed-in account falls back to an offline account named
        // cfg.offlineName, for which minecraftToken throws.
        app.removeAccount(ID);
        assertTrue(app.account.offline);
        assertEquals(app.cfg.offlineName, app.account.name);
        assertThrows(IOException.class, app::minecraftToken);
    }

    @Test
    void cancellingTheDeviceCodeClosesTheDialogWithoutAnError() throws Exception {
        Web.signIn("Dranetor", ID);
        // Every token poll answers authorization_pending, so the login stays open on its code
        // until it is cancelled.
        Web.on("login.microsoftonline.com/consumers/oauth2/v2.0/token",
                r -> Web.Reply.json(400, "{\"error\":\"authorization_pending\"}"));
        InstallerApp app = app();
        app.cfg.clientId = CLIENT;
        app.startLogin();
        until(() -> app.deviceCode != null);
        assertEquals("ABCD1234", app.deviceCode[0]);
        // With no browser, the openLink click replaces the code with an error, but the login keeps
        // running and ov:accAdd shows its code again.
        app.click("ov:openLink");
        assertEquals(Overlay.ERROR, app.overlay.kind, "ohne Browser ersetzt ein Fehler den Code");
        app.click("ov:ok");
        app.click("account");
        app.click("ov:accAdd");
        assertEquals(Overlay.DEVICE, app.overlay.kind, "die laufende Anmeldung zeigt ihren Code wieder");
        assertEquals("ABCD1234", app.deviceCode[0]);
        app.click("ov:cancel");
        // Gives a poll already in flight 300 ms, counts token requests, then checks that none
        // follow in the next 1.5 s.
        Thread.sleep(300);
        long polls = Web.LOG.stream().filter(r -> r.path().endsWith("/token")).count();
        Thread.sleep(1500);
        assertEquals(polls, Web.LOG.stream().filter(r -> r.path().endsWith("/token")).count(), "es wird nicht weiter gefragt");
        assertNull(app.overlay);
        assertTrue(app.account.offline);
    }

    /** Antworten der Anmeldekette; die Poll-Antworten kommen der Reihe nach. */
    static Account.Transport chain(String device, LinkedList<Account.Reply> polls, String xsts, Account.Reply profile) {
        // Requests are matched by URL end or fragment in this order, and anything else, such as
        // the profile request, gets the given profile reply. Once polls is empty, the token
        // endpoint answers with an access token, so an empty list means the first poll succeeds.
        return (url, body, type, bearer) -> {
            if (url.endsWith("devicecode")) return reply(200, device);
            if (url.endsWith("/token")) return polls.isEmpty() ? reply(200, "{\"access_token\":\"ms\"}") : polls.poll();
            if (url.contains("user.auth")) return reply(200, "{\"Token\":\"xbl\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"h\"}]}}");
            if (url.contains("xsts")) return reply(200, xsts);
            if (url.endsWith("login_with_xbox")) return reply(200, "{\"access_token\":\"mc\",\"expires_in\":3600}");
            return profile;
        };
    }

    /**
     * Parses the JSON text with Json and pairs it with the status as an Account.Reply.
     */
    static Account.Reply reply(int status, String json) {
        return new Account.Reply(status, Json.obj(Json.parse(json)));
    }

    /**
     * %d is the code lifetime in seconds, and interval asks for 1 second between polls.
     */
    static final String DEVICE = "{\"device_code\":\"d\",\"user_code\":\"U\",\"verification_uri\":\"https://www.microsoft.com/link\","
            + "\"interval\":1,\"expires_in\":%d}";
    /**
     * Carries the same user hash h as the user.auth reply in chain, plus an xid; a different uhs
     * makes the chain inconsistent.
     */
    static final String XSTS = "{\"Token\":\"x\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"h\",\"xid\":\"123\"}]}}";
    /**
     * The profile id is upper case without dashes; the login is expected to store it lower-cased.
     */
    static final Account.Reply PROFILE = reply(200, "{\"id\":\"0123456789ABCDEF0123456789ABCDEF\",\"name\":\"Spieler_1\"}");

    @Test
    void deviceCodeFlowPollsUntilConfirmedAndHonoursSlowDownExpiryAndRefusal() throws Exception {
        // One pending reply, then success: the login polls twice and keeps the refresh token rt.
        LinkedList<Account.Reply> polls = new LinkedList<>(List.of(reply(400, "{\"error\":\"authorization_pending\"}"),
                reply(200, "{\"access_token\":\"ms\",\"refresh_token\":\"rt\"}")));
        String[][] shown = new String[1][];
        Account a = Account.loginMicrosoft(CLIENT, c -> shown[0] = c, chain(DEVICE.formatted(60), polls, XSTS, PROFILE));
        assertEquals("U", shown[0][0]);
        assertEquals("Spieler_1", a.name);
        assertEquals("0123456789abcdef0123456789abcdef", a.uuid);
        assertEquals("123", a.xuid);
        assertTrue(a.hasGameSession());
        assertEquals("rt", a.refreshToken());

        // slow_down verlängert das Intervall um 5 s: in 5 s Restzeit wird nicht mehr gefragt
        LinkedList<Account.Reply> slow = new LinkedList<>(List.of(reply(400, "{\"error\":\"slow_down\"}"),
                reply(200, "{\"access_token\":\"ms\"}")));
        assertThrows(IOException.class, () -> Account.loginMicrosoft(CLIENT, c -> { },
                chain(DEVICE.formatted(5), slow, XSTS, PROFILE)));
        // The success reply still queued proves that no second poll was sent after slow_down.
        assertEquals(1, slow.size());
        assertThrows(IOException.class, () -> Account.loginMicrosoft(CLIENT, c -> { },
                chain(DEVICE.formatted(1), new LinkedList<>(), XSTS, PROFILE)), "abgelaufen, bevor gefragt wird");
        LinkedList<Account.Reply> denied = new LinkedList<>(List.of(reply(400, "{\"error\":\"access_denied\"}")));
        // access_denied ends the login at once with a message containing abgelehnt.
        assertTrue(assertThrows(IOException.class, () -> Account.loginMicrosoft(CLIENT, c -> { },
                chain(DEVICE.formatted(60), denied, XSTS, PROFILE))).getMessage().contains("abgelehnt"));
        // A client id that is not in GUID form is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Account.loginMicrosoft("kein-guid", c -> { },
                chain(DEVICE.formatted(60), new LinkedList<>(), XSTS, PROFILE)));
    }

    @Test
    void foreignAddressesBrokenChainsAndProfilesAreRefused() {
        String[] shown = {null};
        // Each URI differs from the accepted one in DEVICE: plain http, a host that merely starts
        // with microsoft.com, user info before the host, or an explicit port.
        for (String uri : new String[]{"http://www.microsoft.com/link", "https://microsoft.com.evil.test/link",
                "https://user@microsoft.com/link", "https://microsoft.com:8443/link"}) {
            String device = DEVICE.formatted(60).replace("https://www.microsoft.com/link", uri);
            assertThrows(IOException.class, () -> Account.loginMicrosoft(CLIENT, c -> shown[0] = c[0],
                    chain(device, new LinkedList<>(), XSTS, PROFILE)), uri);
        }
        // The display callback never ran, so no code was shown for any of these addresses.
        assertNull(shown[0], "kein Code für eine fremde Adresse");
        String foreignHash = XSTS.replace("\"uhs\":\"h\"", "\"uhs\":\"anders\"");
        // A user hash in XSTS that differs from the user.auth one, a 404 profile, and a name with
        // a space each refuse the refresh with their own message.
        assertTrue(refusal(chain("", new LinkedList<>(), foreignHash, PROFILE)).contains("passt nicht"));
        assertTrue(refusal(chain("", new LinkedList<>(), XSTS, reply(404, "{}"))).contains("kein Minecraft-Java-Profil"));
        assertTrue(refusal(chain("", new LinkedList<>(), XSTS,
                reply(200, "{\"id\":\"0123456789abcdef0123456789abcdef\",\"name\":\"a b\"}"))).contains("ungültig"));
    }

    private static String refusal(Account.Transport t) {
        // Builds a stored account with a plain refresh token; its uuid x matches no profile, yet
        // each case must fail with its own message rather than an account mismatch.
        Account old = Account.fromMap(Map.of("name", "Spieler_1", "uuid", "x", "refresh", "rt"));
        return assertThrows(IOException.class, () -> Account.refresh(CLIENT, old, t)).getMessage();
    }

    @Test
    void refreshKeepsTheRefreshTokenAndRefusesAnotherAccount() throws Exception {
        // The stored uuid has dashes and the profile id is upper case without them, yet refresh
        // accepts it, so the ids compare equal across both forms.
        Account stored = Account.fromMap(Map.of("name", "Spieler_1", "uuid", "01234567-89ab-cdef-0123-456789abcdef",
                "offline", false, "refresh", "rt-alt"));
        Account fresh = Account.refresh(CLIENT, stored, chain("", new LinkedList<>(), XSTS, PROFILE));
        assertEquals("rt-alt", fresh.refreshToken(), "ohne neues Refresh-Token bleibt das alte");
        // Same name but another uuid: refresh refuses it instead of replacing the stored account.
        Account other = Account.fromMap(Map.of("name", "Spieler_1", "uuid", "ffffffffffffffffffffffffffffffff", "refresh", "rt"));
        assertTrue(assertThrows(IOException.class, () -> Account.refresh(CLIENT, other,
                chain("", new LinkedList<>(), XSTS, PROFILE))).getMessage().contains("anderen Minecraft-Konto"));
        // An offline account cannot be refreshed.
        assertThrows(IOException.class, () -> Account.refresh(CLIENT, Account.offline("x"), chain("", new LinkedList<>(), XSTS, PROFILE)));
    }

    @Test
    void storedAccountsMigrateReplaceAndForget() throws Exception {
        // Writes the old single-account file that Accounts.list migrates into the accounts list
        // file.
        write(Account.file(root()), "{\"name\":\"Alt\",\"uuid\":\"aa\",\"offline\":false,\"refreshSealed\":\"s1\"}");
        List<Account> list = Accounts.list(root());
        assertEquals("Alt", list.get(0).name);
        assertTrue(Accounts.file(root()).isFile(), "das alte account.json wandert nach accounts.json");
        // Remembering uuid aa again replaces Alt with Neu in place; the offline account is not
        // stored, and B is appended after it.
        Accounts.remember(root(), Account.fromMap(Map.of("name", "Neu", "uuid", "aa", "refreshSealed", "s2")));
        Accounts.remember(root(), Account.offline("Offline"));
        Accounts.remember(root(), Account.fromMap(Map.of("name", "B", "uuid", "bb", "refreshSealed", "s3")));
        list = Accounts.list(root());
        assertEquals(List.of("Neu", "B"), list.stream().map(x -> x.name).toList());
        Accounts.forget(root(), "aa");
        assertEquals(List.of("B"), Accounts.list(root()).stream().map(x -> x.name).toList());
        String before = read(Accounts.file(root()));
        // Ein Token, das sich hier nicht versiegeln lässt, wird nie im Klartext geschrieben.
        Accounts.remember(root(), Account.fromMap(Map.of("name", "C", "uuid", "cc", "refresh", "klartext")));
        assertEquals(before, read(Accounts.file(root())));
        // Offline uuids are 32 lowercase hex characters without dashes.
        assertTrue(Account.offline("Spieler").uuid.matches("[0-9a-f]{32}"));
    }
}
