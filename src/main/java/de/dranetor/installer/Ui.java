/*
 * Draws cards, buttons, toggles, dots and eyebrow labels, and records a hit rectangle with an id
 * for each interactive element so that the mouse position can be resolved to an id later. Call
 * begin at the start of each frame to clear last frame's boxes and clip. Drawing calls then
 * register boxes through hit, which cuts them vertically to the current clip window. at searches
 * those boxes from the most recently added one back. The hover and pressed fields select which
 * element's animated hover and press values move toward 1.
 */
package de.dranetor.installer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

/** Interaktions-Schicht: Trefferboxen + Zeichen-Primitive fuer Karten, Buttons, Schalter. */
final class Ui {

    static final class Hit {
        final float x, y, w, h;
        final String id;
        Hit(float x, float y, float w, float h, String id) { this.x = x; this.y = y; this.w = w; this.h = h; this.id = id; }
        /**
         * The ranges are half-open, so two boxes that share an edge never both match: for x=10 and
         * w=20, px=30 is already outside.
         */
        boolean inside(float px, float py) { return px >= x && px < x + w && py >= y && py < y + h; }
    }

    final List<Hit> hits = new ArrayList<>();
    /**
     * hit reads only index 1 (top) and index 3 (height), so boxes are never clipped horizontally.
     */
    float[] clip;                              // aktives Scroll-Fenster
    float mx = -100, my = -100;                // Maus
    String hover;                              // ID unter der Maus
    String pressed;                            // ID der gedrueckten Aktion
    /**
     * Treated as an id prefix: with modal set to "dlg", only boxes whose id starts with "dlg" can
     * be returned by at.
     */
    String modal;                              // offenes Modal: Treffer nur innerhalb zulassen

    /**
     * Without this, stale boxes from the previous frame would keep matching, and a leftover clip
     * would cut the new frame's boxes.
     */
    void begin() { hits.clear(); clip = null; }

    /** Trefferbox hinterlegen - geschnitten mit dem aktuellen Klipp-Fenster. */
    void hit(float x, float y, float w, float h, String id) {
        // Example: with clip top 100 and height 200, a box at y=80, h=50 gives top=100 and
        // bot=130, so it is stored as y=100, h=30. A box at y=40, h=50 gives bot=90, which is not
        // greater than top=100, so it is dropped.
        if (clip != null) {
            float top = Math.max(y, clip[1]);
            float bot = Math.min(y + h, clip[1] + clip[3]);
            if (bot <= top) return;
            h = bot - top;
            y = top;
        }
        hits.add(new Hit(x, y, w, h, id));
    }

