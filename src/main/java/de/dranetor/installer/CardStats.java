/*
 * Loads the newest saved player card from several data folders, renders it into a fixed 640×380
 * layout and can export it as a PNG. load picks the card file with the highest "at" value, then
 * attaches an optional custom frame, an optional custom banner and a cached head image. paint
 * reads everything through str and num, so a missing key shows as "–", as an empty text or as a
 * fallback. reward draws animated banner and frame sprites from a static sheet cache, and png
 * gives save a double-resolution export that other card types can also use.
 */
package de.dranetor.installer;

import java.util.Locale;

/**
 * Spielerkarte mit Kopf, Name, Level, Siegquote, Kennzahlen, Trophäen, Abzeichen, Lieblingsmodus und Drills;
 * kann als PNG gespeichert werden.
 */
final class CardStats {
    /**
     * Logical card size in points; png scales by 2, so a saved card is 1280×760 pixels.
     */
    static final float CW = 640, CH = 380;
    private static final java.awt.Color GOLD = new java.awt.Color(0xFACC15), SILVER = new java.awt.Color(0xCBD5E1),
        BRONZE = new java.awt.Color(0xD97706);

    /** Zeichnet Banner oder Rahmen als animiertes Sprite. */
    private void reward(java.awt.Graphics2D g, String group, float x, float y, int w, int h) {
        // The item id comes from the card data under the group name, e.g. data "banner" =
        // "schatz"; the space-padded lists below only accept whole ids.
        String item = str(group);
        String good = "banner".equals(group) ? BANNERS : FRAMES;
        if (item.isEmpty() || !good.contains(" " + item + " ")) return;
        // Eigenes Inselbauer-Banner statt des mitgelieferten Sprites
        java.awt.image.BufferedImage sprites = "inselbauer".equals(item) && ownBanner != null ? ownBanner
            : REWARD_ART.get(item);
        // A sheet missing from the cache is read once from the classpath and stored; a missing
        // resource or a read error just skips drawing.
        if (sprites == null) {
            try (java.io.InputStream in = CardStats.class.getResourceAsStream("/rewards/" + item + ".png")) {
                if (in == null) return;
                sprites = javax.imageio.ImageIO.read(in);
                REWARD_ART.put(item, sprites);
            } catch (java.io.IOException e) { return; }
        }
        // Banner tiles are 640×160 and frame tiles are 128×128. A 1280×320 banner sheet gives
        // perRow 2 and frames 2×2 = 4.
        int tw = "banner".equals(group) ? 640 : 128, th = "banner".equals(group) ? 160 : 128, perRow = sprites.getWidth() / tw,
            frames = perRow * (sprites.getHeight() / th);
        // Advances one tile every 200 ms, or stays on tile 0 when "rewardMotion" is explicitly
        // false. In the 4-tile example, frame 3 reads the source from x 640–1280 and y 160–320.
        int frame = Boolean.FALSE.equals(data.get("rewardMotion")) ? 0
            : (int) (System.currentTimeMillis() / 200 % frames);
        g.drawImage(sprites, (int) x, (int) y, (int) x + w, (int) y + h,
            frame % perRow * tw, frame / perRow * th, (frame % perRow + 1) * tw, (frame / perRow + 1) * th, null);
        // Eigener Profilrahmen wird über das Sprite gelegt
        if ("frame".equals(group) && ownFrame != null) g.drawImage(ownFrame, (int) x, (int) y, w, h, null);
    }

    /** Zwischengespeicherte Sprite-Sheets */
    private static final java.util.Map<String, java.awt.image.BufferedImage> REWARD_ART = new java.util.HashMap<>();
    /**
     * Each id is padded with a space on both sides, so contains(" " + item + " ") matches whole
     * ids only and never part of a longer one.
     */
    private static final String BANNERS = " first_game bedsafe teiler rundgang schatz solo dreier vierer inselbauer ziel_erreicht turnier cape friend ";
    private static final String FRAMES = " profil upgrades clan_held frueh_dia doppel_mode drill_gold kd_up platziert"
        + " replay fotograf_auge hud angeber ";
    /** Eigener Profilrahmen (128×128) bzw. eigenes Inselbauer-Banner (640×160). */
    java.awt.image.BufferedImage ownFrame, ownBanner;

