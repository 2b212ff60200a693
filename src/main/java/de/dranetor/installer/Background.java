/*
 * Paints an animated backdrop in two layers. The first is two soft radial-gradient orbs, drawn at
 * quarter resolution into a reused offscreen image and scaled up with bilinear filtering. The
 * second is a set of small rotating squares that rise and fade. Motion is driven by an internal
 * clock that only advance() moves, so call advance() once per frame before draw().
 */
package de.dranetor.installer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Random;

final class Background {
    /**
     * Each particle holds: [0] side length 3–7 px, [1] cycle period 14–30 s, [2] a negative phase
     * offset, [3] x position as a fraction of the width, [4] peak alpha 0.2–0.65, and [5] a flag,
     * set on every third particle, that selects the soft colour.
     */
    private final float[][] parts = new float[26][];
    private double clock;
    private long last;
    private BufferedImage orbs;
    private static final int SCALE = 4;

    Background() {
        // The fixed seed gives the same particle layout on every run.
        Random rng = new Random(26);
        for (int i = 0; i < parts.length; i++) {
            float size = 14 + rng.nextFloat() * 16;
            parts[i] = new float[] { 3 + rng.nextInt(5), size, -rng.nextFloat() * size, rng.nextFloat(),
                    0.2f + rng.nextFloat() * 0.45f, i % 3 == 2 ? 1f : 0f };
        }
    }

    /**
     * Each step is capped at 0.1 s, so a stall or long gap between frames does not make the scene
     * jump.
     */
    void advance(boolean paused) {
        long now = System.nanoTime();
        if (last != 0 && !paused && !Anim.reduced)
            clock += Math.min(0.1, (now - last) / 1e9);
        last = now;
    }

    void draw(Graphics2D g, float w, float h) {
        double t = clock;

        int ow = (int) Math.ceil(w / SCALE), oh = (int) Math.ceil(h / SCALE);
        if (orbs == null || orbs.getWidth() != ow || orbs.getHeight() != oh)
            orbs = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D og = orbs.createGraphics();
        // The buffer is reused between frames, so it is cleared to transparent before the orbs are
        // redrawn.
        og.setComposite(AlphaComposite.Clear);
        og.fillRect(0, 0, ow, oh);
        og.setComposite(AlphaComposite.SrcOver);
        og.scale(1.0 / SCALE, 1.0 / SCALE);
        orb(og, 760, -260, -320, Theme.glow, t, 26, -0.10f, -0.06f, 1.00f, 0.18f, 0.12f, 1.15f);
        orb(og, 640, w - 640 + 220, h - 640 + 280, Theme.wash, t, 32, 0.12f, 0.10f, 1.10f, -0.16f, -0.08f, 0.95f);
        og.dispose();
        Object prevInterp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(orbs, 0, 0, ow * SCALE, oh * SCALE, null);
        if (prevInterp != null)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, prevInterp);

        for (float[] p : parts) {
            // The double modulo keeps the phase u in [0,1) even when t - p[2] is negative. For
            // example, t = 5, p[2] = -3, p[1] = 20 gives u = 0.4, so y = h + 20 - 304.
            float u = (float) (((t - p[2]) % p[1] + p[1]) % p[1] / p[1]);
            float x = p[3] * w, y = h + 20 - u * 760;
            // Alpha ramps up over the first 12% of the rise and down over the last 18%. At u = 0.4
            // the fade is 1.
            float fade = Math.min(1f, Math.min(u / 0.12f, (1f - u) / 0.18f));
            g.setPaint(Gfx.withAlpha(p[5] > 0 ? Theme.soft : Theme.acc, Math.round(255 * p[4] * Math.max(0, fade))));
            AffineTransform at = g.getTransform();
            g.translate(x, y);
            g.rotate(Math.PI * u);
            g.fill(new Rectangle2D.Float(-p[0] / 2, -p[0] / 2, p[0], p[0]));
            g.setTransform(at);
        }
    }

    private static void orb(Graphics2D g, float size, float bx, float by, Color color, double t, float period,
            float dx0, float dy0, float s0, float dx1, float dy1, float s1) {
        // The phase is folded into a triangle wave, 0 to 1 and back to 0, and then eased. This
        // moves offset and scale from their 0-values to their 1-values and back within each
        // period. For example, ph = 0.25 gives 0.5, and inOut(0.5) = 0.5.
        float ph = (float) ((t % period) / period);
        float pp = Anim.inOut(ph < 0.5f ? ph * 2f : 2f - ph * 2f);
        float dx = (dx0 + (dx1 - dx0) * pp) * size, dy = (dy0 + (dy1 - dy0) * pp) * size;
        float diameter = size * (s0 + (s1 - s0) * pp);
        float cx = bx + size / 2 + dx, cy = by + size / 2 + dy;
        Color edge = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
        Color mid = Gfx.withAlpha(color, Math.round(color.getAlpha() * 0.35f));
        g.setPaint(new RadialGradientPaint(cx, cy, diameter / 2, new float[] { 0f, 0.55f, 1f },
                new Color[] { color, mid, edge }, MultipleGradientPaint.CycleMethod.NO_CYCLE));
        g.fill(new Ellipse2D.Float(cx - diameter / 2, cy - diameter / 2, diameter, diameter));
    }
}
