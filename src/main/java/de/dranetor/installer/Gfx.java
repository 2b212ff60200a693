/*
 * Helpers for Java2D drawing: cached fonts, rounded rectangles, accent gradients, cached soft drop
 * shadows, text measuring and placement, and a set of stroke icons drawn on a 24x24 grid. Fonts
 * and shadow images are kept in static maps that live across calls, so repeated paints reuse them
 * instead of rebuilding them. Most helpers set paint, font or stroke directly on the caller's
 * Graphics2D and leave them changed. Only shadow and icon restore the caller's transform, and icon
 * works on a copy of the Graphics2D.
 */
package de.dranetor.installer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java2D-Zeichenhilfen: Fonts, abgerundete Flaechen, Gradienten, gecachte
 * weiche Schatten, Textmessung und einfache Icons.
 */
final class Gfx {

    private Gfx() {
    }

    /**
     * Base face loaded once, on the first font request; every cached size and weight is derived
     * from it.
     */
    private static Font base;
    /**
     * Shared cache for font and tracked; the keys cannot collide because only tracked keys contain
     * "t".
     */
    private static final Map<String, Font> FONTS = new HashMap<>();

    static Font font(float size, boolean bold) {
        // Float concatenation yields keys such as "14.0b" for size 14 bold and "14.0" for plain.
        String key = size + (bold ? "b" : "");
        Font f = FONTS.get(key);
        if (f == null) {
            if (base == null) {
                try (InputStream in = Gfx.class.getResourceAsStream("/fonts/inter.ttf")) {
                    // If the bundled resource is missing, or loading it throws, a fixed 12pt
                    // system face is used instead, so the method always returns a font.
                    base = in != null ? Font.createFont(Font.TRUETYPE_FONT, in) : new Font("Segoe UI", Font.PLAIN, 12);
                } catch (Exception e) {
                    base = new Font("Segoe UI", Font.PLAIN, 12);
                }
            }
            // deriveFont sets both style and size, so the 12pt size of the fallback face does not
            // carry over.
            f = base.deriveFont(bold ? Font.BOLD : Font.PLAIN, size);
            FONTS.put(key, f);
        }
        return f;
    }

    /**
     * Font mit Buchstaben-Sperrung ueber {@link TextAttribute#TRACKING}.
     */
    static Font tracked(float size, boolean bold, float tracking) {
        // Example: size 14, bold, tracking 0.05 gives the key "14.0bt0.05". The plain font is
        // fetched through font first, so the base face is loaded on demand here as well.
        String key = size + (bold ? "b" : "") + "t" + tracking;
        Font f = FONTS.get(key);
        if (f == null) {
            Map<TextAttribute, Object> a = new HashMap<>();
            a.put(TextAttribute.TRACKING, tracking);
            f = font(size, bold).deriveFont(a);
            FONTS.put(key, f);
        }
        return f;
    }

    static RoundRectangle2D.Float rr(float x, float y, float w, float h, float r) {
        // RoundRectangle2D takes arc diameters, so r is treated as a radius, doubled, and capped
        // by the shorter side. Example: r=8, w=100, h=10 gives an arc of 10, which makes fully
        // round end caps instead of overlapping arcs.
        float a = Math.min(r * 2f, Math.min(w, h));
        return new RoundRectangle2D.Float(x, y, w, h, a, a);
    }

    static void fill(Graphics2D g, Shape s, Paint p) {
        g.setPaint(p);
        g.fill(s);
    }

    static void round(Graphics2D g, float x, float y, float w, float h, float r, Paint p) {
        fill(g, rr(x, y, w, h, r), p);
    }

    static void border(Graphics2D g, float x, float y, float w, float h, float r, Color c) {
        g.setPaint(c);
        g.setStroke(new BasicStroke(1f));
        // Halber Pixel nach innen, damit die 1px-Linie auf dem Pixelraster sitzt.
        g.draw(rr(x + 0.5f, y + 0.5f, w - 1f, h - 1f, Math.max(0f, r - 0.5f)));
    }

