/*
 * Builds the setup window's modal dialogs, paints them and turns clicks on them into actions on
 * the InstallerApp. Each instance comes from a static factory that fixes its kind, title and text.
 * paint picks a layout by kind; each layout fades in from the creation time, darkens the whole
 * window and registers hit areas named "ov:…" with app.ui. click gets those names back, then
 * clears or replaces app.overlay or calls into the app. MONTH and CARD dialogs carry a stats
 * object and keep the last export result in savedTo, which the next paint draws.
 */
package de.dranetor.installer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Modal dialog painted over the whole setup window. */
final class Overlay {

    final int kind;
    final String title;
    final String text;
    final String details;
    /**
     * Creation time that every fade is measured from; a new instance is needed to restart the
     * fade, as info() does after copying.
     */
    final long since = System.currentTimeMillis();

    /**
     * ACCOUNTS, MONTH, CARD and WELCOME have their own painters; the others use the generic layout
     * in paint, where INFO and LICENSES fall to the single OK button.
     */
    static final int DEVICE = 0, ERROR = 1, STOP = 2, INFO = 3, AZURE = 4, LICENSES = 5, ACCOUNTS = 6, MONTH = 7, CARD = 8, WELCOME = 9;

    /** Error overlays only: adds a repair action. */
    boolean repair;

    /** The data the kind-7 overlay is rendered from. */
    MonthStats month;

    /** The data the kind-8 overlay is rendered from. */
    CardStats card;

    /** Status line after an export (saved file name or error message) - null while nothing was exported. */
    String savedTo;

    /**
     * Only the error factory passes non-null details, which click's copy action appends.
     */
    private Overlay(int kind, String title, String text, String details) {
        this.kind = kind;
        this.title = title;
        this.text = text;
        this.details = details;
    }

    static Overlay device() {
        return new Overlay(DEVICE, Lang.t("ov.device.title"), Lang.t("ov.device.text"), null);
    }

    static Overlay error(String title, String text, String details) {
        return new Overlay(ERROR, title, text, details);
    }

    static Overlay confirmStop() {
        return new Overlay(STOP, Lang.t("ov.stop.title"), Lang.t("ov.stop.text"), null);
    }

    static Overlay info(String title, String text) {
        return new Overlay(INFO, title, text, null);
    }

    static Overlay azure() {
        return new Overlay(AZURE, Lang.t("ov.azure.title"), Lang.t("ov.azure.text"), null);
    }

    static Overlay accounts() {
        return new Overlay(ACCOUNTS, Lang.t("ov.acc.title"), Lang.t("ov.acc.text"), null);
    }

    /** The statistics-card overlay with its export button. */
    static Overlay month(MonthStats stats) {
        // Text is left empty because paintMonth draws the stats card instead of any text.
        Overlay o = new Overlay(MONTH, stats.title(), "", null);
        o.month = stats;
        return o;
    }

    /** The card overlay with its export button. */
    static Overlay card(CardStats stats) {
        Overlay o = new Overlay(CARD, stats.title(), "", null);
        o.card = stats;
        return o;
    }

    /** The welcome dialog. */
    static Overlay welcome() {
        return new Overlay(WELCOME, Lang.t("welcome.title"), Lang.t("welcome.text"), null);
    }

    /** The licences overlay. */
    static Overlay licenses() {
        return new Overlay(LICENSES, Lang.t("about.licenses"), Lang.t("ov.licenses.text"), null);
    }

