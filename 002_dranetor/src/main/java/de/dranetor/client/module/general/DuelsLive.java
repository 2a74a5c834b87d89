/*
 * Follows a Duels match from incoming chat lines and keeps a session tally. A title line sets the
 * mode key. An "Opponents:" line starts the duel and can start a background lookup of up to three
 * opponents. A "WINNER!" line ends the duel. onChat strips formatting and passes each line, with
 * the own player name, to onLine. onLine updates the per-duel fields (title, mode, friendly,
 * opponents, startedAt), which result and save then read. result updates the counters, appends the
 * duel to a JSON history file on another thread and may post a summary, lines() draws the tally,
 * and debugRun replays scripted lines with the test flag set.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.JsonFiles;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.stats.api.HypixelApi;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.config.ModConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Die Duels-Werte auf einen Blick.
 *
 * <p><b>Gegner-Check</b> beim Start: sobald "Opponents: ..." im Chat
 * steht, holt der Client fuer bis zu 3 Gegner W/L, WLR und Siegesserie
 * des gespielten Modus (sonst die Gesamtwerte) aus der Hypixel-API und
 * schreibt das Ergebnis farbig in den Chat: gruen = machbar, gelb,
 * rot = starker Gegner. Gegner ohne Minecraft-Konto oder ohne
 * Duels-Werte werden als moeglicherweise genickt gemeldet.</p>
 *
 * <p>Ergebnis-Chat: Sieg/Niederlage, Modus, Stand der Sitzung und Serie.
 * Jedes Duell landet in <code>duels-verlauf.json</code> (max. 300).</p>
 */
public final class DuelsLive extends SimpleHudModule {

    private final BoolSetting oppCheck =
        new BoolSetting("oppCheck", "Gegner-Check beim Start", true);
    private final BoolSetting resultChat =
        new BoolSetting("resultChat", "Ergebnis und Serie im Chat", true);
    /**
     * When off, a duel flagged friendly still prints its result line but leaves sWins, sLosses and
     * streak unchanged.
     */
    private final BoolSetting countFriendly =
        new BoolSetting("countFriendly", "Freundschafts-Duelle mitz\u00e4hlen", false);

    /**
     * Matches both "Opponent:" and "Opponents:". Group 1 is the raw comma-separated name list,
     * which may still contain ranks.
     */
    private static final java.util.regex.Pattern OPP =
        java.util.regex.Pattern.compile("^Opponents?: (.+)$");
    /**
     * Group 1 is the winner side and group 2 the loser side. The reluctant first group ends at the
     * first " WINNER!".
     */
    private static final java.util.regex.Pattern WIN =
        java.util.regex.Pattern.compile("^(.+?) WINNER!\\s+(.+)$");
    /**
     * Removes bracketed rank prefixes such as "[MVP+] ", together with the whitespace after them,
     * before the names are split.
     */
    private static final java.util.regex.Pattern RANK =
        java.util.regex.Pattern.compile("\\[[^\\]]*\\]\\s*");

    /** Titel-Vorsilbe der Anzeige -> API-Schluessel des Modus. */
    private static final String[][] KEYS = {
        {"uhc", "uhc_duel"}, {"sumo", "sumo_duel"}, {"classic", "classic_duel"},
        {"bridge", "bridge_duel"}, {"op", "op_duel"}, {"combo", "combo_duel"},
        {"nodebuff", "potion_duel"}, {"boxing", "boxing_duel"},
        {"bow", "bow_duel"}, {"skywars", "sw_duel"}, {"blitz", "blitz_duel"},
    };

    /** Zustand des aktuellen Duells. */
    private String title = "";
    /**
     * Empty when the title's first word is not in KEYS. An empty mode makes the opponent check
     * fall back to overall values.
     */
    private String mode = "";
    /**
     * Set by the "No stats will be affected" line and reset by every opponents line, so it only
     * sticks when that line arrives after the opponents line.
     */
    private boolean friendly;
    private final List<String> opponents = new ArrayList<String>();
    /**
     * Non-zero only between an opponents line and the next result line. A WINNER! line is ignored
     * while this is 0, so a result with no start before it is never counted.
     */
    private long startedAt;
    /**
     * Drives the ten-minute visibility window in lines().
     */
    private long lastDuelAt;
    /**
     * When set, onLine skips checkOpponents and result skips both the file and the chat.
     */
    private boolean test;

