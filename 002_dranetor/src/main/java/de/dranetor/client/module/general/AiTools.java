/*
 * Implements the /ki chat command, which builds answers from several data sources. These are the
 * current or last round log, fetched player stats, the lobby rating and the stored round history.
 * Most actions produce two texts: an English prompt for the local AI and a colour-coded, localized
 * fallback summary. Both go to ask, which either sends the prompt to AiCoach.askOnce or prints the
 * fallback plus a hint on enabling the local AI. Player lookups run on a background thread, and
 * their chat output is wrapped in Minecraft.func_152344_a calls. All output goes through chat,
 * which silently drops messages when there is no player.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import de.dranetor.client.core.Lang;
import de.dranetor.client.extra.LobbyRating;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.stats.api.MojangApi;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.feature.TabHandler;
import de.dranetor.client.stats.util.Fmt;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;

/**
 * AI command tools; answers come from the local AI when "Echte KI" is on,
 * otherwise a built-in analysis is shown where available:
 *
 * <ul>
 *   <li>{@code /ki &lt;frage&gt;} — free question, with round context</li>
 *   <li>{@code /ki stats &lt;name&gt;} — rating: smurf / sweat / average</li>
 *   <li>{@code /ki lobby} — lobby strategy for the current lobby</li>
 *   <li>{@code /ki entwicklung} — trend + death causes + plan</li>
 * </ul>
 */
public final class AiTools {

    private AiTools() {}

    /**
     * Picks the English text whenever Lang.english() is true, otherwise the German one.
     */
    static String tr(String de, String en) {
        return Lang.english() ? en : de;
    }

    // ---------------------------------------------------------- transport

    static void chat(String s) {
        Minecraft mc = Minecraft.func_71410_x();
        // With no player entity the message is discarded, so commands give no feedback outside a
        // world.
        if (mc.field_71439_g != null) mc.field_71439_g.func_145747_a(SignalText.component(s));
    }

    /**
     * Prints a header, then removes "**" markers and carriage returns and splits on newlines. Each
     * non-blank line is trimmed and printed in white. For example, "**Tip**\r\n\r\nBuild" gives
     * the header, "Tip" and "Build".
     */
    static void printAnswer(String answer) {
        chat("§d§l" + tr("KI-Coach", "AI coach") + "§r");
        for (String l : answer.replace("**", "").replace("\r", "").split("\n")) {
            if (!l.trim().isEmpty()) chat("§f" + l.trim());
        }
    }

    /** Asks the AI; {@code fallback} (if set) is shown when the local AI is off or unreachable. */
    static void ask(String prompt, String fallback) {
        // With the local AI off, fallback lines are printed unchanged, since they carry their own
        // colour codes, followed by the enable hint. With a null fallback, only the hint appears.
        if (!AiCoach.localAiEnabled()) {
            if (fallback != null) {
                chat("§d" + tr("[KI] Eingebaute Auswertung:", "[AI] Built-in analysis:"));
                for (String l : fallback.split("\n")) chat(l);
            }
            chat("§8" + tr("Ausführlicher mit der lokalen KI: "
                + "Menü → Training → KI-Coach → 'Echte KI' einschalten.",
                "More detail with the local AI: menu → Training → AI coach → "
                + "enable 'Real AI'."));
            return;
        }
        chat("§d" + tr("[KI] denkt nach …", "[AI] thinking …"));
        // On success the answer goes to printAnswer. On error the error text is printed and then
        // the fallback, if there is one; the enable hint is not shown on this path.
        AiCoach.askOnce(prompt, AiTools::printAnswer, err -> {
            chat("§h" + tr("[KI] Lokale KI nicht erreichbar (", "[AI] Local AI not reachable (")
                    + err + ")");
            if (fallback != null) for (String l : fallback.split("\n")) chat(l);
        });
    }

    // ------------------------------------------------------------ /ki

    /** {@code /ki} command. */
    public static final class KiCommand extends CommandBase {