    void paint(Graphics2D g0, InstallerApp app) {
        if (kind == ACCOUNTS) {
            paintAccounts(g0, app);
            return;
        }
        if (kind == MONTH || kind == CARD) {
            paintMonth(g0, app);
            return;
        }
        if (kind == WELCOME) {
            paintWelcome(g0, app);
            return;
        }
        // Fade factor k: elapsed milliseconds over 220 go through Anim.out, so 110 ms after
        // creation the input is 0.5; with reduced motion k is 1 at once.
        float k = Anim.reduced ? 1f : Anim.out((System.currentTimeMillis() - since) / 220f);
        // Works on a copy so the composite and paint set below do not leak to the caller; the copy
        // is disposed at the end.
        Graphics2D g = (Graphics2D) g0.create();
        g.setComposite(AlphaComposite.SrcOver.derive(k));
        g.setPaint(new Color(4, 8, 14, 190));
        g.fillRect(0, 0, InstallerApp.W, InstallerApp.H);
        app.ui.hit(0, 0, InstallerApp.W, InstallerApp.H, "ov:bg"); // swallow clicks behind the scrim

        float w = 520;
        Font textFont = Gfx.font(15, false);
        List<String> lines = new ArrayList<>();
        // Splits on '|' or newline; an empty segment stays as a blank line, so "a||b" leaves a
        // gap, and the rest wrap to 464 px, the width inside the 28 px margins.
        for (String raw : text.split("\\||\n"))
            lines.addAll(raw.isEmpty() ? List.of("") : Gfx.wrap(g, raw, textFont, w - 56));
        // Height is 72 for padding and title, 22 per line, 86 for the device-code box, then 24
        // gap, 42 button row and 28 bottom padding; three lines of an info dialog give
        // 72+66+24+42+28 = 232.
        float h = 72 + lines.size() * 22 + (kind == DEVICE ? 86 : 0) + 24 + 42 + 28;

        // Centered in the window; the (1 - k) * 6 term starts the dialog 6 px lower and lets it
        // settle as the fade ends.
        float x = (InstallerApp.W - w) / 2f, y = (InstallerApp.H - h) / 2f + (1 - k) * 6;
        Gfx.shadow(g, x, y, w, h, 20, 14, 40, new Color(0, 0, 0, 150));
        Gfx.round(g, x, y, w, h, 20, Theme.bg1);
        Gfx.border(g, x, y, w, h, 20, kind == ERROR ? Theme.RED : Theme.line);

        float cy = y + 28;
        Gfx.text(g, title, x + 28, cy + 22, Gfx.font(22, true), Theme.TEXT);
        cy += 44;

        for (String line : lines) {
            Gfx.text(g, line, x + 28, cy + 15, textFont, Theme.DESC);
            cy += 22;
        }

        if (kind == DEVICE) {
            String[] deviceCode = app.deviceCode;
            // Shows an ellipsis until app.deviceCode is set; entry 0 is the code shown and copied,
            // entry 1 the link that ov:openLink opens.
            String code = deviceCode == null ? "…" : deviceCode[0];
            Gfx.round(g, x + 28, cy + 10, w - 56, 66, 14, Theme.bg0);
            Gfx.border(g, x + 28, cy + 10, w - 56, 66, 14, Theme.acc);
            Gfx.centered(g, code, x + w / 2, cy + 43, Gfx.tracked(32, true, 0.12f), Theme.TEXT);
            cy += 86;
        }

        float by = cy + 24;
        // Each pair is {hit id, label}; the last pair is the primary button and ends up rightmost.
        String[][] actions = switch (kind) {
            case DEVICE -> new String[][]{{"ov:cancel", Lang.t("ov.cancel")}, {"ov:openLink", Lang.t("ov.device.open")}, {"ov:copyCode", Lang.t("ov.device.copy")}};
            // The repair flag adds a third pair, which then becomes the primary instead of OK.
            case ERROR -> repair
                    ? new String[][]{{"ov:copy", Lang.t("ov.copyDetails")}, {"ov:ok", "OK"}, {"ov:repair", Lang.t("ov.repair")}}
                    : new String[][]{{"ov:copy", Lang.t("ov.copyDetails")}, {"ov:ok", "OK"}};
            // The cancel label uses the "ov:ok" id, so it only closes the dialog; the red primary
            // confirms the stop.
            case STOP -> new String[][]{{"ov:ok", Lang.t("ov.cancel")}, {"ov:stop", Lang.t("ov.stop.confirm")}};
            case AZURE -> new String[][]{{"ov:azureHelp", Lang.t("ov.azure.create")}, {"ov:mojang", Lang.t("ov.azure.mojang")}, {"ov:ok", "OK"}};
            default -> new String[][]{{"ov:ok", "OK"}};
        };
        float rx = x + w - 28;
        Font bf = Gfx.font(14, true);
        // Lays buttons out right to left from the right margin, each at least 84 px or its label
        // width plus 32, with 10 px between them.
        for (int i = actions.length - 1; i >= 0; i--) {
            float bw = Math.max(84, Gfx.width(g, actions[i][1], bf) + 32);
            rx -= bw;
            boolean primary = i == actions.length - 1;
            if (primary) {
                Gfx.round(g, rx, by, bw, 42, 12, kind == STOP ? Theme.RED : Theme.acc);
                // Hover highlight: white at an alpha of 30 times app.ui.h for this id, drawn over
                // the accent fill.
                g.setPaint(new Color(255, 255, 255, Math.round(30 * app.ui.h(actions[i][0]))));
                g.fill(Gfx.rr(rx, by, bw, 42, 12));
                Gfx.centered(g, actions[i][1], rx + bw / 2, by + 21, bf, Theme.TEXT);
                // The primary is drawn by hand, so it registers its own hit area; the others get
                // theirs from app.ui.button.
                app.ui.hit(rx, by, bw, 42, actions[i][0]);
            } else {
                app.ui.button(g, rx, by, bw, 42, actions[i][0], actions[i][1], null, Theme.bg2);
            }
            rx -= 10;
        }
        g.dispose();
    }

