/*
 * Builds a season recap from the player's own archived rounds and renders it as six portrait story
 * cards that can be saved as PNG files. available() picks the time range to offer: a recently
 * finished season, the running season, or all rounds. compute() aggregates the rounds in that
 * range, best moments, achievement counters and Ascy's state into a Data object. card() then draws
 * one card per index from that Data. Drawing the moment card (index 3) records the replay button
 * position in Data, so replayButton() reflects it only after that card was drawn; hubLine() and
 * checkSeasonEnd() supply the hub text and a one-time notice when a season has ended.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyEvents;
import de.dranetor.client.ascy.AscyState;
import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.gui.ToastHud;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Ascend Wrapped: Saisonrueckblick als sechs Story-Karten.
    Die Daten kommen aus dem lokalen Rundenarchiv, aus "Beste Momente",
    den Erfolgszaehlern und Ascys Zustand. */
public final class Wrapped {

    /**
     * Only static members; the private constructor prevents instances.
     */
    private Wrapped() {}

    // --- Kartenformat 9:16.

    public static final int W = 1080;
    /**
     * Cards are 1080 by 1920 pixels, and every layout coordinate below is an absolute pixel value
     * on this canvas.
     */
    public static final int H = 1920;
    /**
     * Must match the rows of LOOK and the cases handled in card(); card(d, 6) would index past
     * LOOK.
     */
    public static final int CARDS = 6;

    /** Mindestzahl eigener Runden, ab der ein Rueckblick angeboten wird. */
    public static final int MIN_ROUNDS = 50;
    /** Mindestzahl Runden in einer abgeschlossenen Saison. */
    public static final int MIN_SEASON = 20;

    /** Hoechstens so viele Runden werden geladen (neueste zuerst). */
    private static final int MAX_LOADED = 150;

    private static final java.awt.Color WHITE = java.awt.Color.WHITE;
    /**
     * TEXT is used for body paragraphs, LABEL for the sample marker in the footer.
     */
    private static final java.awt.Color TEXT = new java.awt.Color(214, 222, 234);
    private static final java.awt.Color LABEL = new java.awt.Color(164, 176, 192);

    /**
     * Returns the German or English string depending on the client language, via Lang.
     */
    private static String tr(String de, String en) { return Lang.tr(de, en); }

    // =====================================================
    // DATEN
    // =====================================================

    public static final class Data {
        /**
         * Holds every value the cards show. It is filled either by compute() for a real range or
         * by sample(), and drawing changes it once more (replayY).
         */
        public String player = "";
        public String label = "";
        /**
         * True only for sample(); the footer then shows a sample marker and export() adds a prefix
         * to the file names.
         */
        public boolean sample;

        /**
         * Totals summed over all own rounds inside the range.
         */
        public int rounds;
        public int wins;
        public int kills, finals, beds, deaths;

        /** Bis zu fuenf Maps, haeufigste zuerst; mapStats je Map [Runden, Siege]. */
        public final List<String> maps = new ArrayList<>();
        /**
         * Parallel to maps: mapStats.get(k) belongs to maps.get(k), and index 0 is the favourite
         * map.
         */
        public final List<int[]> mapStats = new ArrayList<>();

        public String momentTitle = "";
        public String momentMap = "";
        /**
         * momentRound stays -1 when no moment fell inside the range. momentDay receives the same
         * round id, which doubles as the timestamp for the date on the moment card.
         */
        public long momentRound = -1, momentDay = 0;
        /** Sekunde im Spiel, in der der Moment beginnt. */
        public float momentFrom;

        /** Spielstil - siehe style(). */
        public int style;
        /** Wert je Typ (0.04 bis 1), fuer die Balken. */
        public final float[] styleScore = new float[4];

        /** Mittlere Spielzeit bis zum ersten zerstoerten Bett.
            -1 = zu wenige Daten. */
        public int firstBedSec = -1;

        /** Wolle pro Runde. -1 wenn die Erfolgszaehlung fehlt. */
        public int woolPerRound = -1;

        /** Ascy: Stufe, Anzahl Fuetterungen und bester Satt-Wert. */
        public int ascyStage = 1;
        /**
         * ascySatt is shown on the last card as a number of days in a row.
         */
        public int ascyFed, ascySatt;

        /** Lage des "Runde ansehen"-Knopfes - beim Zeichnen festgehalten. */
        public int replayY = 1150;
    }

    /**
     * A half-open time window of round ids together with the season it stands for.
     */
    public static final class Range {
        /** 0 = Vorsaison, >0 = Saison-Nummer, -1 = alle Runden. */
        public final int season;
        /** [from;to) in den Rundennummern = Zeitstempel. */
        public final long from, to;

        Range(int s, long f, long t) { season = s; from = f; to = t; }

        /**
         * Season -1 gives the all-rounds label, 0 the pre-season label, and anything else the
         * season number; e.g. season 3 gives "Season 3" in English.
         */
        String label() {
            return season < 0 ? tr("Alle Runden", "All games") : season == 0
                ? tr("Vorsaison", "Pre-season") : tr("Saison ", "Season ") + season;
        }
    }

    // --- Saisons
    // Vor Ranked.EPOCH liegt die Vorsaison (0), danach folgt alle
    // 28 Tage eine neue Saison.