    /**
     * Parsed card JSON; numbers are expected as Double, which is what num and the Double checks
     * below rely on.
     */
    final java.util.Map<String, Object> data;
    /**
     * Null when the name fails the pattern or the download or read fails; paint then draws the
     * name's initial instead.
     */
    java.awt.image.BufferedImage head;

    private CardStats(java.util.Map<String, Object> d) { data = d; }

    /** Lädt die neueste Spielerkarte aus den Datenordnern; das Kopfbild wird im Cache abgelegt. */
    static CardStats load(InstallerApp app) { return load(WeekStats.dataDirs(app), new java.io.File(app.root, "cache")); }

    static CardStats load(java.util.List<java.io.File> dirs, java.io.File cache) {
        // Keeps the card with the largest "at". A card without "at" counts as 0 and still beats
        // the start value -1, and on a tie the earlier folder wins.
        java.util.Map<String, Object> best = null;
        java.io.File bestDir = null;
        double bestAt = -1;
        for (java.io.File dir : dirs) {
            try {
                java.io.File file = new java.io.File(dir, "spielerkarte.json");
                if (!file.isFile()) continue;
                java.util.Map<String, Object> d = Json.obj(Json.parse(new String(
                    java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8)));
                double at = d != null && d.get("at") instanceof Double ? (Double) d.get("at") : 0;
                if (d != null && at > bestAt) { best = d; bestDir = dir; bestAt = at; }
            } catch (Exception ignored) { }
        }
        // Returns null when no folder has a readable card, so callers must handle a missing card.
        if (best == null) return null;
        CardStats c = new CardStats(best);
        // Eigener Profilrahmen
        if (c.str("frame").equals(c.str("frameArt"))
            && ("clan_held".equals(c.str("frame")) || "platziert".equals(c.str("frame"))) && bestDir != null) {
            // Only a 128×128 PNG under 1 MiB (1 << 20 = 1,048,576 bytes) is used; anything else
            // leaves ownFrame null and the built-in sprite is shown.
            java.io.File f = new java.io.File(bestDir, "profilrahmen.png");
            try {
                if (f.isFile() && f.length() < 1 << 20) {
                    java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(f);
                    if (img != null && img.getWidth() == 128 && img.getHeight() == 128) c.ownFrame = img;
                }
            } catch (java.io.IOException ignored) { }
        }
        // Eigenes Inselbauer-Banner
        if ("inselbauer".equals(c.str("banner")) && bestDir != null) {
            // Same check as the frame, but the image must be exactly 640×160, one banner tile.
            java.io.File f = new java.io.File(bestDir, "profilbanner.png");
            try {
                if (f.isFile() && f.length() < 1 << 20) {
                    java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(f);
                    if (img != null && img.getWidth() == 640 && img.getHeight() == 160) c.ownBanner = img;
                }
            } catch (java.io.IOException ignored) { }
        }
        String name = c.str("name");
        // The pattern limits names to 2–16 letters, digits or underscores, and only such names go
        // into the cache file name and the request path.
        if (name.matches("[A-Za-z0-9_]{2,16}")) {
            try {
                java.io.File f = new java.io.File(cache, "card-head-" + name + ".png");
                // Downloads again when there is no cached file or it is older than 24 × 3,600,000
                // ms = one day. Any failure, including in the download, leaves head null.
                if (!f.isFile() || System.currentTimeMillis() - f.lastModified() > 24 * 3600_000L) {
                    f.getParentFile().mkdirs();
                    java.nio.file.Files.write(f.toPath(), GameManager.fetch(
                        "https://mc-heads.net/avatar/" + name + "/96"));
                }
                c.head = javax.imageio.ImageIO.read(f);
            } catch (Exception ignored) { }
        }
        return c;
    }

    /**
     * Missing keys give "", and any other value gives its string form, so callers can test isEmpty
     * without a null check.
     */
    String str(String key) { Object v = data.get(key); return v == null ? "" : String.valueOf(v); }

    /**
     * Returns -1 for a missing or non-number value; callers treat any negative value as "no data".
     */
    double num(String key) { Object v = data.get(key); return v instanceof Double ? (Double) v : -1; }