    /** The welcome overlay - the logo, a short greeting, the optional Ascy toggle, the exits and the imprint/privacy links. */
    private void paintWelcome(Graphics2D g0, InstallerApp app) {
        // Same fade and slide as the generic layout, over a darker scrim.
        float k = Anim.reduced ? 1f : Anim.out((System.currentTimeMillis() - since) / 220f);
        Graphics2D g = (Graphics2D) g0.create();
        g.setComposite(AlphaComposite.SrcOver.derive(k));
        g.setPaint(new Color(4, 8, 14, 200));
        g.fillRect(0, 0, InstallerApp.W, InstallerApp.H);
        app.ui.hit(0, 0, InstallerApp.W, InstallerApp.H, "ov:bg");

        float w = 560;
        Font textFont = Gfx.font(15, false);
        List<String> lines = new ArrayList<>();
        // Only '|' splits here, and lines wrap to 488 px, leaving 36 px margins each side.
        for (String raw : text.split("\\|"))
            lines.addAll(raw.isEmpty() ? List.of("") : Gfx.wrap(g, raw, textFont, w - 72));
        boolean ascy = DesktopAscy.supported();
        // Sums the sections drawn below: 36 padding, 72 logo, 22 gap, 36 title, 22 per line, 48
        // for the Ascy row (8 + 40 in the cy steps), 28 gap, 46 buttons, 22 gap, 18 links, 28
        // bottom.
        float h = 36 + 72 + 22 + 36 + lines.size() * 22 + (ascy ? 48 : 0) + 28 + 46 + 22 + 18 + 28;

        float x = (InstallerApp.W - w) / 2f, y = (InstallerApp.H - h) / 2f + (1 - k) * 6;
        Gfx.shadow(g, x, y, w, h, 22, 14, 40, new Color(0, 0, 0, 150));
        Gfx.round(g, x, y, w, h, 22, Theme.bg1);
        Gfx.border(g, x, y, w, h, 22, Theme.line);

        float cx = x + w / 2;
        float cy = y + 36;
        InstallerApp.logo(g, cx - 36, cy, 72);
        cy += 72 + 22;

        Gfx.centered(g, title, cx, cy + 14, Gfx.font(26, true), Theme.TEXT);
        cy += 36;
        for (String line : lines) {
            Gfx.centered(g, line, cx, cy + 11, textFont, Theme.DESC);
            cy += 22;
        }

        if (ascy) { // only offered where Ascy is supported
            cy += 8;
            Gfx.text(g, DesktopAscy.text("Ascy auf dem Desktop anzeigen", "Show Ascy on the desktop"), x + 50, cy + 26, Gfx.font(15, false), Theme.TEXT);
            app.ui.toggle(g, x + w - 96, cy + 9, "ov:welcomeAscy", app.desktopAscy.enabled());
            // A second hit area over the whole row with the same id lets a click on the label flip
            // the toggle too.
            app.ui.hit(x + 50, cy, w - 100, 44, "ov:welcomeAscy");
            cy += 40;
        }

        cy += 28;
        // Signed-in users get only the main button; everyone else also gets a "later" one.
        boolean alreadyIn = app.account != null && !app.account.offline;
        // An offline account counts as not signed in, so it gets the sign-in label and the "later"
        // button.
        String primary = alreadyIn ? Lang.t("welcome.go") : Lang.t("acc.login");
        String secondary = Lang.t("welcome.later");
        Font bf = Gfx.font(15, true);
        float primaryW = Math.max(220, Gfx.width(g, primary, bf) + 40);
        float secondaryW = alreadyIn ? 0 : Math.max(110, Gfx.width(g, secondary, bf) + 32);
        float gap = alreadyIn ? 0 : 12;
        // Centers the button group: with a 220 px primary, 110 px secondary and 12 px gap the
        // group is 342 px wide and starts 171 px left of center; signed in, the primary alone is
        // centered.
        float bx = cx - (primaryW + gap + secondaryW) / 2;
        if (!alreadyIn) {
            app.ui.button(g, bx, cy, secondaryW, 46, "ov:welcomeLater", secondary, null, Theme.bg2);
            bx += secondaryW + gap;
        }
        Gfx.round(g, bx, cy, primaryW, 46, 12, Theme.acc);
        g.setPaint(new Color(255, 255, 255, Math.round(30 * app.ui.h("ov:welcomeMain"))));
        g.fill(Gfx.rr(bx, cy, primaryW, 46, 12));
        Gfx.centered(g, primary, bx + primaryW / 2, cy + 23, bf, Theme.TEXT);
        app.ui.hit(bx, cy, primaryW, 46, "ov:welcomeMain");

        cy += 46 + 22;
        Font lf = Gfx.font(13, false);
        String imp = Lang.t("about.imprint"), priv = Lang.t("about.privacy");
        float impW = Gfx.width(g, imp, lf), privW = Gfx.width(g, priv, lf), dotW = Gfx.width(g, "  ·  ", lf);
        // Centers "imprint · privacy" as one run; each link turns to the text colour once its
        // hover value passes 0.5, and its hit area is padded 4 px on each side.
        float lx = cx - (impW + dotW + privW) / 2;
        Gfx.text(g, imp, lx, cy + 13, lf, app.ui.h("ov:imprint") > .5f ? Theme.TEXT : Theme.muted);
        app.ui.hit(lx - 4, cy - 2, impW + 8, 20, "ov:imprint");
        Gfx.text(g, "  ·  ", lx + impW, cy + 13, lf, Theme.muted);
        Gfx.text(g, priv, lx + impW + dotW, cy + 13, lf, app.ui.h("ov:privacy") > .5f ? Theme.TEXT : Theme.muted);
        app.ui.hit(lx + impW + dotW - 4, cy - 2, privW + 8, 20, "ov:privacy");
        g.dispose();
    }