    static int seasonAt(long ts) {
        // Any timestamp before the epoch, including 0, counts as pre-season.
        if (ts < Ranked.EPOCH) return 0;
        // 2419200000 ms is 28 days. A timestamp 30 days after the epoch gives 30 / 28 = 1 by
        // integer division, so season 2; exactly at the epoch gives season 1.
        return 1 + (int) ((ts - Ranked.EPOCH) / 2419200000L);
    }

    private static Range season(int s) {
        // Pre-season covers everything from time 0 up to the epoch, so its range is not 28 days
        // long.
        if (s == 0) return new Range(0, 0, Ranked.EPOCH);
        // Inverse of seasonAt: season s starts (s - 1) × 28 days after the epoch, so
        // seasonAt(season(s).from) equals s for s >= 1.
        long f = Ranked.EPOCH + (s - 1) * 2419200000L;
        return new Range(s, f, f + 2419200000L);
    }

    // =====================================================
    // ZEITRAUM
    // =====================================================

    /** Eigene Runden: ohne geteilte Runden und ohne Simulationen. */
    private static List<RoundArchive.Entry> own() {
        // Simulated rounds and rounds shared by someone else are left out, so all counts and
        // thresholds below refer only to rounds the player played.
        List<RoundArchive.Entry> out = new ArrayList<>();
        for (RoundArchive.Entry e : RoundArchive.list())
            if (!e.sim && e.sharedBy.isEmpty()) out.add(e);
        return out;
    }

    private static int count(List<RoundArchive.Entry> all, Range r) {
        int n = 0;
        // Round ids are timestamps, so this counts rounds in [from, to); a round exactly at a
        // season boundary belongs to the later season.
        for (RoundArchive.Entry e : all) if (e.id >= r.from && e.id < r.to) n++;
        return n;
    }

    /** Letzte abgeschlossene Saison, wenn sie weniger als 14 Tage vorbei ist
        und genug Runden hat; sonst null. */
    private static Range finishedSeason(List<RoundArchive.Entry> all) {
        long now = System.currentTimeMillis();
        // While season 1 or pre-season is running there is no finished numbered season, so a
        // finished pre-season is never offered here.
        int cur = seasonAt(now);
        if (cur < 2) return null;
        Range r = season(cur - 1);
        // Fourteen days in milliseconds; once that much time has passed since the previous
        // season's end, it is no longer offered.
        if (now - r.to >= 14L * 24 * 3600 * 1000) return null;
        return count(all, r) >= MIN_SEASON ? r : null;
    }

    /** Welcher Zeitraum gerade angeboten wird:
        - eine frisch abgeschlossene Saison mit genug Runden,
        - sonst die laufende Saison, wenn sie genug Runden hat,
        - sonst alle Runden.
        null, solange es insgesamt zu wenige Runden gibt. */
    public static Range available() {
        // The archive is filtered once and reused for both checks.
        List<RoundArchive.Entry> all = own();
        Range fin = finishedSeason(all);
        // A freshly finished season is offered even when the total is below MIN_ROUNDS, because it
        // only needs MIN_SEASON rounds of its own.
        if (fin != null) return fin;
        if (all.size() < MIN_ROUNDS) return null;
        Range cur = season(seasonAt(System.currentTimeMillis()));
        // Falls back to season -1 spanning [0, Long.MAX_VALUE), which contains every own round.
        return count(all, cur) >= MIN_ROUNDS
            ? cur : new Range(-1, 0, Long.MAX_VALUE);
    }

    // --- Zeile im Spielhub, hoechstens alle 5 Sekunden neu berechnet.

    private static String hubLine = "";
    /**
     * hubLineAt starts at 0, so the first call always computes the line.
     */
    private static long hubLineAt = 0;

    public static String hubLine() {
        long now = System.currentTimeMillis();
        // Caches line(), which reads the whole archive; within 5000 ms the previous text is
        // returned even if new rounds were added.
        if (now - hubLineAt > 5000) { hubLineAt = now; hubLine = line(); }
        return hubLine;
    }

    private static String line() {
        Range r = available();
        if (r != null) return tr("Dein Rückblick: ", "Your recap: ") + r.label();
        // Rounds still missing until MIN_ROUNDS; e.g. 38 own rounds give 12. The German text puts
        // "noch" before the number, the English one appends " to go".
        int left = Math.max(1, MIN_ROUNDS - own().size());
        return tr("Ab 50 Runden · noch ", "From 50 games · ") + left
            + tr("", " to go");
    }

