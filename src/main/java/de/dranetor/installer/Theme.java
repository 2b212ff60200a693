package de.dranetor.installer;

import java.awt.Color;

/**
 * Farbpaletten der Menü-Themes. Das gewählte Theme teilt der Launcher mit dem Client über
 * modules.client.settings.menuTheme (Config liest und schreibt es über den Namen).
 */
final class Theme {

    private Theme() {
    }

    static final Color TEXT = new Color(0xF4F7FB), DESC = new Color(0xC2CCDA), GREEN = new Color(0x34D399),
            YELLOW = new Color(0xFBBF24), RED = new Color(0xF87171);
    /**
     * Translucent badge tints: alpha .16 gives round(255 * .16) = 41 of 255.
     */
    static final Color GREEN_T = alpha(GREEN, .16f), YELLOW_T = alpha(YELLOW, .16f), RED_T = alpha(RED, .16f);

    /** Das erste Theme ist der Ascend-Standard mit dem Marken-Verlauf aus AscendBrand. */
    static final String[] NAMES = {"Ascend", "Nacht", "Smaragd", "Glut", "Violett"};

    /** Je Theme: Hintergrund (dunkelste Fläche), Verlaufsanfang, Verlaufsende. */
    private static final int[][] PALETTES = {
        {0x0A1220, 0x5FD3F5, 0x2F6FE0},
        {0x0B0D12, 0x94A3B8, 0x475569},
        {0x08140F, 0x34D399, 0x059669},
        {0x160C08, 0xFB923C, 0xDC2626},
        {0x110A1C, 0xC084FC, 0x7C3AED},
    };

    /**
     * Always a valid index into NAMES and PALETTES, because set maps anything out of range to 0.
     */
    private static int current;
    /**
     * Mutable statics rewritten by every set call. The static block fills them before first use,
     * so none is ever null.
     */
    static Color bg0, bg1, bg2, line, muted, off, acc, acc2, glow, wash, soft;

    static {
        set(0, false);
    }

    static int current() {
        return current;
    }

    static String name() {
        return NAMES[current];
    }

    /** Index eines Theme-Namens; unbekannt oder null ergibt den Standard 0. */
    static int index(String name) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i;
        return 0;
    }

    /**
     * Setzt alle Flächen- und Akzentfarben. Wählt der Nutzer das Theme, werden die Schatten der alten
     * Farben verworfen, sie kommen nicht mehr vor.
     */
    static void set(int index, boolean fromUser) {
        // A stale or corrupt stored index falls back to the default instead of throwing.
        current = index < 0 || index >= NAMES.length ? 0 : index;
        int[] p = PALETTES[current];
        Color base = new Color(p[0]);
        // acc has to be assigned before the mixes below, which blend the base toward it.
        acc = accentOf(current);
        acc2 = accent2Of(current);
        bg0 = base;
        bg1 = mix(base, acc, .07f);
        bg2 = mix(base, acc, .14f);
        line = mix(base, acc, .24f);
        muted = mix(new Color(0x8B97A8), acc, .15f);
        off = mix(base, new Color(0x64748B), .45f);
        glow = alpha(acc, .35f);
        wash = alpha(acc, .16f);
        soft = mix(acc, Color.WHITE, .45f);
        // The static block passes false, so class initialization never calls into Gfx.
        if (fromUser) Gfx.clearShadows();
    }

    /**
     * The index is not checked here. Values outside 0..NAMES.length-1 throw
     * ArrayIndexOutOfBoundsException.
     */
    static Color accentOf(int i) {
        return new Color(PALETTES[i][1]);
    }

    static Color accent2Of(int i) {
        return new Color(PALETTES[i][2]);
    }

    /** Mischt a nach b, Alpha eingeschlossen; t 0 ergibt a, 1 ergibt b. */
    static Color mix(Color a, Color b, float t) {
        // t is clamped to 0..1. Example: red 0 mixed to 200 at t .5 gives 100.
        float k = Math.max(0f, Math.min(1f, t));
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * k),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * k),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * k),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * k));
    }

    /**
     * Keeps the RGB channels and replaces only alpha, with a clamped to 0..1.
     */
    static Color alpha(Color c, float a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255 * Math.max(0f, Math.min(1f, a))));
    }
}