    /** The modal variant of the statistics card, with its save button. */
    private void paintMonth(Graphics2D g0, InstallerApp app) {
        float k = Anim.reduced ? 1f : Anim.out((System.currentTimeMillis() - since) / 220f);
        Graphics2D g = (Graphics2D) g0.create();
        g.setComposite(AlphaComposite.SrcOver.derive(k));
        g.setPaint(new Color(4, 8, 14, 200));
        g.fillRect(0, 0, InstallerApp.W, InstallerApp.H);
        app.ui.hit(0, 0, InstallerApp.W, InstallerApp.H, "ov:bg");

        float btnH = 42, btnGap = 14;
        // Size comes from the stats classes' constants, and the stats object paints its own card,
        // so no dialog background is drawn here.
        float w = kind == CARD ? CardStats.CW : MonthStats.W;
        float h = kind == CARD ? CardStats.CH : MonthStats.H;
        // Vertical centering includes the button row under the card; the slide-in here is 8 px.
        float x = (InstallerApp.W - w) / 2f, y = (InstallerApp.H - h - btnGap - btnH) / 2f + (1 - k) * 8;
        Gfx.shadow(g, x, y, w, h, 22, 14, 40, new Color(0, 0, 0, 150));
        if (kind == CARD) card.paint(g, x, y);
        else month.paint(g, x, y, false);

        // The buttons sit below the card, right-aligned.
        float by = y + h + btnGap;
        float rx = x + w;
        Font bf = Gfx.font(14, true);
        String label = Lang.t("ov.acc.close"), save = Lang.t("month.save");
        float closeW = Math.max(84, Gfx.width(g, label, bf) + 32);
        float closeX = rx - closeW;
        Gfx.round(g, closeX, by, closeW, btnH, 12, Theme.acc);
        g.setPaint(new Color(255, 255, 255, Math.round(30 * app.ui.h("ov:ok"))));
        g.fill(Gfx.rr(closeX, by, closeW, btnH, 12));
        Gfx.centered(g, label, closeX + closeW / 2, by + btnH / 2, bf, Theme.TEXT);
        app.ui.hit(closeX, by, closeW, btnH, "ov:ok");

        // Adds 26 px for the "image" icon to the usual 32 px padding; the button sits 10 px left
        // of close.
        float saveW = Gfx.width(g, save, bf) + 32 + 26;
        float saveX = closeX - saveW - 10;
        app.ui.button(g, saveX, by, saveW, btnH, "ov:monthSave", save, "image", Theme.bg2);
        // The export result is drawn at the card's left edge, trimmed so it stops 40 px short of
        // the save button.
        if (savedTo != null) {
            Gfx.icon(g, "check", x, by + 12, 18, Theme.GREEN);
            Gfx.text(g, Gfx.trim(g, savedTo, Gfx.font(13, false), saveX - x - 40), x + 26, by + 26, Gfx.font(13, false), Theme.GREEN);
        }
        g.dispose();
    }

