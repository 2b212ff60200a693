package de.dranetor.installer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Das Launcher-Fenster und der Kitt zwischen allen Teilen. Zustand und Zeichnen sind vom JFrame
 * getrennt: der Aufbau braucht kein Fenster, so lässt sich die App auch ohne Bildschirm zeichnen.
 */
final class InstallerApp {

    static final int W = 1120, H = 700, SIDEBAR = 270;
    /** Seiten und ihre Scroll-Plätze. */
    static final int PLAY = 0, NEWS = 1, SETTINGS = 2, SKINS = 3, ABOUT = 4, GALLERY = 5, CLIENT = 6;
    /** Reihenfolge der Seiten in der Seitenleiste: {Seite, Icon, Sprachschlüssel}. */
    private static final String[][] NAV = {{"0", "play", "nav.play"}, {"1", "news", "nav.news"},
        {"6", "chip", "nav.client"}, {"3", "shirt", "nav.skins"}, {"5", "image", "nav.gallery"},
        {"2", "settings", "nav.settings"}, {"4", "info", "nav.about"}};
    /** Der Hypixel-Server, den die Über-Seite nennt; Ziel des automatischen Beitritts. */
    static final String SERVER = "mc.hypixel.net";
    private static final String OPTIFINE = "https://optifine.net/downloads";

    final File root, mc;
    final Config cfg;
    final GameManager game;
    final String version;
    final Ui ui = new Ui();
    volatile Overlay overlay;
    int page;
    long pageAt;
    final float[] scroll = new float[7], scrollTarget = new float[7];
    volatile Account account;
    volatile List<Account> accounts = new ArrayList<>();
    final Skins skins;
    final GameSession session = new GameSession();
    /** 0 bereit, 1 Start läuft, 2 Spiel läuft, 3 Reparatur. */
    volatile int phase;
    volatile float progress;
    volatile String step = "";
    volatile GameManager.FileState files = GameManager.FileState.CHECKING;
    volatile String[] update;
    volatile boolean updating, startupUpdating;
    volatile String startupStatus = "";
    final News news;
    volatile WeekStats week;
    volatile MonthStats month;
    volatile RankStats rank;
    volatile CardStats card;
    volatile long startMs;
    volatile BufferedImage head;
    volatile long configStamp;
    volatile String[] deviceCode;
    volatile File sessionJava;
    final DesktopAscy desktopAscy;
    final JTextField javaField = new JTextField(), argsField = new JTextField(), idField = new JTextField(),
            nameField = new JTextField();

    private final Background background = new Background();
    private JFrame frame;
    private JComponent canvas;
    private Point dragFrom;
    private volatile Process process;
    private volatile boolean stopRequested, confirmed;
    private Thread login;

    InstallerApp(File root) {
        this.root = root;
        root.mkdirs();
        mc = Platform.minecraftDir();
        cfg = new Config(root);
        cfg.load();
        configStamp = cfg.stamp();
        game = new GameManager(root, mc, (text, value) -> {
            step = text;
            progress = value;
            repaint();
        });
        game.javaOverride = cfg.javaPath;
        String v = "0";
        try (InputStream in = InstallerApp.class.getResourceAsStream("/payload/version.txt")) {
            if (in != null) v = new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {
        }
        version = v;
        news = new News(root);
        skins = new Skins(new File(root, "skins"));
        desktopAscy = new DesktopAscy(root);
        account = Account.offline(cfg.offlineName);
        fieldsFromConfig();
    }

    public static void main(String[] args) {
        Lang.use(Locale.getDefault().getLanguage());
        InstallerApp app = new InstallerApp(new File(Platform.appData(), ".ascend"));
        SwingUtilities.invokeLater(app::openWindow);
        new Thread(app::startup, "startup").start();
    }

    // ==== Hilfen, die viele Teile rufen ====

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** Wählbarer Spiel-RAM in GB: die Hälfte des Arbeitsspeichers, auf halbe GB abgerundet, 1 bis 8. */
    static double maxRam() {
        long bytes = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalMemorySize();
        return Math.max(1, Math.min(8, Math.floor(bytes / 2.0 / (1L << 30) * 2) / 2));
    }

    /** Die Marken-Kachel: abgerundetes Verlaufsquadrat mit dem Ascend-Zeichen. */
    static void logo(Graphics2D g, float x, float y, float size) {
        Gfx.round(g, x, y, size, size, size / 4, new GradientPaint(x, y, Theme.accentOf(0), x + size, y + size, Theme.accent2Of(0)));
        de.dranetor.brand.AscendBrand.draw(g, x, y, size, Color.WHITE);
    }

    void repaint() {
        if (canvas != null) canvas.repaint();
    }

    JFrame frame() {
        return frame;
    }

    void open(File f) {
        try {
            if (!f.exists()) f.mkdirs();
            Desktop.getDesktop().open(f);
        } catch (Exception e) {
            error(Lang.t("err.folder"), e);
        }
    }

    void browse(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            error(Lang.t("err.browse", url), e);
        }
    }

