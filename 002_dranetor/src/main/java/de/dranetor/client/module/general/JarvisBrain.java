/*
 * Turns a typed or spoken question into a reply string by normalising it and testing it against an
 * ordered chain of keyword rules in answer, where the first rule that matches returns and may also
 * act: open a screen, toggle a module, mute, change volume or clear memory. Helper builders such
 * as status, target, events, teams, player, threats, cheaters and buyAdvice read live client state
 * from the tab list, sidebar lines, inventory and armour. They are shared with the round-start
 * briefing, the round-end debrief and the context text. Every reply is built from a German and an
 * English variant passed through tr.
 */
package de.dranetor.client.module.general;

import com.google.gson.JsonObject;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.gui.PlayerProfileScreen;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.gui.RoundCenterScreen;
import de.dranetor.client.gui.menu.GameSenseScreen;
import de.dranetor.client.rivalen.data.Rival;
import de.dranetor.client.rivalen.data.RivalStore;
import de.dranetor.client.stats.api.CheaterDb;
import de.dranetor.client.stats.api.PlayerStats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.init.Items;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldSettings;

/**
 * Erkennt Absichten in Fragen an Jarvis und baut die Antworten.
 */
final class JarvisBrain {

    /**
     * Shared random source, used only to pick one joke from the current language's list.
     */
    private static final Random RAND = new Random();

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private JarvisBrain() {}

    /**
     * Short alias that forwards both language variants to Jarvis.tr; every reply text in this
     * class goes through it.
     */
    private static String tr(String de, String en) {
        return Jarvis.tr(de, en);
    }

    /**
     * Sucht Hinweiswörter in der normalisierten Frage. Jedes Wort muss an einem
     * Wortanfang stehen; kurze Wörter (bis 4 Zeichen, ohne Leerzeichen) müssen
     * zudem ganz dastehen, damit "an" nicht in "anders" steckt.
     */
    static boolean has(String q, String... words) {
        // The question q is expected to be lower-case and framed by single spaces, as answer
        // builds it, so searching for " " + w finds w only where a word starts.
        for (String w : words) {
            w = w.trim();
            // An empty hint is skipped; otherwise the search string would be a lone space and
            // would match every word gap.
            if (w.isEmpty()) continue;
            // Surrounding spaces in a hint are trimmed first, so " hilfe " is treated like
            // "hilfe", and only length decides the whole-word test: "ruhe" (4 chars) must stand
            // alone, while "lauter" also matches "lauterer".
            boolean whole = w.length() <= 4 && !w.contains(" ");
            // The loop re-searches from i + 1, so a short word that fails the whole-word test once
            // can still match later. In " anders an " the first " an" fails because 'd' follows
            // it, and the second " an" succeeds.
            for (int i = q.indexOf(" " + w); i >= 0; i = q.indexOf(" " + w, i + 1)) {
                // end is the index just past the hint; it equals q.length() only when the hint
                // runs to the very end of q, which is also accepted.
                int end = i + 1 + w.length();
                if (!whole || end >= q.length() || q.charAt(end) == ' ') return true;
            }
        }
        return false;
    }

    /** Hängt die Anrede an, sofern eine gesetzt ist. */
    private static String sirEnd(String s) {
        // Appends the configured form of address only when one is set; with an empty address the
        // text is returned unchanged.
        String a = Jarvis.sir();
        // Removes a single trailing '.' or '!' before appending. With address X, "Voice enabled."
        // becomes "Voice enabled, X.".
        return a.isEmpty() ? s : s.replaceAll("[.!]$", "") + ", " + a + ".";
    }

