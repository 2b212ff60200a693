/*
 * Runs the brand tool's main against a temporary shared folder and checks the SVG and PNG assets
 * it writes by their text and by single pixels. Before the run, the test places a TrueType font at
 * the client's font path inside that folder.
 */
package de.dranetor.brand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Das Marken-Werkzeug schreibt SVG- und PNG-Logos aus einer Geometrie. */
class AscendBrandTest {

    @Test
    void writesTheLogoAssetsBelowTheSharedFolder(@TempDir Path share) throws Exception {
        Path font = share.resolve("BedwarsClient/src/main/resources/assets/bwclient/fonts/inter.ttf");
        Files.createDirectories(font.getParent());
        // Takes the first .ttf under /usr/share/fonts, so the test needs fonts installed there;
        // orElseThrow fails the test when there are none.
        try (Stream<Path> fonts = Files.walk(Path.of("/usr/share/fonts"))) {
            Files.copy(fonts.filter(p -> p.toString().endsWith(".ttf")).findFirst().orElseThrow(), font);
        }
        AscendBrand.main(new String[]{share.toString()});

        Path web = share.resolve("BedwarsClient/website/assets");
        String svg = Files.readString(web.resolve("brand/ascend-icon.svg"));
        // Splitting on "<path " gives one more piece than there are occurrences, hence the minus
        // one, so the icon must hold exactly COUNT paths.
        assertEquals(AscendBrand.COUNT, svg.split("<path ").length - 1);
        assertTrue(svg.contains("#5fd3f5") && !Files.readString(web.resolve("brand/ascend-mark.svg")).contains("linearGradient"));
        assertEquals(512, ImageIO.read(web.resolve("app-512-maskable.png").toFile()).getWidth());
        BufferedImage icon = ImageIO.read(web.resolve("brand/ascend-icon.png").toFile());
        // Shifting the ARGB pixel right by 24 leaves only its alpha byte, which must be zero at
        // the top-left corner.
        assertEquals(0, icon.getRGB(0, 0) >>> 24, "die Ecken der Kachel sind rund und durchsichtig");
        // Mitte des oberen Winkels (32, 19 im 64er-Raster) ist weiß gezeichnet.
        assertEquals(0xFFFFFFFF, icon.getRGB(128, 76));
        BufferedImage logo = ImageIO.read(share.resolve("Creator_Kit/01_Logo/ascend_logo_auf_dunkel.png").toFile());
        assertEquals(1600, logo.getWidth());
        // Counts fully opaque white pixels on row 240 from x 480 to 1499.
        long white = java.util.stream.IntStream.range(480, 1500).filter(x -> logo.getRGB(x, 240) == 0xFFFFFFFF).count();
        assertTrue(white > 50, "der Schriftzug steht rechts vom Zeichen auf dem dunklen Grund");
        BufferedImage light = ImageIO.read(share.resolve("Creator_Kit/01_Logo/ascend_logo_fuer_hellen_grund.png").toFile());
        assertEquals(0xFF0B1220, light.getRGB(240, 143), "das Logo für hellen Grund ist dunkel gezeichnet");
        assertTrue(Files.isRegularFile(share.resolve("BedwarsClient/versions/1.21.11/src/main/resources/assets/bwclient/brand/mark.png")));
    }
}
