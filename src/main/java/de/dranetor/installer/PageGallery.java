/*
 * Lists the .png and .jpg files in game/screenshots under app.root, newest first, and paints them
 * as a scrollable three-column grid of 16:9 tiles with their modification time. paint rereads the
 * folder at most every five seconds, draws the visible tiles, and passes those still lacking a
 * thumbnail to a single background thread. That thread scales each image into the THUMBS cache,
 * keyed by path, and requests a repaint, so tiles fill in over later frames. action opens the
 * folder, or the clicked image with the desktop's default program.
 */
package de.dranetor.installer;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Screenshots: alle PNG/JPG aus game/screenshots, neueste zuerst.
 * Die 16:9-Miniaturen werden im Hintergrund geladen.
 */
final class PageGallery {

    static final float X = 290, R = 1080;
    static final float LIST_TOP = 135, LIST_BOTTOM = 670;
    private static final int COLS = 3;

    private static final List<File> FILES = new ArrayList<>();
    /**
     * The loader thread writes this map and paint reads it, hence the concurrent map.
     */
    private static final Map<String, BufferedImage> THUMBS = new ConcurrentHashMap<>();
    private static long listedAt;
    private static Thread loader;

    private PageGallery() {
    }

    static File dir(InstallerApp app) {
        return new File(app.root, "game/screenshots");
    }

    static void opened(InstallerApp app) {
        // Resetting the time to 0 makes the next list call reread the folder.
        listedAt = 0;
    }

