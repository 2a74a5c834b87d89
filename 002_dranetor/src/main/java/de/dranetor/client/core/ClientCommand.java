/*
 * Reads the words typed after the "client" chat command (also run as "bwc") and sends each first
 * word, often with a second or third word, to a screen, a module action or a chat reply. One
 * static HELP table drives both the tab completion of the first word and the clickable help list.
 * A word added to HELP is therefore suggested and listed, but it does nothing until a matching
 * branch exists in the dispatch method. The dispatch method checks its tests in a fixed order: a
 * few blocks that return early, then one long else-if chain whose last else opens the main menu.
 * The first test that matches wins, and missing or unknown words fall through to that menu.
 * Screens are handed to MenuOpener's next-tick methods instead of being shown from inside command
 * handling.
 */
package de.dranetor.client.core;

import de.dranetor.client.module.general.AiCoach;
import de.dranetor.client.module.general.AiDuel;
import de.dranetor.client.module.general.AimDrill;
import de.dranetor.client.module.general.AscendWeb;
import de.dranetor.client.module.general.Career;
import de.dranetor.client.module.general.CombatDrill;
import de.dranetor.client.module.general.DailyDrill;
import de.dranetor.client.module.general.DayForm;
import de.dranetor.client.module.general.DefendDrill;
import de.dranetor.client.module.general.DrillBoard;
import de.dranetor.client.module.general.DrillDuel;
import de.dranetor.client.module.general.DuelLink;
import de.dranetor.client.module.general.EchtReplayPlayer;
import de.dranetor.client.module.general.FriendVoice;
import de.dranetor.client.module.general.FriendsOnline;
import de.dranetor.client.module.general.HudShare;
import de.dranetor.client.module.general.Jarvis2;
import de.dranetor.client.module.general.LeagueInfo;
import de.dranetor.client.module.general.Markers;
import de.dranetor.client.module.general.MobileSocial;
import de.dranetor.client.module.general.Panorama;
import de.dranetor.client.module.general.PlayAgain;
import de.dranetor.client.module.general.Ranked;
import de.dranetor.client.module.general.Rewards;
import de.dranetor.client.module.general.ScreenshotHelper;
import de.dranetor.client.module.general.SetupShare;
import de.dranetor.client.module.general.SlotDrill;
import de.dranetor.client.module.general.StatCards;
import de.dranetor.client.module.general.TeamRanked;
import de.dranetor.client.module.general.TeamTactic;
import de.dranetor.client.module.general.ThemeShare;
import de.dranetor.client.module.general.TrainingPlan;
import de.dranetor.client.module.general.TrainingReview;
import de.dranetor.client.module.general.TrainingShare;
import de.dranetor.client.module.general.WarmUp;
import de.dranetor.client.module.general.Wrapped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

/**
 * /client – öffnet das Ascend-Menü.
 */
public final class ClientCommand extends CommandBase {

    /**
     * Name of the command. The HELP rows hold the literal "/client" prefix, and both tab
     * completion and the click actions read it. If this name changes, those rows must change with
     * it, or completion yields nothing and clicks run a command that no longer exists.
     */
    @Override
    public String func_71517_b() {
        return "client";
    }

    @Override
    public List<String> func_71514_a() {
        // A fixed-size list with one alias, so "bwc" reaches the same dispatch as the main name.
        // The help rows still show and run the main name, even when the list was opened through
        // the alias.
        return Arrays.asList("bwc");
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        // The usage text names only a few sub-words. The full list of commands comes from HELP,
        // shown through the "hilfe" sub-word or the default else of the dispatch chain's help
        // test.
        return "/client [hilfe|hub|hud|rang|teilen …]";
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // Returns true for every sender, so this check refuses no one.
        return true;
    }

    @Override
    public int func_82362_a() {
        // The required level is 0, the lowest. Together with the check above, every player can run
        // every sub-word, including the development-only "geheim" branch; that branch is gated
        // separately by isDevBuild.
        return 0;
    }

