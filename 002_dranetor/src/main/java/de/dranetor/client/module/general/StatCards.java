/*
 * Builds shareable PNG cards with Java2D from round, season, profile, skill, record, album and
 * journey data, and saves them to the data folder `karten`. Each public entry point first gathers
 * its data on the calling thread. It then hands a `Painter` to `render`, which draws on a daemon
 * worker, writes the file, tries to copy the image to the system clipboard and reports back to the
 * client. Standard cards report through `done()` with chat links and career and achievement hooks;
 * `exportCreative` gets a unique file name and a toast only. The drawing helpers share the font
 * cache and the current `Design.mood()` colours, and the volatile `last` file lets `copyLast` find
 * the most recent card again.
 */
package de.dranetor.client.module.general;

import de.dranetor.brand.AscendBrand;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.gui.menu.Design;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/**
 * Erzeugt teilbare PNG-Karten mit Java2D:
 *
 * <ul>
 *   <li><b>Stat-Karte</b> – eine Runde als Bild.</li>
 *   <li><b>Saison</b> – Rang, Bilanz, Top-Momente.</li>
 *   <li><b>Profil</b> – Level, Abzeichen, Titel.</li>
 * </ul>
 *
 * Die PNG wird im Datenordner {@code karten} abgelegt; die Chat-Nachricht bietet
 * Klicks zum Öffnen des Ordners, zum Ansehen und zum Kopieren.
 */
public final class StatCards {

    /** Feste Farben der Karten. */
    private static final Color WHITE = new Color(0xFFFFFF), LABEL = new Color(0xA4B0C0), SOFT = new Color(0xDCE4EE),
            WIN = new Color(0xF2C14E), LOSS = new Color(0xF87171), UP = new Color(0x7AD785);

    /** Zeichnet ein Kartenbild. */
    interface Painter {
        /**
         * Called on the background worker started by `render`; the returned image is both written
         * to disk and offered to the clipboard.
         */
        BufferedImage paint();
    }

    /** Fonts werden einmal geladen. */
    private static final Map<String, Font> FONTS = new ConcurrentHashMap<>();

    /** Zuletzt erzeugte Datei – für „in Zwischenablage kopieren". */
    private static volatile File last;

    private StatCards() {
    }

    /**
     * Every visible string goes through here, so the card text follows the language that `Lang`
     * reports at the time of the call.
     */
    private static String tr(String de, String en) {
        return Lang.tr(de, en);
    }

    // ───────────────────────── öffentliche API ─────────────────────────

    /** Stat-Karte für eine Runde (neueste, wenn {@code id} negativ). */
    public static void round(long id) {
        RoundArchive.Entry e = null;
        // Rounds marked `sim` or carrying a non-empty `sharedBy` are skipped before selection, so
        // they can never be chosen even by explicit id.
        for (RoundArchive.Entry en : RoundArchive.list()) {
            // Geteilte Runden sind keine eigenen Ereignisse und erzeugen keine Stat-Karte.
            // Simulatorläufe bleiben ebenfalls ausgeschlossen.
            if (en.sim || !en.sharedBy.isEmpty()) {
                continue;
            }
            // A non-negative id picks that exact round. A negative id keeps the largest id seen,
            // e.g. ids 5, 9, 7 with `id = -1` select 9.
            if (id >= 0 ? en.id == id : e == null || en.id > e.id) {
                e = en;
            }
        }
        if (e == null) {
            chat("§h" + tr("Noch keine Runde gespeichert.", "No round saved yet."));
            return;
        }
        // Copied into a new local because `e` is reassigned in the loop and so cannot be captured
        // by the lambda.
        RoundArchive.Entry runde = e;
        // The ranked result and the best moment are looked up here, before the worker starts, so
        // only the drawing runs in the background.
        Ranked.Game spiel = rankedGame(e.id);
        String moment = bestMoment(e.id, e.players);
        render("runde", () -> roundCard(runde, spiel, moment));
    }

    /** Saison der gewerteten Partie. */
    public static void season() {
        Ranked.State s = Ranked.get();
        // Gives a chat hint and no image when there is no ranked state, no season, or a current
        // season with zero rounds.
        if (s == null || s.seasons.isEmpty() || s.current().rounds == 0) {
            chat("§h" + tr("In dieser Saison gibt es noch keine gewertete Runde.",
                    "No rated game this season yet."));
            return;
        }
        Ranked.Season cur = s.current();
        // Only moments whose round value falls in the season's `[begins, ends)` range are
        // considered; at most three are kept.
        List<String> moments = topMoments(cur.begins(), cur.ends(), 3);
        render("saison", () -> seasonCard(s, cur, moments));
    }

    /** Spielerprofil. */
    public static void profile() {
        Career.Profile profil = Career.profile();
        // Gesamtspielzeit = Summe der Rundendauern aus dem lokalen Archiv.
        long sec = 0L;
        // Sums playtime over the same real, unshared rounds that `round` accepts; negative
        // durations count as zero.
        for (RoundArchive.Entry e : RoundArchive.list()) {
            // Runden, die von Freunden mit dir geteilt wurden, zeichnen für dich keine Spielzeit.
            if (!e.sim && e.sharedBy.isEmpty()) {
                sec += Math.max(0, e.durationSec);
            }
        }
        // Integer division truncates, e.g. 7199 s gives 1 h; the result is final so the lambda can
        // capture it.
        final long stunden = sec / 3600;
        render("profil", () -> profileCard(profil, stunden));
    }

    /** Exportiert ein Erinnerungsbild eines Albumeintrags als PNG. */
    public static void memory(MemoryAlbum.Card card, File photo) {
        // Uses the `exportCreative` path: a unique file name and a toast instead of the chat
        // message and career hooks.
        exportCreative("album", () -> {
            // `TYPE_INT_RGB` has no alpha channel, unlike the ARGB images of the other cards.
            BufferedImage im = new BufferedImage(1200, 850, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = setup(im);
            background(g, 1200, 850, 0.8f, 0.25f);
            text(g, card.map.isEmpty() ? tr("ERINNERUNG", "MEMORY") : card.map, 48, 76, font("b", 40), WHITE);
            // `card.id` is treated as epoch milliseconds when formatted.
            String date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(card.id));
            text(g, date + " · " + (card.sim ? tr("Simulator · ", "Simulator · ") : "")
                    + (card.abrupt ? tr("Abgebrochen", "Interrupted") : card.won ? tr("Sieg", "Win") : tr("Niederlage", "Loss")), 48, 115, font("m", 24), SOFT);
            // A missing photo file simply leaves the middle empty; an unreadable one is logged and
            // the card is still produced.
            if (photo.isFile()) try {
                BufferedImage shot = ImageIO.read(photo);
                // `ImageIO.read` returns null for formats it cannot decode, which also leaves the
                // photo out.
                if (shot != null) {
                    // Scales to fit a 1104×450 box while keeping the aspect ratio, e.g. 1920×1080
                    // gives scale min(0.575, 0.4167) and a 800×450 image.
                    double scale = Math.min(1104d / shot.getWidth(), 450d / shot.getHeight());
                    int w = (int) (shot.getWidth() * scale), h = (int) (shot.getHeight() * scale);
                    // Centred on (600, 370); in the 800×450 example the image is drawn at (200,
                    // 145).
                    g.drawImage(shot, 600 - w / 2, 370 - h / 2, w, h, null);
                }
            } catch (IOException ex) {
                BwLog.LOG.warn("Albumbild nicht lesbar", ex);
            }
            stat(g, 48, 640, String.valueOf(card.kills), "Kills", accent(), 56);
            stat(g, 340, 640, String.valueOf(card.finals), "Finals", accent(), 56);
            stat(g, 650, 640, String.valueOf(card.beds), tr("Betten", "Beds"), accent(), 56);
            String team = card.team.isEmpty() ? tr("Solo", "Solo") : card.team;
            // Each pass drops the last four characters and appends "…", a net loss of three. It
            // stops once the team text fits in 1080 px or is four characters or fewer.
            while (g.getFontMetrics(font("m", 22)).stringWidth(team) > 1080 && team.length() > 4)
                team = team.substring(0, team.length() - 4) + "…";
            text(g, "Team · " + team, 48, 771, font("m", 22), SOFT);
            logo(g, 1060, 660, 1f);
            g.dispose();
            return im;
        });
    }