    private String formatNum(String key) {
        double v = num(key);
        // Rounds to a whole number, e.g. 57.6 becomes "58", and shows a dash for missing values.
        return v < 0 ? "–" : String.valueOf(Math.round(v));
    }
    
    String title() {
        return Lang.t("card.title");
    }

    /** Zeichnet die Karte an der Position (ox, oy). */
    void paint(java.awt.Graphics2D g, float ox, float oy) {
        // Card
        Gfx.round(g, ox, oy, CW, CH, 22, Theme.bg1);
        // Uses a separate Graphics copy so the rounded clip for the header does not apply to the
        // border and text drawn afterwards.
        java.awt.Graphics2D cg = (java.awt.Graphics2D) g.create();
        cg.clip(Gfx.rr(ox, oy, CW, CH, 22));
        // Kopfbereich: Farbverlauf, darüber das Banner
        cg.setPaint(new java.awt.GradientPaint(ox, oy, Theme.alpha(Theme.acc, .85f), ox + CW, oy + 120,
            Theme.alpha(Theme.acc2, .55f)));
        cg.fillRect((int) ox, (int) oy, (int) CW, 120);
        reward(cg, "banner", ox, oy, (int) CW, 120);
        // Darkens whenever the banner id is in the list, using the same check as reward.
        if (!str("banner").isEmpty() && BANNERS.contains(" " + str("banner") + " "))
            // Banner abdunkeln, damit die Schrift lesbar bleibt
            { cg.setColor(new java.awt.Color(0, 0, 0, 120)); cg.fillRect((int) ox, (int) oy, (int) CW, 120); }
        // Fades from transparent at oy+80 into the card background at oy+120. The fill is 41 px
        // high so no seam is left below the header.
        cg.setPaint(new java.awt.GradientPaint(0, oy + 80, new java.awt.Color(0, 0, 0, 0), 0, oy + 120,
            Theme.bg1));
        cg.fillRect((int) ox, (int) oy + 80, (int) CW, 41);
        cg.dispose();
        Gfx.border(g, ox, oy, CW, CH, 22, Theme.line);

        float pad = 28;
        // Kopfbild, sonst Anfangsbuchstabe des Namens
        float fs = 72;
        if (head != null) {
            java.awt.Graphics2D hg = (java.awt.Graphics2D) g.create();
            // Nearest-neighbour scaling keeps the pixel-art head sharp when it is drawn at 72 px.
            hg.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            hg.clip(Gfx.rr(ox + pad, oy + 24, fs, fs, 14));
            hg.drawImage(head, (int) (ox + pad), (int) oy + 24, (int) fs, (int) fs, null);
            hg.dispose();
        } else {
            Gfx.round(g, ox + pad, oy + 24, fs, fs, 14, Theme.bg2);
            Gfx.centered(g, str("name").isEmpty() ? "?" : str("name").substring(0, 1).toUpperCase(Locale.ROOT),
                ox + pad + fs / 2, oy + 60, Gfx.font(32, true), Theme.TEXT);
        }
        float nx = ox + pad + fs + 18;
        // Rahmen um das Kopfbild
        reward(g, "frame", ox + pad - 6, oy + 18, 84, 84);
        Gfx.text(g, str("name"), nx, oy + 56, Gfx.font(30, true), Theme.TEXT);
        // Without a level, lvl is empty, its width is 0, and the title starts directly at nx.
        String lvl = num("lvl") < 0 ? "" : "Level " + formatNum("lvl") + "  ·  ";
        java.awt.Font f2 = Gfx.font(15, false);
        Gfx.text(g, lvl, nx, oy + 80, f2, new java.awt.Color(255, 255, 255, 220));
        float w0 = Gfx.width(g, lvl, f2);
        Gfx.text(g, str("title"), nx + w0, oy + 80, Gfx.font(15, true), Theme.YELLOW);
        // Fortschritt zum nächsten Level
        if (num("xpNeed") > 0) {
            // The ratio sets the fill, e.g. 300/1200 = 0.25 of 180 gives 45 px. Math.max keeps at
            // least 6 px so the rounded bar stays visible at 0.
            float bw = 180, cur = (float) (num("xpIn") / num("xpNeed"));
            Gfx.round(g, nx, oy + 88, bw, 6, 3, new java.awt.Color(255, 255, 255, 50));
            Gfx.round(g, nx, oy + 88, Math.max(6, bw * cur), 6, 3, Theme.TEXT);
        }
        // Siegquote rechts
        String wr = num("win") < 0 ? "–" : formatNum("win") + " %";
        java.awt.Font fb = Gfx.font(38, true);
        // Right-aligned: x is the card's right edge minus the padding minus the measured text
        // width.
        Gfx.text(g, wr, ox + CW - pad - Gfx.width(g, wr, fb), oy + 64, fb, Theme.TEXT);
        String wlRate = Lang.t("card.win");
        java.awt.Font fbL = Gfx.font(13, false);
        Gfx.text(g, wlRate, ox + CW - pad - Gfx.width(g, wlRate, fbL), oy + 84, fbL,
            new java.awt.Color(255, 255, 255, 200));

        // Kennzahlen
        double fin = num("finals"), fkdr = num("fkdr");
        // Finals and FKDR use German formatting with one decimal, e.g. 2.5 becomes "2,5"; the
        // other values are rounded integers.
        String[][] nums = { { formatNum("rounds"), Lang.t("card.rounds") },
            { fin < 0 ? "–" : String.format(Locale.GERMAN, "%.1f", fin), Lang.t("card.finals") },
            { fkdr < 0 ? "–" : String.format(Locale.GERMAN, "%.1f", fkdr), "FKDR" },
            { formatNum("streak"), Lang.t("card.streak") }, { formatNum("rating"), Lang.t("card.rating") } };
        // Five boxes with four 10 px gaps: (640 − 56 − 40) / 5 = 108.8 px each.
        float ny = oy + 124, nw = (CW - 2 * pad - 4 * 10) / 5, nh = 64;
        for (int i = 0; i < nums.length; i++) {
            float bx = ox + pad + i * (nw + 10);
            Gfx.round(g, bx, ny, nw, nh, 14, Theme.bg0);
            Gfx.border(g, bx, ny, nw, nh, 14, Theme.line);
            Gfx.centered(g, nums[i][0], bx + nw / 2, ny + 26, Gfx.font(22, true), Theme.TEXT);
            Gfx.centered(g, nums[i][1], bx + nw / 2, ny + 48, Gfx.font(12, false), Theme.muted);
        }

        // Zwei Spalten: Trophäen und Abzeichen links, Lieblingsmodus und Drills rechts
        float y2 = ny + nh + 26, col1 = (CW - 2 * pad - 24) / 2, x2 = ox + pad + col1 + 24;
        java.awt.Font heading = Gfx.tracked(11, true, .12f), big = Gfx.font(15, true), small = Gfx.font(14, false);
        // Trophäen
        Gfx.text(g, Lang.t("card.medals"), ox + pad, y2, heading, Theme.muted);
        float mx = ox + pad;
        java.awt.Color[] mc = { GOLD, SILVER, BRONZE };
        String[] md = { "gold", "silver", "bronze" };
        for (int i = 0; i < 3; i++) {
            Gfx.round(g, mx, y2 + 12, 14, 14, 7, mc[i]);
            // Missing medal counts (num = -1) are clamped to 0, so all three medals always show a
            // number.
            String v = String.valueOf(Math.max(0, Math.round(num(md[i]))));
            Gfx.text(g, v, mx + 20, y2 + 25, big, Theme.TEXT);
            // Each next medal starts after the 20 px dot and the number plus an 18 px gap.
            mx += 20 + Gfx.width(g, v, big) + 18;
        }
        Gfx.text(g, Lang.t("card.badges", formatNum("badges"), formatNum("badgesAll")), ox + pad, y2 + 52, heading,
            Theme.muted);
        float bx = ox + pad;
        if (data.get("topBadges") instanceof java.util.List)
            for (Object o : (java.util.List<?>) data.get("topBadges")) {
                java.util.Map<?, ?> b = (java.util.Map<?, ?>) o;
                String name = String.valueOf(b.get("name"));
                float bw = Gfx.width(g, name, Gfx.font(13, true)) + 20;
                // Badge chips run left to right and stop at the first one that would cross the
                // left column's edge; later badges are not tried.
                if (bx + bw > ox + pad + col1) break;
                // A missing color falls back to 0x10B981. The mask drops any bits above RGB before
                // the 35 % alpha is applied.
                int c = b.get("color") instanceof Double ? ((Double) b.get("color")).intValue() : 0x10B981;
                Gfx.round(g, bx, y2 + 62, bw, 24, 12, Theme.alpha(new java.awt.Color(c & 0xFFFFFF), .35f));
                Gfx.text(g, name, bx + 10, y2 + 79, Gfx.font(13, true), Theme.TEXT);
                bx += bw + 8;
            }
        // Favorite
        Gfx.text(g, Lang.t("card.fav"), x2, y2, heading, Theme.muted);
        String fav = str("fav");
        Gfx.text(g, fav.isEmpty() ? "–" : fav, x2, y2 + 25, big, Theme.TEXT);
        if (!fav.isEmpty() && num("favWin") >= 0) {
            String fwl = Lang.t("card.favWin", formatNum("favWin"));
            // Right-aligned to the end of the right column, on the same line as the favourite
            // mode.
            Gfx.text(g, fwl, x2 + col1 - Gfx.width(g, fwl, small), y2 + 25, small, Theme.muted);
        }
        // Drills
        Gfx.text(g, Lang.t("card.drills"), x2, y2 + 52, heading, Theme.muted);
        float dy = y2 + 74;
        if (data.get("drills") instanceof java.util.List && !((java.util.List<?>) data.get("drills")).isEmpty())
            for (Object o : (java.util.List<?>) data.get("drills")) {
                java.util.Map<?, ?> d = (java.util.Map<?, ?>) o;
                // Medal 3 is gold, 2 is silver, any other positive value is bronze, and 0 or a
                // missing value draws no dot.
                int m = d.get("medal") instanceof Double ? ((Double) d.get("medal")).intValue() : 0;
                if (m > 0)
                    Gfx.round(g, x2, dy - 10, 10, 10, 5, m == 3 ? GOLD : m == 2 ? SILVER : BRONZE);
                String v = String.valueOf(d.get("value"));
                float vw = Gfx.width(g, v, small);
                // The name is shortened to the width left after the 16 px medal indent, a gap and
                // the right-aligned value, so the two never overlap.
                Gfx.text(g, Gfx.trim(g, String.valueOf(d.get("name")), small, col1 - 22 - vw - 8), x2 + 16, dy, small,
                    Theme.DESC);
                Gfx.text(g, v, x2 + col1 - vw, dy, small, Theme.TEXT);
                dy += 20;
            }
        else
            Gfx.text(g, Lang.t("card.noDrills"), x2, dy, small, Theme.muted);

        // Fußzeile
        Gfx.text(g, "Ascend · " + Lang.t("month.motto"), ox + pad, oy + CH - 20, Gfx.font(13, true),
            Theme.muted);
    }