    /** "3" → 3, sonst 1 */
    private static int parseIntSafe(String s) {
        // The input is trimmed before parsing, so " 3" gives 3. Any text that is not an int gives
        // 1, including "abc", "" and "9999999999" (beyond int range). Only NumberFormatException
        // is caught, so s must not be null. The "momente" caller subtracts 1 and clamps at 0:
        // "momente 3" becomes index 2, while "momente abc", "momente 0" and "momente -5" all
        // become index 0, the same as giving no number.
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** {Befehl, Beschreibung de, Beschreibung en} – eine Quelle für Tab UND Hilfe-Liste. */
    private static final String[][] HELP = {
            {"/client", "Menü mit allen Modulen", "Menu with all modules"},
            {"/client hub", "Ascend-Hub (Taste I)", "Ascend hub (key I)"},
            {"/client hud", "HUD-Editor: Anzeigen verschieben", "HUD editor: move displays"},
            {"/client rang", "Ranked: Rang, Saison, Verlauf", "Ranked: rank, season, history"},
            {"/client events", "Saison-Events und Event-Pass", "Season events and event pass"},
            {"/client ki", "KI-Coach: Auswertung deiner Runden", "AI coach: your games analysed"},
            {"/client momente", "Jarvis: Top-Momente der letzten Runde", "Jarvis: top moments of your last game"},
            {"/client team", "Team-Rückblick", "Team review"},
            {"/client training", "Trainingslager", "Training camp"},
            {"/client uebungsrang", "Übungs-Rangliste unter Freunden", "Drill ranking among friends"},
            {"/client tagesform", "Zu welcher Tageszeit du am meisten gewinnst", "Which time of day you win most"},
            {"/client plan", "4-Wochen-Trainingsplan gegen deine Schwächen", "4-week training plan against your weaknesses"},
            {"/client taktik", "Team-Taktik: Rollen für dich und deine Mitspieler", "Team tactic: roles for you and your teammates"},
            {"/client leistung", "Performance-Modus: ein Klick für mehr FPS (an/aus)", "Performance mode: one click for more FPS (on/off)"},
            {"/client cloud", "Einstellungen in der Cloud: speichern und auf anderem PC laden", "Cloud settings: save and load on another PC"},
            {"/client duell", "Übungs-Duell: gleiche Strecke per Code, ein Versuch, Freunde vergleichen", "Drill duel: same course by code, one attempt, compare with friends"},
            {"/client kampf", "Kampf-Training: 60 s gegen einen Trainingsgegner (leicht/mittel/schwer)", "Combat drill: 60 s against a training opponent (easy/medium/hard)"},
            {"/client ziele", "Ziel-Trainer: schwebende Ziele schnell treffen (Aim und Reaktion)", "Target trainer: hit floating targets fast (aim and reaction)"},
            {"/client fortschritt", "Fenster: wirkt dein Training? Entwicklung je Übung (chat = als Text)", "Window: is your training working? Progress per drill (chat = as text)"},
            {"/client bilanz", "Trainings-Bilanz: vier Bereiche, schwächster Bereich und die Übung dafür", "Training review: four areas, weakest area and the drill for it"},
            {"/client verteidigung", "Bett-Verteidigung: schütz dein Bett vor Angreifern, die sich durchgraben", "Bed defence: protect your bed from attackers who dig through"},
            {"/client wechsel", "Schnellwechsel: auf Zuruf den richtigen Hotbar-Slot wählen", "Quick switch: pick the right hotbar slot on call"},
            {"/client liga", "Ascend-Liga: Tabelle der laufenden Saison (Clans)", "Ascend league: table of the current season (clans)"},
            {"/client skywars", "SkyWars-Stats: Level, Siege, K/D, Winstreak (lobby = alle Spieler der Tab-Liste)", "SkyWars stats: level, wins, K/D, win streak (lobby = all players in the tab list)"},
            {"/client duels", "Duels-Stats: Sumo, Bridge, Classic, UHC, OP, Combo, NoDebuff, Boxing, Bow", "Duels stats: sumo, bridge, classic, UHC, OP, combo, NoDebuff, boxing, bow"},
            {"/client modi", "Deine Runden nach Modus: Solo, Doppel, 3v3v3v3, 4v4v4v4, 4v4", "Your rounds by mode: solo, doubles, 3v3v3v3, 4v4v4v4, 4v4"},
            {"/client hotbar", "Hotbar-Auswertung: deine meistgenutzten Slots und Tipps", "Hotbar analysis: your most used slots and tips"},
            {"/client challenge", "Medaillen-Wochenwertung unter Freunden", "Weekly medal score among friends"},
            {"/client woche", "Diese Woche gegen die Woche davor", "This week compared with the week before"},
            {"/client bruecke", "Brücken-Rangliste: dein Platz weltweit", "Bridging leaderboard: your place worldwide"},
            {"/client skywars ranked", "SkyWars-Ranked: Rang, RP und letzte Runden", "SkyWars ranked: rank, RP and last games"},
            {"/client clankrieg", "Clan-Krieg: Stand gegen den anderen Clan", "Clan war: score against the other clan"},
            {"/client clanziel", "Clan-Wochenziel: Stand und dein Beitrag", "Clan weekly goal: progress and your share"},
            {"/client karte", "Deine Spielerkarte", "Your player card"},
            {"/client zusammen", "Zusammen spielen mit Freunden", "Play together with friends"},
            {"/client einladen", "Freunde einladen: dein Link und deine Belohnungen", "Invite friends: your link and rewards"},
            {"/client fokus", "KI-Coach: dein Wochenfokus und passende Übungen (Montags-Vorschlag annehmen oder überspringen)", "AI coach: your weekly focus and matching drills (accept or skip the Monday suggestion)"},
            {"/client replays", "Echt-Replays: Runden wie mit der Replay Mod ansehen", "Real replays: watch games like with the Replay Mod"},
            {"/client gemeinsam <code>", "Einer geteilten Replay-Aufnahme beitreten (Einladung annehmen)", "Join a shared replay recording (accept an invite)"},
            {"/client teilen", "Neuesten Screenshot in Discord teilen", "Share your latest screenshot to Discord"},
            {"/client setup", "HUD und Module als Code teilen oder laden", "Share or load your HUD and modules as a code"},
            {"/client rangkarte", "Deine Saison als Bild in Discord teilen", "Share your season as an image to Discord"},
            {"/client duell …", "Einen Freund zum Bed-Wars-Duell herausfordern", "Challenge a friend to a Bed Wars duel"},
            {"/ascend", "Ascend-Befehle (wer, profil …) und die deines Sonder-Rangs", "Ascend commands (who, profile …) and those of your special rank"},
            {"/client problem", "Problem melden (Log geht an Jonas)", "Report a problem (sends your log)"},
            {"/client tour", "Kurze Einführung in Ascend", "Short tour of Ascend"},
            {"/client texturen", "Texturenpakete", "Resource packs"},
            {"/client hypixel", "Mit Hypixel verbinden", "Connect to Hypixel"},
            {"/client web link …", "Website-Konto verknüpfen", "Link website account"},
    };

    /**
     * Tab completion covers only the first word, and every candidate comes from HELP. A sub-word
     * the dispatcher handles but that has no "/client x" row in HELP is never suggested. Examples
     * are sammlung, mods, clips, studio, kiduell and heatmap.
     */
    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        // Any word after the first, such as the second word of "skywars ranked", gets no
        // suggestions, because null is returned.
        if (args.length != 1) return null;
        List<String> subs = new ArrayList<String>();
        for (String[] h : HELP) {
            // Each row's command column is split on single spaces. For example, "/client skywars
            // ranked" becomes ["/client", "skywars", "ranked"], and only index 1 is used as the
            // candidate.
            String[] w = h[0].split(" ");
            // A row counts only if it starts with "/client", has a second word, that word is not
            // the "…" placeholder, and it is not yet collected. So "/ascend" and the bare
            // "/client" row are skipped. "skywars ranked" adds nothing, because "skywars" came
            // first. The second "duell" row is dropped as a duplicate. "web link …" adds "web",
            // and "gemeinsam <code>" adds "gemeinsam".
            if (w[0].equals("/client") && w.length > 1 && !w[1].equals("…") && !subs.contains(w[1])) {
                // Candidates keep the order of the HELP table, and the helper below keeps that
                // order when it filters.
                subs.add(w[1]);
            }
        }
        // "hilfe" has no HELP row, so it is added by hand at the end. Its other spellings "help"
        // and "?" are accepted by dispatch but never offered.
        subs.add("hilfe");
        // The inherited helper keeps the candidates that begin with the word typed so far. Typing
        // "sk" leaves "skywars", and "du" leaves "duell" and "duels".
        return func_71530_a(args, subs.toArray(new String[0]));
    }