    /** The account switcher: a card per signed-in account plus the two actions (add one / close). */
    private void paintAccounts(Graphics2D g0, InstallerApp app) {
        float k = Anim.reduced ? 1f : Anim.out((System.currentTimeMillis() - since) / 220f);
        Graphics2D g = (Graphics2D) g0.create();
        g.setComposite(AlphaComposite.SrcOver.derive(k));
        g.setPaint(new Color(4, 8, 14, 190));
        g.fillRect(0, 0, InstallerApp.W, InstallerApp.H);
        app.ui.hit(0, 0, InstallerApp.W, InstallerApp.H, "ov:bg");

        List<Account> all = app.accounts;
        float w = 520;
        float rowH = 64, rowGap = 8;
        // Reserves at least one row even with no accounts; the "none" message below advances cy by
        // the same row height.
        float listH = Math.max(1, all.size()) * (rowH + rowGap);
        // 72 title block, 34 for the text line, the rows, 16 gap, 42 buttons and 28 bottom
        // padding.
        float h = 72 + 34 + listH + 16 + 42 + 28;

        float x = (InstallerApp.W - w) / 2f, y = (InstallerApp.H - h) / 2f + (1 - k) * 6;
        Gfx.shadow(g, x, y, w, h, 20, 14, 40, new Color(0, 0, 0, 150));
        Gfx.round(g, x, y, w, h, 20, Theme.bg1);
        Gfx.border(g, x, y, w, h, 20, Theme.line);

        float cy = y + 28;
        Gfx.text(g, title, x + 28, cy + 22, Gfx.font(22, true), Theme.TEXT);
        cy += 44;
        Gfx.text(g, text, x + 28, cy + 15, Gfx.font(15, false), Theme.DESC);
        cy += 34;

        if (all.isEmpty()) {
            Gfx.text(g, Lang.t("ov.acc.none"), x + 28, cy + 36, Gfx.font(15, false), Theme.muted);
            cy += rowH + rowGap;
        }
        Account active = app.account;
        Font nameF = Gfx.font(16, true), subF = Gfx.font(13, false), useF = Gfx.font(14, true);
        for (Account a : all) {
            // Active means the same uuid as app.account while that account is not offline; the
            // active row gets the accent border, gradient avatar, green status and no "use"
            // button.
            boolean isActive = active != null && !active.offline && a.uuid.equals(active.uuid);
            Gfx.round(g, x + 28, cy, w - 56, rowH, 14, Theme.bg0);
            Gfx.border(g, x + 28, cy, w - 56, rowH, 14, isActive ? Theme.acc : Theme.line);

            // Avatar: the account's initial on a plate (accent gradient for the active one).
            Gfx.round(g, x + 44, cy + 12, 40, 40, 12, isActive ? Gfx.vGrad(cy + 12, 40) : Theme.bg2);
            Gfx.centered(g, a.name.substring(0, 1).toUpperCase(), x + 64, cy + 32, Gfx.font(17, true), Theme.TEXT);

            Gfx.text(g, a.name, x + 98, cy + 28, nameF, Theme.TEXT);
            // Non-active rows say whether the account can still refresh or needs a new sign-in.
            String sub = isActive ? Lang.t("ov.acc.active")
                    : a.canRefresh() ? Lang.t("acc.online") : Lang.t("ov.acc.relogin");
            Gfx.text(g, sub, x + 98, cy + 47, subF, isActive ? Theme.GREEN : Theme.muted);

            float rxAcc = x + w - 28 - 16;
            // The account's uuid is part of the id; click strips the prefix to get it back.
            app.ui.button(g, rxAcc - 40, cy + 12, 40, 40, "ov:accDel:" + a.uuid, "", "trash", Theme.bg2);
            if (!isActive) {
                float useW = Gfx.width(g, Lang.t("ov.acc.use"), useF) + 32;
                app.ui.button(g, rxAcc - 40 - useW - 8, cy + 12, useW, 40, "ov:accUse:" + a.uuid, Lang.t("ov.acc.use"), null, Theme.bg2);
            }
            cy += rowH + rowGap;
        }

        cy += 16;
        float rx = x + w - 28;
        String label = Lang.t("ov.acc.close");
        // This close button uses the "ov:ok" id but, unlike the other layouts, draws no hover
        // highlight.
        float closeW = Math.max(84, Gfx.width(g, label, useF) + 32);
        rx -= closeW;
        Gfx.round(g, rx, cy, closeW, 42, 12, Theme.acc);
        Gfx.centered(g, label, rx + closeW / 2, cy + 21, useF, Theme.TEXT);
        app.ui.hit(rx, cy, closeW, 42, "ov:ok");
        rx -= 10;
        String add = Lang.t("ov.acc.add");
        float addW = Gfx.width(g, add, useF) + 32 + 26;
        app.ui.button(g, rx - addW, cy, addW, 42, "ov:accAdd", add, "user", Theme.bg2);
        g.dispose();
    }