    static Paint vGrad(float y, float h) {
        // Vertical gradient from Theme.acc at y to Theme.acc2 at y+h. It is not cyclic, so pixels
        // outside that band keep the end colours.
        return new GradientPaint(0, y, Theme.acc, 0, y + h, Theme.acc2);
    }

    static Paint hGrad(float x, float w) {
        return new GradientPaint(x, 0, Theme.acc, x + w, 0, Theme.acc2);
    }

    /**
     * Zeichnet einen weich verlaufenden Schatten.
     * @param blur Unschaerfe-Radius in Pixeln
     * @param off Versatz nach unten
     */
    static void shadow(Graphics2D g, float x, float y, float w, float h,
            float r, float off, float blur, Color c) {
        // Only the x scale is read, so this assumes uniform scaling such as HiDPI.
        double s = g.getTransform().getScaleX();
        // Width and height are rounded and the scale is stored in hundredths. Shapes that differ
        // by less than half a pixel share one image, while each display scale gets its own.
        String key = Math.round(w) + "x" + Math.round(h) + ":" + r + ":" + off + ":" + blur
                + ":" + c.getRGB() + "@" + Math.round(s * 100);
        BufferedImage img = SHADOWS.get(key);
        // Margin around the shape so the outermost blurred ring fits. Example: blur 20 gives pad
        // 12.
        float pad = blur * 0.5f + 2f;
        if (img == null) {
            // Once more than 64 images are held, the whole cache is dropped rather than single
            // entries.
            if (SHADOWS.size() > 64) SHADOWS.clear(); // Cache begrenzen
            // Example: w=100, h=40, off=4, pad=12 gives 124x68 logical units, which becomes a
            // 186x102 pixel image at scale 1.5.
            float bw = w + pad * 2f, bh = h + pad * 2f + Math.abs(off);
            img = new BufferedImage((int) Math.ceil(bw * s), (int) Math.ceil(bh * s),
                    BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D sg = img.createGraphics();
            sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The image is rendered at device resolution; pad is added after scaling, so the shape
            // starts pad logical units from the corner.
            sg.scale(s, s);
            sg.translate(pad, pad);
            shadowLayers(sg, 0f, 0f, w, h, r, off, blur, c);
            sg.dispose();
            SHADOWS.put(key, img);
        }
        // Aufs Geraeteraster einrasten und ohne weitere Interpolation blitten.
        AffineTransform at = g.getTransform();
        // The image's top-left corner is the logical point (x-pad, y-pad), converted to device
        // coordinates.
        Point2D dst = at.transform(new Point2D.Float(x - pad, y - pad), null);
        // A pure integer translation blits the already scaled pixels 1:1. The caller's transform
        // is put back afterwards.
        g.setTransform(new AffineTransform(1, 0, 0, 1, Math.round(dst.getX()), Math.round(dst.getY())));
        g.drawImage(img, 0, 0, null);
        g.setTransform(at);
    }

    /**
     * Keyed by the string built in shadow; holds images already scaled for the device.
     */
    private static final Map<String, BufferedImage> SHADOWS = new HashMap<>();

    /** Leert den Schatten-Cache. */
    static void clearShadows() {
        // Frees all cached shadow images; later shadow calls rebuild them on demand.
        SHADOWS.clear();
    }

    /** Die weichgezeichnete Fuellung in Ringen, ohne Caching. */
    private static void shadowLayers(Graphics2D g, float x, float y, float w, float h,
            float r, float off, float blur, Color c) {
        // At least 4 rings. Example: blur 20 gives round(6.67)=7 rings.
        int rings = Math.max(4, Math.round(blur / 3f));
        float alpha0 = c.getAlpha() / 255f;
        // Rings go from the widest (t=1) to the narrowest, so narrower, stronger layers are
        // painted over wider ones and alpha builds up toward the centre.
        for (int i = rings; i >= 1; i--) {
            float t = (float) i / rings;
            float grow = blur * 0.5f * t;
            // The outermost ring (t=1) gets alpha 0. With 7 rings the innermost (t=1/7, grow about
            // 1.43) gets about 0.23 times the colour's alpha.
            float ringAlpha = alpha0 * (1f - t) * (1f - t) * 2.2f / rings;
            g.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(),
                    Math.max(0, Math.min(255, Math.round(ringAlpha * 255f)))));
            // off moves every ring down by the same amount, and each ring grows its radius by the
            // same amount as its edges.
            g.fill(rr(x - grow, y - grow + off, w + grow * 2f, h + grow * 2f, r + grow));
        }
    }

    static float text(Graphics2D g, String s, float x, float y, Font f, Color c) {
        g.setFont(f);
        g.setPaint(c);
        g.drawString(s, x, y);
        // The width is measured with the font just set on g, so callers can chain x positions.
        return g.getFontMetrics().stringWidth(s);
    }

    /** Textbreite in Pixeln per {@link FontMetrics}. */
    static int width(Graphics2D g, String s, Font f) {
        return g.getFontMetrics(f).stringWidth(s);
    }

    static void centered(Graphics2D g, String s, float cx, float baselineY, Font f, Color c) {
        FontMetrics fm = g.getFontMetrics(f);
        // baselineY is really the vertical centre line: the ascent-to-descent box is centred on
        // it. Example: ascent 14, descent 4 places the baseline 5 below it.
        text(g, s, cx - fm.stringWidth(s) / 2f, baselineY + (fm.getAscent() - fm.getDescent()) / 2f, f, c);
    }

    /** Zentriert den Text im Zeilenfeld – Baseline, die wirklich mittig sitzt. */
    static float baseline(Graphics2D g, Font f, float fieldY, float fieldH) {
        FontMetrics fm = g.getFontMetrics(f);
        // Example: fieldY 10, fieldH 30, ascent 14, descent 4 gives a baseline of 10 + 40/2 = 30.
        return fieldY + (fieldH + fm.getAscent() - fm.getDescent()) / 2f;
    }

    static String trim(Graphics2D g, String s, Font f, float maxW) {
        FontMetrics fm = g.getFontMetrics(f);
        // A null input gives an empty string, and text that already fits comes back unchanged.
        if (s == null || fm.stringWidth(s) <= maxW) return s == null ? "" : s;
        while (s.length() > 1 && fm.stringWidth(s + "…") > maxW) s = s.substring(0, s.length() - 1);
        // Trailing spaces left by the cut are removed before the ellipsis is added.
        return s.trim() + "…";
    }

    /** Bricht einen Text auf mehrere Zeilen, wenn er maxW ueberschreitet. */
    static List<String> wrap(Graphics2D g, String s, Font f, float maxW) {
        List<String> out = new ArrayList<>();
        FontMetrics fm = g.getFontMetrics(f);
        StringBuilder line = new StringBuilder();
        // Splits on single spaces only, and words are never broken. A word wider than maxW ends up
        // alone on its own too-wide line.
        for (String word : s.split(" ")) {
            String test = line.length() == 0 ? word : line + " " + word;
            // The line.length() check makes the first word of each line always accepted, so no
            // empty lines are emitted.
            if (fm.stringWidth(test) > maxW && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    static Color withAlpha(Color c, int a) {
        // Alpha is clamped, so 300 becomes 255 and -5 becomes 0.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
    }

    /**
     * Zeichnet ein einfaches Stroke-Icon (24x24-Raster).
     */
    static void icon(Graphics2D g, String name, float x, float y, float sz, Color c) {
        // Works on a copy, so the translate, scale, paint and stroke do not leak into g; the copy
        // is disposed at the end.
        Graphics2D a = (Graphics2D) g.create();
        a.translate(x, y);
        // Scales the 24-unit grid to sz pixels. The 2-unit stroke scales too, so sz=16 draws lines
        // about 1.33px wide.
        a.scale(sz / 24f, sz / 24f);
        a.setPaint(c);
        a.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if ("files".equals(name)) {
            Path2D p = new Path2D.Float();
            p.moveTo(12, 3.5); p.lineTo(20, 7.5); p.lineTo(20, 16.5);
            p.lineTo(12, 20.5); p.lineTo(4, 16.5); p.lineTo(4, 7.5); p.closePath();
            a.draw(p);
            a.draw(new Line2D.Float(4, 7.5f, 12, 11.5f));
            a.draw(new Line2D.Float(20, 7.5f, 12, 11.5f));
            a.draw(new Line2D.Float(12, 11.5f, 12, 20.5f));
        } else if ("user".equals(name)) {
            a.draw(new Ellipse2D.Float(8, 3.5f, 8, 8));
            a.draw(new Arc2D.Float(4.5f, 13.5f, 15, 13, 0, 180, Arc2D.OPEN));
        } else if ("play".equals(name)) {
            Path2D p = new Path2D.Float();
            p.moveTo(7, 4.5); p.lineTo(19.5, 12); p.lineTo(7, 19.5); p.closePath();
            // The play triangle is filled and also stroked, so its corners get the round joins.
            a.fill(p);
            a.draw(p);
        } else if ("shirt".equals(name)) {
            Path2D p = new Path2D.Float();
            p.moveTo(8.5, 4); p.lineTo(4, 7); p.lineTo(5.5, 11); p.lineTo(7.5, 10);
            p.lineTo(7.5, 20); p.lineTo(16.5, 20); p.lineTo(16.5, 10); p.lineTo(18.5, 11);
            p.lineTo(20, 7); p.lineTo(15.5, 4); p.quadTo(12, 7, 8.5, 4); p.closePath();
            a.draw(p);
        } else if ("stop".equals(name)) {
            a.fill(rr(5.5f, 5.5f, 13f, 13f, 3));
        } else if ("news".equals(name)) {
            a.draw(rr(4, 4, 16, 16, 3));
            a.draw(new Line2D.Float(8, 9, 16, 9)); a.draw(new Line2D.Float(8, 13, 16, 13)); a.draw(new Line2D.Float(8, 17, 13, 17));
        } else if ("info".equals(name)) {
            a.draw(new Ellipse2D.Float(3.5f, 3.5f, 17, 17));
            a.draw(new Line2D.Float(12, 11, 12, 16.5f));
            a.fill(new Ellipse2D.Float(10.8f, 6.8f, 2.4f, 2.4f));
        } else if ("globe".equals(name)) {
            a.draw(new Ellipse2D.Float(3.5f, 3.5f, 17, 17));
            a.draw(new Ellipse2D.Float(8, 3.5f, 8, 17));
            a.draw(new Line2D.Float(3.5f, 12, 20.5f, 12));
        } else if ("doc".equals(name)) {
            a.draw(rr(5.5f, 3.5f, 13, 17, 2));
            a.draw(new Line2D.Float(9, 9, 15, 9)); a.draw(new Line2D.Float(9, 13, 15, 13));
        } else if ("folder".equals(name)) {
            Path2D pf = new Path2D.Float();
            pf.moveTo(3.5, 7); pf.lineTo(9.5, 7); pf.lineTo(11, 9); pf.lineTo(20.5, 9); pf.lineTo(20.5, 18.5); pf.lineTo(3.5, 18.5); pf.closePath();
            a.draw(pf);
        } else if ("image".equals(name)) {
            a.draw(rr(3.5f, 5, 17, 14, 2.5f));
            a.draw(new Line2D.Float(6.5f, 16, 10.5f, 11.5f)); a.draw(new Line2D.Float(10.5f, 11.5f, 13.5f, 14.5f));
            a.draw(new Line2D.Float(13.5f, 14.5f, 15.5f, 12.5f)); a.draw(new Line2D.Float(15.5f, 12.5f, 18, 16));
            a.fill(new Ellipse2D.Float(14.5f, 7.5f, 3, 3));
        } else if ("trash".equals(name)) {
            a.draw(new Line2D.Float(5, 7, 19, 7));
            a.draw(rr(7, 7, 10, 13, 2));
            a.draw(new Line2D.Float(10, 4, 14, 4));
        } else if ("chevron".equals(name)) {
            a.draw(new Line2D.Float(7, 10, 12, 15)); a.draw(new Line2D.Float(12, 15, 17, 10));
        } else if ("chart".equals(name)) {
            a.draw(new Line2D.Float(4, 20, 20, 20)); a.draw(new Line2D.Float(7, 20, 7, 13));
            a.draw(new Line2D.Float(12, 20, 12, 8)); a.draw(new Line2D.Float(17, 20, 17, 4));
        } else if ("check".equals(name)) {
            a.draw(new Line2D.Float(5, 12.5f, 10, 17.5f)); a.draw(new Line2D.Float(10, 17.5f, 19, 7));
        } else if ("copy".equals(name)) {
            a.draw(rr(8, 8, 12, 12, 2));
            a.draw(new Line2D.Float(5, 15, 5, 5)); a.draw(new Line2D.Float(5, 5, 15, 5));
        } else if ("settings".equals(name) || "sliders".equals(name)) {
            // Mixer: drei Spuren in Griffstellung
            a.draw(new Line2D.Float(4, 7, 20, 7)); a.draw(new Line2D.Float(4, 12, 20, 12)); a.draw(new Line2D.Float(4, 17, 20, 17));
            a.fill(new Ellipse2D.Float(12.5f, 4.5f, 5, 5));
            a.fill(new Ellipse2D.Float(6.5f, 9.5f, 5, 5));
            a.fill(new Ellipse2D.Float(13.5f, 14.5f, 5, 5));
        } else if ("bolt".equals(name)) {
            Path2D pb = new Path2D.Float();
            pb.moveTo(13, 3); pb.lineTo(5.5, 13.5); pb.lineTo(11.5, 13.5); pb.lineTo(10.5, 21); pb.lineTo(18.5, 10); pb.lineTo(12.5, 10); pb.closePath();
            a.draw(pb);
        } else if ("chip".equals(name)) {
            // Mikrochip mit Anschlussbeinen
            a.draw(rr(6, 6, 12, 12, 2));
            for (int i = 0; i < 3; i++) {
                // Pin positions 9, 12 and 15, mirrored on all four sides of the chip body.
                float off = 9 + i * 3;
                a.draw(new Line2D.Float(off, 3, off, 6)); a.draw(new Line2D.Float(off, 18, off, 21));
                a.draw(new Line2D.Float(3, off, 6, off)); a.draw(new Line2D.Float(18, off, 21, off));
            }
        } else if ("min".equals(name)) {
            a.draw(new Line2D.Float(6, 12, 18, 12));
        } else if ("close".equals(name)) {
            a.draw(new Line2D.Float(6.5f, 6.5f, 17.5f, 17.5f)); a.draw(new Line2D.Float(17.5f, 6.5f, 6.5f, 17.5f));
        } else if ("chat".equals(name)) {
            // Sprechblase mit Spitze unten links
            Path2D pc = new Path2D.Float();
            pc.moveTo(5, 5); pc.lineTo(19, 5); pc.quadTo(20, 5, 20, 6); pc.lineTo(20, 15);
            pc.quadTo(20, 16, 19, 16); pc.lineTo(10, 16); pc.lineTo(6, 19.5f); pc.lineTo(6, 16);
            pc.lineTo(5, 16); pc.quadTo(4, 16, 4, 15); pc.lineTo(4, 6); pc.quadTo(4, 5, 5, 5); pc.closePath();
            a.draw(pc);
        } else {
            // Any unknown name, including null, falls back to a plain circle.
            a.draw(new Ellipse2D.Float(6, 6, 12, 12));
        }
        a.dispose();
    }
}