    /** /client hilfe – klickbare Befehlsliste. */
    private static void help(ICommandSender sender) {
        // The language is read once per listing, so the header and every row use the same
        // language. English reads column 2 of each row and German reads column 1.
        boolean en = Lang.english();
        // Header line. The section-sign codes set colour and style: the struck-through runs of
        // spaces frame the title, and the hint in brackets tells the player the rows are
        // clickable.
        sender.func_145747_a(new ChatComponentText("§8§m          §r §b§lAscend §8· §f"
                + (en ? "Commands" : "Befehle") + " §7(" + (en ? "click" : "anklicken") + ") §8§m          "));
        // One chat message per HELP row, in table order. The table order is therefore the order
        // the player sees, and reordering HELP changes both this list and the completion order.
        for (String[] h : HELP) {
            boolean suggest = h[0].endsWith("…"); // mit Platzhalter: zum Ergänzen ins Eingabefeld
            ChatComponentText line = new ChatComponentText(" §b" + h[0] + " §8– §7" + (en ? h[2] : h[1]));
            // Rows ending in "…" are put into the chat input field, with the ellipsis removed and
            // the trailing space kept. "/client duell …" becomes "/client duell ", ready for a
            // friend's name. Every other row runs its command text exactly as written when
            // clicked, including "/ascend", which belongs to a different command. The hover text
            // tells the player which of the two happens.
            line.func_150255_a(new net.minecraft.util.ChatStyle()
                    .func_150241_a(new ClickEvent(suggest ? ClickEvent.Action.SUGGEST_COMMAND : ClickEvent.Action.RUN_COMMAND,
                            suggest ? h[0].replace("…", "") : h[0]))
                    .func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ChatComponentText("§7"
                            + (suggest ? (en ? "Click to type" : "Klicken zum Eintippen") : (en ? "Click to run" : "Klicken zum Ausführen"))))));
            // Each row is sent as its own message, so each keeps its own click and hover targets.
            sender.func_145747_a(line);
        }
    }

    /**
     * Dispatch. Sub-words are compared with equalsIgnoreCase, except "?". Several words are
     * claimed by more than one branch, and the earlier branch wins. "together" with a code joins a
     * replay, while "together" alone opens the play-together screen. "ranked pause" is caught
     * before plain "ranked". "report" as the first word opens the problem report, whereas
     * "leistung report" is a sub-word. Moving a branch up or down can change which handler a word
     * reaches.
     */
    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // /client geheim reset|gag <nr>|ei <nr>|siegel <nr>|besucher|alt [0]|dialog100 – nur in Entwicklungs-Builds
        if (args.length > 0 && args[0].equalsIgnoreCase("geheim") && isDevBuild()) {
            // The sub-word is lowercased with Locale.ROOT, so the result does not depend on the
            // system locale. A missing sub-word gives "", which matches no test below and so shows
            // the status.
            String sub = args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : "";
            // Each branch assigns msg, and it is sent once below with the [Geheim] prefix.
            String msg;
            if (sub.equals("reset")) {
                de.dranetor.client.module.general.Geheim.debugReset();
                msg = "zurückgesetzt";
            } else if (sub.equals("gag") && args.length > 2) {
                try {
                    // The class and its force(int) method are looked up by name at run time. Any
                    // failure lands in the catch and prints the accepted range: the class is
                    // missing, the method is missing, the number is not numeric, or force itself
                    // throws (reported wrapped by invoke).
                    Class.forName("de.dranetor.client.core.DebugShotGags").getMethod("force", int.class)
                            .invoke(null, Integer.parseInt(args[2]));
                    msg = "Gag ausgelöst";
                } catch (Exception ex) {
                    msg = "Gag 16..29 (nur Entwicklung)";
                }
            } else if (sub.equals("ei") && args.length > 2) {
                // Unlike the gag branch, the parse is outside any try. "ei x" therefore throws
                // NumberFormatException out of this method; the same holds for "siegel x" below.
                int nr = Integer.parseInt(args[2]);
                // debugEi returns false both for a page already found and for a page that does not
                // exist, so the message cannot tell the two apart.
                msg = de.dranetor.client.module.general.Geheim.debugEi(nr)
                        ? "Seite " + nr + " gefunden" : "Seite " + nr + " war schon gefunden oder existiert nicht";
            } else if (sub.equals("siegel") && args.length > 2) {
                int nr = Integer.parseInt(args[2]);
                // breakSeal works like debugEi: true means the seal was broken by this call, and
                // false covers both an already broken seal and a number that does not exist.
                msg = de.dranetor.client.module.general.Geheim.breakSeal(nr)
                        ? "Siegel " + nr + " gebrochen" : "Siegel " + nr + " war schon gebrochen oder existiert nicht";
            } else if (sub.equals("besucher")) {
                de.dranetor.client.module.general.Geheim.debugForceVisitor();
                // The message only describes where and for how long the forced visitor appears;
                // this line sets none of that itself.
                msg = "Besucher erzwungen (unten rechts im Menü, 60 s oder bis Klick)";
            } else if (sub.equals("alt")) {
                // "/client geheim alt" = uralt, "/client geheim alt 0" = frisch
                de.dranetor.client.module.general.Geheim.debugAge(args.length > 2 && args[2].equals("0"));
                // This repeats the test on the line above. Only an exact third word "0" means
                // fresh. "alt", "alt 1" and "alt 00" all take the aged path.
                msg = "Erster Start " + (args.length > 2 && args[2].equals("0")
                        ? "auf jetzt gesetzt (wieder jung)" : "um 400 Tage zurückdatiert (jetzt alt)");
            } else if (sub.equals("dialog100")) {
                de.dranetor.client.module.general.Geheim.debugForceDialog100();
                // Only the next menu opening is affected, per this message. The call above itself
                // opens nothing.
                msg = "Nächster Menü-Öffnen zeigt den 100.-Start-Dialog";
            } else {
                // Any other sub-word lands here and shows the status, as does "gag", "ei" or
                // "siegel" without a number.
                msg = de.dranetor.client.module.general.Geheim.debugStatus();
            }
            sender.func_145747_a(new ChatComponentText("§8» §d[Geheim] §f" + msg));
            // This return keeps "geheim" out of the chain below. In a build where isDevBuild is
            // false, "geheim" skips this block, matches no later branch and opens the main menu.
            return;
        }
        // "sammlung" and "collection" open the collection screen; any further words are ignored.
        if (args.length > 0 && (args[0].equalsIgnoreCase("sammlung") || args[0].equalsIgnoreCase("collection"))) {
            // /client sammlung
            MenuOpener.openNextTick(new de.dranetor.client.gui.CollectionScreen(null));
            return;
        }
        // Needs a category and an id, three words in total. "belohnung" with fewer words skips
        // this block, matches nothing later and opens the main menu.
        if (args.length > 2 && (args[0].equalsIgnoreCase("belohnung") || args[0].equalsIgnoreCase("reward"))) {
            // /client belohnung <kategorie> <id> – frei gespielte Sammler-Belohnung tragen
            boolean ok = Rewards.equip(args[1], args[2]);
            // equip's result picks the reply: true means equipped, false means not unlocked yet.
            // Words after the id are ignored.
            sender.func_145747_a(new ChatComponentText("§8» §6[" + Lang.tr("Belohnung", "Reward") + "] §f"
                    + (ok ? Lang.tr("Ausgerüstet.", "Equipped.") : Lang.tr("Noch nicht freigeschaltet.", "Not unlocked yet."))));
            return;
        }
        if (args.length > 1 && (args[0].equalsIgnoreCase("karte") || args[0].equalsIgnoreCase("card"))) {
            // /client karte runde|profil|saison|weg|kopieren|<karte>
            String k = args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : "runde";
            // Tests are prefix matches in this order, so "saison2" still means season, and
            // "kopieren" or "copy…" means copy. A second word that starts with none of these
            // prefixes and is not "runde"/"round" opens the Lexikon at that map, with all
            // remaining words joined by spaces ("karte bed wars" → "bed wars"). A map name that
            // starts with one of the prefixes therefore can't be opened this way. "runde" or
            // "round" shows the latest round card (round(-1L)).
            if (k.startsWith("saison") || k.startsWith("season")) StatCards.season();
            else if (k.startsWith("profil")) StatCards.profile();
            else if (k.startsWith("weg") || k.startsWith("journey")) StatCards.journey();
            else if (k.startsWith("kopier") || k.startsWith("copy")) StatCards.copyLast();
            else if (args.length > 1 && !k.equals("runde") && !k.equals("round")) {
                // "/client karte bridge" öffnet direkt die Karten-Seite des Lexikons
                MenuOpener.openNextTick(new de.dranetor.client.gui.LexikonScreen(null,
                        String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length))));
            }
            else StatCards.round(-1L);
            // Returns here, so only "karte"/"card" alone reaches the later karte/card test near the
            // end of the chain.
            return;
        }
        // With no second word, null is passed and the Lexikon opens without a map chosen. Further
        // words are joined by spaces, so "karten bed wars" gives "bed wars". The singular "karte"
        // with a word is handled above and can reach the same screen.
        if (args.length > 0 && (args[0].equalsIgnoreCase("karten") || args[0].equalsIgnoreCase("lexikon")
                || args[0].equalsIgnoreCase("maps"))) {
            // /client karten [bridge] – Spielwissen-Lexikon (optional direkt auf eine Karte)
            MenuOpener.openNextTick(new de.dranetor.client.gui.LexikonScreen(null,
                    args.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) : null));
            return;
        }
        // All three first words start the same minigame, and extra words are ignored.
        if (args.length > 0 && (args[0].equalsIgnoreCase("minispiel") || args[0].equalsIgnoreCase("regen")
                || args[0].equalsIgnoreCase("minigame"))) {
            // /client regen – Minispiel (nur im Hauptmenü/in der Lobby, nie im Spiel)
            if (Bedwars.inGame(Minecraft.func_71410_x())) {
                // The refusal is sent while Bedwars.inGame reports true for the running client,
                // and no screen opens in that case.
                sender.func_145747_a(new ChatComponentText("§8» §b[Ascy] §7" + Lang.tr("Ressourcen-Regen gibt es nur im Menü oder in der Lobby.", "Resource rain is only available in the menu or lobby.")));
            } else MenuOpener.openNextTick(new de.dranetor.client.gui.SpielhalleScreen(null));
            return;
        }
        // Only the exact word "wrapped" matches, in any letter case, and extra words are ignored.
        if (args.length > 0 && args[0].equalsIgnoreCase("wrapped")) {
            // /client wrapped – dein Wrapped, sobald verfügbar
            Wrapped.Range r = Wrapped.available();
            // A null range from available() means nothing can be shown yet, so only the unlock
            // hint is sent. Otherwise the returned range goes to the screen.
            if (r == null) sender.func_145747_a(new ChatComponentText("§8» §d[Wrapped] §7" + Lang.tr("Gibt es ab 50 Runden oder am Saisonende.", "Unlocks at 50 games or at season end.")));
            else MenuOpener.openNextTick(new de.dranetor.client.gui.WrappedScreen(null, r));
            return;
        }
        // "mods" and "modrinth" open the mod browser; extra words are ignored.
        if (args.length > 0 && (args[0].equalsIgnoreCase("mods") || args[0].equalsIgnoreCase("modrinth"))) {
            // /client mods – Mod-Browser (Modrinth)
            MenuOpener.openNextTick(new de.dranetor.client.gui.ModBrowserScreen(null));
            return;
        }
        // From here on there are no early returns. Exactly one branch of this chain runs, then the
        // method ends. "texturen" is the word the HELP row uses.
        if (args.length > 0 && (args[0].equalsIgnoreCase("packs") || args[0].equalsIgnoreCase("texturen"))) {
            MenuOpener.openPacksNextTick();
        } else if (args.length > 0 && args[0].equalsIgnoreCase("quickplay")) {
            // "quickplay" takes no further words; extra ones are ignored.
            PlayAgain.openQuickPlay();
        } else if (args.length == 2 && args[0].equalsIgnoreCase("voicejoin")) {
            // "voicejoin", "worldjoin" and "waypointchat" need exactly two words. With a third
            // word they match nothing else and open the main menu.
            FriendVoice.review(args[1]);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("worldjoin")) {
            TrainingShare.reviewWorld(args[1]);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("waypoints")) {
            // "waypoints" opens the marker view whatever follows, unlike "waypointchat" below,
            // which needs exactly one code.
            Markers.open();
        } else if (args.length == 2 && args[0].equalsIgnoreCase("waypointchat")) {
            Markers.accept(args[1]);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("shotedit")) {
            // /client shotedit […] – Screenshot bearbeiten
            ScreenshotHelper.edit(args.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) : "");
        } else if (args.length > 1 && args[0].equalsIgnoreCase("shotcopy")) {
            // /client shotcopy <datei> – Screenshot kopieren
            ScreenshotHelper.copy(args[1]);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("ki") || args[0].equalsIgnoreCase("ai"))) {
            // "ki" and "ai" open the coach screen, and extra words are ignored. "kiduell" does not
            // match here, because equalsIgnoreCase compares whole words.
            AiCoach.openScreen();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("hub") || args[0].equalsIgnoreCase("suche")
                || args[0].equalsIgnoreCase("search"))) {
            // /client hub – der Ascend-Hub
            MenuOpener.openNextTick(new de.dranetor.client.gui.HubScreen(null));
        } else if (args.length > 1 && (args[0].equalsIgnoreCase("join") || args[0].equalsIgnoreCase("beitreten"))) {
            // /client join <name> […] – einem Freund beitreten
            sender.func_145747_a(new ChatComponentText("§8» §b[Ascend] §r"
                    + FriendsOnline.join(args[1], args.length > 2 ? args[2] : null)));
        } else if (args.length > 1 && (args[0].equalsIgnoreCase("ueben") || args[0].equalsIgnoreCase("üben")
                || args[0].equalsIgnoreCase("practice"))) {
            // /client ueben <modus> – Übung starten
            Career.practice(args[1]);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("replays") || args[0].equalsIgnoreCase("echtreplay"))) {
            // /client replays – Runden wie mit der Replay Mod ansehen
            MenuOpener.openNextTick(new de.dranetor.client.gui.EchtReplayScreen(null));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("fokus") || args[0].equalsIgnoreCase("focus"))) {
            // /client fokus [annehmen|überspringen] – Wochenfokus des KI-Coachs
            Career.focusInfo(args.length > 1 ? args[1] : null);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("einladen") || args[0].equalsIgnoreCase("invite"))) {
            // /client einladen [kopieren] – dein Einladungslink und deine Belohnungen
            FriendsOnline.inviteInfo(args.length > 1 && (args[1].equalsIgnoreCase("kopieren") || args[1].equalsIgnoreCase("copy")));
        } else if (args.length > 1 && args[0].equalsIgnoreCase("web") && args[1].equalsIgnoreCase("link")) {
            // /client web link <pin> – Konto mit der Ascend-Website verknüpfen
            AscendWeb.link(args.length > 2 ? args[2] : "");
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("teamranked") || args[0].equalsIgnoreCase("teams"))) {
            // /client teamranked [roles on|off] – Team-Ranked; roles = Rollen teilen an/aus
            if (args.length == 3 && args[1].equalsIgnoreCase("roles")
                    && (args[2].equalsIgnoreCase("on") || args[2].equalsIgnoreCase("off"))) {
                // Only the exact three-word form "roles on" or "roles off" changes sharing, with
                // on passed as true. "roles maybe", or "roles on" followed by more words, shows
                // the overview instead.
                TeamRanked.changeRoleSharing(args[2].equalsIgnoreCase("on"));
            } else TeamRanked.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("kiduell") || args[0].equalsIgnoreCase("aiduel"))) {
            // /client kiduell – Duell gegen die KI
            AiDuel.start();
        } else if (args.length > 0 && args[0].equalsIgnoreCase("heatmap")) {
            // /client heatmap […] – Heatmaps
            de.dranetor.client.module.general.Heatmaps.command(args.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) : null);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("tagesuebung") || args[0].equalsIgnoreCase("tagesübung")
                || args[0].equalsIgnoreCase("daily"))) {
            // /client tagesuebung […] – tägliche Übung
            DailyDrill.command(args.length > 1 ? args[1] : null);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("hilfe") || args[0].equalsIgnoreCase("help") || args[0].equals("?"))) {
            // "?" is compared exactly, while "hilfe" and "help" ignore letter case.
            help(sender);
        } else if (args.length == 3 && args[0].equalsIgnoreCase("appinvite")) {
            // "appinvite" needs exactly three words. The second and third are passed in order, and
            // any other count opens the main menu.
            MobileSocial.respond(args[1], args[2]);
        } else if (args.length > 1 && (args[0].equalsIgnoreCase("duell") || args[0].equalsIgnoreCase("duel"))
                && !(args.length == 2 && (DrillDuel.supports(args[1].toLowerCase(java.util.Locale.ROOT)) || DrillDuel.validCode(args[1])
                        || args[1].equalsIgnoreCase("ergebnis") || args[1].equalsIgnoreCase("result")))) {
            // This is the first duell/duel branch in the chain. No second word, or a lone second
            // word that is a drill, a drill duel code or "ergebnis"/"result", goes on to the drill
            // duel branch below; any other first word "duell" or "duel" ends here.
            String sub = args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : "";
            // accept and decline need the id as the third word, and result needs id and outcome.
            // Without them, the call falls to challenge with args[1] as the name, so "duell
            // annehmen" alone challenges "annehmen".
            if ((sub.equals("annehmen") || sub.equals("accept")) && args.length > 2) DuelLink.accept(args[2]);
            else if ((sub.equals("ablehnen") || sub.equals("decline")) && args.length > 2) DuelLink.decline(args[2]);
            else if ((sub.equals("ergebnis") || sub.equals("result")) && args.length > 3) DuelLink.report(args[2], args[3]);
            else DuelLink.challenge(args.length > 1 ? args[1] : null);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("rangkarte") || args[0].equalsIgnoreCase("rankcard"))) {
            // /client rangkarte – deine Saison als Bild in Discord teilen
            Ranked.shareCard();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("clips") || args[0].equalsIgnoreCase("clip"))) {
            // /client clips – deine Runden-Clips
            MenuOpener.openNextTick(new de.dranetor.client.gui.ClipsScreen(null));
        } else if (args.length > 0 && args[0].equalsIgnoreCase("studio")) {
            // /client studio
            MenuOpener.openNextTick(new de.dranetor.client.gui.StudioScreen(null));
        } else if (args.length > 0 && args[0].equalsIgnoreCase("tour")) {
            // /client tour – kurze Einführung in Ascend
            MenuOpener.openNextTick(new de.dranetor.client.gui.TourScreen(null));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("problem") || args[0].equalsIgnoreCase("report"))) {
            // /client problem – Problem melden, Log geht mit
            MenuOpener.openNextTick(new de.dranetor.client.gui.ReportScreen(null,
                    args.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) : ""));
        } else if (args.length > 0 && args[0].equalsIgnoreCase("cloud")) {
            // /client cloud [aktion] – Einstellungen in der Cloud speichern und laden
            String action = args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : "";
            // A missing action becomes "". CloudSettingsScreen.command builds the screen that is
            // opened, so the action decides what that screen does.
            MenuOpener.openNextTick(de.dranetor.client.gui.CloudSettingsScreen.command(null, action));
        } else if (args.length > 0 && args[0].equalsIgnoreCase("setup")) {
            // Sub-words come in German and English pairs. A missing or unknown sub-word shows
            // SetupShare's help.
            String sub = args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : "";
            // "freund" with a name shares with that player, and without one lists friends. "laden"
            // without a code passes "" to load. Undo is matched only in the ASCII spelling
            // "zurueck" or as "undo".
            if ((sub.equals("teilen") || sub.equals("share"))) SetupShare.share();
            else if ((sub.equals("freund") || sub.equals("friend"))) { if (args.length > 2) SetupShare.shareTo(args[2]); else SetupShare.friends(); }
            else if ((sub.equals("laden") || sub.equals("load"))) SetupShare.load(args.length > 2 ? args[2] : "");
            else if ((sub.equals("zurueck") || sub.equals("undo"))) SetupShare.undo();
            else SetupShare.help();
        } else if (args.length > 0 && args[0].equalsIgnoreCase("panorama")) {
            // /client panorama [aufnahme] – Panorama-Galerie oder neue Aufnahme
            if (args.length > 1 && (args[1].equalsIgnoreCase("aufnahme") || args[1].equalsIgnoreCase("capture"))) Panorama.request();
            else Panorama.gallery();
        } else if (args.length > 0 && args[0].equalsIgnoreCase("trainingjoin")) {
            // Without a code nothing happens and no chat reply is sent.
            if (args.length > 1) TrainingShare.review(args[1]);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("trainingfreunde")) {
            // "trainingfreunde" opens with null as the argument, and extra words are ignored.
            TrainingShare.open(null);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("hudcode")) {
            // Loading and applying a code are split into two steps. "laden" passes the code to
            // preview, while "uebernehmen" passes no code. Applying therefore depends on what
            // HudShare kept from an earlier preview. A missing or unknown sub-word shows the help.
            String sub = args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : "";
            if (sub.equals("teilen") || sub.equals("share")) HudShare.share();
            else if (sub.equals("laden") || sub.equals("load")) HudShare.preview(args.length > 2 ? args[2] : "");
            else if (sub.equals("uebernehmen") || sub.equals("apply")) HudShare.applyPending();
            else if (sub.equals("zurueck") || sub.equals("undo")) HudShare.undo();
            else HudShare.help();
        } else if (args.length > 0 && args[0].equalsIgnoreCase("themecode")) {
            // Uses the same preview-then-apply split as hudcode, but has no share or undo. A
            // missing sub-word loads from the clipboard, and so does any other word such as
            // "teilen".
            String sub = args.length > 1 ? args[1].toLowerCase(java.util.Locale.ROOT) : "";
            if (sub.equals("laden") || sub.equals("load")) ThemeShare.preview(args.length > 2 ? args[2] : "");
            else if (sub.equals("uebernehmen") || sub.equals("apply")) ThemeShare.applyPending();
            else ThemeShare.loadClipboard(); // ohne Argument: aus der Zwischenablage laden
        } else if (args.length > 0 && args[0].equalsIgnoreCase("berichtkopieren")) {
            // "berichtkopieren" takes no further words and copies the last round report.
            RoundReport.copyLast();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("teilen") || args[0].equalsIgnoreCase("share"))) {
            // /client teilen […] – neuesten Screenshot in Discord teilen
            AscendWeb.shareShot(args.length > 1 ? args[1] : null);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("team")) {
            // /client team – Team-Rückblick
            MenuOpener.openNextTick(new de.dranetor.client.gui.TeamReviewScreen(null));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("momente") || args[0].equalsIgnoreCase("moments"))) {
            // /client momente [n] – Jarvis zeigt die Top-Momente der letzten (n-ten) Runde
            if (!Jarvis2.openMoments(args.length > 1 ? Math.max(0, parseIntSafe(args[1]) - 1) : 0))
                sender.func_145747_a(new ChatComponentText("§c[Ascend] Noch keine Runde mit Aufnahme."));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("training") || args[0].equalsIgnoreCase("trainingslager"))) {
            // /client training – Trainingslager
            MenuOpener.openNextTick(new de.dranetor.client.gui.menu.TrainingScreen(null));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("uebungsrang") || args[0].equalsIgnoreCase("drillrank"))) {
            // /client uebungsrang – Übungs-Rangliste unter Freunden
            DrillBoard.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("tagesform") || args[0].equalsIgnoreCase("dayform"))) {
            // /client tagesform – zu welcher Tageszeit du am meisten gewinnst
            DayForm.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("plan") || args[0].equalsIgnoreCase("trainingsplan"))) {
            // /client plan [neu|chat] – ohne Argument das Fenster, sonst Ausgabe über TrainingPlan
            if (args.length > 1 && (args[1].equalsIgnoreCase("chat") || args[1].equalsIgnoreCase("neu") || args[1].equalsIgnoreCase("new")))
                TrainingPlan.show(!args[1].equalsIgnoreCase("chat"));
            else MenuOpener.openNextTick(new de.dranetor.client.gui.TrainingPlanScreen(null));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("taktik") || args[0].equalsIgnoreCase("tactic"))) {
            // /client taktik [set <spieler> <rolle> | reset]
            if (args.length > 3 && args[1].equalsIgnoreCase("set")) TeamTactic.set(args[2], args[3].toUpperCase());
            else if (args.length > 1 && args[1].equalsIgnoreCase("reset")) { TeamTactic.reset(); TeamTactic.show(); }
            else TeamTactic.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("leistung") || args[0].equalsIgnoreCase("performance"))) {
            // /client leistung [an|aus|bericht] – Performance-Modus
            if (args.length > 1 && (args[1].equalsIgnoreCase("bericht") || args[1].equalsIgnoreCase("report")))
                de.dranetor.client.module.general.PerfWatch.report();
            else if (args.length > 1 && (args[1].equalsIgnoreCase("an") || args[1].equalsIgnoreCase("on")))
                de.dranetor.client.module.general.PerformanceModules.FpsBoost.setPerfMode(true);
            else if (args.length > 1 && (args[1].equalsIgnoreCase("aus") || args[1].equalsIgnoreCase("off")))
                de.dranetor.client.module.general.PerformanceModules.FpsBoost.setPerfMode(false);
            else de.dranetor.client.module.general.PerformanceModules.FpsBoost.togglePerfMode();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("duell") || args[0].equalsIgnoreCase("duel"))) {
            // /client duell […] – Übungs-Duell
            DrillDuel.command(args.length > 1 ? args[1] : null);
        } else if (args.length > 1 && (args[0].equalsIgnoreCase("gemeinsam") || args[0].equalsIgnoreCase("together"))) {
            // /client gemeinsam <code> – einer geteilten Replay-Aufnahme beitreten
            EchtReplayPlayer.joinParty(args[1], ok -> {
                // The callback looks up the client when it runs instead of using sender. It only
                // acts when ok is false, telling the player the recording was not found.
                Minecraft mcc = Minecraft.func_71410_x();
                // The local player field is null when no world is loaded. In that case the failure
                // message is dropped instead of sent.
                if (!ok && mcc.field_71439_g != null)
                    mcc.field_71439_g.func_145747_a(new ChatComponentText("§c" + (Lang.english()
                            ? "Not found anymore – ask the host" : "Nicht mehr gefunden – Gastgeber fragen")));
            });
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("kampf") || args[0].equalsIgnoreCase("combat"))) {
            // /client kampf [leicht|mittel|schwer] – 60 s gegen einen Trainingsgegner
            CombatDrill.toggle(args.length > 1 ? args[1] : null);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("fortschritt") || args[0].equalsIgnoreCase("progress"))) {
            // /client fortschritt [chat] – wirkt das Training? Entwicklung je Übung
            if (args.length > 1 && args[1].equalsIgnoreCase("chat")) de.dranetor.client.module.general.ProgressLog.showChat();
            else MenuOpener.openNextTick(new de.dranetor.client.gui.ProgressScreen(null));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("bilanz") || args[0].equalsIgnoreCase("review"))) {
            // /client bilanz – vier Bereiche, schwächster Bereich und die Übung dafür
            TrainingReview.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("verteidigung") || args[0].equalsIgnoreCase("defend")
                || args[0].equalsIgnoreCase("defence"))) {
            // /client verteidigung – dein Bett vor Angreifern schützen, die sich durchgraben
            DefendDrill.toggle();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("wechsel") || args[0].equalsIgnoreCase("switch"))) {
            // /client wechsel […] – auf Zuruf den richtigen Hotbar-Slot wählen
            SlotDrill.toggle(args.length > 1 ? args[1] : null);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("ziele") || args[0].equalsIgnoreCase("aim"))) {
            // /client ziele – schwebende Ziele schnell treffen
            AimDrill.toggle();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("liga") || args[0].equalsIgnoreCase("league"))) {
            // /client liga – Tabelle der laufenden Ascend-Liga-Saison (Clans)
            LeagueInfo.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("skywars") || args[0].equalsIgnoreCase("sw"))) {
            // /client skywars [Name] | skywars lobby | skywars ranked – Stats, alle Lobby-Spieler oder Saison-Rang
            if (args.length > 1 && args[1].equalsIgnoreCase("lobby")) de.dranetor.client.module.general.SkyWarsStats.lobby();
            else if (args.length > 1 && (args[1].equalsIgnoreCase("ranked") || args[1].equalsIgnoreCase("rang")))
                de.dranetor.client.module.general.SkyWarsRanked.show();
            else de.dranetor.client.module.general.SkyWarsStats.show(args.length > 1 ? args[1] : null);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("duels")) {
            // /client duels [Name] – Hypixel-Duels-Stats
            de.dranetor.client.module.general.DuelsStats.show(args.length > 1 ? args[1] : null);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("modi") || args[0].equalsIgnoreCase("modes"))) {
            // /client modi – deine Runden getrennt nach Modus
            de.dranetor.client.module.general.ModeStats.show();
        } else if (args.length > 0 && args[0].equalsIgnoreCase("hotbar")) {
            // /client hotbar – deine meistgenutzten Slots; «uebernehmen» wendet den Vorschlag an
            if (args.length > 1 && (args[1].equalsIgnoreCase("uebernehmen") || args[1].equalsIgnoreCase("apply")))
                de.dranetor.client.module.general.HotbarCoach.apply();
            else de.dranetor.client.module.general.HotbarCoach.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("challenge") || args[0].equalsIgnoreCase("wertung"))) {
            // /client challenge – Medaillen-Wochenwertung unter Freunden
            de.dranetor.client.module.general.WeekChallenge.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("woche") || args[0].equalsIgnoreCase("week"))) {
            // /client woche – diese Woche gegen die letzte
            de.dranetor.client.module.general.WeekCompare.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("bruecke") || args[0].equalsIgnoreCase("brücke")
                || args[0].equalsIgnoreCase("bridge"))) {
            // /client bruecke – dein Platz in der Brücken-Weltrangliste
            de.dranetor.client.module.general.BridgeBoard.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("clankrieg") || args[0].equalsIgnoreCase("clanwar") || args[0].equalsIgnoreCase("krieg"))) {
            // /client clankrieg – Stand gegen den anderen Clan
            de.dranetor.client.module.general.ClanWar.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("clanziel") || args[0].equalsIgnoreCase("clangoal"))) {
            // /client clanziel – Wochenziel deines Clans und dein Beitrag
            de.dranetor.client.module.general.ClanGoal.show();
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("insel") || args[0].equalsIgnoreCase("island"))) {
            // /client insel – Trainingslager im Editor-Modus
            de.dranetor.client.module.general.TrainingCamp.begin(de.dranetor.client.module.general.TrainingCamp.Mode.EDITOR);
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("events") || args[0].equalsIgnoreCase("event"))) {
            // /client events – Saison-Events mit Event-Pass
            MenuOpener.openNextTick(new de.dranetor.client.gui.EventScreen(null));
        } else if (args.length > 1 && (args[0].equalsIgnoreCase("ranked") || args[0].equalsIgnoreCase("rang"))
                && args[1].equalsIgnoreCase("pause")) {
            // /client ranked pause – RP-Pause ein/aus; nur nach der Runde änderbar
            boolean ok = de.dranetor.client.module.general.Ranked.togglePause();
            // A false result from togglePause means nothing changed, and the "only after the game"
            // message is sent. Otherwise paused() is read after the toggle, so true means the
            // pause has just been switched on.
            sender.func_145747_a(new ChatComponentText("§8» §d[Ranked] §7" + (!ok
                    ? Lang.tr("Erst nach der Runde änderbar.", "Can only be changed after the game.")
                    : de.dranetor.client.module.general.Ranked.paused()
                    ? Lang.tr("Ranked-Pause an: Ab dem nächsten Spiel zählen Runden nicht für RP.", "Ranked pause on: from the next game, games don't count for RP.")
                    : Lang.tr("Ranked-Pause aus: Ab dem nächsten Spiel zählt wieder jede Runde.", "Ranked pause off: from the next game, every game counts again."))));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("ranked") || args[0].equalsIgnoreCase("rang"))) {
            // "ranked" or "rang" without "pause" opens the ranked screen, and so does any other
            // second word.
            MenuOpener.openNextTick(new de.dranetor.client.gui.RankedScreen(null));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("zusammen") || args[0].equalsIgnoreCase("together"))) {
            // /client zusammen – zusammen spielen mit Freunden
            MenuOpener.openNextTick(new de.dranetor.client.gui.TogetherScreen(null));
        } else if (args.length > 0 && (args[0].equalsIgnoreCase("karte") || args[0].equalsIgnoreCase("card"))) {
            // The earlier karte/card block takes every call with a second word, so this branch
            // receives "karte"/"card" alone.
            MenuOpener.openNextTick(new de.dranetor.client.gui.PlayerCardScreen(null));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("warmup85")) {
            // /client warmup85 <antwort> – Antwort an das Warm-up-Programm
            de.dranetor.client.module.general.WarmupProgram.respond(args[1]);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("hypixel")) {
            // "hypixel" connects through WarmUp, and extra words are ignored.
            WarmUp.connectHypixel();
        } else if (args.length > 0 && args[0].equalsIgnoreCase("hud")) {
            // /client hud – HUD-Editor (Anzeigen verschieben)
            MenuOpener.openHudEditorNextTick();
        } else {
            // /client (ohne Argument) – das Ascend-Hauptmenü
            MenuOpener.openNextTick();
        }
    }

    /** Entwicklungs-Build: nur dort gibt es die Klasse DebugShot. */
    private static boolean isDevBuild() {
        // Whether the class can be loaded by name decides the result; Class.forName also
        // initialises it. This is reached only when the first word is "geheim", because the &&
        // test calls it last.
        try {
            Class.forName("de.dranetor.client.core.DebugShot");
            return true;
        } catch (ClassNotFoundException ex) {
            // Only ClassNotFoundException is caught. Any other failure while loading or
            // initialising that class leaves this method unhandled.
            return false;
        }
    }
}