    /** Exportiert das Skill-Profil als PNG. */
    public static void skill(SkillAssessment.Result r) {
        render("skill", () -> skillImage(r));
    }

    /** Zeichnet die Skill-Karte. */
    static BufferedImage skillImage(SkillAssessment.Result r) {
        // Fixed 1000×600 canvas drawn synchronously; `skill` wraps it in `render`, and it can also
        // be called directly.
        BufferedImage im = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = setup(im);
        Color acc = accent();
        background(g, 1000, 600, 0.8f, 0.25f);

        text(g, tr("SKILL-PROFIL", "SKILL PROFILE"), 56, 114, font("k", 72), WHITE);
        stat(g, 60, 162, r.total() + "/100", tr("Gesamt", "Overall"), acc, 60);

        int y = 272;
        // One row per `Station` constant in enum order; the score is read from `r.scores` at the
        // constant's ordinal index.
        for (SkillAssessment.Station s : SkillAssessment.Station.values()) {
            int v = r.scores[s.ordinal()];
            text(g, s.label(), 60, y + 18, font("b", 24), SOFT);
            g.setColor(alpha(acc, 40));
            // The faint full-width track is drawn first and the solid fill on top, so the unfilled
            // part shows as the track.
            g.fillRoundRect(250, y, 570, 20, 8, 8);
            g.setColor(acc);
            // Integer math, e.g. a score of 50 gives 570 * 50 / 100 = 285 px of fill.
            g.fillRoundRect(250, y, 570 * v / 100, 20, 8, 8);
            text(g, String.valueOf(v), 856, y + 18, font("m", 24), WHITE);
            // Rows are 51 px apart starting at y = 272.
            y += 51;
        }
        logo(g, 872, 56, 1f);
        g.dispose();
        return im;
    }

    /** Entwicklungskarte „Mein Weg". */
    public static void journey() {
        List<DeinWeg.Compare> vergleich = DeinWeg.thenVsNow();
        // A null comparison list means there is too little history; the hint states the fixed
        // minimum of 10 rounds.
        if (vergleich == null) {
            chat("§h" + tr("Dafür brauchst du mindestens ", "For that you need at least ") + 10
                    + tr(" Runden.", " rounds."));
            return;
        }
        List<DeinWeg.Milestone> meilen = DeinWeg.milestones();
        List<DeinWeg.Month> monate = DeinWeg.monthly();
        render("weg", () -> journeyCard(vergleich, meilen, monate));
    }

    /** Persönlicher Rekord. */
    public static void record(int mode, int metric, int value, long when) {
        String titel = PersonalRecords.title(metric);
        String unter = PersonalRecords.modeName(mode) + "  ·  "
                + PersonalRecords.tierName(metric, value);
        // Dates use an ISO-like year-month-day pattern, independent of the active language.
        String datum = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                .format(new Date(when));
        String wert = PersonalRecords.value(metric, value);
        // Record cards reuse the generic social layout, with the formatted value as the large
        // outcome line.
        socialCard("rekord", tr("PERSÖNLICHER REKORD", "PERSONAL RECORD"), titel, wert,
                unter + "  ·  " + datum);
    }

    /** Kompaktes Ergebnisbild für Freundesrunden. */
    public static void friendResult(String title, String outcome, String detail) {
        socialCard("freunde", tr("FREUNDE", "FRIENDS"), title, outcome, detail);
    }