    /** Sitzungsbilanz; Serie: positiv = Siege in Folge, negativ = Niederlagen. */
    private int sWins;
    private int sLosses;
    private int streak;

    public DuelsLive() {
        super("duelslive", "Duels-Live",
            "Gegner-Check beim Duellstart, Siege und Serie deiner Sitzung", true, 0.02f, 0.30f);
    }

    @Override
    public String icon() {
        return "sword";
    }

    private static String tr(String german, String en) {
        return Lang.english() ? en : german;
    }

    @Override
    protected void extraSettings() {
        add(oppCheck.desc("Beim Start: Siege, Siegquote und Serie deines Gegners im gespielten "
            + "Modus (Werte je Modus mit eigenem Hypixel-API-Key)"));
        add(resultChat.desc("Nach dem Duell: Sieg/Niederlage, Stand der Sitzung und deine Serie"));
        add(countFriendly.desc("Duelle per /duel \u00e4ndern bei Hypixel keine Stats \u2013 hier "
            + "wahlweise trotzdem mitz\u00e4hlen"));
        // Registers this instance so that onChat receives chat events.
        SafeEvents.register(this);
    }

    /** Chat-Meldung, auf dem Clientthread ausgegeben. */
    private static void chat(final String s) {
        // The player is read inside the queued task. A message queued after the player is gone is
        // therefore dropped instead of failing.
        final Minecraft mc = Minecraft.func_71410_x();
        mc.func_152344_a(new Runnable() { public void run() {
            if (mc.field_71439_g != null)
                mc.field_71439_g.func_145747_a(SignalText.component(
                    "\u00a78\u00bb \u00a7b[Duels] \u00a7r" + s));
        }});
    }

    /** Modus-Schluessel aus dem Duell-Titel ("Sumo Duel" -> "sumo_duel"). */
    static String keyOf(String title) {
        // Only the lowercased first word counts. "Sumo Duel" gives "sumo", which maps to
        // "sumo_duel", and a first word not in KEYS returns an empty string.
        String first = title.trim().toLowerCase(java.util.Locale.ROOT).split(" ")[0];
        for (String[] k : KEYS) {
            if (k[0].equals(first)) return k[1];
        }
        return "";
    }

    /** Namen aus einer Zeile ("[MVP+] Bob, [VIP] Ali" -> Namen). */
    static List<String> names(String s) {
        List<String> out = new ArrayList<String>();
        // Ranks are stripped first, then each comma part keeps its first space-separated token.
        // "[MVP+] Bob, [VIP] Ali" becomes "Bob, Ali", which splits into Bob and Ali.
        for (String p : RANK.matcher(s).replaceAll("").split(",")) {
            String n = p.trim().split(" ")[0];
            // Tokens that are not 1 to 16 letters, digits or underscores are dropped, so empty or
            // stray parts add nothing and no name is ever empty.
            if (n.matches("[A-Za-z0-9_]{1,16}")) out.add(n);
        }
        return out;
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        // Type 2 is the action-bar message, which is ignored here.
        if (!isEnabled() || e.type == 2 || e.message == null) return;
        String line = EnumChatFormatting.func_110646_a(e.message.func_150260_c());
        if (line == null) return;
        // With no player the own name is empty. No parsed name can equal it, so every result line
        // only resets startedAt.
        onLine(line.trim(), Minecraft.func_71410_x().field_71439_g == null
            ? "" : Minecraft.func_71410_x().field_71439_g.func_70005_c_());
    }