    /** null, wenn keine Regel passt. */
    static String answer(String input) {
        // Normalisieren: Umlaute ausschreiben, Satzzeichen entfernen, mit Leerzeichen umrahmen
        String q = " " + input.toLowerCase(Locale.ROOT)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replaceAll("[?!.,]", " ").replaceAll("\\s+", " ").trim() + " ";

        // Rules are checked from top to bottom and the first match returns, so order settles
        // overlaps. For example, "weekly report" is caught by the weekly rule before the status
        // rule, which also reacts to "report".
        if (has(q, " hilfe ", " help ", "was kannst du", "what can you do", "befehle")) {
            return tr("Ich kann: Gegner einschätzen (\"wer ist gefährlich\"), Spieler prüfen (\"wer ist Name\"), Cheater in der Runde finden, Events ansagen (\"wann kommt Diamant 2\"), Module schalten (\"schalte Zoom aus\"), Fenster öffnen (\"öffne Rundenzentrale\"), Lage melden (\"Status\"), Ziele empfehlen (\"wen soll ich angreifen\"), Kauf-Tipps geben, sagen wer tot ist und wer dich getötet hat, deine Tageswerte, Rekorde und Erfolge nennen, FPS und Ping prüfen – und Witze erzählen. Feststelltaste: Sprachbefehl. \"Sei still\" = 5 Minuten Ruhe.",
                    "I can: assess opponents (\"who is dangerous\"), check players (\"who is Name\"), find cheaters in your game, announce events (\"when is diamond 2\"), toggle modules (\"turn zoom off\"), open windows (\"open round center\"), report the situation (\"status\"), suggest targets (\"who should I attack\"), give buy tips, tell who is dead and who killed you, tell your daily stats, records and achievements, check FPS and ping – and tell jokes. Caps Lock: voice command. \"Be quiet\" = 5 min silence.");
        }
        // The training screen is opened on the next tick through MenuOpener rather than right
        // away, and the reply is returned at once.
        if (has(q, "gamesense", "game sense", "entscheidungs training", "taktik training")) {
            MenuOpener.openNextTick(new GameSenseScreen(null));
            return tr("Gamesense-Training startet. Zehn Situationen, je fünfzehn Sekunden.", "Game sense training. Ten situations, fifteen seconds each.");
        }
        // Checked before the greeting regex, so "hi thanks" counts as thanks; the greeting regex
        // below accepts only a bare greeting, optionally followed by "jarvis".
        if (has(q, " danke", " thanks", " thank you")) return sirEnd(tr("Stets zu Diensten.", "Always at your service."));
        // Nur reine Begrüßungen
        if (q.matches("^ (hallo|hi|hey|servus|moin|hello|yo)( jarvis)? $") || has(q, "wie geht"))
            return sirEnd(tr("Alle Systeme laufen einwandfrei. Was kann ich für dich tun?", "All systems nominal. How can I help?"));
        // The English list has three jokes and the German list four, and the random index is drawn
        // from the length of whichever array was chosen.
        if (has(q, " witz", " joke", "lustig")) {
            String[] jokes = Jarvis.english()
                ? new String[]{
                    "Why did the Bed Wars player bring a ladder? To reach the next tier.",
                    "I'd tell you a joke about Watchdog, but you'd get banned for laughing.",
                    "My favourite defence? Endstone. My second favourite? Not dying."}
                : new String[]{
                    "Warum hat der Bedwars-Spieler eine Leiter dabei? Für das nächste Tier.",
                    "Ich würde einen Witz über Watchdog erzählen, aber du würdest fürs Lachen gebannt.",
                    "Mein liebstes Bett-Schutz-Material? Endstein. Mein zweitliebstes? Nicht sterben.",
                    "Drei Spieler rushen dein Bett. Ich nenne das: eine Gelegenheit für drei Final Kills."};
            return jokes[RAND.nextInt(jokes.length)];
        }
        // Time is formatted as HH:mm in the JVM's default time zone; a question that also contains
        // "spielzeit" skips this rule.
        if (has(q, " uhr", "wie spaet", " time ", "what time") && !has(q, "spielzeit"))
            return tr("Es ist ", "It is ") + new SimpleDateFormat("HH:mm").format(new Date())
                + tr(" Uhr.", ".");
        // The frame count is read twice: once for the number and once for the hint added below 60.
        if (has(q, " fps"))
            return Minecraft.func_175610_ah() + tr(" Bilder pro Sekunde.", " frames per second.")
                + (Minecraft.func_175610_ah() < 60 ? tr(" Etwas wenig – der FPS-Boost könnte helfen.", " A bit low – FPS boost might help.") : "");
        // Looks up the player's own tab entry by UUID on the current connection; both the
        // connection and the player must exist, otherwise p becomes -1.
        if (has(q, " ping", " lag", "verbindung")) {
            Minecraft mc = Minecraft.func_71410_x();
            NetworkPlayerInfo me = mc.func_147114_u() != null && mc.field_71439_g != null
                ? mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au()) : null;
            int p = me == null ? -1 : me.func_178853_c();
            // Any value of zero or below, including the -1 fallback, is reported as not
            // measurable. For example, 180 gives "Your ping is 180 ms." followed by the high-ping
            // hint, because it is over 150.
            return p <= 0 ? tr("Ping gerade nicht messbar.", "Ping not measurable right now.")
                : tr("Dein Ping liegt bei ", "Your ping is ") + p + " ms." + (p > 150 ? tr(" Das ist hoch – Combos werden schwerer.", " That's high – combos get harder.") : "");
        }
        // Placed before the status rule, because "report" and "bericht" would otherwise trigger
        // status.
        if (has(q, "wochenbericht", "weekly report", "meine woche", "my week", "wochen bericht")) {
            JarvisWeekly.report(false);
            return tr("Hier ist dein Wochenbericht – die Details stehen im Chat.",
                    "Here is your weekly report – details are in chat.") + " " + JarvisWeekly.build(new ArrayList<>());
        }
        // Only the first four lessons are spoken, joined with spaces; with no lessons the reply
        // asks for more rounds instead.
        if (has(q, "gelernt", "learned", "was weisst du ueber mich", "what do you know about me", "meine schwaeche", "my weakness", "staerken", "strengths")) {
            List<String> l = JarvisMemory.lessons();
            if (l.isEmpty()) return tr("Ich habe noch nicht genug Runden gesehen. Spiel ein paar Runden, dann lerne ich deine Spielweise.",
                    "I haven't seen enough games yet. Play a few rounds and I'll learn your style.");
            return tr("Aus " + JarvisMemory.rounds() + " Runden habe ich gelernt: ", "From " + JarvisMemory.rounds() + " games I learned: ")
                + String.join(" ", l.subList(0, Math.min(4, l.size())));
        }
        if (has(q, "vergiss alles", "forget everything", "gedaechtnis loeschen")) {
            JarvisMemory.forget();
            return tr("Gedächtnis gelöscht. Wir fangen von vorne an.", "Memory cleared. Starting fresh.");
        }
        // The replay review is handed to the Minecraft instance as a runnable instead of being
        // opened directly. r is captured by the lambda, so it must stay effectively final.
        if (has(q, "meine fehler", "my mistakes", "analysiere", "warum bin ich gestorben", "why did i die", "fehler analyse", "fehleranalyse")) {
            AiCoach.RoundLog r = AiCoach.mapRound();
            if (r == null) return tr("Ich habe noch keine Runde aufgezeichnet.", "I haven't recorded a game yet.");
            Minecraft.func_71410_x().func_152344_a(() -> ReplayOpen.review(null, r));
            return tr("Ich zeige dir deine Tode im Replay und erkläre, was schiefging.", "Let me show you your deaths in the replay and explain what went wrong.");
        }
        // 5 * 60 * 1000 = 300000 ms. "ruhe" is four letters, so it matches only as a whole word
        // and not inside longer words.
        if (has(q, "sei still", "ruhe", "halt die klappe", "shut up", "be quiet", "stumm")) {
            Jarvis.muteFor(5 * 60 * 1000L);
            return tr("Verstanden. Fünf Minuten keine Ansagen.", "Understood. No announcements for five minutes.");
        }
        if (has(q, "sprich wieder", "ansagen an", "speak again", "unmute")) {
            // A zero duration is passed here to lift the silence set by the rule above.
            Jarvis.muteFor(0L);
            return sirEnd(tr("Ich bin wieder für dich da.", "I'm back."));
        }
        // Volume moves in steps of 20 in either direction through Jarvis.changeVolume; any limits
        // are handled there.
        if (has(q, "leiser", "quieter", "volume down")) {
            Jarvis.changeVolume(-20); return tr("Leiser.", "Quieter.");
        }
        if (has(q, "lauter", "louder", "volume up")) {
            Jarvis.changeVolume(20); return tr("Lauter.", "Louder.");
        }
        if (has(q, "stimme aus", "voice off")) { Jarvis.setVoice(false); return tr("Ich schreibe ab jetzt nur noch.", "I'll only write from now on."); }
        if (has(q, "stimme an", "voice on")) { Jarvis.setVoice(true); return sirEnd(tr("Stimme aktiviert.", "Voice enabled.")); }
        // "listen" is longer than four letters, so it also matches words that start with it, such
        // as "listening".
        if (has(q, "hoer zu", "listen")) { Jarvis.listen(); return tr("Ich höre.", "Listening."); }