    /**
     * `kind` becomes the file-name suffix. The title and detail shrink through `fit`; the outcome
     * keeps its fixed 120-pt size.
     */
    private static void socialCard(String kind, String eyebrow, String title, String outcome,
                                   String detail) {
        render(kind, () -> {
            BufferedImage im = new BufferedImage(1200, 675, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = setup(im);
            background(g, 1200, 675, 0.8f, 0.25f);
            text(g, eyebrow, 60, 96, font("b", 34), LABEL);
            // `fit` shrinks the 72-pt font in 2-pt steps until the title fits 1010 px or the size
            // reaches 24.
            text(g, title, 60, 205, fit(g, title, font("k", 72), 1010), SOFT);
            text(g, outcome, 60, 360, font("k", 120), accent());
            text(g, detail, 60, 452, fit(g, detail, font("m", 32), 1030), SOFT);
            logo(g, 1010, 535, .9f);
            g.dispose();
            return im;
        });
    }

    /** Kopiert die zuletzt gespeicherte Karte direkt in die Zwischenablage (→ Befehl). */
    public static void copyLast() {
        // Reads the volatile field once so the null check and the file read below use the same
        // file.
        File f = last;
        // Covers both "no card yet in this session" and a card file that has since been removed.
        if (f == null || !f.isFile()) {
            chat("§h" + tr("Noch keine Karte erstellt.", "No card created yet."));
            return;
        }
        try {
            // Re-reads the PNG from disk instead of keeping the image in memory. A failed read or
            // clipboard access, for example without a display, ends in the folder hint below.
            copy(ImageIO.read(f));
            chat("§g" + tr("Karte in der Zwischenablage – mit Strg+V einfügen.",
                    "Card copied – paste with Ctrl+V."));
        } catch (Exception e) {
            chat("§h"
                    + tr("Kopieren hat hier nicht geklappt – die Datei liegt im Ordner.",
                    "Copying didn't work here – the file is in the folder."));
        }
    }

    // ───────────────────────── zeichnen ─────────────────────────

    /** Erzeugt im Hintergrund, schreibt als PNG und meldet fertig. */
    private static void render(String art, Painter zeichner) {
        // Standard cards end in `done()`, with chat links, achievement and career reporting.
        render(art, zeichner, false);
    }

    /**
     * Export mit eindeutigem Dateinamen; meldet sich nur per Toast statt über Chat und Karriere.
     */
    static void exportCreative(String art, Painter zeichner) {
        render(art, zeichner, true);
    }

    /**
     * Shared by both export modes; `explizitEinzelbild` selects the unique file name and the
     * toast-only report.
     */
    private static void render(String art, Painter zeichner, boolean explizitEinzelbild) {
        // The target folder is resolved on the calling thread; everything after that runs on the
        // worker.
        File dir = ClientConfig.dataFile("karten");
        Thread worker = new Thread(() -> {
            try {
                // Painting happens first; any exception or error from here on is caught by the
                // outer `Throwable` handler.
                BufferedImage bild = zeichner.paint();

                // The result of `mkdirs` is not checked; if the folder cannot be created, the
                // later write fails and lands in the error path.
                dir.mkdirs();
                // Names have minute precision plus the kind, in the form yyyy-MM-dd_HH-mm_runde.
                String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.ROOT).format(new Date()) + "_"
                        + art;
                // `createTempFile` inserts a generated part, so repeated exports in the same
                // minute do not collide. A standard card reuses the fixed name and replaces an
                // earlier card of the same kind from the same minute.
                File f = explizitEinzelbild
                        ? File.createTempFile(name + '-', ".png", dir) : new File(dir, name + ".png");
                ImageIO.write(bild, "png", f);
                // `last` is only updated after a successful write, so `copyLast` never points at a
                // file that failed to save.
                last = f;

                final File fertig = f;
                boolean kopiert = false;
                // A clipboard failure only flips the flag; the file on disk is already complete.
                try { copy(bild); kopiert = true; }
                catch (Throwable ignored) { /* ohne Zwischenablage: nicht tödlich */ }
                final boolean ok = kopiert;
                // The report is handed back to the client through `func_152344_a` instead of
                // touching chat or toasts from the worker thread.
                Minecraft.func_71410_x().func_152344_a(() -> {
                    // Einzelbild-Exporte melden sich nur per Toast; Stat-Karten laufen über done().
                    if (explizitEinzelbild) {
                        ToastHud.notice(ok ? tr("Bild gespeichert und kopiert",
                                "Image saved and copied")
                                : tr("Bild in karten gespeichert", "Image saved in karten"), 0xFF22C55E);
                    } else {
                        done(fertig, dir, ok);
                    }
                });
            } catch (Throwable e) {
                // The log names the card kind; the player gets a generic message through the same
                // channel a success would have used.
                BwLog.LOG.warn("Stat-Karte " + art + " fehlgeschlagen", e);
                Minecraft.func_71410_x().func_152344_a(() -> {
                    String message = tr("Karte konnte nicht erstellt werden.",
                            "Couldn't create the card.");
                    if (explizitEinzelbild) {
                        ToastHud.notice(message, 0xFFEF4444);
                    } else {
                        chat("§h" + message);
                    }
                });
            }
        }, "Ascend-Statkarte");
        // A daemon thread does not keep the JVM alive if the game closes while a card is still
        // being drawn.
        worker.setDaemon(true);
        worker.start();
    }

