/*
 * Draws a two-stroke chevron mark from the coordinates in ROWS and writes it out as SVG markup,
 * PNG icons and wide logo images. `draw` is the single place that paints the mark: it maps the
 * 64-unit grid onto any square size. `svg` emits the same coordinates unscaled, and `image` wraps
 * `draw` in a square ARGB canvas, optionally over a diagonal gradient tile. `main` takes a root
 * directory as its only argument and writes every output file beneath it, with `png` creating
 * parent folders for each image.
 */
package de.dranetor.brand;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public final class AscendBrand {
  // Mark geometry on a 64x64 grid: start x/y, apex x/y, end x/y, stroke width, opacity.
  private static final float[][] ROWS = {
    {15f, 44f, 32f, 29f, 49f, 44f, 6.5f, 1f},
    {20f, 29.5f, 32f, 19f, 44f, 29.5f, 5.5f, 1f}
  };

  /**
   * Number of strokes in the mark; with the two rows above this is 2.
   */
  public static final int COUNT = ROWS.length;

  private AscendBrand() {
  }

  /**
   * Reads ROWS directly; a row outside 0..COUNT-1 or a column outside 0..7 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static float value(int row, int column) {
    return ROWS[row][column];
  }

  public static void draw(Graphics2D source, float x, float y, float size, Color color) {
    // Works on a copy so the translate, scale, stroke and hint changes never leak into the
    // caller's Graphics2D; only the copy is disposed at the end.
    Graphics2D g = (Graphics2D) source.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.translate(x, y);
    // One grid unit in pixels; the scale also thickens the strokes. For size 128, unit is 2, so
    // the 6.5 stroke becomes 13 pixels and the apex (32, 29) lands at (64, 58) from x, y.
    double unit = size / 64.0;
    g.scale(unit, unit);
    for (float[] row : ROWS) {
      // The mark is drawn in the given color, its alpha scaled by the row's opacity (alpha 255
      // times 1f gives 255).
      Color base = new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(color.getAlpha() * row[7]));
      g.setColor(base);
      g.setStroke(new BasicStroke(row[6], BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      Path2D.Float path = new Path2D.Float();
      path.moveTo(row[0], row[1]);
      path.lineTo(row[2], row[3]);
      path.lineTo(row[4], row[5]);
      g.draw(path);
    }
    g.dispose();
  }

  public static String svg(String color, boolean onGradient) {
    // The viewBox matches the 64-unit grid, so row values are written without scaling.
    StringBuilder out = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 64 64\">");
    if (onGradient) {
      // The gradient runs diagonally from the top-left to the bottom-right corner, like the
      // GradientPaint in image. The rounded rectangle's rx of 16 is a quarter of 64.
      out.append("<defs><linearGradient id=\"g\" x2=\"1\" y2=\"1\">"
          + "<stop stop-color=\"#5fd3f5\"/><stop offset=\"1\" stop-color=\"#2f6fe0\"/>"
          + "</linearGradient></defs><rect width=\"64\" height=\"64\" rx=\"16\" fill=\"url(#g)\"/>");
    }
    out.append("<g id=\"mark\" fill=\"none\" stroke=\"#ffffff\" stroke-linecap=\"round\" stroke-linejoin=\"round\">");
    for (float[] row : ROWS) {
      // Floats go through StringBuilder.append(float), giving text such as 15.0 and 29.5.
      out.append("<path d=\"M").append(row[0]).append(' ').append(row[1])
          .append(' ').append(row[2]).append(' ').append(row[3])
          .append(' ').append(row[4]).append(' ').append(row[5])
          .append("\" stroke-width=\"").append(row[6]).append("\" opacity=\"").append(row[7]).append("\"/>");
    }
    return out.append("</g></svg>\n").toString();
  }

  private static BufferedImage image(int size, Color color, boolean gradient) {
    // ARGB keeps everything outside the rounded tile and the strokes transparent.
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (gradient) {
      g.setPaint(new GradientPaint(0, 0, new Color(0x5fd3f5), size, size, new Color(0x2f6fe0)));
      // The arc size is a diameter, so the corner radius is size/4. At 256 pixels the arc is 128
      // and the radius 64, matching rx 16 on the 64 grid.
      g.fillRoundRect(0, 0, size, size, size / 2, size / 2);
    }
    draw(g, 0f, 0f, size, color);
    g.dispose();
    return image;
  }

  private static void png(Path target, BufferedImage image) throws Exception {
    // Creates the nested folders first, so callers can pass any path under the root without
    // preparing directories.
    Files.createDirectories(target.getParent());
    ImageIO.write(image, "png", target.toFile());
  }

  public static void main(String[] args) throws Exception {
    // The first argument is required; without it, args[0] throws ArrayIndexOutOfBoundsException.
    Path share = Paths.get(args[0]);
    Path ascend = share.resolve("BedwarsClient");
    Path web = ascend.resolve("website/assets/brand");
    // Files.write does not create parent folders, so the SVG directory must exist before the
    // writes below.
    Files.createDirectories(web);
    Files.write(web.resolve("ascend-mark.svg"), svg("#ffffff", false).getBytes(StandardCharsets.UTF_8));
    Files.write(web.resolve("ascend-light.svg"), svg("#ffffff", false).getBytes(StandardCharsets.UTF_8));
    Files.write(web.resolve("ascend-dark.svg"), svg("#ffffff", false).getBytes(StandardCharsets.UTF_8));
    Files.write(web.resolve("ascend-icon.svg"), svg("#ffffff", true).getBytes(StandardCharsets.UTF_8));
    // One 256-pixel gradient icon is rendered once and written to several locations.
    BufferedImage icon = image(256, Color.WHITE, true);
    png(web.resolve("ascend-icon.png"), icon);
    png(web.resolve("ascend-light.png"), image(1024, Color.WHITE, false));
    png(web.resolve("ascend-dark.png"), image(1024, Color.WHITE, false));
    png(ascend.resolve("src/main/resources/assets/bwclient/brand/icon.png"), icon);
    // Opaque variant: a solid square fill under a white mark, with no transparency anywhere on the
    // canvas.
    BufferedImage reliableIcon = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
    Graphics2D reliableG = reliableIcon.createGraphics();
    reliableG.setColor(new Color(0x101010));
    reliableG.fillRect(0, 0, 128, 128);
    draw(reliableG, 0f, 0f, 128f, Color.WHITE);
    reliableG.dispose();
    png(ascend.resolve("src/main/resources/assets/bwclient/brand/reliable-icon.png"), reliableIcon);
    png(ascend.resolve("src/main/resources/assets/bwclient/brand/mark.png"), image(1024, Color.WHITE, false));
    // Sidecar JSON written next to mark.png, setting blur and clamp flags for that texture.
    Files.write(ascend.resolve("src/main/resources/assets/bwclient/brand/mark.png.mcmeta"), "{\"texture\":{\"blur\":true,\"clamp\":true}}\n".getBytes(StandardCharsets.UTF_8));
    png(ascend.resolve("versions/1.21.11/src/main/resources/assets/bwclient/brand/icon.png"), icon);
    png(ascend.resolve("versions/1.21.11/src/main/resources/assets/bwclient/brand/mark.png"), image(1024, Color.WHITE, false));

    // App icons are made at three sizes; maskable versions are made only for 192 and 512.
    for (int size : new int[]{180, 192, 512}) {
      png(ascend.resolve("website/assets/app-" + size + ".png"), image(size, Color.WHITE, true));
      if (size != 180) {
        BufferedImage maskable = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = maskable.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x5fd3f5), size, size, new Color(0x2f6fe0)));
        // The maskable gradient fills the whole square rather than a rounded tile, so every pixel
        // is opaque.
        g.fillRect(0, 0, size, size);
        // Insets the mark by 10% on each side so it fits in the central 80%; at 512 the offset is
        // 51.2 and the mark size 409.6.
        draw(g, size * 0.10f, size * 0.10f, size * 0.80f, Color.WHITE);
        g.dispose();
        png(ascend.resolve("website/assets/app-" + size + "-maskable.png"), maskable);
      }
    }

    Path creator = share.resolve("Creator_Kit/01_Logo");
    png(creator.resolve("ascend_pfeile_icon.png"), image(1024, Color.WHITE, false));
    // Three logos are written: 0 and 1 stay transparent, and only 2 gets a dark backdrop; 1 is for
    // light backgrounds and so gets the dark backdrop color as foreground, the others white.
    for (int variant = 0; variant < 3; variant++) {
      // Wide canvas: the mark fills a 480-pixel square at the left and the word runs to its right.
      BufferedImage logo = new BufferedImage(1600, 480, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = logo.createGraphics();
      if (variant == 2) {
        g.setColor(new Color(0x0b1220));
        g.fillRect(0, 0, 1600, 480);
      }
      Color foreground = variant == 1 ? new Color(0x0b1220) : Color.WHITE;
      draw(g, 0f, 0f, 480f, foreground);
      // The font is read from the resource tree on every iteration and derived to bold at 190
      // points; a missing or unreadable file stops the run with an exception.
      Font face = Font.createFont(Font.TRUETYPE_FONT, ascend.resolve("src/main/resources/assets/bwclient/fonts/inter.ttf").toFile()).deriveFont(Font.BOLD, 190f);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setFont(face);
      g.setColor(foreground);
      // The text starts at x 470, beside the 480-wide mark, with its baseline at 305 on the
      // 480-high canvas.
      g.drawString("ASCEND", 470, 305);
      g.dispose();
      png(creator.resolve(variant == 0 ? "ascend_logo_fuer_dunklen_grund.png" : variant == 1 ? "ascend_logo_fuer_hellen_grund.png" : "ascend_logo_auf_dunkel.png"), logo);
    }
  }
}