        // Status also reacts to " lage" and "bericht"; the more specific weekly-report phrases are
        // handled earlier.
        if (has(q, " status", " lage", "bericht", "report", "sitrep")) return status();
        // lastKiller is null until the player dies in the current round; otherwise the killer's
        // name is followed by the full player summary.
        if (has(q, "wer hat mich", "who killed me", "mein killer")) {
            String k = Jarvis.TACTICS.lastKiller;
            return k == null
                ? tr("Du bist in dieser Runde noch nicht gestorben.", "You haven't died this game.")
                : tr("Zuletzt hat dich ", "Last killed by ") + k + tr(" erwischt. ", ". ") + player(k);
        }
        // Each dead enemy is listed as its map key followed by its value and "s", for example
        // "Steve (7 s)".
        if (has(q, "wer ist tot", "who is dead", "wer lebt nicht", "respawn")) {
            Map<String, Integer> d = Jarvis.TACTICS.deadEnemies();
            if (d.isEmpty()) return tr("Gerade ist kein Gegner tot.", "No enemy is dead right now.");
            List<String> parts = new ArrayList<>();
            for (Map.Entry<String, Integer> e : d.entrySet()) parts.add(e.getKey() + " (" + e.getValue() + " s)");
            return tr("Tot: ", "Dead: ") + String.join(", ", parts) + ".";
        }
        // Broad hints such as "rush" and "attack" send many questions here, so this rule sits
        // after the more specific ones above.
        if (has(q, "angreifen", "wen soll ich", "welches team", "rush", "target", "attack", "schwaech"))
            return target();
        // When buyAdvice has nothing to suggest, a generic "gather more" reply is used instead of
        // null.
        if (has(q, "kaufen", "buy", "shop")) {
            String a = buyAdvice();
            return a != null ? a : tr("Sammle noch etwas – gerade reicht es für nichts Wichtiges.", "Gather a bit more – nothing important affordable yet.");
        }
        // Ressourcen-Frage, aber nicht, wenn nach einem Diamant-/Smaragd-Event gefragt wird
        if (has(q, "eisen", "gold", "smaragd", "emerald", "diamanten", "diamonds", "ressourcen", "resources", "inventar", "inventory")
                && !has(q, "diamant 2", "diamant 3", "diamond 2", "diamond 3", " ii", " iii", "wann", "when")) {
            // Returning null here ends answer without trying the later rules, so a resource
            // question with no player gives no reply at all.
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g == null) return null;
            return tr("Du hast ", "You have ") + JarvisTactics.count(mc, Items.field_151042_j) + tr(" Eisen, ", " iron, ")
                + JarvisTactics.count(mc, Items.field_151043_k) + tr(" Gold, ", " gold, ")
                + JarvisTactics.count(mc, Items.field_151045_i) + tr(" Diamanten und ", " diamonds and ")
                + JarvisTactics.count(mc, Items.field_151166_bC) + tr(" Smaragde.", " emeralds.");
        }
        // Sub-rules are tried in order. If none matches, control falls through to module toggling
        // and the remaining rules instead of returning.
        if (has(q, "oeffne", " open", " zeig", " show")) {
            if (has(q, "runden", "round", "historie", "history")) {
                MenuOpener.openNextTick(new RoundCenterScreen(null));
                return tr("Rundenzentrale wird geöffnet.", "Opening the round center.");
            }
            if (has(q, "replay", " 3d")) {
                AiCoach.RoundLog r = AiCoach.mapRound();
                if (r == null) return tr("Noch keine Runde aufgezeichnet.", "No round recorded yet.");
                Minecraft.func_71410_x().func_152344_a(() -> ReplayOpen.open(null, r));
                return tr("3D-Replay der letzten Runde startet.", "Starting the 3D replay of your last round.");
            }
            if (has(q, " hud")) {
                MenuOpener.openHudEditorNextTick();
                return tr("HUD-Editor geöffnet.", "HUD editor open.");
            }
            if (has(q, "analyse", "analysis", " ki ", "coach")) {
                AiCoach.openScreen();
                return tr("Hier ist die Analyse deiner letzten Runde.", "Here's the analysis of your last round.");
            }
            if (has(q, "menue", "menu", "einstellung", "settings")) {
                MenuOpener.openNextTick();
                return tr("Menü geöffnet.", "Menu open.");
            }
            // q is lower-case, so the captured name is lower-case too. A name must be 3–16 word
            // characters; for example, "zeig profil von steve" captures "steve".
            Matcher pm = Pattern.compile("profil(?:e)? (?:von )?(\\w{3,16})").matcher(q);
            if (pm.find()) {
                MenuOpener.openNextTick(new PlayerProfileScreen(null, pm.group(1)));
                return tr("Profil von ", "Profile of ") + pm.group(1) + tr(" wird geladen.", " loading.");
            }
        }

        // Modul schalten: eine Richtung und ein Schaltverb müssen vorkommen
        Boolean on = has(q, " aus ", " ausschalten", "deaktivier", " off ", "disable", "turn off") ? Boolean.FALSE
            : has(q, " an ", " ein ", " einschalten", "aktivier", " on ", "enable", "turn on") ? Boolean.TRUE : null;
        // Besides explicit verbs, a question ending in an/aus/on/off counts as a toggle command.
        // On the line above, "off" words are tested before "on" words, so when both appear the
        // module is switched off.
        boolean verb = has(q, "schalte", " mach ", "aktivier", "deaktivier", "turn ", "enable", "disable", "einschalten", "ausschalten")
            || q.endsWith(" an ") || q.endsWith(" aus ") || q.endsWith(" on ") || q.endsWith(" off ");
        // "zeig"/"show" questions are excluded so that display requests are not read as toggles.
        // For example, "schalte zoom aus" gives on = FALSE, verb = true, and findModule picks the
        // zoom module.
        if (on != null && verb && !has(q, "zeig", "show")) {
            Module m = findModule(q);
            if (m != null) {
                // The modules with ids client and jarvis are never switched by voice; the reply
                // refuses politely.
                if (m.id.equals("client") || m.id.equals("jarvis"))
                    return sirEnd(tr("Das lasse ich lieber an.", "I'd rather keep that running."));
                if (!m.isToggleable())
                    return Lang.t(m.name) + tr(" lässt sich nicht an- oder ausschalten.", " can't be toggled.");
                // The setting is written and the config saved only when the state actually
                // changes; the confirmation is given either way.
                if (m.isEnabled() != on.booleanValue()) { m.setEnabled(on); ClientConfig.save(); }
                return Lang.t(m.name) + (on ? tr(" ist jetzt an.", " is now on.") : tr(" ist jetzt aus.", " is now off."));
            }
        }

        // Asked with always = true, so the reply is never null even when no opponent reaches the
        // threat threshold.
        if (has(q, "gefaehrlich", "gefahr", "threat", "dangerous", "staerkste", "strongest", "best player", "beste spieler")) return threats(3, true);
        if (has(q, "cheater", "hacker", "cheat")) return cheaters();
        // The name after "wer ist", "who is", "stats", "info", "check" or "pruefe" must be 3–16
        // word characters. Questions about danger, being alive or daily values are excluded so
        // they reach their own rules.
        Matcher who = Pattern.compile(
            "(?:wer ist|who is|stats(?: von| of)?|info(?: zu| about)?|check|pruefe) (\\w{3,16})").matcher(q);
        if (who.find() && !has(q, "gefaehrlich", "dangerous", "alive", "am leben", "heute", "today", "daily", "tagesziel")) return player(who.group(1));

        // The three numbers are spoken in the order wins, final kills and beds; the nudge appears
        // only when the first is zero.
        if (has(q, "heute", "today", "session", "tagesziel", "daily")) {
            int[] t = DailyGoals.today();
            return tr("Heute: ", "Today: ") + t[0] + tr(" Siege, ", " wins, ") + t[1] + tr(" Final Kills, ", " final kills, ")
                + t[2] + tr(" Betten.", " beds.") + (t[0] == 0 ? tr(" Der erste Sieg wartet.", " The first win is waiting.") : "");
        }
        // Records are the per-key maximum of NewHelp.i over all saved rounds for keys k, f and b,
        // each starting from 0; an empty history gives its own reply.
        if (has(q, "rekord", "bestwert", "record", "personal best")) {
            List<JsonObject> h = NewHelp.history();
            int k = 0; int f = 0; int b = 0;
            for (JsonObject o : h) {
                k = Math.max(k, NewHelp.i(o, "k"));
                f = Math.max(f, NewHelp.i(o, "f"));
                b = Math.max(b, NewHelp.i(o, "b"));
            }
            return h.isEmpty() ? tr("Noch keine Runden gespeichert.", "No rounds saved yet.")
                : tr("Deine Rekorde: ", "Your records: ") + k + tr(" Kills, ", " kills, ") + f + tr(" Finals und ", " finals and ") + b + tr(" Betten in einer Runde.", " beds in one round.");
        }
        if (has(q, "erfolg", "achievement")) {
            return tr("Erfolge findest du im Menü unter Fortschritt → Erfolge. Ich drücke dir die Daumen für den nächsten.",
                "Achievements are in the menu under Progress → Achievements. Fingers crossed for the next one.");
        }
        // Speaks the grade of the recorded round's score plus the first coaching tip, or nothing
        // more when the report has no tip.
        if (has(q, "letzte runde", "last round", "wie war", "how did i")) {
            AiCoach.RoundLog r = AiCoach.mapRound();
            if (r == null) return tr("Ich habe noch keine Runde ausgewertet.", "I haven't analysed a round yet.");
            return tr("Letzte Runde: Note ", "Last round: grade ") + AiCoach.grade(r.score()) + ". " + topTip();
        }
        // Wide catch-all for event timing, including plain "wann"/"when", so it must stay after
        // the rules that use those words with a narrower meaning.
        if (has(q, "diamant", "diamond", "smaragd", "emerald", "event", "upgrade", "sudden", "betten weg", "bed gone", "wann", "when")) return events();
        if (has(q, " teams", "betten", "beds", "wer lebt", "who is alive")) return teams();
        if (has(q, "wer bin ich", "who am i", "meine stats", "my stats"))
            return player(Jarvis.playerName());
        // No rule matched; callers receive null.
        return null;
    }

    private static String status() {
        // Returns null when there is no player, so callers get no status at all outside a world.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return null;
        StringBuilder sb = new StringBuilder();
        sb.append(tr("Leben ", "Health ")).append(Math.round(mc.field_71439_g.func_110143_aJ())).append(tr(" von 20. ", " of 20. "));
        // Inside a game, the event line is added only when it is not the no-timer message,
        // recognised by its language-specific opening words. The team overview is always added,
        // even when it is its own not-found message.
        if (Bedwars.inGame(mc)) {
            String ev = events();
            if (!ev.startsWith(tr("Ich sehe", "I don't"))) sb.append(ev).append(' ');
            sb.append(teams()).append(' ');
            Map<String, Integer> d = Jarvis.TACTICS.deadEnemies();
            if (!d.isEmpty()) sb.append(d.size()).append(tr(" Gegner gerade tot. ", " enemies currently dead. "));
            String buy = buyAdvice();
            if (buy != null) sb.append(buy);
        } else sb.append(tr("Du bist nicht in einer Runde.", "You're not in a game."));
        // trim removes the trailing space left by the last appended part.
        return sb.toString().trim();
    }

    private static String target() {
        Minecraft.func_71410_x();
        // Groups tab entries by team letter, skipping unknown teams ('?'), the player's own team
        // and spectators. Each team array holds the FKDR sum, the player count and how many
        // players had usable stats.
        char mine = JarvisTactics.myTeam();
        Map<Character, double[]> teams = new LinkedHashMap<>();
        for (NetworkPlayerInfo i : Jarvis.tab()) {
            char t = Bedwars.teamOf(i);
            if (t == '?' || t == mine || i.func_178848_b() == WorldSettings.GameType.SPECTATOR) continue;
            double[] v = teams.get(t);
            if (v == null) teams.put(t, v = new double[3]); // [fkdrsum, spieler, statzahl]
            v[1]++;
            PlayerStats st = Jarvis.stats(i.func_178845_a().getId());
            if (st != null && st.isOk()) { v[0] += st.fkdr(); v[2]++; }
        }
        if (teams.isEmpty()) return tr("Ich sehe keine Gegner-Teams – bist du in einer Runde?", "I don't see enemy teams – are you in a game?");
        char best = '?'; double bestScore = Double.MAX_VALUE;
        for (Map.Entry<Character, double[]> e : teams.entrySet()) {
            boolean bed = JarvisTactics.teamHasBed(e.getKey());
            // A team without any usable stats is assumed to average 1.5 FKDR.
            double avg = e.getValue()[2] > 0 ? e.getValue()[0] / e.getValue()[2] : 1.5;
            // Lowest score wins. A team of 2 with average FKDR 1.0 and bed up scores 2.0; a lost
            // bed adds 50, which makes the team less attractive, and a fully dead team subtracts
            // 100, which makes it the pick.
            double score = avg * e.getValue()[1] + (bed ? 0 : 50) - (Jarvis.TACTICS.teamAllDead(e.getKey()) ? 100 : 0);
            // The comparison is strict, so on a tie the team seen first in tab-list order is kept.
            if (score < bestScore) { bestScore = score; best = e.getKey(); }
        }
        double[] v = teams.get(best);
        // The average FKDR is shown only when at least one player on the chosen team had stats;
        // otherwise only "weakest team" is given.
        String why = Jarvis.TACTICS.teamAllDead(best) ? tr("gerade ist dort niemand am Leben", "nobody there is alive right now")
            : tr("schwächstes Team", "weakest team")
            + (v[2] > 0 ? String.format(Locale.ROOT, tr(", Ø FKDR %.1f", ", avg FKDR %.1f"), v[0] / v[2]) : "");
        return tr("Ziel-Empfehlung: Team ", "Target: team ") + Jarvis.colorName(best) + " – " + why
            + (JarvisTactics.teamHasBed(best) ? tr(", Bett steht noch.", ", bed still up.") : tr(", kein Bett mehr – Finals!", ", no bed – finals!"));
    }

    /**
     * Used both by the buy rule and by status; it returns null when there is no player or no tip
     * applies.
     */
    static String buyAdvice() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return null;
        int iron = JarvisTactics.count(mc, Items.field_151042_j);
        int gold = JarvisTactics.count(mc, Items.field_151043_k);
        int em = JarvisTactics.count(mc, Items.field_151166_bC);
        ItemStack legs = mc.field_71439_g.func_82169_q(1);
        // Armour tier comes from the stack in armour slot 1 (held in legs): diamond 4, iron 3,
        // chain 2, and 1 for any other material, an empty slot or a non-armour item.
        int tier = legs != null && legs.func_77973_b() instanceof ItemArmor
            ? ((ItemArmor) legs.func_77973_b()).func_82812_d() == ItemArmor.ArmorMaterial.DIAMOND ? 4
            : ((ItemArmor) legs.func_77973_b()).func_82812_d() == ItemArmor.ArmorMaterial.IRON ? 3
            : ((ItemArmor) legs.func_77973_b()).func_82812_d() == ItemArmor.ArmorMaterial.CHAIN ? 2 : 1 : 1;
        // Only the first tip that applies is returned, checked from the most expensive down. For
        // example, 30 iron, 15 gold and chain armour (tier 2) gives the iron-armour tip.
        if (em >= 6 && tier < 4) return tr("Kauf Diamant-Rüstung – du hast genug Smaragde.", "Buy diamond armour – you have enough emeralds.");
        if (gold >= 12 && tier < 3) return tr("Kauf Eisen-Rüstung für 12 Gold.", "Buy iron armour for 12 gold.");
        if (iron >= 24 && tier < 2) return tr("Kauf Kettenrüstung für 24 Eisen.", "Buy chain armour for 24 iron.");
        if (gold >= 7 && !hasSword(mc)) return tr("Ein Eisenschwert kostet 7 Gold.", "An iron sword costs 7 gold.");
        if (iron >= 16) return tr("Hol dir Blöcke oder Endstein für dein Bett.", "Get blocks or end stone for your bed.");
        return null;
    }

    private static boolean hasSword(Minecraft mc) {
        // Scans every main-inventory slot, skips empty ones and returns true on either of the two
        // item types compared. The player must not be null, which buyAdvice checks first.
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a)
            if (s != null && (s.func_77973_b() == Items.field_151040_l
                || s.func_77973_b() == Items.field_151048_u)) return true;
        return false;
    }

    /** Findet das am besten passende Modul – erst exakter Name, dann Wortteile ("zoom"). */
    private static Module findModule(String q) {
        // Each module is scored by its raw name, its translated name and its id, after the same
        // umlaut rewriting as the question, and the best score over all modules wins.
        Module best = null; int bestScore = 0;
        for (Module m : Jarvis.modules()) {
            for (String n : new String[]{m.name, Lang.t(m.name), m.id}) {
                n = n.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
                int score = 0;
                // A full name framed by spaces scores 100 plus its length, for example 104 for
                // "zoom". Otherwise every name part of at least 4 characters found anywhere in q,
                // as a plain substring, adds its length; for "fps boost" only "boost" (5) can
                // count.
                if (q.contains(" " + n + " ")) score = 100 + n.length();
                else for (String part : n.split("[\\s\\-&()]+"))
                    if (part.length() >= 4 && q.contains(part)) score += part.length();
                // Strictly greater, so on a tie the first module in Jarvis.modules() order is
                // kept.
                if (score > bestScore) { bestScore = score; best = m; }
            }
        }
        // 4 is the smallest score a single qualifying part can give, so at least one part or an
        // exact name is needed.
        return bestScore >= 4 ? best : null;
    }

    /**
     * Holds one tab entry: its name, its FKDR or -1 without usable stats, and its database label
     * or null.
     */
    private static final class Threat { String name; double fkdr; String tag; }

    /**
     * Covers every tab entry, including the player and teammates. Label "Cheater" is used from
     * level 2 up, "Sniper" at level 1, and none otherwise.
     */
    private static List<Threat> threatList() {
        List<Threat> out = new ArrayList<>();
        for (NetworkPlayerInfo i : Jarvis.tab()) {
            PlayerStats st = Jarvis.stats(i.func_178845_a().getId());
            Threat t = new Threat();
            t.name = i.func_178845_a().getName();
            t.fkdr = st != null && st.isOk() ? st.fkdr() : -1;
            CheaterDb.Tag dt = CheatMemory.dbTag(i.func_178845_a().getId());
            t.tag = dt != null && dt.level >= 2 ? "Cheater" : dt != null && dt.level == 1 ? "Sniper" : null;
            out.add(t);
        }
        // Sorted by FKDR in descending order, so players without stats (-1) end up last.
        Collections.sort(out, (a, b) -> Double.compare(b.fkdr, a.fkdr));
        return out;
    }

    /** Gefährlichste Gegner ab FKDR 2.0, absteigend sortiert, optional mit gelernter Kampfchance. */
    static String threats(int n, boolean always) {
        List<Threat> l = threatList();
        List<String> parts = new ArrayList<>();
        for (Threat t : l) {
            // Because the list is sorted in descending order, the loop can stop at the first FKDR
            // below 2.0 or once n entries are collected. For example, FKDRs 5.2, 3.1, 1.9 with n =
            // 3 give two threats.
            if (parts.size() >= n || t.fkdr < 2.0) break;
            parts.add(t.name + tr(" mit FKDR ", " with FKDR ") + String.format(Locale.ROOT, "%.1f", t.fkdr)
                + (KiLearning.ON.on() ? tr(", deine Chance ", ", your chance ") + KiLearning.pct(KiLearning.fightChance(t.name)) : ""));
        }
        // With always = false, an empty result is null, so briefing and context can leave it out.
        if (parts.isEmpty()) return always ? tr("Keine auffällig starken Gegner gefunden. Das sollte machbar sein.", "No notably strong opponents. This should be manageable.") : null;
        return tr("Größte Gefahr: ", "Biggest threats: ") + String.join(", ", parts) + ".";
    }

    /**
     * The non-empty reply starts with "Warning"/"Achtung", which briefing uses to decide whether
     * to include it.
     */
    private static String cheaters() {
        List<String> names = new ArrayList<>();
        for (Threat t : threatList()) if (t.tag != null) names.add(t.name + " (" + t.tag + ")");
        if (names.isEmpty()) return tr("Keine bekannten Cheater in dieser Runde. Ohne API-Keys für Urchin oder Seraph sehe ich allerdings nur wenig.",
            "No known cheaters in this game. Without Urchin or Seraph API keys I can't see much, though.");
        return tr("Achtung, in den Datenbanken eingetragen: ", "Warning, listed in the databases: ") + String.join(", ", names) + ".";
    }

    private static String player(String name) {
        // Erst in der Tab-Liste suchen, sonst über die Verbindung auflösen
        NetworkPlayerInfo info = null;
        // Every tab entry is checked without breaking, so when several names match
        // case-insensitively, the last one wins. Without a tab match, the name is looked up on the
        // connection.
        for (NetworkPlayerInfo i : Jarvis.tab())
            if (i.func_178845_a().getName().equalsIgnoreCase(name)) info = i;
        Minecraft mc = Minecraft.func_71410_x();
        if (info == null && mc.func_147114_u() != null)
            info = mc.func_147114_u().func_175104_a(name);
        StringBuilder sb = new StringBuilder();
        UUID id = info != null ? info.func_178845_a().getId() : null;
        // When a player is resolved, the profile spelling is used; otherwise the typed,
        // lower-cased name is used.
        String real = info != null ? info.func_178845_a().getName() : name;
        PlayerStats st = id != null ? Jarvis.stats(id) : null;
        // Full stats need a resolved UUID and an OK status; a nicked status gets its own line, and
        // any other case reports missing stats.
        if (st != null && st.isOk())
            sb.append(real).append(tr(": Stern ", ": star ")).append(st.level).append(", FKDR ").append(String.format(Locale.ROOT, "%.2f", st.fkdr()))
                .append(", WLR ").append(String.format(Locale.ROOT, "%.2f", st.wlr())).append(". ");
        else if (st != null && st.status == PlayerStats.Status.NICKED)
            sb.append(real).append(tr(" ist vermutlich genickt. ", " is probably nicked. "));
        else
            sb.append(tr("Zu ", "No stats for ")).append(real).append(tr(" habe ich keine Stats. ", ". "));
        // The rival record is looked up by the resolved name and mentioned only when it has
        // history, with an extra warning for the nemesis category.
        Map.Entry<UUID, Rival> rv = RivalStore.get().findByName(real);
        if (rv != null && rv.getValue().hasHistory()) {
            Rival r = rv.getValue();
            sb.append(tr("Eure Bilanz: ", "Your record: ")).append(r.kills).append(tr(" zu ", " to ")).append(r.deaths).append(". ");
            if (r.category() == Rival.Category.NEMESIS)
                sb.append(tr("Deine Nemesis – vorsichtig sein. ", "Your nemesis – careful. "));
        }
        CheaterDb.Tag dt = id != null ? CheatMemory.dbTag(id) : null;
        // The database type has underscores turned into spaces before it is spoken.
        if (dt != null) sb.append(tr("Bei ", "Listed on ")).append(dt.source).append(tr(" eingetragen: ", ": ")).append(dt.type.replace('_', ' ')).append(". ");
        // Kampfchance nur für Spieler, die aufgelöst werden konnten
        if (KiLearning.ON.on() && id != null)
            sb.append(tr("Deine gelernte Kampfchance gegen ihn: ", "Your learned fight chance against him: ")).append(KiLearning.pct(KiLearning.fightChance(real))).append(". ");
        // A personal note, if present, is appended last; trim drops the trailing space of the
        // earlier parts.
        String note = PlayerNotes.note(real);
        if (note != null) sb.append(tr("Deine Notiz: ", "Your note: ")).append(note);
        return sb.toString().trim();
    }

    /**
     * Group 1 is the event name, and groups 2 and 3 are minutes and two-digit seconds of the
     * sidebar countdown.
     */
    private static final Pattern EVENT = Pattern.compile(
        "(Diamond III|Diamond II|Emerald III|Emerald II|Bed Gone|Sudden Death|Game End) in (\\d+):(\\d{2})");

    private static String events() {
        Minecraft mc = Minecraft.func_71410_x();
        for (String l : Bedwars.sidebarLines(mc)) {
            // Colour codes (§ plus the next character) are stripped before matching, and the first
            // sidebar line that matches is used.
            Matcher m = EVENT.matcher(l.replaceAll("§.", ""));
            if (m.find()) {
                String ev = m.group(1);
                String german = ev.replace("Diamond", "Diamant").replace("Emerald", "Smaragd").replace("Bed Gone", "Betten weg");
                // For example, "Diamond II in 4:05" gives sec = 245, spoken as "4 minutes and 5
                // seconds"; under 60 seconds only seconds are said.
                int sec = Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
                String when = sec >= 60 ? sec / 60 + tr(" Minuten und ", " minutes and ") + sec % 60 + tr(" Sekunden", " seconds")
                    : sec + tr(" Sekunden", " seconds");
                return tr("Als Nächstes: ", "Next up: ") + (Jarvis.english() ? ev : german) + tr(" in ", " in ") + when + ".";
            }
        }
        // This message's opening words are what status tests to leave the event part out.
        return tr("Ich sehe gerade keinen Event-Timer – bist du in einer Runde?", "I don't see an event timer – are you in a game?");
    }

    private static String teams() {
        Minecraft mc = Minecraft.func_71410_x();
        List<String> alive = new ArrayList<>(), noBed = new ArrayList<>(), out = new ArrayList<>();
        // Matches team lines made of a team letter, the team name, an optional YOU marker, a colon
        // and the status.
        Pattern p = Pattern.compile("^([RBGYAWPS]) (\\w+)(?: \\(YOU\\)| YOU)?: (.+)$");
        for (String l : Bedwars.sidebarLines(mc)) {
            Matcher m = p.matcher(l.replaceAll("§.", "").trim());
            if (!m.find()) continue;
            String team = Jarvis.color(m.group(2));
            String st = m.group(3).trim();
            // A check mark means the bed is standing; a leading number means no bed, with that
            // number kept (for example "Red (3)"); anything else counts as out.
            if (st.startsWith("✔") || st.startsWith("✓")) alive.add(team);
            else if (st.matches("\\d+.*")) noBed.add(team + " (" + st.replaceAll("\\D.*", "") + ")");
            else out.add(team);
        }
        // Only when no line matched at all is the not-found message returned; the "Out" part is
        // left out when empty.
        if (alive.isEmpty() && noBed.isEmpty() && out.isEmpty()) return tr("Keine Team-Übersicht gefunden – bist du in einer Runde?", "No team overview found – are you in a game?");
        return tr("Mit Bett: ", "With bed: ") + (alive.isEmpty() ? "–" : String.join(", ", alive)) + ". "
            + tr("Ohne Bett: ", "No bed: ") + (noBed.isEmpty() ? "–" : String.join(", ", noBed)) + ". "
            + (out.isEmpty() ? "" : tr("Raus: ", "Out: ") + String.join(", ", out) + ".");
    }

    private static String topTip() {
        // Reads the last coaching report without colour codes and finds the tips heading in the
        // current language.
        String rep = AiCoach.lastReport().replaceAll("§.", "");
        int i = rep.indexOf(Jarvis.english() ? "Your tips" : "Deine Tipps");
        if (i < 0) return "";
        // Takes the first line after the heading that starts with "1. "; an empty string is
        // returned when either the heading or that line is missing.
        Matcher m = Pattern.compile("\\n1\\. ([^\\n]+)").matcher(rep.substring(i));
        return m.find() ? tr("Mein wichtigster Tipp: ", "My top tip: ") + m.group(1) : "";
    }

    /**
     * Rundenbeginn: gefährlichste Gegner, Cheater, Nemesis, Siegchance und
     * Erinnerungen zur Map.
     */
    static String briefing() {
        // Parts are added in a fixed order: threats, cheater warning, nemesis, win chance, then
        // map memories.
        List<String> parts = new ArrayList<>();
        // At most two threats are named, without the fallback text, so a quiet lobby adds nothing.
        String t = threats(2, false);
        if (t != null) parts.add(t);
        String c = cheaters();
        if (c.startsWith(tr("Achtung", "Warning"))) parts.add(c);
        for (NetworkPlayerInfo i : Jarvis.tab()) {
            Rival r = RivalStore.get().get(i.func_178845_a().getId());
            // Only the first nemesis found in the tab list is mentioned.
            if (r != null && r.category() == Rival.Category.NEMESIS) {
                parts.add(tr("Deine Nemesis ", "Your nemesis ") + i.func_178845_a().getName() + tr(" ist auch hier.", " is here too."));
                break;
            }
        }
        // Geschätzte Siegchance für diese Runde
        Double wc = KiLearning.winChance();
        if (wc != null) parts.add(tr("Meine Siegchance für diese Runde: ", "My win chance for this game: ") + KiLearning.pct(wc) + ".");
        // Erinnerungen und Wissen zu dieser Map
        if (Jarvis.LEARN.on()) {
            // The last sidebar line starting with "Map: " decides the map; map stays null when no
            // such line exists and is passed on as is.
            String map = null;
            for (String l : Bedwars.sidebarLines(Minecraft.func_71410_x())) {
                String s = l.replaceAll("§.", "");
                if (s.startsWith("Map: ")) map = s.substring(5).trim();
            }
            String tip = JarvisMemory.briefingTip(map);
            if (tip != null) parts.add(tr("Aus deinen letzten Runden: ", "From your last games: ") + tip);
            List<String> know = StatsBook.mapKnowledge(map, Jarvis.english());
            // Map knowledge is added only when at least two facts exist, and then exactly the
            // first two.
            if (know.size() >= 2) parts.add(know.get(0) + ". " + know.get(1) + ".");
        }
        // With nothing to report, the reply wishes good luck and adds the address when one is set.
        if (parts.isEmpty()) return tr("Runde gestartet. Keine besonderen Gefahren erkannt. Viel Erfolg", "Game started. No special threats detected. Good luck") + (Jarvis.sir().isEmpty() ? "." : ", " + Jarvis.sir() + ".");
        return tr("Briefing: ", "Briefing: ") + String.join(" ", parts);
    }

    /** Rundenende: Fazit mit Sieg oder Niederlage, Werten und Note. */
    static String debrief(JsonObject r) {
        boolean won = NewHelp.won(r);
        StringBuilder sb = new StringBuilder(won ? tr("Sieg! Hervorragend. ", "Victory! Excellent. ") : tr("Runde verloren. Kopf hoch. ", "Game lost. Chin up. "));
        sb.append(NewHelp.i(r, "k")).append(tr(" Kills, ", " kills, "))
            .append(NewHelp.i(r, "f")).append(tr(" Finals, ", " finals, "))
            .append(NewHelp.i(r, "b")).append(tr(" Betten. ", " beds. "));
        // Note nur, wenn die aufgezeichnete Runde vor weniger als zwei Minuten endete
        AiCoach.RoundLog last = AiCoach.mapRound();
        // The grade is added only when the recorded round ended under 120000 ms ago. For example,
        // a start 600 s ago and 540 s duration means it ended 60 s ago, so it is included.
        if (last != null && System.currentTimeMillis() - last.startMillis() - last.durationSec * 1000L < 120000L) {
            sb.append(tr("Note ", "Grade ")).append(AiCoach.grade(last.score())).append(". ").append(topTip());
            // Replay-Angebot nur, wenn es Tode gab
            if (!last.deaths.isEmpty()) sb.append(' ').append(tr("Sag \"zeig meine Fehler\", dann gehe ich deine Tode im Replay mit dir durch.", "Say \"show my mistakes\" and I'll walk you through your deaths in the replay."));
        }
        return sb.toString().trim();
    }

    /** Lagebeschreibung als Text: Spieler, Sidebar, Gefahren, Lernstand, Tageswerte und Leben. */
    static String context() {
        // Builds plain English lines in both languages, one fact per line, with up to four
        // threats, and adds health only when a player exists.
        StringBuilder sb = new StringBuilder();
        Minecraft mc = Minecraft.func_71410_x();
        sb.append("Player: ").append(Jarvis.playerName()).append(", in Bed Wars game: ").append(Bedwars.inGame(mc)).append('\n');
        sb.append("Sidebar: ").append(String.join(" | ", Bedwars.sidebarLines(mc)).replaceAll("§.", "")).append('\n');
        String t = threats(4, false);
        sb.append("Threats: ").append(t == null ? "none" : t).append('\n');
        int[] d = DailyGoals.today();
        sb.append(KiLearning.summary()).append('\n');
        sb.append("Today: ").append(d[0]).append(" wins, ").append(d[1]).append(" finals, ").append(d[2]).append(" beds\n");
        if (mc.field_71439_g != null) sb.append("Health: ").append(Math.round(mc.field_71439_g.func_110143_aJ())).append("/20\n");
        return sb.toString();
    }

}