    private static void done(File f, File dir, boolean kopiert) {
        // The achievement, the toast and `Career.statCardShared` run even when there is no player
        // to receive the chat message.
        Erfolge.report("statcard_shared", 1.0);
        ToastHud.notice(kopiert ? tr("Gespeichert und kopiert", "Saved and copied") : tr("Gespeichert", "Saved"), 0xFF22C55E);
        ChatComponentText msg = SignalText.component("§8» §d[" + tr("Stat-Karte", "Stat card") + "] §7"
                + tr("Gespeichert", "Saved")
                + (kopiert ? tr(" und in die Zwischenablage kopiert ", " and copied to the clipboard ") : " "));
        ChatComponentText oeffnen = SignalText.component("§b[" + tr("Ordner öffnen", "Open folder") + "]");
        // Clicking opens the whole `karten` folder; "View" below opens the card file itself.
        oeffnen.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.OPEN_FILE, dir.getAbsolutePath())));
        ChatComponentText ansehen = SignalText.component(" §b[" + tr("Ansehen", "View") + "]");
        ansehen.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.OPEN_FILE, f.getAbsolutePath())));
        ChatComponentText zwisch = SignalText.component(" §b["
                + tr("In Zwischenablage kopieren", "Copy to clipboard") + "]");
        // The third link runs the client command instead of copying directly, so the copy happens
        // later, on demand.
        zwisch.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/client karte kopieren")));
        // Each `func_150257_a` call returns the message, so the three links are appended in order
        // after the status text.
        msg.func_150257_a(oeffnen).func_150257_a(ansehen).func_150257_a(zwisch);
        // Without a player entity, such as outside a world, the chat line is dropped.
        if (Minecraft.func_71410_x().field_71439_g != null) {
            Minecraft.func_71410_x().field_71439_g.func_145747_a(msg);
        }
        Career.statCardShared();
    }

    /** Legt das Bild in die System-Zwischenablage (einfügbar in Discord, Paint, …). */
    static void copy(BufferedImage bild) throws Exception {
        // A minimal `Transferable` with one image flavour; no clipboard owner is registered.
        // Exceptions propagate to the callers, which all catch them.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor f) {
                return DataFlavor.imageFlavor.equals(f);
            }

            @Override
            public Object getTransferData(DataFlavor f) {
                // Returns the image for any requested flavour; only `imageFlavor` is advertised
                // above.
                return bild;
            }
        }, null);
    }

    private static void chat(String s) {
        Minecraft mc = Minecraft.func_71410_x();
        // Messages are silently dropped when no player exists.
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(SignalText.component("§8» §d[" + tr("Stat-Karte", "Stat card") + "] §r" + s));
        }
    }

    /** Ranked-Ausgang der angeforderten Runde. */
    private static Ranked.Game rankedGame(long id) {
        Ranked.State s = Ranked.get();
        if (s == null) {
            return null;
        }
        // Linear scan over every game in every season; the first matching id wins, and null means
        // the round was not ranked.
        for (Ranked.Season se : s.seasons) {
            for (Ranked.Game g : se.games) {
                if (g.id == id) {
                    return g;
                }
            }
        }
        return null;
    }

    /** Bester Moment zur Runde, mit fremden Spielernamen ersetzt. */
    private static String bestMoment(long round, List<String> players) {
        List<BestMoments.Moment> list = BestMoments.get();
        if (list == null) {
            return null;
        }
        BestMoments.Moment best = null;
        for (BestMoments.Moment m : list) {
            // Strict `>` keeps the earliest of equally weighted moments.
            if (m.round == round && (best == null || m.weight > best.weight)) {
                best = m;
            }
        }
        // Names are cleaned using the round's own player list, so only people from that round are
        // replaced.
        return best == null ? null : clean(best.title, players);
    }

    /** Die {@code n} gewichtigsten Momente im Zeitraum {@code [from, to)}, ohne Duplikate. */
    private static List<String> topMoments(long from, long to, int n) {
        List<String> res = new ArrayList<>();
        List<BestMoments.Moment> list = BestMoments.get();
        if (list == null) {
            return res;
        }
        List<BestMoments.Moment> liste = new ArrayList<>();
        for (BestMoments.Moment m : list) {
            // Half-open range: a moment whose round equals `to` belongs to the next period.
            if (m.round >= from && m.round < to) {
                liste.add(m);
            }
        }
        // Sorted by descending weight, so the loop below takes the heaviest first.
        liste.sort((a, b) -> b.weight - a.weight);

        // Round id to player list. For a moment whose round is not in the archive, `get` returns
        // null and `clean` leaves names untouched.
        Map<Long, List<String>> spieler = new HashMap<>();
        for (RoundArchive.Entry e : RoundArchive.list()) {
            spieler.put(e.id, e.players);
        }
        for (BestMoments.Moment m : liste) {
            if (res.size() >= n) {
                break;
            }
            // The cleaned map name is appended when known, e.g. a title plus " on " and the map.
            String t = clean(m.title, spieler.get(m.round))
                    + (m.map.isEmpty() ? "" : tr(" auf ", " on ") + Bedwars.cleanMapName(m.map));
            // Duplicates are detected on the final string. The loop keeps going past them until
            // `n` distinct entries exist or the list runs out.
            if (!res.contains(t)) {
                res.add(t);
            }
        }
        return res;
    }

    /**
     * Ersetzt fremde Spielernamen im Titel durch „Gegner", entfernt Farbcodes und
     * übersetzt den Titel in die aktive Sprache.
     */
    static String clean(String titel, List<String> alle) {
        if (titel == null) {
            return "";
        }
        // The local account name is read once and is never replaced, compared case-insensitively.
        String du = Minecraft.func_71410_x().func_110432_I().func_111285_a();
        if (alle != null) {
            for (String p : alle) {
                // Names of two characters or fewer are ignored so short names do not rewrite parts
                // of ordinary words.
                if (p != null && p.length() > 2 && !p.equalsIgnoreCase(du) && titel.contains(p)) {
                    titel = titel.replace(p, tr("Gegner", "opponent"));
                }
            }
        }
        // `§.` removes each formatting code together with the character after it; trimming runs
        // before localisation.
        return localize(titel.replaceAll("§.", "").trim());
    }

    /**
     * German/English fragment pairs; `localize` swaps them in whichever direction the active
     * language needs.
     */
    private static final String[][] TITLES = {
            {"Bett zerstört", "Bed destroyed"}, {"Doppel-Kill", "Double kill"},
            {"er-Kill", "x kill"}, {" mit Final", " with final"},
            {"Rettung aus dem Void", "Void save"}};

    /** Übersetzt bekannte Titelteile in die aktive Sprache. */
    static String localize(String title) {
        boolean en = Lang.english();
        for (String[] pair : TITLES) {
            // In English, e.g. "3er-Kill mit Final" becomes "3x kill with final"; in German the
            // same pairs are applied in reverse.
            title = title.replace(en ? pair[0] : pair[1], en ? pair[1] : pair[0]);
        }
        return title;
    }

    private static BufferedImage roundCard(RoundArchive.Entry e, Ranked.Game game, String moment) {
        int W = 1200, H = 675;
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = setup(im);
        background(g, W, H, 0.8f, 0.25f);

        text(g, name().toUpperCase(Locale.ROOT), 60, 76, font("s", 24), LABEL);
        String t = e.won ? tr("SIEG", "VICTORY") : tr("NIEDERLAGE", "DEFEAT");
        // The headline shrinks from 110 pt in 2-pt steps until it fits 680 px, but never below 24
        // pt.
        text(g, t, 56, 190, fit(g, t, font("k", 110), 680), e.won ? WIN : LOSS);
        String map = e.map.isEmpty() ? "?" : Bedwars.cleanMapName(e.map);
        // An empty map shows "?"; the duration goes through `mmss`, e.g. 125 s gives "2:05 min".
        text(g, map + "  ·  " + mmss(e.durationSec) + " min", 64, 236, font("m", 30), SOFT);

        // Ranked-Ausgang als Pille.
        if (game != null) {
            // Only non-negative deltas get an explicit "+"; negative ones already carry their
            // minus, e.g. "+12 RP" or "-8 RP".
            String d = (game.delta >= 0 ? "+" : "") + game.delta + " RP";
            Color acc = accent();
            g.setFont(font("b", 28));
            // Pill width is the text width plus 64 px, leaving 32 px on each side of the text
            // drawn at x = 92.
            int w = g.getFontMetrics().stringWidth(d) + 64;
            g.setColor(alpha(acc, 50));
            g.fill(new RoundRectangle2D.Float(60, 262, w, 48, 48, 48));
            g.setColor(acc);
            g.setStroke(new BasicStroke(2f));
            g.draw(new RoundRectangle2D.Float(60, 262, w, 48, 48, 48));
            text(g, d, 92, 297, font("b", 28), acc);
        }

        // Stat-Block in einer stillen Fläche.
        panel(g, 60, 340, 700, 220);
        int[] v = {e.kills, e.finals, e.beds, e.deaths};
        String[] l = {tr("Kills", "Kills"), tr("Final Kills", "Final kills"), tr("Betten", "Beds"), tr("Tode", "Deaths")};
        for (int i = 0; i < 4; i++) {
            // Four columns 165 px apart, at x = 100, 265, 430 and 595.
            stat(g, 100 + i * 165, 370, String.valueOf(v[i]), l[i], WHITE, 72);
        }

        // Bester Moment / Score.
        if (moment != null && !moment.isEmpty()) {
            text(g, tr("BESTER MOMENT", "BEST MOMENT"), 100, 508, font("s", 20), LABEL);
            text(g, ellipsize(g, moment, font("b", 28), 620), 100, 545, font("b", 28), WHITE);
        } else {
            text(g, tr("SCORE", "SCORE"), 100, 508, font("s", 20), LABEL);
            text(g, String.valueOf(e.score), 100, 545, font("b", 28), WHITE);
        }

        // Ascy rechts, als Haupt-Deko.
        ascy(g, e.won ? "c_sieg" : "c_wink", 800, 170, 400);
        logo(g, W - 300, H - 92, .42f);
        ProfileRewardImages.frame(g, W, H, Rewards.active("rahmen"));
        g.dispose();
        return im;
    }

    private static BufferedImage seasonCard(Ranked.State s, Ranked.Season cur, List<String> moments) {
        int W = 1080, H = 1350;
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = setup(im);
        background(g, W, H, 0.7f, 0.2f);
        int pad = 70;

        text(g, name().toUpperCase(Locale.ROOT), pad, 98, font("s", 28), LABEL);
        // Season number 0 is labelled as the pre-season.
        String saison = cur.number == 0 ? tr("Vorsaison", "Pre-season")
                : tr("Saison ", "Season ") + cur.number;
        text(g, saison, pad - 4, 200, font("k", 96), WHITE);
        text(g, tr("Ranked-Rückblick", "Ranked recap"), pad + 4, 258, font("m", 36), new Color(0xC8D4E4));

        int tier = Ranked.tier(s.rating);
        // The tier is clamped into the bounds of `Ranked.COLOR` before indexing, and the alpha
        // byte is masked off.
        Color tc = new Color(Ranked.COLOR[Math.max(0, Math.min(Ranked.COLOR.length - 1, tier))] & 0xFFFFFF);

        // Hauptkarte: Rang + Höchstrang.
        panel(g, pad, 300, W - pad * 2, 260);
        text(g, tr("RANG", "RANK"), pad + 40, 352, font("s", 22), LABEL);
        // Unplaced players see a placement label instead of the rank name.
        String rang = s.placed() ? Ranked.rankName(s.rating)
                : tr("Platzierung", "Placement");
        text(g, rang, pad + 36, 450, fit(g, Ranked.rankName(s.rating), font("k", 88), 560), tc);
        String peak = tr("Höchster Rang: ", "Highest rank: ") + Ranked.tierName(Ranked.tier(cur.peak)) + "  ·  "
                + String.format(Locale.GERMANY, "%,d", cur.peak).replace(',', ' ').replace('.', ' ') + " RP";
        text(g, peak, pad + 40, 506, font("m", 30), SOFT);
        ascy(g, "c_freude", 700, 270, 300);

        // Bilanz-Block.
        panel(g, pad, 600, W - pad * 2, 260);
        // `Math.max(1, …)` keeps the divisor non-zero, e.g. 7 wins in 10 rounds give 70 %.
        int pct = Math.round(100f * cur.wins / Math.max(1, cur.rounds));
        stat(g, pad + 40, 640, String.valueOf(cur.wins), tr("Siege", "Wins"), WHITE, 80);
        stat(g, pad + 40 + 300, 640, pct + " %", tr("Winrate", "Win rate"), WHITE, 80);
        stat(g, pad + 40 + 600, 640, String.valueOf(cur.bestStreak), tr("Beste Serie", "Best streak"), WHITE, 80);

        // Top-Momente.
        panel(g, pad, 900, W - pad * 2, 280);
        text(g, tr("TOP-MOMENTE", "TOP MOMENTS"), pad + 40, 952, font("s", 22), LABEL);
        int my = 1010;
        Color acc = accent();
        // The placeholder line and the numbered list are exclusive, since the loop does nothing
        // for an empty list.
        if (moments.isEmpty()) {
            text(g, tr("Noch keine Momente in dieser Saison", "No moments this season yet"), pad + 40, my, font("b", 30), SOFT);
        }
        for (int i = 0; i < moments.size(); i++) {
            // Rows are 62 px apart; each gets a filled circle with its rank number and an
            // ellipsized title.
            int y = my - 30 + i * 62;
            g.setColor(acc);
            g.fillOval(pad + 40, y + 6, 24, 24);
            g.setColor(new Color(11, 18, 27));
            g.setFont(font("b", 18));
            g.drawString(String.valueOf(i + 1), pad + 47, y + 25);
            text(g, ellipsize(g, moments.get(i), font("b", 34), 820), pad + 82, y + 32, font("b", 34), WHITE);
        }

        // Lieblings-Map.
        String fav = favouriteMap(cur);
        if (fav != null) {
            text(g, tr("Lieblings-Map: ", "Favourite map: ") + fav, pad, 1258, font("m", 30), new Color(0xC8D4E4));
        }

        logo(g, W - 330, H - 120, .46f);
        ProfileRewardImages.frame(g, W, H, Rewards.active("rahmen"));
        g.dispose();
        return im;
    }

    private static BufferedImage profileCard(Career.Profile p, long stunden) {
        int W = 1080, H = 1080;
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = setup(im);
        background(g, W, H, 0.5f, 0.3f);

        // Ascy groß, zentriert.
        ascy(g, "c_wink", W / 2 - 210, 60, 420);

        String n = name().toUpperCase(Locale.ROOT);
        Font nf = fit(g, n, font("k", 72), 900);
        center(g, n, W / 2, 545, nf, WHITE);
        // The prestige marker appears only above zero; a non-empty reward title overrides the
        // profile title.
        String sub = "Level " + p.level + (p.prestige > 0 ? " ✦" + p.prestige : "") + "  ·  "
                + (Rewards.title().isEmpty() ? p.title : Rewards.title()) + "  ·  "
                + stunden + tr(" h gespielt", " h played");
        center(g, sub, W / 2, 600, font("m", 32), new Color(0xC8D4E4));

        // Abzeichen-Reihe (bis 4).
        int gezeigt = Math.min(4, p.badgeColors.size());
        // At most four shields, centred on the card.
        for (int i = 0; i < gezeigt; i++) {
            // Centring example: with four badges x = 540 − 280 + 15 = 275, then 415, 555 and 695,
            // so the 110-px shields span 275–805 around 540.
            int bx = W / 2 - gezeigt * 70 + i * 140 + 15;
            shield(g, bx, 640, 110, new Color(p.badgeColors.get(i) & 0xFFFFFF));
        }
        if (gezeigt == 0) {
            center(g, tr("Noch keine Abzeichen", "No badges yet"), W / 2, 700, font("m", 30), LABEL);
        }

        // Abzeichen-Namen als kleine Leiste.
        panel(g, 90, 800, W - 180, 190);
        text(g, tr("NEUESTE ABZEICHEN", "LATEST BADGES") + "  ·  " + p.badgeCount + "/" + p.badgeTotal, 130, 848, font("s", 22), LABEL);
        // Up to three name tiles 285 px apart, each coloured from `badgeColors` at the same index.
        for (int i = 0; i < Math.min(3, p.badgeNames.size()); i++) {
            int bx = 130 + i * 285;
            Color c = new Color(p.badgeColors.get(i) & 0xFFFFFF);
            g.setColor(alpha(c, 60));
            g.fill(new RoundRectangle2D.Float(bx, 878, 72, 72, 18, 18));
            g.setColor(c);
            g.setStroke(new BasicStroke(2.5f));
            g.draw(new RoundRectangle2D.Float(bx, 878, 72, 72, 18, 18));
            star(g, bx + 36, 914, 18, c);
            text(g, ellipsize(g, p.badgeNames.get(i), font("b", 26), 180), bx + 88, 924, font("b", 26), WHITE);
        }

        logo(g, W - 300, 40, .38f);
        ProfileRewardImages.frame(g, W, H, Rewards.active("rahmen"));
        g.dispose();
        return im;
    }

    /**
     * Entwicklungskarte: Vorher-Nachher-Vergleich, Meilensteine und die Winrate-Kurve.
     */
    private static BufferedImage journeyCard(List<DeinWeg.Compare> zeilen, List<DeinWeg.Milestone> meilen,
            List<DeinWeg.Month> monate) {
        int W = 1080, H = 1350;
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = setup(im);
        // Glow centre example: 0.3 × 1080 and 1350 × (1 − 0.75) give (324, 337.5), near the top
        // left.
        background(g, W, H, 0.3f, 0.75f);
        int pad = 70;

        text(g, name().toUpperCase(Locale.ROOT), pad, 98, font("s", 28), LABEL);
        text(g, tr("MEIN WEG", "MY JOURNEY"), pad - 4, 200, font("k", 96), WHITE);
        text(g, tr("Deine Entwicklung mit Ascend", "Your progress with Ascend"), pad + 4, 258, font("m", 36),
                new Color(0xC8D4E4));
        ascy(g, "c_freude", W - 290, 40, 220);

        // Vorher → Nachher.
        panel(g, pad, 300, W - pad * 2, 330);
        text(g, tr("DAMALS (ERSTE 20) → HEUTE (LETZTE 20)", "THEN (FIRST 20) → NOW (LAST 20)"), pad + 40, 348, font("s", 22), LABEL);
        // One row per comparison, 66 px apart starting at y = 392.
        for (int i = 0; i < zeilen.size(); i++) {
            DeinWeg.Compare c = zeilen.get(i);
            int y = 392 + i * 66;
            text(g, c.label, pad + 40, y + 10, font("m", 32), SOFT);
            // `!c.percent` is passed as "whole": count-style values are rounded to integers and
            // percent values keep one decimal.
            String vorher = num(c.then, !c.percent), nachher = num(c.now, !c.percent);
            String wert = vorher + (c.percent ? " %" : "") + "  →  " + nachher + (c.percent ? " %" : "");
            Font vf = fit(g, wert, font("b", 34), 620);
            // Right-aligned so every value line ends at pad + 880, with the arrow placed just
            // after it.
            text(g, wert, pad + 880 - g.getFontMetrics(vf).stringWidth(wert), y + 10, vf, WHITE);
            float unterschied = c.diff();
            // Small changes get no arrow: percent rows need at least 2 points, other rows at least
            // 0.05.
            boolean sichtbar = Math.abs(unterschied) >= (c.percent ? 2f : 0.05f);
            if (sichtbar) {
                text(g, unterschied > 0 ? "▲" : "▼", pad + 892, y + 10, font("b", 30),
                        unterschied > 0 ? UP : LOSS);
            }
        }

        // Meilensteine.
        panel(g, pad, 660, W - pad * 2, 300);
        text(g, tr("MEILENSTEINE", "MILESTONES"), pad + 40, 708, font("s", 22), LABEL);
        // Shows at most four milestones.
        int geliefert = Math.min(4, meilen.size());
        if (geliefert == 0) {
            text(g, tr("Noch keine Meilensteine", "No milestones yet"), pad + 40, 760, font("m", 30), SOFT);
        }
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        for (int i = 0; i < geliefert; i++) {
            // Walks the list from its end, so the last entries appear at the top.
            DeinWeg.Milestone mi = meilen.get(meilen.size() - 1 - i); // neueste oben
            int y = 748 + i * 56;
            g.setColor(accent());
            g.fillOval(pad + 40, y - 6, 22, 22);
            text(g, df.format(new Date(mi.at)), pad + 40, y + 44 - 6, font("s", 20), LABEL);
            text(g, ellipsize(g, mi.text, font("b", 28), 770), pad + 150, y + 14, font("b", 28), WHITE);
        }

        // Winrate-Kurve über die Monate.
        panel(g, pad, 990, W - pad * 2, 250);
        text(g, tr("WINRATE PRO MONAT", "WIN RATE PER MONTH"), pad + 40, 1038, font("s", 22), LABEL);
        // At least two months are needed, which also keeps the `n - 1` divisor below from being
        // zero.
        if (monate.size() >= 2) {
            // Plot box: x0 = 110, width 1080 − 140 − 80 = 860, height 130, top y = 1060.
            float x0 = pad + 40, y0 = 1060, w0 = W - pad * 2 - 80, h0 = 130;
            g.setColor(new Color(255, 255, 255, 40));
            g.setStroke(new BasicStroke(2f));
            // The faint guide at half height marks 50 %, since y0 + h0 / 2 = 1125 is exactly where
            // a 50 % month is plotted.
            g.drawLine((int) x0, (int) (y0 + h0 / 2), (int) (x0 + w0), (int) (y0 + h0 / 2));
            g.setColor(accent());
            g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D path = new Path2D.Float();
            int n = monate.size();
            for (int i = 0; i < n; i++) {
                // Months are spread evenly, e.g. with n = 5 the points sit at 0, 215, 430, 645 and
                // 860 px from x0.
                float px = x0 + w0 * i / (n - 1);
                // Win rates are capped at 100 % so the line stays inside the box; higher values
                // mean higher points.
                float py = y0 + h0 - h0 * Math.min(1f, monate.get(i).win / 100f);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            g.draw(path);
            // The dot marks the latest month at the right edge.
            g.fillOval((int) (x0 + w0 - 7), (int) (y0 + h0 - h0 * Math.min(1f, monate.get(n - 1).win / 100f) - 7), 14, 14);
            // Nur jede (n/6)-te Beschriftung und die letzte – die Zeile darf nicht zusammenlaufen.
            for (int i = 0; i < n; i++) {
                // Label step is `n / 6`, at least 1. For example, n = 12 labels indices 0, 2, 4,
                // 6, 8, 10 and the final 11.
                if (i % Math.max(1, n / 6) == 0 || i == n - 1) {
                    center(g, monate.get(i).label, (int) (x0 + w0 * i / (n - 1)), (int) (y0 + h0 + 32),
                            font("s", 20), LABEL);
                }
            }
        } else {
            text(g, tr("Noch zu wenig Monate", "Not enough months yet"), pad + 40, 1090, font("m", 30), SOFT);
        }

        text(g, tr("Ehrlich gemessen – aus deinen eigenen Runden.",
                "Measured honestly – from your own games."), pad, H - 46, font("m", 26), new Color(0xC8D4E4));
        logo(g, W - 330, H - 120, .46f);
        ProfileRewardImages.frame(g, W, H, Rewards.active("rahmen"));
        g.dispose();
        return im;
    }

    /** Zahl für die Vorher-Nachher-Zeile – ganz gerundet oder mit einer Nachkommastelle. */
    private static String num(float v, boolean ganz) {
        // Example: 3.6 whole gives "4"; 2.46 not whole gives "2,5" because the German locale uses
        // a comma.
        return ganz ? String.valueOf(Math.round(v)) : String.format(Locale.GERMANY, "%.1f", v);
    }

    /** Map, auf der in der Saison am meisten gespielt wurde. */
    private static String favouriteMap(Ranked.Season cur) {
        // Counts games per map. `best` only moves on a strictly higher count, so ties go to the
        // map that reached that count first; A, B, A, B yields A.
        Map<String, Integer> z = new HashMap<>();
        String best = null;
        for (Ranked.Game g : cur.games) {
            if (g.map == null || g.map.isEmpty()) {
                continue;
            }
            int n = z.containsKey(g.map) ? z.get(g.map) + 1 : 1;
            z.put(g.map, n);
            if (best == null || n > z.get(best)) {
                best = g.map;
            }
        }
        return best == null ? null : Bedwars.cleanMapName(best);
    }

    private static String name() {
        // The local account name, used for card headers and by `clean`.
        return Minecraft.func_71410_x().func_110432_I().func_111285_a();
    }

    // ───────────────────────── Zeichen-Hilfen ─────────────────────────

    /** Gemeinsame Rendering-Optionen. */
    static Graphics2D setup(BufferedImage im) {
        // Enables antialiasing, quality rendering, bicubic scaling and fractional metrics; the
        // caller owns the context and disposes it.
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return g;
    }

    /** Gleiche Bildsprache: ruhiger Verlauf, Akzent-Glanz, dezente Raster-Linien. */
    private static void background(Graphics2D g, int w, int h, float ax, float ay) {
        // Karten folgen der aktuellen Stimmung.
        int base = Design.mood().bg1(), acc2 = Design.mood().acc2();
        // Both gradient ends mix the mood background with fixed tones, so every card follows the
        // current mood yet keeps similar brightness.
        Color top = mix(new Color(base & 0xFFFFFF), new Color(0x132233), .55f);
        Color bot = mix(new Color(base & 0xFFFFFF), new Color(0x0A1018), .6f);
        g.setPaint(new GradientPaint(0, 0, top, w, h, bot));
        g.fillRect(0, 0, w, h);
        float ex = Math.max(w, h) * .75f;
        // `ay` counts from the bottom, e.g. 1200×675 with (0.8, 0.25) puts the glow at (960,
        // 506.25) with radius 900.
        g.setPaint(new RadialGradientPaint(w * ax, h * (1 - ay), ex, new float[]{0f, 1f},
                new Color[]{alpha(new Color(acc2 & 0xFFFFFF), 60), alpha(new Color(acc2 & 0xFFFFFF), 0)}));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 7));
        g.setStroke(new BasicStroke(2f));
        // Starting at x = −h lets the 45° lines, 70 px apart, also cover the bottom-left corner.
        for (int x = -h; x < w; x += 70) {
            g.drawLine(x, 0, x + h, h);
        }
        // The banner reward lies above the background but below everything drawn afterwards.
        ProfileRewardImages.banner(g, w, h, Rewards.active("banner"));
    }

    /** Abgerundete, gedämpft-durchsichtige Fläche. */
    private static void panel(Graphics2D g, int x, int y, int w, int h) {
        int surface = Design.mood().bg0();
        // The mood surface is mixed halfway with a fixed tone and drawn at alpha 215, so the
        // background shows faintly through.
        g.setColor(alpha(mix(new Color(surface & 0xFFFFFF), new Color(0x12, 0x1C, 0x27), .5f), 215));
        g.fill(new RoundRectangle2D.Float(x, y, w, h, 52, 52));
        g.setColor(new Color(0x30, 0x42, 0x56));
        g.setStroke(new BasicStroke(2f));
        g.draw(new RoundRectangle2D.Float(x, y, w, h, 52, 52));
    }

    /** Große Zahl mit winziger Beschriftung darunter. */
    private static void stat(Graphics2D g, int x, int y, String werte, String label, Color farbe, int groesse) {
        // The number's baseline is 6 px above `y + size`, and the uppercase label sits 30 px below
        // that line.
        text(g, werte, x, y + groesse - 6, font("k", groesse), farbe);
        text(g, label.toUpperCase(Locale.ROOT), x, y + groesse + 30, font("s", 22), LABEL);
    }

    /** Text an der Grundlinie {@code y}, von links bei {@code x}. */
    static void text(Graphics2D g, String s, int x, int y, Font f, Color c) {
        g.setFont(f);
        g.setColor(c);
        g.drawString(s, x, y);
    }

    /** Text horizontal zentriert um {@code cx}. */
    static void center(Graphics2D g, String s, int cx, int y, Font f, Color c) {
        g.setFont(f);
        // The font must be set before `getFontMetrics` so the width is measured in the font
        // actually used.
        text(g, s, cx - g.getFontMetrics().stringWidth(s) / 2, y, f, c);
    }

    /** Schrumpft eine Schrift, bis der Text in {@code maxW} Pixel passt. */
    static Font fit(Graphics2D g, String s, Font f, int maxW) {
        // Shrinks in 2-pt steps and stops at 24 pt even if the text still overflows, e.g. 110 pt
        // may end at 24 pt for a very long word.
        while (f.getSize2D() > 24 && g.getFontMetrics(f).stringWidth(s) > maxW) {
            f = f.deriveFont(f.getSize2D() - 2f);
        }
        return f;
    }

    /** Kürzt Text mit {@code …}, bis er in {@code maxW} Pixel passt. */
    static String ellipsize(Graphics2D g, String s, Font f, int maxW) {
        // Text that already fits is returned unchanged, without any ellipsis.
        if (g.getFontMetrics(f).stringWidth(s) <= maxW) {
            return s;
        }
        // Characters are removed until text plus "…" fits or one character is left; trailing
        // spaces are trimmed before the ellipsis is added.
        while (s.length() > 1 && g.getFontMetrics(f).stringWidth(s + "…") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s.trim() + "…";
    }

    /** Zeichnet eine Ascy-Pose mit Schatten, links oben bei {@code x,y}. */
    static void ascy(Graphics2D g, String pose, int x, int y, int groesse) {
        // A missing pose resource draws nothing; read errors are logged without a stack trace.
        try (InputStream in = StatCards.class.getResourceAsStream(
                "/assets/bwclient/textures/ascy/" + pose + ".png")) {
            if (in == null) {
                return;
            }
            BufferedImage ascy = ImageIO.read(in);
            int s = groesse;
            // weicher Boden unter der Figur (einheitlich, wirkt eingebettet)
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
            g.setColor(Color.BLACK);
            g.fillOval(x + s / 6, y + s - s / 10, s * 2 / 3, s / 9);
            // The composite is reset before drawing the figure, otherwise it would also appear at
            // 35 %.
            g.setComposite(AlphaComposite.SrcOver);
            g.drawImage(ascy, x, y, s, s, null);
        } catch (Exception e) {
            BwLog.LOG.warn("Ascy-Bild " + pose + ": " + e);
        }
    }

    /** Ascend-Logo mit Schriftzug, skaliert um {@code t}. */
    static void logo(Graphics2D g, int x, int y, float t) {
        // All offsets scale with `t`, so one call places mark and word at any size.
        AscendBrand.draw(g, x - 40f * t, y - 36f * t, 224f * t, WHITE);
        // Font size example: t = 1 gives round(104) = 104 pt, t = 0.42 gives round(43.68) = 44 pt.
        text(g, "ASCEND", (int) (x + 105f * t * 1.6f), (int) (y + 92f * t * 1.3f), font("k", Math.round(80f * t * 1.3f)), WHITE);
    }

    /** Schild mit Verlauf und Stern. */
    private static void shield(Graphics2D g, int x, int y, int s, Color farbe) {
        // The outline runs in fractions of `s`: point top, straight sides to 55 % height, then two
        // curves meeting at the bottom tip.
        Path2D.Float p = new Path2D.Float();
        p.moveTo(x + s * .5, y);
        p.lineTo(x + s * .92, y + s * .2);
        p.lineTo(x + s * .92, y + s * .55);
        p.curveTo(x + s * .92, y + s * .8, x + s * .7, y + s * .92, x + s * .5, y + s);
        p.curveTo(x + s * .3, y + s * .92, x + s * .08, y + s * .8, x + s * .08, y + s * .55);
        p.lineTo(x + s * .08, y + s * .2);
        p.closePath();
        // Vertical gradient from the colour lightened 25 % towards white down to the colour
        // darkened 25 % towards black.
        g.setPaint(new GradientPaint(x, y, mix(farbe, Color.WHITE, .25f), x, y + s,
                mix(farbe, Color.BLACK, .25f)));
        g.fill(p);
        g.setColor(alpha(Color.WHITE, 120));
        g.setStroke(new BasicStroke(3f));
        g.draw(p);
        // The star's outer radius is a fifth of the shield size, centred in the shield's square.
        star(g, x + s / 2, y + s / 2, s / 5, Color.WHITE);
    }

    /** 5-zackiger Stern um {@code cx,cy}. */
    private static void star(Graphics2D g, int cx, int cy, int r, Color c) {
        Path2D.Float sp = new Path2D.Float();
        // Ten points 36° apart starting straight up, alternating between radius `r` and 0.45·r to
        // form five tips.
        for (int i = 0; i < 10; i++) {
            double a = -Math.PI / 2 + i * Math.PI / 5;
            double rr = (i % 2 == 0) ? r : r * .45;
            if (i == 0) {
                sp.moveTo(cx + Math.cos(a) * rr, cy + Math.sin(a) * rr);
            } else {
                sp.lineTo(cx + Math.cos(a) * rr, cy + Math.sin(a) * rr);
            }
        }
        sp.closePath();
        g.setColor(c);
        g.fill(sp);
    }

    private static Color accent() {
        // The mood accent is adjusted by `Design.readable` against a fixed colour value, then made
        // fully opaque.
        return new Color(Design.readable(Design.mood().acc(), 0xFF101820) & 0xFFFFFF);
    }

    static Color alpha(Color c, int a) {
        // Alpha is clamped to 0–255, so callers may pass any int.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
    }

    static Color mix(Color a, Color b, float t) {
        // Linear blend per channel, rounded and fully opaque; e.g. black towards white at 0.25
        // gives (64, 64, 64).
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    static String mmss(int sek) {
        // Seconds become minutes:seconds with the seconds padded, e.g. 65 gives "1:05".
        return (sek / 60) + ":" + ((sek % 60) < 10 ? "0" : "") + (sek % 60);
    }

    /** Schrift aus den Mod-Ressourcen, geladen und auf Maß gebracht. */
    static Font font(String stil, float groesse) {
        // The cache key joins style and float size, such as "k72.0"; it is a concurrent map
        // because worker threads call this too.
        String k = stil + groesse;
        Font f = FONTS.get(k);
        if (f == null) {
            // Style "k" uses the montserrat file and every other style uses inter; only "m" is
            // plain, the rest are bold.
            Font basis = load("k".equals(stil) ? "montserrat" : "inter");
            f = basis.deriveFont("m".equals(stil) ? Font.PLAIN : Font.BOLD, groesse);
            FONTS.put(k, f);
        }
        return f;
    }

    private static Font load(String name) {
        // If the resource is missing or cannot be parsed, a 12-pt sans-serif font stands in.
        try (InputStream in = StatCards.class.getResourceAsStream("/assets/bwclient/fonts/" + name + ".ttf")) {
            return Font.createFont(Font.TRUETYPE_FONT, in);
        } catch (Exception e) {
            return new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        }
    }

    /**
     * Erstellt ALLE Karten sofort aus den aktuellen Daten und schreibt sie nach
     * {@code karten/} – für den Sicht-Test.
     *
     * @return Kurzbeschreibung der erzeugten Karten, z. B. {@code runde 1200x675}
     */
    public static String debugAll() {
        // Runs synchronously on the calling thread and writes fixed `test_*` names, replacing the
        // previous test run.
        StringBuilder sb = new StringBuilder();
        try {
            File dir = ClientConfig.dataFile("karten");
            dir.mkdirs();
            // Test-Karten nutzen immer die neueste eigene, echte Partie.
            RoundArchive.Entry e = null;
            for (RoundArchive.Entry en : RoundArchive.list()) {
                // Uses the same newest real, unshared round that `round(-1)` would select.
                if (!en.sim && en.sharedBy.isEmpty() && (e == null || en.id > e.id)) {
                    e = en;
                }
            }
            if (e != null) {
                BufferedImage im = roundCard(e, rankedGame(e.id), bestMoment(e.id, e.players));
                ImageIO.write(im, "png", new File(dir, "test_runde.png"));
                sb.append("runde ").append(im.getWidth()).append('x').append(im.getHeight()).append(' ');
            }
            Ranked.State s = Ranked.get();
            // Unlike `season()`, this draws the season card even when the current season has no
            // rounds yet.
            if (s != null && !s.seasons.isEmpty()) {
                Ranked.Season cur = s.current();
                BufferedImage im = seasonCard(s, cur, topMoments(cur.begins(), cur.ends(), 3));
                ImageIO.write(im, "png", new File(dir, "test_saison.png"));
                sb.append("saison ").append(im.getWidth()).append('x').append(im.getHeight()).append(' ');
            }
            long sec = 0L;
            for (RoundArchive.Entry en : RoundArchive.list()) {
                // echte erspielte Runden – geteilte Runden zählen nicht mit
                if (!en.sim && en.sharedBy.isEmpty()) {
                    sec += Math.max(0, en.durationSec);
                }
            }
            // The profile card is always attempted, since profile data is required here.
            BufferedImage im = profileCard(Career.profile(), sec / 3600);
            ImageIO.write(im, "png", new File(dir, "test_profil.png"));
            sb.append("profil ").append(im.getWidth()).append('x').append(im.getHeight()).append(' ');

            // Die Verlaufskarte nur, wenn es Verlauf gibt.
            List<DeinWeg.Compare> vergleich = DeinWeg.thenVsNow();
            if (vergleich != null) {
                im = journeyCard(vergleich, DeinWeg.milestones(), DeinWeg.monthly());
                ImageIO.write(im, "png", new File(dir, "test_weg.png"));
                sb.append("weg ").append(im.getWidth()).append('x').append(im.getHeight());
            }
        } catch (Throwable t) {
            // Any failure ends the run; the summary keeps the cards already written and appends
            // the error text.
            sb.append("Fehler: ").append(t);
            BwLog.LOG.warn("Stat-Karten-Test", t);
        }
        return sb.toString();
    }

}