    /** Saisonende-Erkennung: meldet eine abgeschlossene Saison einmal per
        Hinweis. Die zuletzt gemeldete Saison steht in der wrapped.json. */
    public static void checkSeasonEnd() {
        // Any failure, such as an unreadable file, bad JSON or a write error, is logged as a
        // warning and no notice is shown.
        try {
            // Geprueft wird nur die letzte abgelaufene Saison.
            Range fin = finishedSeason(own());
            File f = ClientConfig.dataFile("wrapped.json");
            // A missing file starts from an empty object, so the first finished season found is
            // reported.
            com.google.gson.JsonObject o = f.isFile()
                ? new com.google.gson.JsonParser().parse(new String(
                    Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new com.google.gson.JsonObject();

            // "told" holds the highest season already reported; an equal or lower season is
            // skipped, so each season triggers the notice once.
            if (fin == null || (o.has("told") && o.get("told").getAsInt() >= fin.season)) return;

            // The file is written before the toast, so a failed write skips the notice and the
            // check repeats on the next call.
            o.addProperty("told", fin.season);
            Files.write(f.toPath(),
                o.toString().getBytes(StandardCharsets.UTF_8));

            ToastHud.notice(
                tr("Dein Rückblick für ", "Your recap for ") + fin.label() + tr(" ist da", " is ready"),
                0xFFB866E0);
        } catch (Exception e) { BwLog.LOG.warn("Wrapped: Saisonende nicht geprüft: " + e); }
    }

    // =====================================================
    // AUSWERTEN
    // =====================================================

    public static Data compute(Range r) {
        // Besides reading the archive, this can block the calling thread for about five seconds
        // while waiting for best moments, and it loads up to MAX_LOADED rounds through
        // RoundArchive.load.
        Data d = new Data();
        d.player = net.minecraft.client.Minecraft.func_71410_x().func_110432_I().func_111285_a();
        d.label = r.label();

        Map<String, int[]> maps = new HashMap<>();
        List<Long> ids = new ArrayList<>();

        for (RoundArchive.Entry e : own()) {
            // Same half-open test as count(), so these totals agree with the thresholds used by
            // available().
            if (e.id < r.from || e.id >= r.to) continue;
            d.rounds++;
            d.wins += e.won ? 1 : 0;
            d.kills += e.kills; d.finals += e.finals; d.beds += e.beds;
            d.deaths += e.deaths;
            ids.add(e.id);
            // Rounds without a stored map still count in the totals but not in the map ranking.
            if (!e.map.isEmpty()) {
                // Maps are grouped by their cleaned name, so names that clean to the same text
                // share one [rounds, wins] counter.
                int[] v = maps.get(Bedwars.cleanMapName(e.map));
                if (v == null) maps.put(Bedwars.cleanMapName(e.map), v = new int[2]);
                v[0]++; v[1] += e.won ? 1 : 0;
            }
        }

        // Lieblingsmap = wo du am haeufigsten warst. Rangfolge:
        // Anzahl, dann Siege.
        List<Map.Entry<String, int[]>> top = new ArrayList<>(maps.entrySet());
        // Sorts descending by rounds, then by wins; e.g. [40, 10] ranks before [40, 8], which
        // ranks before [30, 25]. Maps equal in both keep HashMap order.
        top.sort((a, b) -> b.getValue()[0] != a.getValue()[0]
            ? b.getValue()[0] - a.getValue()[0] : b.getValue()[1] - a.getValue()[1]);
        // At most five maps are kept; the rest are dropped from the cards.
        for (int i = 0; i < Math.min(5, top.size()); i++) {
            d.maps.add(top.get(i).getKey());
            d.mapStats.add(top.get(i).getValue());
        }

        // Bester Moment: hoechstes Gewicht im Zeitraum. Sind die besten
        // Momente noch nicht bereit, wird bis zu 5 Sekunden gewartet.
        List<BestMoments.Moment> ms = BestMoments.get();
        // A null from BestMoments.get() means not ready. It is polled every 100 ms at most 50
        // times, about five seconds; an interrupt ends the wait early, and with no moments the
        // card shows its empty text.
        for (int w = 0; ms == null && w < 50; w++) {
            try { Thread.sleep(100); } catch (InterruptedException ex) { break; }
            ms = BestMoments.get();
        }
        BestMoments.Moment best = null;
        if (ms != null) for (BestMoments.Moment m : ms) {
            if (m.round < r.from || m.round >= r.to) continue;
            // Strict comparison: among moments of equal weight, the first in the list is kept.
            if (best == null || m.weight > best.weight) best = m;
        }
        if (best != null) {
            java.util.List<String> players = null;
            // Searches the full archive, including shared and simulated rounds. If several entries
            // share the id, the last one's players are used; if none matches, players stays null
            // for StatCards.clean.
            for (RoundArchive.Entry e : RoundArchive.list())
                if (e.id == best.round) players = e.players;
            d.momentTitle = StatCards.clean(best.title, players);
            d.momentMap = best.map.isEmpty() ? "" : Bedwars.cleanMapName(best.map);
            d.momentRound = best.round;
            // The round id is a timestamp, so it also serves as the date shown on the moment card.
            d.momentDay = best.round;
            d.momentFrom = best.from;
        }

        // Erstes Bett: neueste Runden zuerst, hoechstens MAX_LOADED laden.
        // Ein Mittelwert erst ab drei Runden mit Bettzerstoerung.
        ids.sort((a, b) -> Long.compare(b, a));
        // sum and n cover only loaded rounds containing a bed destruction; rounds that fail to
        // load or have none are skipped and do not lower the average.
        long sum = 0;
        int n = 0;
        for (int i = 0; i < Math.min(MAX_LOADED, ids.size()); i++) {
            RoundArchive.Loaded l = RoundArchive.load(ids.get(i));
            if (l == null) continue;
            for (AiCoach.Event ev : l.round.events) {
                // The event text is matched in both client languages, since either may have been
                // stored.
                if (!ev.text.equals("Bett zerstört") && !ev.text.equals("Bed destroyed")) continue;
                sum += ev.sec;
                n++;
                // Only the first bed destruction of a round counts, so each round adds at most one
                // sample.
                break;
            }
        }
        // Integer mean; e.g. first beds at 120, 150 and 200 seconds give 470 / 3 = 156. With fewer
        // than three samples the value stays -1, and both style() and the style card skip it.
        d.firstBedSec = n >= 3 ? (int) (sum / n) : -1;

        // --- Wolle pro Runde aus den Erfolgszaehlern.
        Double wool = Erfolge.value("wool_placed");
        // These counters are read without the range, unlike the archive totals above.
        Double games = Erfolge.value("games");
        // Needs both counters and a positive game count; e.g. 6400 wool over 100 games gives 64,
        // otherwise -1, which makes the building score 0.
        d.woolPerRound = wool != null && games != null && games > 0
            ? (int) Math.round(wool / games) : -1;

        // Must run after firstBedSec and woolPerRound are set, since both feed the scores.
        style(d);

        // Ascy values are read as they are now, not for the range.
        d.ascyStage = AscyState.stage();
        d.ascyFed = AscyState.fedCount();
        d.ascySatt = AscyState.sattBest();
        return d;
    }

    /** Spielstil aus vier Werten:
        - Angriff: Kills und Final Kills pro Runde, fruehes erstes Bett
        - Verteidigung: wenig Tode pro Runde
        - Bauen: Wolle pro Runde
        - Taktik: Betten pro Runde und Siegquote
        Der hoechste Wert bestimmt den Stil. */
    static void style(Data d) {
        // Zero rounds is treated as one to avoid division by zero; all four values are per-round
        // rates.
        float r = Math.max(1, d.rounds);
        // Final kills weigh twice, and eight weighted kills per round reach the cap of 1.
        float atk = Math.min(1f, (d.kills + 2f * d.finals) / r / 8f);
        if (d.firstBedSec > 0)
            atk = Math.min(1f, atk + Math.max(0f, (300f - d.firstBedSec) / 600f));
        // Six or more deaths per round give 0, none give 1.
        float def = Math.max(0f, 1f - (d.deaths / r) / 6f);
        // 120 wool per round or more gives 1; a missing count (-1) gives 0.
        float build = d.woolPerRound < 0 ? 0f : Math.min(1f, d.woolPerRound / 120f);
        // 60 % comes from beds, capped at 1.2 per round, and 40 % from the win rate; sample: 536 /
        // 412 ≈ 1.30 caps to 1 → 0.6, 187 / 412 ≈ 0.45 → 0.18, total ≈ 0.78.
        float tac = Math.min(1f, d.beds / r / 1.2f) * 0.6f + (d.wins / r) * 0.4f;
        // Order matches STYLE_DE, STYLE_EN and the bar labels on the style card: attack, defence,
        // building, tactics.
        float[] s = {atk, def, build, tac};
        int best = 0;
        for (int i = 0; i < 4; i++) {
            // Bars get at least 0.04 so an empty bar stays visible, while the style is still
            // chosen from the raw values.
            d.styleScore[i] = Math.max(0.04f, s[i]);
            // Strict comparison, so on a tie the earlier type wins, e.g. attack over defence.
            if (s[i] > s[best]) best = i;
        }
        d.style = best;
    }

    /** Beispielwerte, auf den Karten als solche gekennzeichnet. */
    public static Data sample() {
        // Fixed values for previewing the cards; no archive, counters or Ascy state are read.
        Data d = new Data();
        d.sample = true;
        d.player = "Sample_Player";
        d.label = tr("Saison ", "Season ") + 1;
        d.rounds = 412; d.wins = 187;
        d.finals = 1284; d.kills = 2210; d.beds = 536; d.deaths = 1190;
        String[] m = {"Lighthouse", "Aquarium", "Pernicious", "Rooftop", "Glacier"};
        int[][] v = {{87, 53}, {64, 31}, {51, 26}, {44, 19}, {38, 17}};
        // Each map gets its [rounds, wins] pair, already ordered by rounds as compute() would
        // order them.
        for (int i = 0; i < m.length; i++) { d.maps.add(m[i]); d.mapStats.add(v[i]); }
        d.momentTitle = tr("Hattrick", "Hat trick");
        d.momentMap = "Aquarium";
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(2026, 9, 14, 20, 15);
        // momentRound stays -1 here; the moment card only reads momentDay for its date.
        d.momentDay = c.getTimeInMillis();
        d.firstBedSec = 161;
        d.woolPerRound = 64;
        // With these numbers attack caps at 1 (4778 weighted kills / 412 / 8 ≈ 1.45), defence ≈
        // 0.52, building ≈ 0.53 and tactics ≈ 0.78, so the sample style is Rusher.
        style(d);
        d.ascyStage = 3;
        d.ascyFed = 214;
        d.ascySatt = 63;
        return d;
    }

    // =====================================================
    // ZEICHNEN
    // =====================================================

    // --- Farben je Karte: Verlauf oben, Verlauf unten, Glanz, Akzent.
    private static final int[][] LOOK = {
        {0x161A3A, 0x0B0F1E, 0x6D3FB0, 0x7FD8FF},
        {0x0F2440, 0x081420, 0x1F6FB8, 0x7FD8FF},
        {0x3A2410, 0x120C08, 0xD9822B, 0xF6A04D},
        {0x26163F, 0x0E0A1A, 0x8B3FC8, 0xC9A0F0},
        {0x0F3B2C, 0x07150F, 0x1FA36B, 0x34D399},
        {0x14182A, 0x0C0E14, 0x8A7A3A, 0xF2C14E}
    };

    /**
     * Renders card i (0 to 5) into a new ARGB image: background, glow, progress bar, the card's
     * own content and a footer. Only the moment card writes back into d (replayY).
     */
    public static BufferedImage card(Data d, int i) {
        BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = StatCards.setup(im);
        // Row i of LOOK: gradient top, gradient bottom, glow, accent.
        int[] c = LOOK[i];
        java.awt.Color acc = new java.awt.Color(c[3]);

        g.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(c[0]),
            0, H, new java.awt.Color(c[1])));
        g.fillRect(0, 0, W, H);

        // The glow centre alternates between right (x = 864) for even cards and left (x = 324) for
        // odd ones, at y 576 with radius 1152, fading from alpha 120 to 0.
        g.setPaint(new java.awt.RadialGradientPaint(W * (i % 2 == 0 ? 0.8f : 0.3f), 576, 1152,
            new float[]{0, 1}, new java.awt.Color[]{
                StatCards.alpha(new java.awt.Color(c[2]), 120), StatCards.alpha(new java.awt.Color(c[2]), 0)}));
        g.fillRect(0, 0, W, H);

        // --- Fortschrittsleiste: eine Marke je Karte, bis zur aktuellen hell.
        float seg = (W - 100 - (CARDS - 1) * 14f) / CARDS;
        // Segment width is (1080 - 100 - 5 × 14) / 6 ≈ 151.7 px with 14 px gaps and 50 px margins;
        // segments up to and including card i are solid white.
        for (int k = 0; k < CARDS; k++) {
            g.setColor(k <= i ? WHITE : new java.awt.Color(255, 255, 255, 60));
            g.fill(new RoundRectangle2D.Float(50 + k * (seg + 14), 52, seg, 6, 6, 6));
        }

        switch (i) {
            case 0: intro(g, d, acc); break;
            case 1: numbers(g, d, acc); break;
            case 2: map(g, d, acc); break;
            case 3: moment(g, d, acc); break;
            case 4: style(g, d, acc); break;
            // Index 5 lands here; indexes outside 0 to 5 already fail at LOOK[i].
            default: ascy(g, d, acc); break;
        }

        // --- Fusszeile mit dem Zeitraum; Beispielwerte rechts gekennzeichnet.
        StatCards.text(g, ("Ascend Wrapped · " + d.label).toUpperCase(Locale.ROOT),
            50, H - 56, StatCards.font("s", 22), new java.awt.Color(200, 208, 220));
        // The font is set on g first so its metrics give the width for right-aligning the marker
        // 50 px from the edge.
        if (d.sample) {
            java.awt.Font f = StatCards.font("m", 20);
            g.setFont(f);
            String s = tr("Beispielwerte", "Sample values");
            StatCards.text(g, s, W - 50 - g.getFontMetrics().stringWidth(s), H - 56, f, LABEL);
        }
        // Disposes the Graphics2D from StatCards.setup; the image stays usable.
        g.dispose();
        return im;
    }