    java.io.File save() throws Exception {
        // Draws at the origin, so the image holds exactly the card area. The file name includes
        // the player name.
        return png("Ascend-Karte-" + str("name") + ".png", CW, CH, g -> paint(g, 0, 0));
    }

    /** Zeichnet w×h in doppelter Auflösung und speichert es als PNG unter ~/Pictures/Ascend (auch für MonthStats). */
    static java.io.File png(String name, float w, float h, java.util.function.Consumer<java.awt.Graphics2D> painter)
            throws Exception {
        // The painter draws in logical units; g.scale doubles them, so w×h points become 2w×2h
        // pixels.
        int s = 2; // doppelte Auflösung
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage((int) w * s, (int) h * s,
            java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
            java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_FRACTIONALMETRICS,
            java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(java.awt.RenderingHints.KEY_STROKE_CONTROL,
            java.awt.RenderingHints.VALUE_STROKE_PURE);
        g.scale(s, s);
        painter.accept(g);
        g.dispose();
        // The target folder is created when needed, and the PNG is written under the given name.
        java.io.File dir = new java.io.File(System.getProperty("user.home"), "Pictures/Ascend");
        dir.mkdirs();
        java.io.File png = new java.io.File(dir, name);
        javax.imageio.ImageIO.write(img, "png", png);
        return png;
    }
}