        @Override
        public String func_71517_b() {
            // Command name; func_71514_a adds two aliases.
            return "ki";
        }

        @Override
        public List<String> func_71514_a() {
            return Arrays.asList("ai", "coach-ki");
        }

        @Override
        public String func_71518_a(ICommandSender sender) {
            return "/ki <frage> | /ki stats <name> | /ki lobby | /ki entwicklung | /ki runde";
        }

        @Override
        public boolean func_71519_b(ICommandSender sender) {
            // Returning true and a level of 0 lets any sender run the command.
            return true;
        }

        @Override
        public int func_82362_a() {
            return 0;
        }

        @Override
        public void func_71515_b(ICommandSender sender, String[] args) {
            // Without arguments only the help text is printed.
            if (args.length == 0) {
                help();
                return;
            }
            // Locale.ROOT keeps lowercasing independent of the system locale, so subcommands match
            // the same way everywhere.
            String sub = args[0].toLowerCase(Locale.ROOT);
            // "stats" needs a name. "/ki stats" alone falls through to the last branch and is sent
            // as the question "stats".
            if ((sub.equals("stats") || sub.equals("spieler")) && args.length >= 2) {
                playerAnalysis(args[1]);
            } else if (sub.equals("lobby")) {
                lobbyAnalysis();
            } else if (sub.equals("entwicklung") || sub.equals("progress")
                    || sub.equals("trend")) {
                progressAnalysis();
            } else if (sub.equals("runde") || sub.equals("round")) {
                AiCoach.openScreen();
            } else if (sub.equals("karte") || sub.equals("map")) {
                AiCoach.openMap();
            } else {
                // Joins all arguments, including the first word, so "/ki wie baue ich" sends the
                // whole sentence.
                question(String.join(" ", args));
            }
        }

        private static void help() {
            chat("§d§l/ki §7– " + tr("dein Bedwars-Coach", "your Bed Wars coach"));
            chat("§d/ki <frage> §7" + tr("– z.B. /ki wie verteidige ich mein Bett besser?",
                    "– e.g. /ki how do I defend my bed better?"));
            chat("§d/ki stats <name> §7" + tr("– wie stark ist ein Spieler? (Smurf, Sweat, Anfänger …)",
                    "– how strong is a player? (smurf, sweat, beginner …)"));
            chat("§d/ki lobby §7" + tr("– Strategie für die aktuelle Lobby",
                    "– strategy for the current lobby"));
            chat("§d/ki entwicklung §7" + tr("– wie du dich über deine Runden entwickelst",
                    "– how you're developing across your rounds"));
            chat("§d/ki runde §7" + tr("– Analyse der letzten Runde öffnen",
                    "– open the analysis of the last round"));
            chat("§d/ki karte §7" + tr("– deinen Weg der letzten Runde als Karte ansehen",
                    "– view your path of the last round as a map"));
        }
    }

    // ------------------------------------------------------- round question

    static void question(String q) {
        // Prefers the running round over the last finished one and tells the AI which of the two
        // it sees. No fallback is passed, so with the AI off only the enable hint appears.
        StringBuilder ctx = new StringBuilder();
        AiCoach.RoundLog r = AiCoach.currentRound() != null
                ? AiCoach.currentRound() : AiCoach.lastRound();
        if (r != null) {
            ctx.append("Data of the user's ").append(
                    AiCoach.currentRound() != null ? "current" : "last")
                    .append(" round:\n").append(AiCoach.describe(r)).append("\n\n");
        }
        ctx.append("User question: ").append(q);
        ask(ctx.toString(), null);
    }

    // -------------------------------------------------------- player rating