    private static void list(InstallerApp app) {
        // Limits folder reads from paint to one per 5000 ms.
        if (System.currentTimeMillis() - listedAt < 5000) {
            return;
        }
        listedAt = System.currentTimeMillis();
        // Names are matched case-insensitively. listFiles returns null for a missing folder, which
        // leaves FILES empty.
        File[] files = dir(app).listFiles((x, n) -> n.toLowerCase(Locale.ROOT).endsWith(".png")
                || n.toLowerCase(Locale.ROOT).endsWith(".jpg"));
        FILES.clear();
        if (files != null) {
            // Sorting by descending lastModified puts the newest screenshot at index 0.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : files) {
                FILES.add(f);
            }
        }
    }

    private static void load(InstallerApp app, List<File> batch) {
        // While a loader is alive, a new batch is dropped. Its tiles still lack thumbnails on the
        // next paint and are collected again.
        if (loader != null && loader.isAlive()) {
            return;
        }
        loader = new Thread(() -> {
            for (File f : batch) {
                if (THUMBS.containsKey(f.getPath())) {
                    continue;
                }
                try {
                    BufferedImage src = ImageIO.read(f);
                    if (src == null) {
                        continue;
                    }
                    int w = 480, h = 270;
                    BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = t.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    // Cover scaling takes the larger factor, so the image fills 480x270 and the
                    // overflow is centered. A 1000x1000 image gets k = 0.48, becomes 480x480 at y
                    // = -105, and loses 105 px at the top and at the bottom.
                    double k = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
                    int nw = (int) (src.getWidth() * k), nh = (int) (src.getHeight() * k);
                    g.drawImage(src, (w - nw) / 2, (h - nh) / 2, nw, nh, null);
                    g.dispose();
                    // Past 120 entries the whole cache is emptied before the new thumbnail is
                    // added.
                    if (THUMBS.size() > 120) {
                        THUMBS.clear();
                    }
                    THUMBS.put(f.getPath(), t);
                    // Repaints after each thumbnail, so a tile appears without waiting for the
                    // whole batch.
                    app.repaint();
                } catch (Exception ignored) {
                    // Unlesbares Bild: die Platzhalterfläche bleibt
                }
            }
        }, "gallery");
        // Daemon, so a running load does not keep the JVM alive.
        loader.setDaemon(true);
        loader.start();
    }

    static void paint(Graphics2D d, InstallerApp app) {
        Ui ui = app.ui;
        list(app);
        Ui.eyebrow(d, Lang.t("gallery.eyebrow"), X, 44);
        Gfx.text(d, Lang.t("gallery.title"), X, 103, Gfx.font(40, true), Theme.TEXT);
        String cnt = Lang.t("gallery.count", FILES.size());
        Font small = Gfx.font(14, false);
        ui.button(d, R - 150, 73, 150, 40, "gal:folder", Lang.t("gallery.folder"), "folder", Theme.bg2);
        Gfx.text(d, cnt, R - 150 - 16 - Gfx.width(d, cnt, small), 98, small, Theme.muted);

        final int slot = InstallerApp.GALLERY;
        // With 790 px and two 14 px gaps, cw is 254 and ch is 142.875. rowH adds a 34 px caption
        // strip and a 14 px gap, giving 190.875.
        float cw = (R - X - 14 * 2) / COLS, ch = cw * 9 / 16, rowH = ch + 34 + 14;
        // Ceiling division, so 7 files give 3 rows.
        int rows = (FILES.size() + COLS - 1) / COLS;
        float listViewH = LIST_BOTTOM - LIST_TOP;
        float content = rows * rowH;
        float max = Math.max(0, content - listViewH);
        app.scrollTarget[slot] = Math.max(0, Math.min(max, app.scrollTarget[slot]));
        app.scroll[slot] = Math.max(0, Math.min(max, app.scroll[slot]));

        // The empty state returns before any clipping or scrollbar is drawn.
        if (FILES.isEmpty()) {
            ui.card(d, X, LIST_TOP, R - X, 120, null, null);
            Gfx.text(d, Lang.t("gallery.empty"), X + 22, LIST_TOP + 52, Gfx.font(16, true), Theme.TEXT);
            Gfx.text(d, Lang.t("gallery.empty.hint"), X + 22, LIST_TOP + 78, Gfx.font(14, false), Theme.muted);
            return;
        }

        Graphics2D s = (Graphics2D) d.create();
        s.clip(new Rectangle2D.Float(X - 10, LIST_TOP, R - X + 20, listViewH));
        ui.clip = new float[] { X - 10, LIST_TOP, R - X + 20, listViewH };

        // Sichtbare Kacheln ohne Miniatur werden gesammelt und danach nachgeladen
        List<File> pending = new ArrayList<>();
        SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.GERMANY);
        for (int i = 0; i < FILES.size(); i++) {
            int col = i % COLS, rr = i / COLS;
            float cx = X + col * (cw + 14);
            float cy = LIST_TOP - app.scroll[slot] + rr * rowH;
            // Tiles outside the view are neither drawn nor queued for loading.
            if (cy > LIST_BOTTOM || cy + rowH < LIST_TOP) {
                continue;
            }
            File f = FILES.get(i);
            String id = "gal:" + i;
            // Hover lifts the tile by up to 2 px, while its hit area stays at the unlifted
            // position.
            float hov = ui.h(id), lift = -2 * hov;
            Gfx.round(s, cx, cy + lift, cw, ch + 34, 16, Theme.bg1);
            BufferedImage thumb = THUMBS.get(f.getPath());
            Graphics2D a = (Graphics2D) s.create();
            // Clipping to the rounded rectangle makes the image corners follow the card.
            a.clip(Gfx.rr(cx, cy + lift, cw, ch, 16));
            if (thumb != null) {
                a.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                a.drawImage(thumb, Math.round(cx), Math.round(cy + lift), Math.round(cw), Math.round(ch), null);
            } else {
                a.setPaint(Theme.bg2);
                a.fill(new Rectangle2D.Float(cx, cy + lift, cw, ch));
                pending.add(f);
            }
            a.dispose();
            Gfx.border(s, cx, cy + lift, cw, ch + 34, 16, Theme.mix(Theme.line, Theme.acc, hov));
            Font sf = Gfx.font(13, false);
            Gfx.text(s, date.format(new Date(f.lastModified())), cx + 14, cy + lift + ch + 22, sf,
                    Theme.mix(Theme.muted, Theme.TEXT, hov));
            ui.hit(cx, cy, cw, ch + 34, id);
        }
        ui.clip = null;
        s.dispose();
        PageNews.scrollbar(d, R + 14, LIST_TOP, listViewH, content, app.scroll[slot]);
        if (!pending.isEmpty()) {
            load(app, pending);
        }
    }

    static void action(InstallerApp app, String id) {
        if (id.equals("gal:folder")) {
            app.open(dir(app));
            return;
        }
        // The index follows "gal:". The bounds check covers a FILES list that was reread after the
        // tile was registered.
        int i = Integer.parseInt(id.substring(4));
        if (i >= 0 && i < FILES.size()) {
            try {
                Desktop.getDesktop().open(FILES.get(i));
            } catch (Exception ex) {
                app.error(Lang.t("err.folder"), ex);
            }
        }
    }
}