    /** Eine Chatzeile verarbeiten - von onChat und vom Selbsttest benutzt. */
    void onLine(String line, String me) {
        if (line.isEmpty()) return;
        // Titelzeile (endet auf "Duel(s)") oder Zeile mit Spielzeit
        if (!line.contains(":") && (line.endsWith(" Duel") || line.endsWith(" Duels"))
            || line.matches("[A-Za-z ]+ Duel - \\d+:\\d+")) {
            // The timer variant, for example "UHC Duel - 01:16", is only consumed here and leaves
            // title and mode untouched. Because && binds before ||, the colon test applies only to
            // the endsWith branch.
            if (!line.contains(" - ")) {
                title = line;
                mode = keyOf(line);
            }
            return;
        }
        if (line.equals("No stats will be affected in this round!")) {
            friendly = true;
            return;
        }
        java.util.regex.Matcher m = OPP.matcher(line);
        if (m.find()) {
            // A new opponents line restarts the duel state whether or not the previous duel
            // produced a result.
            opponents.clear();
            opponents.addAll(names(m.group(1)));
            // Drops the own name if the server lists it. Only the first occurrence is removed.
            opponents.remove(me);
            startedAt = lastDuelAt = System.currentTimeMillis();
            friendly = false;
            if (oppCheck.on() && !opponents.isEmpty() && !test) {
                // A copy is passed because the background thread reads it while later lines may
                // clear and refill this list.
                checkOpponents(new ArrayList<String>(opponents), mode, title);
            }
            return;
        }
        m = WIN.matcher(line);
        // Player chat ("Name: text") is never a result line.
        if (!line.contains(":") && m.find() && startedAt > 0) {
            // The winner side is checked first, so a name on both sides counts as a win.
            boolean won = names(m.group(1)).contains(me);
            boolean lost = !won && names(m.group(2)).contains(me);
            if (!won && !lost) {       // Ich bin weder Sieger noch Verlierer
                startedAt = 0;
                return;
            }
            // result runs before startedAt is cleared, so save can still compute the duration.
            result(won);
            startedAt = 0;
        }
    }

    /**
     * Streak arithmetic restarts on a change of direction. After -3 a win gives 1, after 2 a win
     * gives 3, and after 4 a loss gives -1.
     */
    private void result(boolean won) {
        lastDuelAt = System.currentTimeMillis();
        boolean counts = !friendly || countFriendly.on();
        if (counts) {
            if (won) {
                sWins++;
                streak = Math.max(0, streak) + 1;
            } else {
                sLosses++;
                streak = Math.min(0, streak) - 1;
            }
        }
        if (test) return;             // Selbsttest: weder Datei noch Chat
        // The file entry is written for every real duel, including friendly ones that are not
        // counted.
        save(won);
        if (resultChat.on()) {
            String name = title.isEmpty() ? "Duel" : title;
            // The streak suffix appears only from two in a row: the fire mark for wins, or the
            // number of losses in a row for losses.
            chat((won
                ? "\u00a7g\u00a7l" + tr("Sieg", "Win")
                : "\u00a7h\u00a7l" + tr("Niederlage", "Loss"))
                + " \u00a77(" + name
                + (friendly ? tr(", Freundschaft", ", friendly") : "") + ")"
                + (counts
                    ? " \u00a78\u00b7 \u00a77" + tr("Sitzung ", "session ")
                        + "\u00a7g" + sWins + " \u00a77/ \u00a7h" + sLosses
                        + (streak >= 2 ? " \u00a78\u00b7 \u00a76" + tr("Serie ", "streak ")
                            + streak + " \uD83D\uDD25"
                            : streak <= -2 ? " \u00a78\u00b7 \u00a77" + -streak + tr(
                                " Niederlagen in Folge", " losses in a row") : "")
                    : ""));
        }
    }

