/*
 * Links duels between players through a remote duel API and the chat. Challenge, accept, decline
 * and result calls post JSON on background threads, while incoming "[DUEL..." messages passed to
 * handle drive the local duel state. start stores the running duel id, opponent and start time in
 * shared volatile statics. Until a result is sent, onChat scans chat for a result naming either
 * player and reports it once, and onTick asks the player with buttons if nothing was reported
 * within 15 minutes. A result or dispute message clears the state, and h2h caches per-friend
 * records fetched in the background.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.gui.SignalColors;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.ToastHud;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Duelle ueber den Ascend-Server: Herausfordern, Annehmen per Klick, Ergebnis-Meldung
 * nach dem Hypixel-Duell, Duell-Elo auf dem Server.
 *
 *  - Ein gemeldetes Ergebnis wird erst gewertet, wenn der Gegner bestaetigt oder nach
 *    einer Wartezeit auf dem Server.
 *  - Widersprechen sich die Meldungen, wird das Duell nicht gezaehlt.
 */
public final class DuelLink {

    /**
     * State of the one tracked duel, written by worker threads (accept), the chat handler and
     * report, and read on ticks; readers copy activeId and opponent into locals first so a
     * concurrent clear cannot change them mid-method.
     */
    private static volatile String activeId;
    private static volatile String opponent;
    private static volatile long since;
    /**
     * Set once a result was sent for the current duel; it stops both automatic detection and the
     * manual question, and only start resets it.
     */
    private static volatile boolean reported;
    /**
     * Makes the 15-minute question appear at most once per duel.
     */
    private static volatile boolean askedManually;

    // Bilanz je Freund (Cache, wird im Hintergrund geladen).
    private static final Map<String, int[]> H2H = new ConcurrentHashMap<>();

    // Siegermeldungen im Chat nach einem Duell.
    private static final Pattern WINNER = Pattern.compile(
            "(?i)\\bwinner[!:]?\\s*(?:\\[[^\\]]*\\]\\s*)?(\\w{3,16})");
    /**
     * Matches the "<name> won the duel" style, for example "Alex won the duel" gives group 1 =
     * "Alex"; the name length 3 to 16 matches the check in challenge.
     */
    private static final Pattern WON = Pattern.compile(
            "(?i)(\\w{3,16})\\s+(?:won the duel|hat das duell gewonnen|WINNER!)");
    // Spieler-Chat ("Name: Text") zaehlt nicht als Ergebnis.
    private static final Pattern CHAT = Pattern.compile("^[^:]*?(\\w+)\\s*:");

    /**
     * Like Runnable but allowed to throw checked exceptions, so request bodies can call call()
     * directly and leave error reporting to async.
     */
    private interface Job { void run() throws Exception; }

    /**
     * Picks the English or German text by Lang.english() at call time, so a language switch
     * applies to the next message.
     */
    private static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    /**
     * Own player name, compared against chat results and sent as winner when the player picks
     * themselves.
     */
    private static String me() {
        return Minecraft.func_71410_x().func_110432_I().func_111285_a();
    }

    /**
     * Fails before any network work if the server or token setting is empty, so every duel
     * operation needs both. The given body is modified in place by adding uuid and token before it
     * is posted to /api/duel/<op>.
     */
    private static JsonObject call(String op, JsonObject body) throws Exception {
        String server = FriendsOnline.SERVER.get().trim();
        if (server.isEmpty() || FriendsOnline.TOKEN.get().isEmpty()) {
            throw new IllegalStateException(tr("Kein Ascend-Server eingetragen", "No Ascend server set"));
        }

        body.addProperty("uuid", FriendsOnline.myUuid(Minecraft.func_71410_x()));
        body.addProperty("token", FriendsOnline.TOKEN.get());
        return FriendsOnline.post(server, "/api/duel/" + op, body);
    }