    static String verdict(PlayerStats s) {
        // Nicked players get a fixed warning with no stats lines.
        if (s.status == PlayerStats.Status.NICKED) {
            return "§h" + tr("Genickt – oft ein starker Spieler, der seine Stats verstecken will. Vorsicht!",
                    "Nicked – often a strong player hiding their stats. Be careful!");
        }
        double fkdr = s.fkdr(), wlr = s.wlr();
        String type;
        // Branch order matters. Level 50 with FKDR 6 is a smurf, and level 350 with FKDR 6 is a
        // sweat. Level 150 with FKDR 6 fails both of the first checks and lands on "good player".
        if (s.level < 100 && fkdr >= 5) {
            type = "§4" + tr("Wahrscheinlich ein Smurf (niedriges Level, sehr hohe FKDR)",
                    "Probably a smurf (low level, very high FKDR)");
        } else if (fkdr >= 8 || (fkdr >= 5 && s.level >= 300)) {
            type = "§h" + tr("Sweat – sehr stark, nicht alleine angreifen",
                    "Sweat – very strong, don't fight them alone");
        } else if (fkdr >= 3) {
            type = "§6" + tr("Guter Spieler – überlegt angreifen", "Good player – attack carefully");
        } else if (fkdr >= 1) {
            type = "§e" + tr("Durchschnitt", "Average");
        } else {
            type = "§g" + tr("Eher schwach – gutes Ziel", "Rather weak – good target");
        }
        // The first line is the rating and the following lines are stats. "loses often" is added
        // only for a WLR below 0.5 with more than 200 games.
        return type + "\n§7Level " + Fmt.star(s.level) + " §7· FKDR " + Fmt.fkdr(s)
                + " §7· WLR " + Fmt.wlr(s) + " §7· WS " + Fmt.ws(s)
                + "\n§7Finals " + s.finalKills + " · Wins " + s.wins
                + (wlr < 0.5 && s.wins + s.losses > 200
                ? tr(" · verliert oft", " · loses often") : "");
    }

    static void playerAnalysis(String name) {
        // Stops before any lookup when StatsManager reports that stats cannot be fetched.
        if (!StatsManager.get().canFetch()) {
            chat("§h" + tr("Stats sind nicht verfügbar (Tab-Stats → API-Key oder "
                    + "'Stats ohne API-Key').", "Stats unavailable (Tab stats → API key "
                    + "or 'Stats without API key')."));
            return;
        }
        chat("§d" + tr("[KI] Lade Stats von ", "[AI] Loading stats of ") + name + " …");
        // A player found in the tab list already has an id, which skips the name lookup.
        GameProfile inTab = TabHandler.get().findInTab(name);
        // Callback used by both request paths; its body is wrapped in Minecraft.func_152344_a
        // before printing.
        StatsManager.Callback cb = s -> Minecraft.func_71410_x().func_152344_a(() -> {
            // A null result and an ERROR status both end with "no stats".
            if (s == null || s.status == PlayerStats.Status.ERROR) {
                chat("§h" + tr("Keine Stats gefunden.", "No stats found."));
                return;
            }
            String v = verdict(s);
            String prompt = "Assess this Hypixel Bedwars player for the user (who might "
                    + "play against them). Stats: level " + s.level + ", FKDR "
                    + Fmt.two(s.fkdr()) + ", WLR " + Fmt.two(s.wlr()) + ", final kills "
                    + s.finalKills + ", wins " + s.wins + ", losses " + s.losses
                    + ", winstreak " + (s.winstreak == null ? "hidden" : s.winstreak)
                    + (s.status == PlayerStats.Status.NICKED ? " (nicked, no stats)" : "")
                    + ". Say how dangerous they are and give 2 tips on how to play against "
                    + "such a player. Max 80 words.";
            // The player's name is printed with the rating line. The remaining lines are then
            // printed, skipping any line equal to the rating.
            chat("§d" + s.name + "§7: " + v.split("\n")[0]);
            for (String l : v.split("\n")) if (!l.equals(v.split("\n")[0])) chat(l);
            // The AI is only asked when it is enabled, so with it off the user sees just the
            // built-in rating, without the enable hint.
            if (AiCoach.localAiEnabled()) ask(prompt, null);
        });
        if (inTab != null && inTab.getId() != null) {
            StatsManager.get().request(inTab.getId(), inTab.getName(), true, cb);
        } else {
            // The name lookup runs on its own thread. A null profile is reported as a possible
            // nick, and exceptions are reported with their message.
            Thread t = new Thread(() -> {
                try {
                    MojangApi.Profile p = MojangApi.lookup(name);
                    if (p == null) {
                        Minecraft.func_71410_x().func_152344_a(() ->
                                chat("§h" + tr("Spieler nicht gefunden – vielleicht ein Nick.",
                                        "Player not found – maybe a nick.")));
                        return;
                    }
                    StatsManager.get().request(p.uuid, p.name, true, cb);
                } catch (Exception e) {
                    Minecraft.func_71410_x().func_152344_a(() ->
                            chat("§h" + tr("Fehler: ", "Error: ") + e.getMessage()));
                }
            }, "bwclient-ki-lookup");
            // As a daemon, the lookup thread does not keep the JVM alive on exit.
            t.setDaemon(true);
            t.start();
        }
    }