    /** ID unter einer Position; ohne Match null. Modal sperrt Hintergrund-Treffer. */
    String at(float px, float py) {
        // The search goes backwards so that the box registered last, which is the one drawn on
        // top, wins where boxes overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (!h.inside(px, py)) continue;
            // Background boxes are skipped rather than ending the search, so if no modal box is
            // under the point the result is null.
            if (modal != null && !h.id.startsWith(modal)) continue;
            return h.id;
        }
        return null;
    }

    /**
     * Calling equals on id keeps this false while hover is null; id itself must not be null.
     */
    boolean hov(String id) { return id.equals(hover); }

    /** Geschmeidiger Hover-Wert 0..1 (ease). */
    float h(String id) {
        boolean on = hov(id);
        // The key prefix "h:" keeps the hover value separate from the "p:" press and "t:" toggle
        // values for the same id. The last argument is 0 when the pointer enters and HOVER_OUT
        // when it leaves.
        return Anim.to("h:" + id, on ? 1f : 0f, on ? 0 : Anim.HOVER_OUT);
    }

    /** Karte mit Hover-Aufhellung; liefert den Hub-Versatz (negativ = Heben). */
    float card(Graphics2D g, float x, float y, float w, float h, String id, Color acc) {
        // A null id gives a static card with no hover effect and no hit box.
        float hov = id == null ? 0f : h(id);
        // At full hover the card is raised by 2 units. The value is returned so the caller can
        // shift the card's content by the same amount.
        float lift = -2f * hov;
        if (hov > 0.01f) {
            Graphics2D s = (Graphics2D) g.create();
            s.setComposite(AlphaComposite.SrcOver.derive(hov * 0.7f));
            Gfx.shadow(s, x, y + lift, w, h, 20, 6, 28, Theme.glow);
            s.dispose();
        }
        Gfx.round(g, x, y + lift, w, h, 20, Theme.bg1);
        Gfx.border(g, x, y + lift, w, h, 20, Theme.mix(acc == null ? Theme.line : acc, Theme.acc, hov));
        // The box uses the unlifted y, so the target does not move while the card animates.
        if (id != null) hit(x, y, w, h, id);
        return lift;
    }

    /** Button mit Hover/press; ohne Fuellfarbe nur Rahmen. */
    void button(Graphics2D g, float x, float y, float w, float h, String id,
                String label, String icon, Color fill) {
        float hov = h(id);
        float press = Anim.to("p:" + id, id.equals(pressed), Anim.CLICK);
        // The animated press value is added to y, so the whole button is drawn lower while it is
        // pressed.
        float yy = y + press;
        if (hov > 0.01f) {
            Graphics2D s = (Graphics2D) g.create();
            s.setComposite(AlphaComposite.SrcOver.derive(hov * 0.8f));
            Gfx.shadow(s, x, yy, w, h, 12, 4, 20, Theme.glow);
            s.dispose();
        }
        if (fill != null) Gfx.round(g, x, yy, w, h, 12, fill);
        // A white overlay whose alpha grows from 0 to 14 with hover lightens the button.
        if (hov > 0.01f) Gfx.round(g, x, yy, w, h, 12, new Color(255, 255, 255, Math.round(14 * hov)));
        Gfx.border(g, x, yy, w, h, 12, Theme.mix(Theme.line, Theme.acc, hov));

        Font f = Gfx.font(14f, true);
        float lw = Gfx.width(g, label, f);
        // The icon takes 18 units plus an 8-unit gap, so 26 units in all, and the label and icon
        // are centered together. Example: w=200 and lw=80 with an icon give cx=x+47, so the icon
        // sits at x+47 and the text at x+73.
        float cx = x + (w - (lw + (icon != null ? 26 : 0))) / 2f;
        if (icon != null) {
            Gfx.icon(g, icon, cx, yy + (h - 18) / 2f, 18f, Theme.mix(Theme.muted, Theme.TEXT, hov));
            cx += 26;
        }
        // The label is cut to w-16 so it keeps an inner margin.
        Gfx.text(g, Gfx.trim(g, label, f, w - 16), cx, Gfx.baseline(g, f, yy, h), f, Theme.TEXT);
        hit(x, y, w, h, id); // Trefferbox ohne Drueck-Versatz
    }

    /** Schalter 46x26 mit animierter Weiche. */
    void toggle(Graphics2D g, float x, float y, String id, boolean on) {
        float t = Anim.to("t:" + id, on, Anim.TOGGLE);
        Gfx.round(g, x, y, 46, 26, 13, Theme.off);
        if (t > 0f) {
            Graphics2D s = (Graphics2D) g.create();
            s.setComposite(AlphaComposite.SrcOver.derive(t));
            Gfx.round(s, x, y, 46, 26, 13, Gfx.hGrad(x, 46));
            s.dispose();
        }
        // The knob slides from x+4 at t=0 to x+24 at t=1, which leaves the same 4-unit margin on
        // the right (46-18-4=24).
        Gfx.round(g, x + 4 + 20 * t, y + 4, 18, 18, 9, Color.WHITE);
    }

    /** Status-Punkt mit Ring. */
    static void dot(Graphics2D g, float cx, float cy, Color c, Color ring) {
        // Both circles share the center: the ring is 16 across and the inner dot is 8.
        Gfx.round(g, cx - 8, cy - 8, 16, 16, 8, ring);
        Gfx.round(g, cx - 4, cy - 4, 8, 8, 4, c);
    }

    /** Eyebrow-Textzeile in Grossbuchstaben (0.18 Tracking, Akzentfarbe). */
    static void eyebrow(Graphics2D g, String text, float x, float y) {
        // y is the top of the line. The text is drawn 11 units lower, matching the 11-point font
        // size.
        Gfx.text(g, text.toUpperCase(), x, y + 11, Gfx.tracked(11f, true, 0.18f), Theme.acc);
    }

    /** Klipp-Helfer. */
    static void clip(Graphics2D g, Shape s) { g.clip(s); }
}