    /**
     * Runs a request off the calling thread; the daemon flag keeps a hanging request from blocking
     * shutdown.
     */
    private static void async(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // Some exceptions carry no message, so toString is used to always have text to
                // match.
                String m = e.getMessage() == null ? e.toString() : e.getMessage();
                String nice;
                // Known server error texts are mapped to friendly messages by substring; anything
                // else is shown raw after a "Duel: " prefix.
                if (m.contains("unknown player")) {
                    nice = tr("Den Spieler kennt der Ascend-Server nicht – er braucht Ascend und muss"
                            + " kürzlich online gewesen sein.",
                            "The Ascend server doesn't know this player – they need Ascend and must"
                            + " have been online recently.");
                } else if (m.contains("too many")) {
                    nice = tr("Du hast schon 3 offene Herausforderungen.", "You already have 3 open challenges.");
                } else if (m.contains("no open duel") || m.contains("no running duel")) {
                    nice = tr("Dieses Duell ist nicht mehr offen.", "This duel is no longer open.");
                } else {
                    nice = tr("Duell: ", "Duel: ") + m;
                }

                chat("§h" + nice);
                // The raw message is logged even when a friendly one was shown, keeping the
                // server's wording for diagnosis.
                BwLog.LOG.info("Duell: " + m);
            }
        }, "Ascend-Duell");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Rejects null or anything outside 3 to 16 word characters locally with a usage hint; valid
     * names are sent, and the confirmation uses the name the server echoes back in "to".
     */
    public static void challenge(String name) {
        if (name == null || !name.matches("\\w{3,16}")) {
            chat("§7" + tr("So geht's: ", "Usage: ") + "§f/client duell <Name>");
            return;
        }

        async(() -> {
            JsonObject b = new JsonObject();
            b.addProperty("to", name);
            JsonObject r = call("challenge", b);
            chat("§g" + tr("Herausforderung an ", "Challenge sent to ") + "§f" + r.get("to").getAsString()
                    + "§g" + tr(" geschickt – sie gilt 15 Minuten.", " – valid for 15 minutes."));
        });
    }

    /**
     * On success the local duel is started with the opponent the server returns, so the chat line
     * reads that name from the opponent field just set by start.
     */
    public static void accept(String id) {
        async(() -> {
            JsonObject b = new JsonObject();
            b.addProperty("id", id);
            JsonObject r = call("accept", b);
            start(id, r.get("opponent").getAsString());
            chat("§g" + tr("Angenommen! ", "Accepted! ") + "§7"
                    + tr("Gleich kommt Hypixels Duell-Einladung von ", "Hypixel's duel invite from ")
                    + "§f" + opponent + "§7"
                    + tr(" – einfach annehmen und Bed Wars spielen.", " is on its way – accept it and play Bed Wars."));
        });
    }

    public static void decline(String id) {
        async(() -> {
            JsonObject b = new JsonObject();
            b.addProperty("id", id);
            call("decline", b);
            chat("§7" + tr("Abgelehnt.", "Declined."));
        });
    }

    /** winner = ich|me, er|they oder ein Spielername. */
    public static void report(String id, String winner) {
        final String opp = opponent;
        if (id == null || opp == null) {
            chat("§h" + tr("Gerade läuft kein Duell.", "No duel running."));
            return;
        }

        // "ich"/"me" becomes the own name and "er"/"they" the opponent, case-insensitively; any
        // other text is sent unchanged as the winner.
        final String w = (winner.equalsIgnoreCase("ich") || winner.equalsIgnoreCase("me")) ? me()
                : (winner.equalsIgnoreCase("er") || winner.equalsIgnoreCase("they")) ? opp : winner;
        // Set before the request starts, so a chat line arriving meanwhile cannot trigger a second
        // report; it stays set even if the request fails.
        reported = true;
        async(() -> {
            JsonObject b = new JsonObject();
            b.addProperty("id", id);
            b.addProperty("winner", w);
            JsonObject r = call("result", b);
            // Only the "accepted" state prints a confirmation; other states returned by the server
            // produce no message here.
            if ("accepted".equals(r.get("state").getAsString())) {
                chat("§7" + tr("Ergebnis gemeldet (", "Result reported (") + w
                        + tr(" gewinnt) – sobald ", " wins) – once ") + opp
                        + tr(" bestätigt oder nach 10 Minuten wird gewertet.",
                                " confirms or after 10 minutes it counts."));
            }
        });
    }

    /**
     * Resets all per-duel state; called on both sides, from accept for the one accepting and from
     * the "[DUELOK]" message for the challenger.
     */
    private static void start(String id, String opp) {
        activeId = id;
        opponent = opp;
        since = System.currentTimeMillis();
        reported = false;
        askedManually = false;
    }

    /** Chat-Ereignis [DUEL...]. */
    static boolean handle(Minecraft mc, String from, String text) {
        // Returns false for anything not starting with "[DUEL" or when field_71439_g is null; any
        // other "[DUEL..." text returns true even if its kind is unknown.
        if (mc.field_71439_g == null || !text.startsWith("[DUEL")) {
            return false;
        }
        // The first word is the kind and the second usually the duel id; a message without a
        // second word yields an empty id.
        String[] p = text.split(" ");
        String kind = p[0];
        String id = p.length > 1 ? p[1] : "";
        if (kind.equals("[DUEL]")) {
            ChatComponentText t = SignalText.component(
                    "§8» §6§l⚔ §f" + from + " §6" + tr("fordert dich zum Bed-Wars-Duell heraus! ",
                    "challenges you to a Bed Wars duel! "));
            // Both buttons carry the duel id in their client command, so the answer targets
            // exactly this challenge.
            t.func_150257_a(button("§g§l[" + tr("Annehmen", "Accept") + "]", "/client duell annehmen " + id,
                    tr("Duell annehmen", "Accept the duel")));
            t.func_150257_a(SignalText.component(" "));
            t.func_150257_a(button("§h[" + tr("Ablehnen", "Decline") + "]",
                    "/client duell ablehnen " + id, tr("Ablehnen", "Decline")));
            mc.field_71439_g.func_145747_a(t);
            mc.field_71439_g.func_85030_a("random.anvil_land", 0.5f, 1.4f);
            ToastHud.notice("⚔ " + from + tr(" fordert dich heraus",
                    " challenges you"), 0xFFF59E0B);
        } else if (kind.equals("[DUELOK]")) {
            // The challenger starts tracking here with the accepting player as opponent, mirroring
            // start in accept.
            start(id, from);
            ChatComponentText t = SignalText.component(
                    "§8» §6§l⚔ §f" + from + " §g" + tr("hat angenommen! ", "accepted! "));
            // The button runs /duel with the opponent's name, leaving the mode choice to the
            // player as the trailing hint says.
            t.func_150257_a(button("§6§l[" + tr("Duell starten", "Start duel") + "]", "/duel " + from,
                    tr("Schickt Hypixels /duel – dort Bed Wars wählen",
                            "Sends Hypixel's /duel – pick Bed Wars there")));
            t.func_150257_a(SignalText.component(" §7" + tr("(dann Bed Wars wählen)", "(then pick Bed Wars)")));
            mc.field_71439_g.func_145747_a(t);
            mc.field_71439_g.func_85030_a("random.orb", 0.8f, 1.0f);
        } else if (kind.equals("[DUELNO]")) {
            chat("§7" + from + tr(" hat die Herausforderung abgelehnt.", " declined the challenge."));
        } else if (kind.equals("[DUELRES]")) {
            // [DUELRES] win|... <Elo-Delta> <neue Elo> <Bilanz>
            if (p.length >= 5) {
                boolean win = p[1].equals("win");
                String line = (win ? "§g§l" + tr("Duell gewonnen", "Duel won") + " §7" + tr("gegen ", "vs ")
                        : "§h§l" + tr("Duell verloren", "Duel lost") + " §7" + tr("gegen ", "vs "))
                        + "§f" + from + " §8· §7" + tr("Duell-Elo ", "Duel Elo ") + "§f" + p[3]
                        + (win ? " §g+" : " §h−") + p[2] + " §8· §7" + tr("Bilanz ", "Record ")
                        + "§f" + p[4];
                RoundReport.send("ranked", "§8» §6[" + tr("Duell", "Duel") + "] §r",
                        SignalText.component(line));
                ToastHud.notice(
                        (win ? tr("Duell gewonnen! ", "Duel won! ") : tr("Duell verloren ", "Duel lost "))
                                + p[4], SignalColors.of(win));
                // Gezeigte Bilanz veraltet sofort - beim naechsten h2h neu ziehen.
                H2H.remove(from.toLowerCase(Locale.ROOT));
                // Clearing id and opponent ends detection and the manual question for this duel.
                activeId = null;
                opponent = null;
            }
        } else if (kind.equals("[DUELDISPUTE]")) {
            chat("§h" + tr("Ihr habt verschiedene Sieger gemeldet – das Duell wird nicht gewertet.",
                    "You reported different winners – the duel doesn't count."));
            activeId = null;
            opponent = null;
        }

        return true;
    }

    /**
     * Builds a chat component that runs cmd when clicked (RUN_COMMAND) and shows the hover text in
     * a style prefixed with "§7".
     */
    private static ChatComponentText button(String text, String cmd, String hover) {
        ChatComponentText b = SignalText.component(text);
        b.func_150255_a(new ChatStyle()
                .func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        SignalText.component("§7" + hover))));
        return b;
    }

    /** Erkennt ein Hypixel-Duellergebnis; liefert den Sieger oder null. */
    static String winnerIn(String plain, String a, String b) {
        for (Pattern pt : new Pattern[] {WINNER, WON}) {
            Matcher m = pt.matcher(plain);
            while (m.find()) {
                String n = m.group(1);
                if (n.equalsIgnoreCase(a) || n.equalsIgnoreCase(b)) {
                    return n.equalsIgnoreCase(a) ? a : b;
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        final String id = activeId;
        final String opp = opponent;
        // Nothing is checked without a duel, after a result was sent, for type 2 messages or a
        // missing message.
        if (id == null || opp == null || reported || e.type == 2 || e.message == null) {
            return;
        }
        // Results are only looked for within 90 minutes of start, so a stale duel cannot pick up a
        // later unrelated match.
        if (System.currentTimeMillis() - since > 90 * 60_000L) {
            return;
        }

        String plain = EnumChatFormatting.func_110646_a(e.message.func_150260_c());
        // A line shaped like "Name: text" is treated as player chat and skipped, except when the
        // word before the colon is "winner", so "Winner: Alex" still counts while "Alex: Alex won
        // the duel" does not.
        Matcher c = CHAT.matcher(plain);
        if (c.find() && !c.group(1).equalsIgnoreCase("winner")) {
            return;
        }
        String w = winnerIn(plain, me(), opp);
        if (w != null) {
            report(id, w);
        }
    }

    /** Fragt nach 15 Min einmalig ausserhalb einer Runde per Chat nach dem Sieger - Antwort per Klick. */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        final String id = activeId;
        final String opp = opponent;
        // Waits until 15 minutes after start, runs only in the END phase, and never after a report
        // or an earlier question.
        if (e.phase != TickEvent.Phase.END || id == null
                || reported || askedManually
                || System.currentTimeMillis() - since < 15 * 60_000L) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();
        // The question is postponed, not dropped, while the player is in a game, because
        // askedManually is only set below.
        if (mc.field_71439_g == null || Bedwars.inGame(mc)) {
            return;
        }

        // Set before sending so the question appears only once even though it is checked every
        // tick.
        askedManually = true;
        ChatComponentText t = SignalText.component(
                "§8» §6[" + tr("Duell", "Duel") + "] §7" + tr("Wer hat das Duell gegen ", "Who won the duel against ")
                + "§f" + opp + "§7" + tr(" gewonnen? ", "? "));
        t.func_150257_a(button("§g[" + tr("Ich", "Me") + "]", "/client duell ergebnis " + id + " ich",
                tr("Ich habe gewonnen", "I won")));
        t.func_150257_a(SignalText.component(" "));
        // The "er" argument maps to the opponent inside report.
        t.func_150257_a(button("§h[" + opp + "]", "/client duell ergebnis " + id + " er",
                opp + tr(" hat gewonnen", " won")));
        mc.field_71439_g.func_145747_a(t);
    }

    /** Bilanz gegen einen Freund; Abruf lauft im Hintergrund, null = noch unbekannt. */
    public static int[] h2h(String friend) {
        String key = friend.toLowerCase(Locale.ROOT);
        int[] v = H2H.get(key);
        if (v == null) {
            H2H.put(key, new int[] {-1, -1, 0, 0});
            String server = FriendsOnline.SERVER.get().trim();
            if (!server.isEmpty()) {
                Thread tt = new Thread(() -> {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(
                                (server.startsWith("http") ? server : "http://" + server) + "/api/duel/h2h?a="
                                        + URLEncoder.encode(me(), "UTF-8") + "&b="
                                        + URLEncoder.encode(friend, "UTF-8")).openConnection();
                        c.setConnectTimeout(4000);
                        c.setReadTimeout(6000);
                        if (c.getResponseCode() == 200) {
                            JsonObject o = new JsonParser().parse(new InputStreamReader(
                                    c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
                            H2H.put(key, new int[] {o.get("a").getAsInt(), o.get("b").getAsInt(),
                                    o.get("eloA").getAsInt(), o.get("eloB").getAsInt()});
                        }
                    } catch (Exception ignored) {
                    }
                }, "Ascend-Duell-Bilanz");
                tt.setDaemon(true);
                tt.start();
            }
            return null;
        }
        // A negative first value marks the pending placeholder.
        return v[0] < 0 ? null : v;
    }

    /**
     * Every message gets the same duel prefix; the callback rechecks field_71439_g, skipping the
     * message when it is null.
     */
    private static void chat(final String msg) {
        Minecraft.func_71410_x().func_152344_a(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_145747_a(SignalText.component(
                        "§8» §6[" + tr("Duell", "Duel") + "] §r" + msg));
            }
        });
    }

    // ---- Debug / Selbsttest ----

    public static String debugWinner(String plain, String a, String b) {
        // Exposes winnerIn for self-tests without changing duel state.
        return winnerIn(plain, a, b);
    }

    public static void debugStart(String id, String opp) {
        // Lets self-tests set a running duel exactly as accept would, including clearing reported
        // and askedManually.
        start(id, opp);
    }
}