    // --------------------------------------------------------- lobby strategy

    static void lobbyAnalysis() {
        LobbyRating.Result r = LobbyRating.get().current();
        // A negative level marks missing lobby data. Otherwise the level indexes both LEVEL_COL
        // and LEVELS.
        if (r.level < 0) {
            chat("§h" + tr("Keine Lobby-Daten – das geht in der Wartelobby (Lobby-Einschätzung "
                    + "muss an sein).", "No lobby data – works in the waiting lobby (lobby "
                    + "rating must be on)."));
            return;
        }
        StringBuilder fb = new StringBuilder();
        fb.append("§7").append(tr("Lobby: ", "Lobby: ")).append(LobbyRating.LEVEL_COL[r.level])
                .append(Lang.t(LobbyRating.LEVELS[r.level]))
                .append(" §7(Ø FKDR ").append(Fmt.two(r.avgFkdr))
                .append(", Ø ").append(Math.round(r.avgStar)).append("✫, ")
                .append(r.sweats).append(" Sweats, ").append(r.nicks).append(" Nicks)\n");
        if (!r.threats.isEmpty()) {
            fb.append("§7").append(tr("Gefährlich: ", "Dangerous: "))
                    .append(String.join("§7, ", r.threats)).append("\n");
        }
        // Levels 2 and up get the defensive tip, lower levels the rush tip.
        fb.append("§e").append(r.level >= 2
                ? tr("Tipp: Bett sofort doppelt schützen, nicht früh alleine rushen, erst Rüstung.",
                "Tip: protect your bed twice right away, don't rush alone early, armour first.")
                : tr("Tipp: Früher Rush lohnt sich – schnell Wolle + Steinschwert und das "
                        + "schwächste Team angreifen.", "Tip: an early rush pays off – quickly "
                        + "get wool + stone sword and attack the weakest team."));
        String prompt = "The user is in a Hypixel Bedwars waiting lobby. Lobby stats: "
                + "difficulty " + LobbyRating.LEVELS[r.level] + " (scale Leicht/Mittel/Schwer/"
                + "Extrem), average FKDR " + Fmt.two(r.avgFkdr) + ", average star "
                + Math.round(r.avgStar) + ", " + r.sweats + " sweats, " + r.nicks
                + " nicked players, " + r.total + " players. Dangerous players: "
                + String.join(", ", r.threats).replaceAll("§.", "") + ". Suggest a concrete "
                + "game plan for the first 5 minutes (rush or defend, what to buy). Max 120 words.";
        ask(prompt, fb.toString());
    }

    // -------------------------------------------------------- progress review