    private static void label(Graphics2D g, String s, int y, java.awt.Color acc) {
        // Tracking of 0.16 spreads the letters of the upper-case section labels.
        java.awt.Font f = StatCards.font("s", 28).deriveFont(
            Collections.singletonMap(TextAttribute.TRACKING, 0.16f));
        StatCards.text(g, s.toUpperCase(Locale.ROOT), 70, y, f, acc);
    }

    private static int title(Graphics2D g, String s, int y, int size) {
        java.awt.Font f = StatCards.font("b", size);
        List<String> lines = wrap(g, s, f, W - 140);
        // Shrinks by 8 while the title needs more than three lines and the size is above 60; from
        // 150 the last step is 54, and the title may still exceed three lines.
        while (lines.size() > 3 && size > 60) { size -= 8; f = StatCards.font("b", size); lines = wrap(g, s, f, W - 140); }
        for (int k = 0; k < lines.size(); k++)
            StatCards.text(g, lines.get(k), 64, y + k * Math.round(size * 1.08f), f, WHITE);
        // Returns the baseline of the last line, not the next free y; e.g. two lines at size 150
        // from y 410 give 410 + 162 = 572.
        return y + (lines.size() - 1) * Math.round(size * 1.08f);
    }

    private static int paragraph(Graphics2D g, String s, int y, int size, java.awt.Color c) {
        java.awt.Font f = StatCards.font("m", size);
        // k counts lines across all parts, so text after a newline continues below the earlier
        // lines.
        int k = 0;
        for (String part : s.split("\n"))
            for (String line : wrap(g, part, f, W - 160))
                StatCards.text(g, line, 70, y + (k++) * Math.round(size * 1.4f), f, c);
        // Returns the baseline one line below the last drawn line; an empty string draws nothing
        // and returns y unchanged.
        return y + k * Math.round(size * 1.4f);
    }