    void click(InstallerApp app, String action) {
        // Ids that carry a uuid cannot be switch cases, so prefix checks run first.
        if (action.startsWith("ov:accUse:")) {
            app.switchAccount(action.substring("ov:accUse:".length()));
            return;
        }
        if (action.startsWith("ov:accDel:")) {
            app.removeAccount(action.substring("ov:accDel:".length()));
            return;
        }
        if (action.equals("ov:accAdd")) {
            // Clears this dialog before the sign-in starts.
            app.overlay = null;
            app.startLogin();
            return;
        }
        switch (action) {
            case "ov:ok" -> app.overlay = null;
            case "ov:welcomeAscy" -> PageSettings.toggleDesktopAscy(app);
            // Both exits close the welcome for good - the two only differ in where the flow goes next.
            case "ov:welcomeMain", "ov:welcomeLater" -> {
                // The seen flag is saved at once, so the welcome does not come back after a
                // restart.
                app.cfg.welcomeSeen = true;
                app.cfg.save();
                app.overlay = null;
                // Only the main button starts the sign-in, and only when not signed in yet.
                if (action.equals("ov:welcomeMain") && (app.account == null || app.account.offline)) app.startLogin();
            }
            case "ov:imprint" -> app.browse("https://installer.example/impressum");
            case "ov:privacy" -> app.browse("https://installer.example/datenschutz");
            case "ov:monthSave" -> {
                try {
                    // Each kind saves through its own stats object; any exception, from saving or
                    // from starting the file manager, puts its message into savedTo in place of
                    // the file name.
                    File out = kind == CARD ? card.save() : month.save();
                    savedTo = Lang.t("month.saved", out.getName());
                    // Reveal the saved file in the system file manager.
                    if (System.getProperty("bw.noLunar") == null) {
                        // On macOS, "open -R" selects the file in Finder; otherwise Explorer is
                        // started with "/select,".
                        if (Platform.mac()) new ProcessBuilder("/usr/bin/open", "-R", out.getAbsolutePath()).start();
                        else new ProcessBuilder("explorer.exe", "/select," + out.getAbsolutePath()).start();
                    }
                } catch (Exception e) {
                    savedTo = e.getMessage();
                }
            }
            case "ov:copy" -> {
                // Copies title, text, a blank line and the details, empty when null, then replaces
                // this dialog with a new confirmation, which restarts the fade.
                app.copy(title + "\n" + text + "\n\n" + (details == null ? "" : details));
                app.overlay = info(Lang.t("ov.copied.title"), Lang.t("ov.copied.text"));
            }
            case "ov:stop" -> {
                app.overlay = null;
                app.stopGame();
            }
            case "ov:repair" -> {
                app.overlay = null;
                app.repair();
            }
            // Leaves app.overlay as it is; closing is up to cancelLogin.
            case "ov:cancel" -> app.cancelLogin();
            case "ov:copyCode" -> { if (app.deviceCode != null) app.copy(app.deviceCode[0]); }
            // Without a device code, a fixed sign-in page opens instead of the link the code came
            // with.
            case "ov:openLink" -> app.browse(app.deviceCode != null ? app.deviceCode[1] : "https://www.microsoft.com/link");
            case "ov:azureHelp" -> app.browse("https://learn.microsoft.com/de-de/entra/identity-platform/quickstart-register-app");
            case "ov:mojang" -> app.browse("https://aka.ms/mce-reviewappid");
            // Unknown ids, including the scrim's "ov:bg", do nothing, so clicks beside the dialog
            // neither close it nor reach the page behind.
            default -> {
            }
        }
    }
}