    static void progressAnalysis() {
        List<JsonObject> h = RoundHistory.history();
        // Fewer than 3 rounds would leave a half with at most one round, so the analysis is
        // refused.
        if (h.size() < 3) {
            chat("§h" + tr("Erst ein paar Runden spielen (Runden-Verlauf muss an sein) – "
                    + "ab 3 Runden gibt es eine Auswertung.", "Play a few rounds first "
                    + "(round history must be on) – the analysis starts at 3 rounds."));
            return;
        }
        // averages of the older and the newer half of the rounds
        int n = h.size(), half = n / 2;
        // With n = 5, half is 2, so a averages rounds 0–1 and b averages rounds 2–4. The later
        // part can hold one more round than the earlier.
        double[] a = sums(h.subList(0, half)), b = sums(h.subList(half, n));
        StringBuilder fb = new StringBuilder();
        fb.append("§7").append(n).append(tr(" Runden. Ältere Hälfte → neuere Hälfte:",
                " rounds. Older half → newer half:")).append("\n");
        fb.append(line(tr("Siegquote", "Win rate"), a[0] * 100, b[0] * 100, "%")).append("\n");
        fb.append(line("Ø Finals", a[1], b[1], "")).append("\n");
        fb.append(line(tr("Ø Betten", "Ø beds"), a[2], b[2], "")).append("\n");
        fb.append(line(tr("Ø Tode", "Ø deaths"), a[3], b[3], "")).append("\n");

        // deathCounts and causeNames are read in parallel by index. Only causes with at least one
        // death are listed, and only the AI prompt includes them.
        int[] deaths = DeathAnalysis.deathCounts();
        String[] causes = DeathAnalysis.causeNames();
        StringBuilder dc = new StringBuilder();
        for (int i = 0; i < deaths.length; i++) {
            if (deaths[i] > 0) dc.append(causes[i]).append(" ").append(deaths[i]).append(", ");
        }
        // Praise only when the later half's win rate is strictly higher.
        fb.append(b[0] > a[0] ? "§g" + tr("Du gewinnst öfter als früher – weiter so!",
                "You win more often than before – keep it up!")
                : "§e" + tr("Deine Siegquote ist nicht gestiegen – schau dir die Todes-Analyse an.",
                "Your win rate hasn't improved – check the death analysis."));

        String prompt = "Here is the user's Hypixel Bedwars history. Older half of " + n
                + " rounds: win rate " + Math.round(a[0] * 100) + "%, avg finals "
                + Fmt.two(a[1]) + ", avg beds " + Fmt.two(a[2]) + ", avg deaths "
                + Fmt.two(a[3]) + ". Newer half: win rate " + Math.round(b[0] * 100)
                + "%, avg finals " + Fmt.two(b[1]) + ", avg beds " + Fmt.two(b[2])
                + ", avg deaths " + Fmt.two(b[3]) + ". Death causes overall: " + dc
                + ". Describe the trend, the biggest weakness and a training plan for "
                + "the next week (3 points). Max 150 words.";
        ask(prompt, fb.toString());
    }

    /**
     * Returns averages, not sums, in the order win rate, finals, beds, deaths. Each round needs
     * the keys w, f, b and d.
     */
    static double[] sums(List<JsonObject> rounds) {
        double w = 0, f = 0, b = 0, d = 0;
        for (JsonObject o : rounds) {
            w += o.get("w").getAsBoolean() ? 1 : 0;
            f += o.get("f").getAsInt();
            b += o.get("b").getAsInt();
            d += o.get("d").getAsInt();
        }
        // Dividing by at least 1 makes an empty list yield zeros instead of NaN.
        int n = Math.max(1, rounds.size());
        return new double[]{w / n, f / n, b / n, d / n};
    }

    static String line(String name, double a, double b, String unit) {
        // Differences within 0.01 count as equal. For example, 1.00 → 1.20 shows ▲, and 1.00 →
        // 1.005 shows "=". Win rates arrive already multiplied by 100, so there the tolerance is
        // 0.01 percentage points.
        String arrow = b > a + 0.01 ? "§g▲" : b < a - 0.01 ? "§h▼" : "§7=";
        return "§7" + name + ": §f" + Fmt.two(a) + unit + " §7→ §f" + Fmt.two(b) + unit + " " + arrow;
    }
}