    void copy(String text) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (Exception e) {
            error(Lang.t("err.copy"), e);
        }
    }

    /** Fehlerdialog mit Meldung und Stacktrace; sind die Spieldateien beschädigt, mit Reparatur-Knopf. */
    void error(String title, Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        Overlay o = Overlay.error(title, e.getMessage() == null ? e.toString() : e.getMessage(), trace.toString());
        o.repair = files == GameManager.FileState.DAMAGED;
        show(o);
    }

    private void show(Overlay o) {
        if (SwingUtilities.isEventDispatchThread() || canvas == null) overlay = o;
        else SwingUtilities.invokeLater(() -> overlay = o);
        repaint();
    }

    /** Textfelder nach cfg, speichern, Java-Pfad übernehmen und den eigenen Schreibstempel merken. */
    void saveConfig() {
        cfg.javaPath = javaField.getText().trim();
        cfg.jvmArgs = argsField.getText().trim();
        cfg.clientId = idField.getText().trim();
        String name = nameField.getText().trim();
        if (!name.isEmpty()) cfg.offlineName = name;
        if (account != null && account.offline && !account.name.equals(cfg.offlineName))
            account = Account.offline(cfg.offlineName);
        cfg.save();
        game.javaOverride = cfg.javaPath;
        configStamp = cfg.stamp();
    }

    private void fieldsFromConfig() {
        String[] values = {cfg.javaPath, cfg.jvmArgs, cfg.clientId, cfg.offlineName};
        JTextField[] fields = {javaField, argsField, idField, nameField};
        for (int i = 0; i < fields.length; i++) if (!fields[i].isFocusOwner()) fields[i].setText(values[i]);
    }

    /** Legt ein Swing-Textfeld über das gezeichnete Feld; über einem Dialog bleibt es verborgen. */
    void placeField(JTextField f, float x, float y, float w, float h, boolean visible) {
        f.setBounds(Math.round(x + 12), Math.round(y + 1), Math.round(w - 24), Math.round(h - 2));
        f.setVisible(visible && overlay == null);
    }

    /** Eine lokale OptiFine-1.8.9-Datei (im Ordner optifine oder den Mods von Minecraft), sonst null. */
    File optifineSource() {
        for (File dir : new File[]{new File(root, "optifine"), new File(mc, "mods")}) {
            File[] found = dir.listFiles((d, n) -> n.startsWith("OptiFine_1.8.9") && n.endsWith(".jar"));
            if (found != null && found.length > 0) return found[0];
        }
        return null;
    }

    /** OptiFine darf nicht mitgeliefert werden: Download-Seite und Zielordner öffnen. */
    void fetchOptifine() {
        File dir = new File(root, "optifine");
        dir.mkdirs();
        overlay = Overlay.info(Lang.t("optifine.fetch.title"), Lang.t("optifine.fetch.text", OPTIFINE, dir.getAbsolutePath()));
        try {
            Desktop.getDesktop().browse(URI.create(OPTIFINE));
            Desktop.getDesktop().open(dir);
        } catch (Exception ignored) {
            // der Hinweis nennt Seite und Ordner, auch ohne Browser
        }
    }

    void lunarNotice(String message) {
        show(Overlay.info(Lang.t("lunar.title"), message));
    }

    // ==== Start-up ====

    void startup() {
        files = game.verify();
        List<Account> list = Accounts.list(root);
        accounts = list;
        if (!list.isEmpty()) account = list.get(0);
        stats();
        repaint();
        news.refresh(cfg.updateRepo());
        loadHead();
        LunarSync.onStart(this);
        // Erst das Willkommen: ein Absturz- oder Badlion-Hinweis ersetzt es, es kommt beim nächsten Start wieder.
        if (!cfg.welcomeSeen) show(Overlay.welcome());
        if (!CrashDoctor.onStart(this)) BadlionWatch.onStart(this);
        Backup.onStart(this);
        desktopAscy.startIfEnabled();
        patchNotes();
        checkUpdates();
        repaint();
    }

    void stats() {
        week = WeekStats.compute(this);
        month = MonthStats.compute(this);
        rank = RankStats.compute(this);
        card = CardStats.load(this);
        startMs = RankStats.startupMs(this);
    }

    /** Einmal die Notizen, die GameManager.installUpdate hinterlassen hat: Version, deutsch, englisch. */
    void patchNotes() {
        File f = new File(root, "update-neu.txt");
        SwingUtilities.invokeLater(() -> {
            try {
                if (overlay != null || !f.isFile()) return;
                String[] lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n", -1);
                String text = DesktopAscy.text(lines.length > 1 ? lines[1] : "", lines.length > 2 ? lines[2] : "");
                overlay = Overlay.info(Lang.t("update.notes.title", lines[0]), text.replace('\u0001', '\n'));
                Files.delete(f.toPath());
                repaint();
            } catch (IOException ignored) {
            }
        });
    }

    void checkUpdates() {
        String[] rel = GameManager.latestRelease(cfg.updateRepo(), new File(root, "cache"), cfg.betaUpdates);
        try {
            LauncherUpdate.Pending pending = LauncherUpdate.check(root, version, rel);
            if (pending != null) {
                startupUpdating = true;
                startupStatus = Lang.t("launcher.update.status", pending.version);
                repaint();
                if (LauncherUpdate.restart(pending)) System.exit(0);
                startupUpdating = false;
                show(Overlay.info(Lang.t("launcher.update.title"), Lang.t("launcher.update.failed")));
            }
        } catch (Exception e) {
            startupUpdating = false;
            error(Lang.t("launcher.update.title"), e);
        }
        String played = game.playVersion(version);
        if (rel != null && GameManager.compareVersions(rel[0], played) > 0 && !rel[0].equals(game.badVersion())) {
            update = rel;
            if (cfg.autoUpdate) installUpdateNow();
        }
        repaint();
    }

    void installUpdateNow() {
        String[] rel = update;
        if (rel == null || updating || phase != 0) return;
        updating = true;
        new Thread(() -> {
            try {
                game.installUpdate(rel);
                update = null;
                patchNotes();
            } catch (Exception e) {
                error(Lang.t("err.update"), e);
            } finally {
                updating = false;
                repaint();
            }
        }, "update").start();
    }

    // ==== Spielen ====

    /** Das Konto für den Start: das aktive Online-Konto mit frischem Token, sonst offline. */
    private Account launchAccount() throws Exception {
        Account a = account;
        if (a == null || a.offline) return Account.offline(cfg.offlineName);
        minecraftToken();
        return account;
    }

    void playClicked() {
        if (process != null) overlay = Overlay.confirmStop();
        else if (phase == 0 && files == GameManager.FileState.DAMAGED) repair();
        else play(GameManager.MC, () -> {
            if (files != GameManager.FileState.READY) {
                game.prepare();
                files = GameManager.FileState.READY;
            }
            game.installMods(version, cfg.optifine, optifineSource());
            Account a = launchAccount();
            step = "";
            sessionJava = null;
            return game.launch(a, (int) (cfg.ramGb * 1024), cfg.jvmArgs, cfg.autoJoin ? SERVER : null, this::launchProgress);
        });
    }

    void playModernClicked(boolean fromSettings) {
        if (process != null || phase != 0) return;
        // Aus den Einstellungen gestartet: zur Startseite, dort laufen Fortschritt und Status.
        if (fromSettings) openPage(PLAY);
        ModernGame modern = new ModernGame(game);
        play(ModernBetaInstaller.MC, () -> {
            Account a = launchAccount();
            Process p = modern.launch(a, (int) (cfg.ramGb * 1024), cfg.jvmArgs, cfg.modernController, cfg.modernVoice,
                    this::launchProgress);
            sessionJava = modern.java;
            return p;
        });
    }

    /** Gemeinsamer Ablauf beider Starts bis zum Ende des Prozesses. */
    private void play(String minecraft, Callable<Process> start) {
        if (phase != 0 || startupUpdating) return;
        phase = 1;
        progress = 0;
        step = "";
        stopRequested = false;
        confirmed = false;
        session.begin(minecraft);
        repaint();
        new Thread(() -> {
            Process p;
            try {
                p = start.call();
            } catch (Exception e) {
                session.finish(null, false);
                if (GameManager.MC.equals(minecraft)) files = game.verify();
                error(Lang.t("err.start", minecraft), e);
                phase = 0;
                return;
            }
            process = p;
            session.launched();
            String client = GameManager.MC.equals(minecraft) ? game.installedVersion() : null;
            int code;
            try {
                code = p.waitFor();
            } catch (InterruptedException e) {
                code = -1;
            }
            ended(code, client);
        }, "game").start();
    }

    /** Ladefortschritt aus dem Spiel-Log: FML geladen heißt warten, 1.0 heißt das Menü steht. */
    void launchProgress(float value) {
        progress = value;
        if (value >= 1f) {
            if (session.ready()) {
                confirmed = true;
                phase = 2;
                if (cfg.closeOnStart && frame != null) SwingUtilities.invokeLater(() -> frame.setVisible(false));
            }
        } else if (value >= .94f) { // "Forge Mod Loader has successfully loaded"
            session.waiting();
        }
        repaint();
    }

    private void ended(int code, String client) {
        session.finish(code, stopRequested);
        boolean rolledBack = false;
        if (client != null) {
            if (confirmed) game.startOk();
            else if (!stopRequested) rolledBack = game.startFailed(client);
        }
        cfg.lastPlayed = System.currentTimeMillis();
        cfg.save();
        configStamp = cfg.stamp();
        stats();
        process = null;
        phase = 0;
        if (frame != null && !frame.isVisible()) {
            // Mit dem Spiel geschlossen: ein sauberes Ende beendet auch den Launcher, sonst kommt er zurück.
            if (session.state() == GameSession.State.ENDED) System.exit(0);
            SwingUtilities.invokeLater(() -> frame.setVisible(true));
        }
        CrashDoctor.onStart(this);
        if (rolledBack) show(Overlay.info(Lang.t("rollback.title"), Lang.t("rollback.text", client)));
        repaint();
    }

    void stopGame() {
        Process p = process;
        if (p == null) return;
        stopRequested = true;
        session.stopping();
        p.destroy();
        repaint();
    }

    /** Installiert oder repariert die Spieldateien vollständig. */
    void repair() {
        if (phase != 0 || startupUpdating) return;
        phase = 3;
        progress = 0;
        step = "";
        new Thread(() -> {
            try {
                game.forgetStamps();
                game.prepare();
                files = game.verify();
            } catch (Exception e) {
                files = game.verify();
                error(Lang.t("err.repair"), e);
            } finally {
                phase = 0;
                repaint();
            }
        }, "repair").start();
    }

    // ==== Konten ====

    void startLogin() {
        String clientId = MicrosoftClientId.resolve(cfg.clientId);
        if (!MicrosoftClientId.valid(clientId)) {
            overlay = Overlay.azure();
            return;
        }
        overlay = Overlay.device();
        // Läuft die Anmeldung noch, kommt nur ihr Dialog mit dem gehaltenen Code zurück.
        if (login != null && login.isAlive()) return;
        deviceCode = null;
        login = new Thread(() -> {
            try {
                Account a = Account.loginMicrosoft(clientId, code -> {
                    deviceCode = code;
                    repaint();
                });
                Accounts.remember(root, a);
                List<Account> list = new ArrayList<>(accounts);
                list.removeIf(x -> x.uuid.equals(a.uuid));
                list.add(0, a);
                accounts = list;
                use(a);
                SwingUtilities.invokeLater(() -> {
                    if (overlay != null && overlay.kind == Overlay.DEVICE) overlay = null;
                });
            } catch (InterruptedException cancelled) {
                // cancelLogin hat den Dialog schon geschlossen
            } catch (Exception e) {
                if (!Thread.currentThread().isInterrupted()) error(Lang.t("err.login"), e);
            } finally {
                deviceCode = null;
                repaint();
            }
        }, "login");
        login.start();
    }

    void cancelLogin() {
        if (login != null) login.interrupt();
        deviceCode = null;
        overlay = null;
    }

    /** Macht ein Konto aktiv: Kopf und Skins gehören zum Konto. */
    private void use(Account a) {
        account = a;
        head = null;
        skins.loaded = false;
        skins.current = null;
        skins.capes = new ArrayList<>();
        new Thread(() -> {
            loadHead();
            if (page == SKINS) PageSkins.opened(this);
            repaint();
        }, "account").start();
    }

    void switchAccount(String uuid) {
        List<Account> list = new ArrayList<>(accounts);
        for (Account a : accounts) {
            if (!a.uuid.equals(uuid)) continue;
            // Das gewählte Konto rückt nach vorn und ist damit auch beim nächsten Start aktiv.
            list.remove(a);
            list.add(0, a);
            accounts = list;
            Accounts.save(root, list);
            use(a);
            return;
        }
    }

    void removeAccount(String uuid) {
        Accounts.forget(root, uuid);
        List<Account> list = new ArrayList<>(accounts);
        list.removeIf(a -> a.uuid.equals(uuid));
        accounts = list;
        if (account != null && account.uuid.equals(uuid))
            use(list.isEmpty() ? Account.offline(cfg.offlineName) : list.get(0));
        repaint();
    }

    /** Ein gültiges Token des aktiven Online-Kontos, nötigenfalls erneuert und gemerkt. */
    synchronized String minecraftToken() throws Exception {
        Account a = account;
        if (a == null || a.offline) throw new IOException(Lang.t("err.login.needed"));
        if (a.hasGameSession()) return a.token;
        Account fresh = Account.refresh(MicrosoftClientId.resolve(cfg.clientId), a);
        List<Account> list = new ArrayList<>(accounts);
        list.replaceAll(x -> x.uuid.equals(fresh.uuid) ? fresh : x);
        accounts = list;
        Accounts.remember(root, fresh);
        if (account == a) account = fresh;
        return fresh.token;
    }

    /** Der Kopf des aktiven Kontos, einen Tag im Cache. */
    void loadHead() {
        Account a = account;
        if (a == null || !a.name.matches("[A-Za-z0-9_]{2,16}")) return;
        try {
            File f = new File(root, "cache/head-" + a.name + ".png");
            if (!f.isFile() || System.currentTimeMillis() - f.lastModified() > 24 * 3600_000L) {
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), GameManager.fetch("https://mc-heads.net/avatar/" + a.name + "/64"));
            }
            BufferedImage img = ImageIO.read(f);
            if (account == a) head = img;
        } catch (Exception ignored) {
        }
        repaint();
    }

    // ==== Seiten und Eingabe ====

    void openPage(int p) {
        page = p;
        pageAt = System.currentTimeMillis();
        if (p == GALLERY) PageGallery.opened(this);
        if (p == SKINS) PageSkins.opened(this);
        if (p == CLIENT) PageClient.reload(this, true);
        if (p == NEWS && !news.releases.isEmpty() && !news.releases.get(0).version.equals(cfg.seenVersion)) {
            cfg.seenVersion = news.releases.get(0).version;
            saveConfig();
        }
        repaint();
    }

    void click(String id) {
        Overlay o = overlay;
        if (o != null) {
            if (id.startsWith("ov:")) o.click(this, id);
        } else if (id.startsWith("nav:")) openPage(Integer.parseInt(id.substring(4)));
        else if (id.startsWith("tog:")) {
            PageSettings.toggle(this, id.substring(4));
            saveConfig();
        } else if (id.startsWith("theme:")) {
            Theme.set(Integer.parseInt(id.substring(6)), true);
            saveConfig();
        } else if (id.matches("(adv|dir|link|lunar|backup):.*")) PageSettings.action(this, id);
        else if (id.matches("(prof|ccat|cmod):.*")) PageClient.action(this, id);
        else if (id.startsWith("gal:")) PageGallery.action(this, id);
        else if (id.startsWith("skin:")) PageSkins.action(this, id);
        else switch (id) {
            case "min" -> { if (frame != null) frame.setState(JFrame.ICONIFIED); }
            case "close" -> System.exit(0);
            case "play" -> playClicked();
            case "playModern" -> playModernClicked(false);
            case "gameSettings", "card:ram" -> openPage(SETTINGS);
            case "card:files" -> {
                if (update != null && files == GameManager.FileState.READY) installUpdateNow();
                else if (files != GameManager.FileState.READY && files != GameManager.FileState.CHECKING) repair();
            }
            case "card:account", "account" -> overlay = Overlay.accounts();
            case "card:optifine" -> {
                if (cfg.optifine && optifineSource() == null) fetchOptifine();
                else {
                    PageSettings.toggle(this, "optifine");
                    saveConfig();
                }
            }
            case "card:open" -> { if (card != null) overlay = Overlay.card(card); }
            case "news:teaser" -> openPage(NEWS);
            case "week:card" -> { if (week != null) overlay = Overlay.info(Lang.t("week.title"), week.details()); }
            case "month:open" -> { if (month != null) overlay = Overlay.month(month); }
            case "rank:open" -> { if (rank != null) overlay = Overlay.info(rank.chip(), rank.details()); }
            case "login" -> startLogin();
            case "diag:copy" -> {
                copy(LauncherDiagnostics.report(this));
                if (overlay == null) overlay = Overlay.info(Lang.t("ov.copied.title"), Lang.t("ov.copied.text"));
            }
            default -> { }
        }
        repaint();
    }

    /** Ein Bild des ganzen Fensters im 1120×700-Raum. */
    void paint(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        ui.begin();
        g.setPaint(new GradientPaint(0, 0, Theme.bg0, W, H, Theme.mix(Theme.bg0, Color.BLACK, .35f)));
        g.fillRect(0, 0, W, H);
        background.draw(g, W, H);
        sidebar(g);
        if (page != SETTINGS || !PageSettings.advanced)
            for (JTextField f : new JTextField[]{javaField, argsField, idField, nameField}) f.setVisible(false);
        // Neue Seiten blenden in Anim.PAGE ein und steigen dabei 8 px.
        float k = Anim.reduced ? 1f : Anim.out((System.currentTimeMillis() - pageAt) / (float) Anim.PAGE);
        Graphics2D pg = (Graphics2D) g.create();
        pg.setComposite(java.awt.AlphaComposite.SrcOver.derive(k));
        pg.translate(0, (1 - k) * 8);
        switch (page) {
            case NEWS -> PageNews.paint(pg, this);
            case SETTINGS -> PageSettings.paint(pg, this);
            case SKINS -> PageSkins.paint(pg, this);
            case ABOUT -> PageAbout.paint(pg, this);
            case GALLERY -> PageGallery.paint(pg, this);
            case CLIENT -> PageClient.paint(pg, this);
            default -> PagePlay.paint(pg, this);
        }
        pg.dispose();
        for (String icon : new String[]{"min", "close"}) {
            float x = icon.equals("min") ? W - 84 : W - 44;
            float hv = ui.h(icon);
            if (hv > 0.01f) Gfx.round(g, x, 12, 32, 32, 10, Gfx.withAlpha(icon.equals("close") ? Theme.RED : Theme.bg2, Math.round(200 * hv)));
            Gfx.icon(g, icon, x + 7, 19, 18, Theme.mix(Theme.muted, Theme.TEXT, hv));
            ui.hit(x, 12, 32, 32, icon);
        }
        Overlay o = overlay;
        ui.modal = o == null ? null : "ov:";
        if (o != null) o.paint(g, this);
    }

    private void sidebar(Graphics2D g) {
        g.setPaint(Theme.alpha(Theme.bg1, .78f));
        g.fillRect(0, 0, SIDEBAR, H);
        g.setPaint(Theme.line);
        g.fillRect(SIDEBAR - 1, 0, 1, H);
        logo(g, 28, 30, 44);
        Gfx.text(g, "Ascend", 86, 54, Gfx.font(22, true), Theme.TEXT);
        Gfx.text(g, "v" + version, 86, 72, Gfx.font(12, false), Theme.muted);
        float y = 118;
        int unseen = news.unseen(cfg.seenVersion);
        for (String[] n : NAV) {
            int p = Integer.parseInt(n[0]);
            String id = "nav:" + p;
            float on = Anim.to(id, page == p, Anim.PAGE), hv = ui.h(id);
            if (on > 0.01f || hv > 0.01f)
                Gfx.round(g, 16, y, SIDEBAR - 32, 44, 12, on > 0.01f ? Gfx.withAlpha(Theme.wash, Math.round(Theme.wash.getAlpha() * on + 20 * hv))
                        : Gfx.withAlpha(Theme.bg2, Math.round(200 * hv)));
            if (on > 0.01f) Gfx.round(g, 16, y + 12, 3, 20 * on, 2, Theme.acc);
            Color c = Theme.mix(Theme.mix(Theme.muted, Theme.TEXT, hv), Theme.TEXT, on);
            Gfx.icon(g, n[1], 34, y + 12, 20, page == p ? Theme.acc : c);
            Gfx.text(g, Lang.t(n[2]), 66, y + 28, Gfx.font(15, page == p), c);
            if (p == NEWS && unseen > 0) {
                String badge = String.valueOf(unseen);
                Font bf = Gfx.font(11, true);
                float bw = Math.max(20, Gfx.width(g, badge, bf) + 12);
                Gfx.round(g, SIDEBAR - 32 - bw, y + 12, bw, 20, 10, Gfx.hGrad(SIDEBAR - 32 - bw, bw));
                Gfx.centered(g, badge, SIDEBAR - 32 - bw / 2, y + 22, bf, Theme.TEXT);
            }
            ui.hit(16, y, SIDEBAR - 32, 44, id);
            y += 50;
        }
        // Das aktive Konto unten; ein Klick öffnet die Kontenliste.
        Account a = account;
        float ay = H - 86;
        float lift = ui.card(g, 16, ay, SIDEBAR - 32, 66, "account", null);
        BufferedImage face = head;
        if (face != null) {
            Graphics2D hg = (Graphics2D) g.create();
            hg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            hg.clip(Gfx.rr(30, ay + 13 + lift, 40, 40, 10));
            hg.drawImage(face, 30, Math.round(ay + 13 + lift), 40, 40, null);
            hg.dispose();
        } else {
            Gfx.round(g, 30, ay + 13 + lift, 40, 40, 10, Gfx.vGrad(ay + 13, 40));
            String initial = a == null || a.name.isEmpty() ? "?" : a.name.substring(0, 1).toUpperCase(Locale.ROOT);
            Gfx.centered(g, initial, 50, ay + 33 + lift, Gfx.font(17, true), Theme.TEXT);
        }
        Font nf = Gfx.font(15, true);
        Gfx.text(g, Gfx.trim(g, a == null ? "" : a.name, nf, SIDEBAR - 120), 82, ay + 30 + lift, nf, Theme.TEXT);
        boolean online = a != null && !a.offline;
        Gfx.text(g, online ? Lang.t("acc.online") : Lang.t("side.offline"), 82, ay + 49 + lift, Gfx.font(12, false),
                online ? Theme.GREEN : Theme.muted);
    }

    // ==== Fenster ====

    private void openWindow() {
        frame = new JFrame("Ascend");
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        canvas = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                InstallerApp.this.paint((Graphics2D) g);
            }
        };
        canvas.setLayout(null);
        canvas.setPreferredSize(new java.awt.Dimension(W, H));
        for (JTextField f : new JTextField[]{javaField, argsField, idField, nameField}) {
            f.setOpaque(false);
            f.setBorder(null);
            f.setFont(Gfx.font(14, false));
            f.setForeground(Theme.TEXT);
            f.setCaretColor(Theme.TEXT);
            f.setVisible(false);
            f.addActionListener(e -> saveConfig());
            f.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    saveConfig();
                }
            });
            canvas.add(f);
        }
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                canvas.requestFocusInWindow();
                ui.pressed = ui.at(e.getX(), e.getY());
                if ("ram".equals(ui.pressed)) PageSettings.dragRam(InstallerApp.this, e.getX());
                dragFrom = ui.pressed == null ? e.getPoint() : null;
                repaint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if ("ram".equals(ui.pressed)) PageSettings.dragRam(InstallerApp.this, e.getX());
                else if (dragFrom != null) {
                    Point at = frame.getLocation();
                    frame.setLocation(at.x + e.getX() - dragFrom.x, at.y + e.getY() - dragFrom.y);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                String pressed = ui.pressed;
                ui.pressed = null;
                dragFrom = null;
                if ("ram".equals(pressed)) saveConfig();
                else if (pressed != null && pressed.equals(ui.at(e.getX(), e.getY()))) click(pressed);
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                ui.mx = e.getX();
                ui.my = e.getY();
                String hover = ui.at(e.getX(), e.getY());
                if (hover == null ? ui.hover != null : !hover.equals(ui.hover)) {
                    ui.hover = hover;
                    canvas.setCursor(Cursor.getPredefinedCursor(hover == null || hover.equals("ov:bg")
                            ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
                    repaint();
                }
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                if (overlay != null) return;
                scrollTarget[page] += (float) e.getPreciseWheelRotation() * 64;
                repaint();
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        frame.setContentPane(canvas);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        new Timer(16, e -> tick()).start();
    }

    /** Ein Takt: Hintergrund, Scroll-Easing, geänderte settings.json und ein neues Bild, solange sich etwas bewegt. */
    private void tick() {
        background.advance(!cfg.bgAnim);
        boolean moving = Anim.consumeActive();
        for (int i = 0; i < scroll.length; i++) {
            float d = scrollTarget[i] - scroll[i];
            scroll[i] = Math.abs(d) < 0.5f ? scrollTarget[i] : scroll[i] + d * 0.25f;
            moving |= Math.abs(d) >= 0.5f;
        }
        if (cfg.stamp() != configStamp) {
            // Das Spiel hat die Einstellungen geändert.
            cfg.load();
            configStamp = cfg.stamp();
            game.javaOverride = cfg.javaPath;
            fieldsFromConfig();
            moving = true;
        }
        long now = System.currentTimeMillis();
        Overlay o = overlay;
        if (moving || cfg.bgAnim || phase != 0 || now - pageAt < 500 || o != null && now - o.since < 600) repaint();
    }
}