    /** Duell ans Verlaufsprotokoll haengen (max. 300), nicht auf dem Clientthread. */
    private void save(final boolean won) {
        // All values are copied into the object on the calling thread, so later changes to mode,
        // opponents or startedAt cannot reach the stored record.
        final JsonObject o = new JsonObject();
        o.addProperty("t", Long.valueOf(System.currentTimeMillis()));
        o.addProperty("mode", mode.isEmpty() ? title : mode);
        o.addProperty("won", Boolean.valueOf(won));
        o.addProperty("friendly", Boolean.valueOf(friendly));
        // Only the first opponent is recorded.
        o.addProperty("opp", opponents.isEmpty() ? "" : opponents.get(0));
        // Whole seconds since the opponents line, so 76500 ms gives 76.
        o.addProperty("sec", Long.valueOf(startedAt > 0
            ? (System.currentTimeMillis() - startedAt) / 1000 : 0));
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                File f = ClientConfig.dataFile("duels-verlauf.json");
                JsonArray a = new JsonArray();
                if (f.isFile()) {
                    com.google.gson.JsonElement el =
                        new com.google.gson.JsonParser().parse(JsonFiles.read(f));
                    // A file whose content is not an array is replaced by a new array holding only
                    // this entry.
                    if (el.isJsonArray()) a = el.getAsJsonArray();
                }
                a.add(o);
                JsonArray cut = new JsonArray();
                // Keeps the newest 300 entries. With 301 entries the start index is 1, which drops
                // the oldest.
                for (int i = Math.max(0, a.size() - 300); i < a.size(); i++) cut.add(a.get(i));
                JsonFiles.writeAtomic(f, cut.toString());
            } catch (Exception ex) {
                // Failures are only logged. The session counters have already been updated.
                BwLog.LOG.info("Duels-Verlauf nicht gespeichert: " + ex);
            }
        }}, "Ascend-Duels");
        // A daemon thread does not keep the JVM alive on exit, so a write still pending at
        // shutdown can be lost.
        t.setDaemon(true);
        t.start();
    }

    private static int num(JsonObject o, String key) {
        com.google.gson.JsonElement e = o == null ? null : o.get(key);
        try {
            // Absent keys and non-primitive values give 0, as does a string that does not parse as
            // a number.
            return e == null || !e.isJsonPrimitive() ? 0 : e.getAsInt();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** Bis zu 3 Gegner pruefen und das Ergebnis farbig in den Chat melden. */
    private static void checkOpponents(final List<String> opp, final String mode,
                                       final String title) {
        Thread t = new Thread(new Runnable() { public void run() {
            // At most three opponents are looked up one after another on this single thread, and
            // each gets its own chat line.
            for (int i = 0; i < Math.min(3, opp.size()); i++) {
                String name = opp.get(i);
                try {
                    MojangApi.Profile p = MojangApi.lookup(name);
                    if (p == null) {      // kein Konto: vermutlich genickt
                        chat("\u00a7f" + name + " \u00a77\u2013 " + tr(
                            "kein Minecraft-Konto (genickt?)",
                            "no Minecraft account (nicked?)"));
                        continue;
                    }
                    JsonObject player = HypixelApi.fetchPlayerObject(p.uuid, ModConfig.apiKey);
                    JsonObject stats = player != null && player.has("stats")
                        && player.get("stats").isJsonObject() ? player.getAsJsonObject("stats")
                        : null;
                    JsonObject d = stats != null && stats.has("Duels")
                        && stats.get("Duels").isJsonObject()
                        ? stats.getAsJsonObject("Duels") : null;
                    if (d == null) {
                        chat("\u00a7f" + p.name + " \u00a77\u2013 " + tr(
                            "keine Duels-Werte (neu oder genickt)",
                            "no Duels stats (new or nicked)"));
                        continue;
                    }
                    int w = num(d, "wins"), l = num(d, "losses");
                    // Mode fields are built from the key, for example sumo_duel_wins,
                    // sumo_duel_losses and current_winstreak_mode_sumo_duel.
                    int mw = mode.isEmpty() ? 0 : num(d, mode + "_wins");
                    int ml = mode.isEmpty() ? 0 : num(d, mode + "_losses");
                    int ms = mode.isEmpty() ? 0 : num(d, "current_winstreak_mode_" + mode);
                    // Falls back to the overall wins, losses and streak when the mode is unknown
                    // or has no games played.
                    boolean perMode = mw + ml > 0;
                    // The divisor is at least 1. 30 wins and 0 losses give 30.00, and 30 wins and
                    // 12 losses give 2.50.
                    double q = perMode ? (double) mw / Math.max(1, ml) : (double) w / Math.max(1, l);
                    int streak = perMode ? ms : num(d, "current_winstreak");
                    // rot: hohe Quote, lange Serie oder sehr viele Siege -
                    // gruen: wenig Duell-Erfahrung oder schwache Quote,
                    // sonst gelb
                    boolean danger = q >= 3.0 || streak >= 10 || (perMode ? mw : w) >= 2000;
                    boolean easy = (perMode ? mw + ml : w + l) < 50 || q < 0.7;
                    // Danger is tested first. A player with a ratio of 8.0 and only 45 games gets
                    // the danger color even though easy is also true.
                    String lead = danger ? "\u00a7h\u26a0 " : easy ? "\u00a7g" : "\u00a7e";
                    chat(lead + p.name + " \u00a77\u2013 "
                        + (perMode
                            ? (title.isEmpty() ? tr("Modus", "mode") : title)
                                + ": \u00a7g" + mw + "\u00a77/\u00a7h" + ml
                            : tr("gesamt ", "overall ") + "\u00a7g" + w + "\u00a77/\u00a7h" + l)
                        + " \u00a77WLR \u00a7f" + String.format(java.util.Locale.ROOT, "%.2f", q)
                        + " \u00a78\u00b7 \u00a77" + tr("Serie ", "streak ")
                        + "\u00a7f" + streak
                        + (danger ? " \u00a7h" + tr("\u2013 starker Gegner, spiel sicher",
                            "\u2013 strong opponent, play safe") : easy
                            ? " \u00a7g" + tr("\u2013 machbar", "\u2013 beatable") : ""));
                } catch (Exception ex) {
                    // Any failure, including an API IOException, prints only a not-loaded line,
                    // and the loop continues with the next opponent.
                    chat("\u00a77" + tr("Werte von ", "Stats of ") + name
                        + tr(" nicht geladen", " not loaded"));
                }
            }
        }}, "Ascend-Duels-Gegner");
        t.setDaemon(true);
        t.start();
    }

    private String text(int w, int l, int s) {
        return label("Duels") + "\u00a7g" + w + " \u00a77/ \u00a7h" + l
            + (s >= 2 ? " \u00a78\u00b7 \u00a76\uD83D\uDD25" + s
                : s <= -2 ? " \u00a78\u00b7 \u00a77" + s : "");
    }

    @Override
    protected List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        // A sidebar title containing DUELS, in any case, counts as being in Duels.
        boolean duels = Bedwars.sidebarTitle(mc).toUpperCase(java.util.Locale.ROOT).contains("DUELS");
        // Im Duel bleibt die Bilanz stehen; ausserhalb verschwindet sie nach
        // 10 Minuten ohne Duell oder wenn noch nichts gezaehlt wurde.
        if (!duels && (System.currentTimeMillis() - lastDuelAt > 600000L) || sWins + sLosses == 0
            && !duels) {
            return java.util.Collections.emptyList();
        }
        // Both hide conditions require being outside Duels, so inside Duels the line shows even at
        // 0 / 0.
        return java.util.Collections.singletonList(text(sWins, sLosses, streak));
    }

    @Override
    protected List<String> preview() {
        return java.util.Collections.singletonList(text(7, 3, 4));
    }

    /** Selbsttest - gibt eine Zusammenfassung zurueck, ohne Datei oder Chat. */
    public static String debugRun() {
        // Replays one friendly UHC duel, then three Sumo duels with two wins and one loss.
        // countFriendly starts off, so the first summary shows w=0 l=0 and the final one shows w=2
        // l=1 streak=-1.
        DuelsLive d = new DuelsLive();
        d.test = true;
        String me = "SampleHero";
        d.onLine("UHC Duel", me);
        // Matches no pattern and falls through every branch without changing state.
        d.onLine("Eliminate your opponents!", me);
        d.onLine("Opponent: [VIP+] SampleRival", me);
        String opp = String.valueOf(d.opponents);
        d.onLine("No stats will be affected in this round!", me);
        // The timer line must not overwrite title or mode, which this checks.
        d.onLine("UHC Duel - 01:16", me);
        d.onLine("SampleHero WINNER!  [VIP+] SampleRival", me);
        String first = "mode=" + d.mode + " opp=" + opp + " friendly=" + d.friendly
            + " w=" + d.sWins + " l=" + d.sLosses;
        for (int i = 0; i < 3; i++) {
            d.onLine("Sumo Duel", me);
            d.onLine("Opponent: [MVP+] SumoKing", me);
            d.onLine(i < 2 ? "SampleHero WINNER!  [MVP+] SumoKing"
                : "[MVP+] SumoKing WINNER!  SampleHero", me);
        }
        return first + " | mode=" + d.mode + " w=" + d.sWins + " l=" + d.sLosses
            + " streak=" + d.streak;
    }
}