    /**
     * Greedy wrap on single spaces: words are appended while the line still fits into max pixels
     * in font f.
     */
    private static List<String> wrap(Graphics2D g, String s, java.awt.Font f, int max) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String w : s.split(" ")) {
            String t = line.length() == 0 ? w : line + " " + w;
            // A single word wider than max still gets a line of its own, since a break only
            // happens when the line already has text.
            if (g.getFontMetrics(f).stringWidth(t) > max && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(w);
            } else line = new StringBuilder(t);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    static String num(int v) {
        // German digit grouping in both languages, e.g. 1284 becomes "1.284".
        return String.format(Locale.GERMANY, "%,d", v);
    }

    // --- Karte 1: Intro mit zwinkerndem Ascy.

    private static void intro(Graphics2D g, Data d, java.awt.Color acc) {
        StatCards.ascy(g, "c_wink", 200, 330, 680);
        // The all-rounds range is recognised by its label prefix in the current language, matching
        // the tr call in Range.label().
        label(g, tr("Deine ", "Your ") + (d.label.startsWith(tr("Alle", "All") ) ? tr("Runden", "games") : tr("Saison", "season")), 1270, acc);
        // title returns the last baseline, so the paragraph starts 90 px below it.
        int y = title(g, tr("Was für ein Ritt.", "What a ride."), 1420, 150);
        paragraph(g, d.player + tr(", hier ist dein Rückblick auf ", ", here's your look back at ") + d.label
            + tr(" in Bedwars.", " in Bed Wars."), y + 90, 32, TEXT);
    }

    // --- Karte 2: die Zahlen - Runden, Siege, Final Kills, Betten.

    private static void numbers(Graphics2D g, Data d, java.awt.Color acc) {
        label(g, tr("Deine Zahlen", "Your numbers"), 250, acc);
        // Values and labels share the index, and each pair takes a 300 px row starting at baseline
        // 470.
        int[] v = {d.rounds, d.wins, d.finals, d.beds};
        String[] l = {tr("Runden gespielt", "Games played"), tr("Siege", "Wins"), "Final Kills", tr("Betten zerstört", "Beds destroyed")};
        for (int k = 0; k < 4; k++) {
            int y = 470 + k * 300;
            StatCards.text(g, num(v[k]), 62, y, StatCards.font("b", 190), WHITE);
            StatCards.text(g, l[k], 70, y + 64, StatCards.font("m", 34), TEXT);
        }
    }

    // --- Karte 3: Lieblingsmap mit Siegquote und den Top-Maps als Balken.

    private static void map(Graphics2D g, Data d, java.awt.Color acc) {
        label(g, tr("Lieblingsmap", "Favourite map"), 250, acc);

        // Also covers ranges where no round stored a map.
        if (d.maps.isEmpty()) {
            title(g, tr("Überall zu Hause.", "At home everywhere."), 400, 120);
            paragraph(g, tr("Zu deinen Runden ist keine Map gespeichert.", "No maps were saved for your games."), 560, 34, TEXT);
            return;
        }

        int[] fav = d.mapStats.get(0);
        // Win rate in percent, rounded; e.g. 53 wins in 87 rounds give 61. Math.max(1, ...) guards
        // against zero rounds.
        int wr = Math.round(100f * fav[1] / Math.max(1, fav[0]));

        // StatCards.fit sizes the favourite map's name against 940 px.
        java.awt.Font big = StatCards.fit(g, d.maps.get(0), StatCards.font("b", 150), W - 140);
        StatCards.text(g, d.maps.get(0), 62, 410, big, WHITE);
        StatCards.text(g, fav[0] + tr(" Runden · ", " games · ") + wr + tr(" % Siege", " % wins"), 70, 480, StatCards.font("m", 34), TEXT);

        // Panel height grows with the number of maps: 110 px plus 112 px per row, e.g. 670 px for
        // five maps.
        int py = 560, ph = 110 + d.maps.size() * 112;
        g.setColor(new java.awt.Color(255, 255, 255, 18));
        g.fill(new RoundRectangle2D.Float(70, py, W - 140, ph, 40, 40));
        g.setColor(new java.awt.Color(255, 255, 255, 40));
        g.setStroke(new BasicStroke(2));
        g.draw(new RoundRectangle2D.Float(70, py, W - 140, ph, 40, 40));

        // The favourite map has the most rounds, so it sets the full bar length.
        int most = d.mapStats.get(0)[0];
        for (int k = 0; k < d.maps.size(); k++) {
            int y = py + 92 + k * 112;
            StatCards.text(g, StatCards.ellipsize(g, (k + 1) + ". " + d.maps.get(k), StatCards.font("b", 36), 440),
                110, y, StatCards.font("b", 36), WHITE);
            g.setColor(new java.awt.Color(255, 255, 255, 30));
            g.fill(new RoundRectangle2D.Float(580, y - 22, 360, 16, 16, 16));
            g.setColor(acc);
            // Bar length is proportional to rounds, at least 16 px; e.g. 44 of 87 rounds give 360
            // × 44 / 87 ≈ 182 px.
            g.fill(new RoundRectangle2D.Float(580, y - 22,
                Math.max(16, 360f * d.mapStats.get(k)[0] / most), 16, 16, 16));
        }

        // The favourite map's win rate picks the text, with 50 % or more getting the positive one;
        // it sits 110 px below the panel.
        paragraph(g, wr >= 50
            ? tr("Du kennst hier jede Ecke.\nDie Gegner merken das.", "You know every corner here.\nYour opponents can tell.")
            : tr("Du kennst hier jede Ecke.\nDie Gegner leider auch.", "You know every corner here.\nSadly, so do your opponents."),
            py + ph + 110, 36, TEXT);
    }

    // --- Karte 4: bester Moment mit Datum, Map und Replay-Knopf.

    private static void moment(Graphics2D g, Data d, java.awt.Color acc) {
        label(g, tr("Dein bester Moment", "Your best moment"), 250, acc);

        // An empty title means compute() found no moment in the range; replayY then keeps its
        // previous value.
        if (d.momentTitle.isEmpty()) {
            int y = title(g, tr("Kommt noch.", "Still to come."), 410, 150);
            paragraph(g, tr("Ascend sucht deine besten Momente aus den Runden heraus. Spiel ein paar mehr, dann steht hier dein Highlight.",
                "Ascend picks your best moments from your games. Play a few more and your highlight shows up here."), y + 90, 34, TEXT);
            return;
        }

        int y = title(g, d.momentTitle + ".", 410, 150);

        // The format follows the client language: month then day in English, day then month in
        // German.
        String when = new java.text.SimpleDateFormat(Lang.english() ? "MMMM d" : "d. MMMM", Lang.english() ? Locale.ENGLISH : Locale.GERMAN)
            .format(new java.util.Date(d.momentDay));
        // momentDay is read as epoch milliseconds.
        paragraph(g, tr("Am ", "On ") + when + (d.momentMap.isEmpty() ? "." : tr(" auf ", " on ") + d.momentMap + "."), y + 80, 34, TEXT);

        // --- Symbolfeld mit Rahmen.
        int bx = 70, by = y + 220, s = 300;
        // The square icon box of side 300 px sits 220 px below the title's last baseline.
        g.setColor(new java.awt.Color(20, 26, 40));
        g.fill(new RoundRectangle2D.Float(bx, by, s, s, 90, 90));
        // The outline blends the accent with a fixed blue via StatCards.mix.
        g.setColor(StatCards.mix(acc, new java.awt.Color(0x4FB6F5), 0.6f));
        g.setStroke(new BasicStroke(10));
        g.draw(new RoundRectangle2D.Float(bx, by, s, s, 90, 90));

        // Blitz als Pfad gezeichnet.
        java.awt.geom.Path2D.Float p = new java.awt.geom.Path2D.Float();
        // Bolt corners are fractions of the box side, and y + 220 equals by.
        p.moveTo(bx + s * 0.58, y + 220 + s * 0.16);
        p.lineTo(bx + s * 0.30, y + 220 + s * 0.56);
        p.lineTo(bx + s * 0.50, y + 220 + s * 0.56);
        p.lineTo(bx + s * 0.42, y + 220 + s * 0.86);
        p.lineTo(bx + s * 0.72, y + 220 + s * 0.42);
        p.lineTo(bx + s * 0.52, y + 220 + s * 0.42);
        p.closePath();
        g.setColor(new java.awt.Color(0x7FD8FF));
        g.fill(p);

        // Der Replay-Knopf liegt unter dem Symbolfeld.
        d.replayY = by + s + 90;
    }

    /** [x; y; w; h] des Replay-Knopfes, so wie moment ihn zeichnet. */
    public static int[] replayButton(Data d) {
        // Spans 940 px between 70 px margins. y is the value the moment card last stored, or 1150
        // when it was never drawn with a moment.
        return new int[] {70, d.replayY, W - 140, 120};
    }

    // --- Karte 5: Spielstil mit einer passenden Zahl und vier Balken.
    private static void style(Graphics2D g, Data d, java.awt.Color acc) {
        label(g, tr("Dein Spielstil", "Your play style"), 250, acc);
        // d.style is 0 to 3 as set by style(Data) and indexes the name arrays at the end of the
        // class.
        String name = Lang.english() ? STYLE_EN[d.style] : STYLE_DE[d.style];
        int y = title(g, tr("Der ", "The ") + name + ".", 410, 170);

        String txt;
        switch (d.style) {
            case 0:
                // The average first-bed time is shown only when compute() had at least three
                // samples; otherwise a generic line.
                txt = d.firstBedSec > 0
                    ? tr("Dein erstes Bett fällt im Schnitt nach ", "On average, your first bed falls after ") + StatCards.mmss(d.firstBedSec)
                        + tr(". Wer zögert, hat schon verloren.", ". Hesitate and it's already over.")
                    : tr("Du gehst nach vorne, bevor die anderen ihr Schwert gekauft haben.", "You push before the others have even bought a sword.");
                break;
            case 1:
                // Deaths per round with one decimal and a German decimal comma in both languages;
                // e.g. 1190 / 412 gives "2,9".
                txt = tr("Im Schnitt nur ", "Only ") + String.format(Locale.GERMANY, "%.1f", (float) d.deaths / Math.max(1, d.rounds))
                    + tr(" Tode pro Runde. Dein Bett ist in guten Händen.", " deaths per game on average. Your bed is in good hands.");
                break;
            case 2:
                // Math.max(0, ...) keeps -1 (no counter) from showing as a negative number.
                txt = tr("Rund ", "About ") + Math.max(0, d.woolPerRound)
                    + tr(" Blöcke Wolle pro Runde. Wo du bist, steht hinterher eine Brücke.", " blocks of wool per game. Wherever you go, a bridge follows.");
                break;
            default:
                // Sample: 536 / 412 gives "1,3" beds per round, and 187 / 412 gives 45 % wins.
                txt = String.format(Locale.GERMANY, "%.1f", (float) d.beds / Math.max(1, d.rounds))
                    + tr(" Betten pro Runde und ", " beds per game and ") + Math.round(100f * d.wins / Math.max(1, d.rounds))
                    + tr(" % Siege. Erst denken, dann zuschlagen.", " % wins. Think first, then strike.");
                break;
        }
        y = paragraph(g, txt, y + 110, 34, TEXT);

        String[] l = {tr("Angriff", "Attack"), tr("Verteidigung", "Defence"), tr("Bauen", "Building"), tr("Taktik", "Tactics")};
        for (int k = 0; k < 4; k++) {
            // Bars start at y 1040 at the earliest and move down when the paragraph runs longer;
            // each bar row takes 100 px.
            int by = Math.max(y + 120, 1040) + k * 100;
            StatCards.text(g, l[k], 70, by, StatCards.font("b", 32), WHITE);
            g.setColor(new java.awt.Color(255, 255, 255, 30));
            g.fill(new RoundRectangle2D.Float(440, by - 22, 570, 22, 22, 22));
            g.setColor(acc);
            // The fill is 570 px times the score, so the minimum score of 0.04 still draws about
            // 23 px.
            g.fill(new RoundRectangle2D.Float(440, by - 22, 570 * d.styleScore[k], 22, 22, 22));
        }
    }

    // --- Karte 6: Ascy - Stufe und Fuetterung.
    private static void ascy(Graphics2D g, Data d, java.awt.Color acc) {
        label(g, "Ascy", 250, acc);
        title(g, tr("Stufe ", "Stage ") + d.ascyStage + tr(" erreicht.", " reached."), 410, 160);

        // From stage 5 on, a different Ascy image and closing line are used.
        StatCards.ascy(g, d.ascyStage >= 5 ? "c_sieg" : "c_freude", 250, 700, 600);

        // Below stage 5, the next stage is named via AscyEvents.stageName.
        String next = d.ascyStage >= 5 ? tr("Legende bleibt Legende.", "Once a legend, always a legend.") : tr("Nächste Saison: ", "Next season: ") + AscyEvents.stageName(d.ascyStage + 1) + "?";
        // Zero feedings replace the whole line; the singular "day" is used only for exactly one.
        String fed = d.ascyFed == 0
            ? tr("Noch nie gefüttert. Ascy nimmt es gelassen.", "Never fed yet. Ascy is easygoing about it.")
            : num(d.ascyFed) + tr(" Mal gefüttert · ", " meals · ") + d.ascySatt + (d.ascySatt == 1 ? tr(" Tag satt", " day full") : tr(" Tage satt am Stück", " days full in a row"));
        // Joined with a newline so paragraph() puts the stage line on its own row.
        paragraph(g, fed + "\n" + next, 1420, 34, TEXT);
    }

    /** [x; y; w; h] des Teilen-Knopfes. */
    public static int[] shareButton() { return new int[] {70, H - 320, W - 140, 120}; }

    /** Zielordner fuer den Export: screenshots/wrapped im Spielverzeichnis. */
    public static File dir() {
        // The "screenshots/wrapped" folder below the client's game directory.
        return new File(new File(net.minecraft.client.Minecraft.func_71410_x().field_71412_D, "screenshots"), "wrapped");
    }

    public static File export(Data d, BufferedImage[] cards, int only) throws Exception {
        File dir = dir();
        dir.mkdirs();
        // Base name is today's date, an optional sample prefix and the lower-cased label with
        // spaces as hyphens, e.g. "…_season-3"; card k is saved as base_k.png for k from 1 to 6.
        String base = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new java.util.Date())
            + "_" + (d.sample ? "beispiel_" : "") + d.label.toLowerCase(Locale.ROOT).replace(' ', '-');
        for (int i = 0; i < CARDS; i++) {
            // A negative only exports all six cards; otherwise only that one card is written.
            if (only >= 0 && only != i) continue;
            // Already rendered images are reused and a null slot is rendered on the spot, so cards
            // needs a slot for every exported index.
            javax.imageio.ImageIO.write(cards[i] != null ? cards[i] : card(d, i), "png",
                new File(dir, base + "_" + (i + 1) + ".png"));
        }
        // Returns the folder rather than a file, also when only one card was written.
        return dir;
    }

    // --- Styles
    public static final String[] STYLE_DE = {"Rusher", "Verteidiger", "Baumeister", "Taktiker"};
    /**
     * Index order matches the score order in style(Data): attack, defence, building, tactics.
     */
    public static final String[] STYLE_EN = {"Rusher", "Defender", "Builder", "Tactician"};
}
