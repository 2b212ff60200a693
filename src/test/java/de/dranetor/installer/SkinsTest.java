/*
 * Drives the skins page end to end against the loopback routes from Web. A library skin is picked,
 * previewed, uploaded as slim and fetched back through the profile; then a cape is switched on and
 * off, and the current skin is saved into the library. A second test checks two things: a failing
 * profile call becomes an IOException with a readable message, and Skins.read accepts only
 * skin-shaped images, including 64x32 ones whose missing left arm is drawn mirrored. The helpers
 * skin and png build the images both tests write to disk or serve.
 */
package de.dranetor.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Skins-Seite: Bibliothek, Vorschau, Hochladen, aktuellen Skin speichern und Capes. */
class SkinsTest extends Fixture {
    /**
     * Route key prefix in the "host/path" form Web matches on; the skins and capes routes below
     * are this plus a suffix.
     */
    static final String PROFILE = "api.minecraftservices.com/minecraft/profile";

    /** Ein Skin, dessen Gesicht (8,8)-(16,16) und Körper (20,20) je eine eigene Farbe haben. */
    static BufferedImage skin(int h, Color face, Color body) {
        // Width is fixed at 64, and h is 64 for the current layout or 32 for the legacy one; every
        // pixel outside the painted rectangles stays fully transparent.
        BufferedImage img = new BufferedImage(64, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(face);
        g.fillRect(8, 8, 8, 8);
        g.setColor(body);
        // The body colour covers the front torso at (20,20) and the right arm front at (44,20),
        // rows 20 to 31, so it also fits inside a 64x32 image.
        g.fillRect(20, 20, 8, 12);
        g.fillRect(44, 20, 4, 12);
        g.dispose();
        return img;
    }

    /**
     * Encodes to PNG in memory; StatsTest also uses it for an avatar reply.
     */
    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    void aLibrarySkinIsPreviewedUploadedAndComesBackWithItsCape() throws Exception {
        // Registers the sign-in chain so a token refresh can yield the bearer token the skins
        // route checks.
        Web.signIn("Dranetor", AccountTest.ID);
        byte[] uploaded = png(skin(64, Color.RED, Color.BLUE));
        // variant records what the last upload asked for, and cape holds the capeId last
        // activated, or null after a DELETE; the profile route reads both to answer like the
        // service.
        AtomicReference<String> variant = new AtomicReference<>("CLASSIC"), cape = new AtomicReference<>();
        Web.on(PROFILE + "/skins", r -> {
            // Slim detection is a plain substring search over the whole multipart body.
            variant.set(r.text().contains("slim") ? "SLIM" : "CLASSIC");
            // Replies 401 unless the request carries the token from the sign-in chain and is
            // multipart, so an upload without the refreshed token or in another format fails.
            return Web.Reply.json(r.auth().equals("Bearer mc-token-123456") && r.type().startsWith("multipart/form-data") ? 200 : 401, "{}");
        });
        Web.on(PROFILE + "/capes/active", r -> {
            cape.set(r.method().equals("DELETE") ? null : Json.obj(Json.parse(r.text())).get("capeId").toString());
            return Web.Reply.json(200, "{}");
        });
        // The profile lists a skin only once an upload has been logged, so the first load sees
        // none and the reload sees s1 with the uploaded variant; cape c1 is ACTIVE only while cape
        // holds "c1".
        Web.on(PROFILE, r -> Web.Reply.json(200, "{\"id\":\"" + AccountTest.ID + "\",\"name\":\"Dranetor\",\"skins\":["
                + (Web.last(PROFILE + "/skins") == null ? "" : "{\"state\":\"ACTIVE\",\"url\":\"https://textures.minecraft.net/texture/s1\",\"variant\":\"" + variant.get() + "\"}")
                + "],\"capes\":[{\"id\":\"c1\",\"alias\":\"Ozean\",\"state\":\"" + ("c1".equals(cape.get()) ? "ACTIVE" : "INACTIVE") + "\"}]}"));
        // Serves exactly the uploaded bytes, so the reloaded current skin shows the blue body.
        Web.on("textures.minecraft.net/texture/s1", r -> Web.Reply.bytes(uploaded));
        InstallerApp app = app();
        app.cfg.clientId = AccountTest.CLIENT;
        app.account = Account.fromMap(Map.of("name", "Dranetor", "uuid", AccountTest.ID, "offline", false, "refresh", "rt"));
        // mkdirs returns true only when it creates the folder, so this also asserts the library
        // did not exist yet.
        assertTrue(app.skins.dir.mkdirs());
        ImageIO.write(skin(64, Color.RED, Color.BLUE), "png", new File(app.skins.dir, "Rot.png"));

        // Loading runs in the background; until waits for both loaded and not busy before
        // asserting.
        open(app, InstallerApp.SKINS);
        until(() -> app.skins.loaded && !app.skins.busy);
        assertNull(app.skins.current, "das Konto hat noch keinen Skin");
        paint(app);
        // Picks library entry 0, the only file Rot.png, then variant button 1, which the upload
        // assertion expects to mean slim.
        app.click("skin:lib:0");
        app.click("skin:var:1");
        BufferedImage shown = paint(app);
        // Vorschau: das Gesicht der Figur (Mitte des Panels) trägt die Farbe des gewählten Skins.
        assertEquals(Color.RED.getRGB(), shown.getRGB(435, 257));
        app.click("skin:upload");
        until(() -> !app.skins.busy);
        assertEquals("SLIM", variant.get());
        assertTrue(app.skins.slim);
        assertEquals(Color.BLUE.getRGB(), app.skins.current.getRGB(20, 20), "der hochgeladene Skin kommt zurück");
        assertNull(app.skins.picked);
        assertEquals(Lang.t("skin.uploaded"), PageSkins.status);

        // Repaints after the reload so the cape entries from the new profile are on screen before
        // being clicked.
        paint(app);
        app.click("skin:cape:c1");
        until(() -> !app.skins.busy);
        assertEquals("c1", cape.get());
        assertTrue(app.skins.capes.get(0).active);
        // "none" sends a DELETE to capes/active, which the route turns into a null cape.
        app.click("skin:cape:none");
        until(() -> !app.skins.busy);
        assertNull(cape.get());
        // Upload and both cape changes together made one token request, so the refreshed token is
        // kept and reused.
        assertEquals(1, Web.LOG.stream().filter(r -> r.path().endsWith("/token")).count(), "das erneuerte Token wird gemerkt");
        // Saving writes the current skin under the account name, growing the library from one file
        // to two.
        app.click("skin:save");
        assertTrue(new File(app.skins.dir, "Dranetor.png").isFile());
        assertEquals(2, app.skins.library().size());
    }

    @Test
    void serviceErrorsAreReadableAndOnlySkinShapedImagesCount() throws Exception {
        Web.on(PROFILE, r -> Web.Reply.json(401, "{\"errorMessage\":\"Token abgelaufen\"}"));
        Skins skins = new Skins(new File(root(), "skins"));
        // The message joins the localized status text and the service's errorMessage with a middle
        // dot; loaded stays false.
        Exception e = org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class, () -> skins.load("t"));
        assertEquals(Lang.t("skin.err.http", 401) + " · Token abgelaufen", e.getMessage());
        assertFalse(skins.loaded);

        // square is 32x32, which read rejects with null; legacy is 64x32 and accepted.
        File square = new File(home.toFile(), "a.png"), legacy = new File(home.toFile(), "b.png");
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "png", square);
        ImageIO.write(skin(32, Color.GREEN, Color.YELLOW), "png", legacy);
        assertNull(Skins.read(square));
        BufferedImage old = Skins.read(legacy);
        BufferedImage out = new BufferedImage(160, 320, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // Draws at scale 10 from the origin, so each skin pixel becomes a 10x10 block.
        Skins.drawFront(g, old, 0, 0, 10, false);
        g.dispose();
        // Pixel (5,85) lies in the arm at the left edge of the 160-wide figure and (155,85) at the
        // right edge; a 64x32 skin has no left-arm texture, so both must show the right arm's
        // yellow.
        assertEquals(Color.YELLOW.getRGB(), out.getRGB(5, 85), "rechter Arm");
        assertEquals(Color.YELLOW.getRGB(), out.getRGB(155, 85), "der alte Skin spiegelt ihn nach links");
    }
}
