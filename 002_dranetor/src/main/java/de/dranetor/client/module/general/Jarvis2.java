/*
 * Picks up to three notable moments from a finished round, announces them as a clickable chat
 * strip and as delayed speech, and opens them as a replay tour; it also parses voice commands and
 * makes short live combat calls. afterRound fills the shared moments/momentsRound cache and queues
 * pendingSpeech seven seconds ahead. onTick speaks it and then opens a 25-second window in
 * awaitUntil, during which command accepts a bare yes or no. openMoments reuses the cache only for
 * the same round object, otherwise picks again, and schedules the viewer on the main thread.
 * onTick also runs liveCalls every second tick during a game, with per-call cooldowns kept in
 * LAST_CALL.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.RoundReport;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.gui.RankedScreen;
import de.dranetor.client.gui.Replay3DScreen;
import de.dranetor.client.gui.ReplayOpen;
import de.dranetor.client.gui.SignalText;
import de.dranetor.client.gui.menu.TrainingScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.InfoSetting;
import de.dranetor.client.stats.feature.TabHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityLargeFireball;
import net.minecraft.event.ClickEvent;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraft.util.Vec3;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Jarvis 2.0: nach der Runde nennt er die drei wichtigsten Momente (zwei starke + ein
 * Fehler) und zeigt sie als Replay-Tour. Neue Sprachbefehle öffnen die Modi direkt.
 * Dazu Live-Calls im Kampf — Gegner von hinten, Feuerball, Blöcke knapp.
 */
public final class Jarvis2 extends Module {
    public Jarvis2() {
        super("jarvis2", "Jarvis 2.0", "Top-3-Momente nach der Runde mit Replay-Tour, neue Sprachbefehle und schnelle Live-Calls im Kampf", Category.ALLGEMEIN);
    }

    @Override public String icon() { return "bolt"; }

    @Override
    public void init() {
        // Ties the module's enabled state to the hidden ON setting, so every check of ON.on()
        // follows the module toggle.
        bindEnabled(ON::get, ON::set);
        add(MOMENTS.desc("Jarvis nennt die drei wichtigsten Momente – zwei starke und einen Fehler"));
        add(ASK.desc("\"Soll ich sie zeigen?\" – antworte mit Ja (Feststelltaste oder Weckwort)"));
        add(BEHIND.desc("\"Hinter dir!\" – ein Gegner kommt von hinten nah heran"));
        add(FIREBALL.desc("\"Feuerball!\" – ein Feuerball fliegt auf dich zu"));
        add(BLOCKS.desc("\"Blöcke knapp\" – weniger als 8 Blöcke im Inventar"));
        add(new InfoSetting("cmds", "Neue Sprachbefehle",
                () -> Arrays.asList("\u00a7f\"zeig mir die Momente\" \u00a77\u00b7 \u00a7f\"Moment zwei\"",
                        "\u00a77Im Replay: \u00a7f\"weiter\" \"nochmal\" \"pause\" \"langsamer\" \"schneller\"",
                        "\u00a7f\"starte Clutch-Training\" \"Parcours\" \"zweier Rush\" \"Insel-Editor\"",
                        "\u00a7f\"starte den Simulator\" \"Trainingslager\" \"mein Rang\"")));
        // Registration is what lets onTick receive client ticks; without it neither the queued
        // speech nor the live calls would ever run.
        SafeEvents.register(this);
    }

    /**
     * Hidden master switch; command and onTick return at once when it is off.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    static final BoolSetting MOMENTS = new BoolSetting("moments", "Nach der Runde: Top-3-Momente", true);
    static final BoolSetting ASK = new BoolSetting("ask", "Fragen, ob er sie zeigen soll", true);
    static final BoolSetting BEHIND = new BoolSetting("callBehind", "Call: Gegner hinter dir", true);
    static final BoolSetting FIREBALL = new BoolSetting("callFireball", "Call: Feuerball im Anflug", true);
    static final BoolSetting BLOCKS = new BoolSetting("callBlocks", "Call: Blöcke knapp", true);

    private static String tr(String de, String en) { return Lang.english() ? en : de; }

    /**
     * Speech and live calls need both this module and the base Jarvis module on, while the chat
     * strip in afterRound only needs ON and MOMENTS.
     */
    private static boolean jarvisOn() { return ON.on() && Jarvis.ON.on(); }

    // ---- Momente nach der Runde -------------------------------------------

    private static volatile List<JarvisReview.Stop> moments = Collections.emptyList();
    /**
     * Compared by identity in openMoments, so the cached moments are reused only for the exact
     * same RoundLog object.
     */
    private static volatile AiCoach.RoundLog momentsRound;
    /**
     * Wall-clock milliseconds until which a bare yes or no counts as the answer to the moments
     * question; 0 closes the window.
     */
    private static volatile long awaitUntil;
    /**
     * speakAt and pendingSpeech are written by afterRound or debugAsk and read on the client tick,
     * which delivers the speech once the time has passed.
     */
    private static long speakAt;
    private static String pendingSpeech;

    /**
     * Negative times clamp to 0 and fractions are dropped, e.g. 75.9 seconds becomes 75 and prints
     * as "1:15".
     */
    private static String mmss(float sec) {
        int s = Math.max(0, (int) sec);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * A higher weight ranks first in pick; a turned fight whose title contains "Final" scores 6
     * and so ties with a clutch, in which case the earlier one wins.
     */
    private static int weight(ReplayHighlights.Highlight h) {
        switch (h.kind) {
            case 0: return 4; // Final Kill
            case 1: return h.title.contains("Final") ? 6 : 5; // Kampf gedreht
            case 2: return 5; // Bett zerstört
            case 3: return 6; // Clutch
            case 4: return 3; // Rettung
            default: return 1;
        }
    }

    /** Lob je Momenttyp. */
    private static String praise(ReplayHighlights.Highlight h) {
        switch (h.kind) {
            case 0: return tr("Sauberer Final Kill – ein Gegner weniger bis zum Sieg.", "Clean final kill – one opponent fewer until the win.");
            case 1: return tr(h.title + "! Du hast den Kampf zu deinen Gunsten gedreht – erst Abstand, dann im richtigen Moment rein.",
                    h.title + "! You turned the fight – distance first, then in at the right moment.");
            case 2: return tr("Bett zerstört – ab hier respawnt dieses Team nicht mehr. Das öffnet dir die Finals.", "Bed destroyed – that team no longer respawns. That opens up the finals.");
            case 3: return tr("Clutch! Das war eng – und du hast dich gerettet. Genau diese Ruhe gewinnt Runden.", "Clutch! That was close – and you saved yourself. That calm wins games.");
            case 4: return tr("Starke Rettung – das hätte schiefgehen können. Gut reagiert.", "Strong save – that could have gone wrong. Well reacted.");
            default: return tr("Ein Kill, der Druck rausnimmt.", "A kill that takes the pressure off.");
        }
    }

    /**
     * Wählt bis zu drei Momente: die gewichtigsten Höhepunkte der Runde + der prägendste Tod
     * (der letzte Final-Tod, sonst der erste Tod). Fehlende Plätze füllen weitere Tode auf.
     * Zeitlich sortiert und nummeriert ("Moment 1/3 · ..").
     */
    static List<JarvisReview.Stop> pick(AiCoach.RoundLog r, Replay3D data) {
        // Example: highlights weighing 6, 5 and 4 plus two deaths, the second one final, give bad
        // = second death and good = 2, so the result is the two top highlights and that death.
        // With no highlights and three non-final deaths, bad is the first death and the fill loop
        // adds the other two.
        List<JarvisReview.Stop> out = new ArrayList<>();
        if (r == null) return out;
        List<ReplayHighlights.Highlight> hl = new ArrayList<>(ReplayHighlights.find(r, data));
        hl.sort((a, b) -> weight(b) != weight(a) ? weight(b) - weight(a) : Float.compare(a.at, b.at));
        List<JarvisReview.Stop> deaths = JarvisReview.build(r, data);
        JarvisReview.Stop bad = null;
        // Deaths are matched by position, so the i-th stop stands for the i-th logged death; the
        // loop keeps overwriting, so the last final death wins.
        for (int i = 0; i < r.deaths.size() && i < deaths.size(); i++)
            if (r.deaths.get(i).finalDeath) bad = deaths.get(i);
        // Without any final death, the first death of the round becomes the mistake.
        if (bad == null && !deaths.isEmpty()) bad = deaths.get(0);
        // With no death at all, all three places go to highlights.
        int good = bad == null ? 3 : 2;
        for (int i = 0; i < hl.size() && i < good; i++) {
            ReplayHighlights.Highlight h = hl.get(i);
            // Highlight stops start 1.5 seconds after the highlight and carry empty facts; summary
            // relies on both to tell them from deaths and to print the real time.
            out.add(new JarvisReview.Stop(h.at + 1.5f, h.title + " · " + mmss(h.at), praise(h), ""));
        }
        if (bad != null)
            out.add(new JarvisReview.Stop(bad.sec, deathTitle(bad), bad.text, bad.facts));
        // Only deaths fill the free places, and bad is skipped by reference so it is never listed
        // twice.
        for (int i = 0; out.size() < 3 && i < deaths.size(); i++)
            if (deaths.get(i) != bad)
                out.add(new JarvisReview.Stop(deaths.get(i).sec, deathTitle(deaths.get(i)), deaths.get(i).text, deaths.get(i).facts));
        // Sorting by time comes before numbering, so "Moment 1" is always the earliest stop.
        out.sort((a, b) -> Float.compare(a.sec, b.sec));
        List<JarvisReview.Stop> numbered = new ArrayList<>();
        for (int i = 0; i < out.size(); i++) {
            JarvisReview.Stop s = out.get(i);
            // The title becomes, for example, "Moment 2/3 · Clutch · 4:10", so its second segment
            // is the kind of moment that summary reads.
            JarvisReview.Stop n = new JarvisReview.Stop(s.sec, tr("Moment ", "Moment ") + (i + 1) + "/" + out.size() + " · " + s.title, s.text, s.facts);
            numbered.add(n);
        }
        return numbered;
    }

    private static String cap(String s) {
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The label depends on whether "FINAL" appears anywhere in the title; a third segment of the
     * original title is kept unless it is exactly "FINAL".
     */
    private static String deathTitle(JarvisReview.Stop d) {
        String[] p = d.title.split(" · ");
        boolean fin = d.title.contains("FINAL");
        return (fin ? tr("Final-Tod", "Final death") : tr("Tod", "Death")) + " · " + mmss(d.sec)
                + (p.length > 2 && !p[2].equals("FINAL") ? " · " + p[2] : "");
    }

    /** Kommaliste der Momente mit Zeitpunkt; eigene Tode als "dein ..." benannt. */
    static String summary(List<JarvisReview.Stop> st) {
        // Expects numbered stops, whose second segment is the moment name, e.g. "Clutch at 4:10,
        // your final death at 6:02 and Bed destroyed at 8:30".
        List<String> parts = new ArrayList<>();
        for (JarvisReview.Stop s : st) {
            String[] p = s.title.split(" · ");
            String what = p.length > 1 ? p[1] : s.title;
            // Highlight stops were pushed 1.5 seconds later in pick, so the subtraction restores
            // the highlight's own time.
            String when = mmss(s.facts.isEmpty() ? s.sec - 1.5f : s.sec);
            // Only English lowercases the first letter ("your final death"); German keeps the noun
            // capitalised ("dein Tod").
            String own = Lang.english() && !what.isEmpty()
                    ? Character.toLowerCase(what.charAt(0)) + what.substring(1) : what;
            // Empty facts mark a highlight; any stop with facts is named as the player's own
            // death.
            parts.add((s.facts.isEmpty() ? what : tr("dein ", "your ") + own) + tr(" bei ", " at ") + when);
        }
        if (parts.isEmpty()) return "";
        // One part stands alone, two become "A and B", three become "A, B and C".
        if (parts.size() == 1) return parts.get(0);
        return String.join(", ", parts.subList(0, parts.size() - 1)) + tr(" und ", " and ") + parts.get(parts.size() - 1);
    }

    /** Nach jeder Runde: Momente holen, Jarvis zählt sie auf und bietet sie an. */
    static void afterRound(AiCoach.RoundLog r) {
        if (!ON.on() || !MOMENTS.on() || r == null) return;
        List<JarvisReview.Stop> st = pick(r, r.replay);
        if (st.isEmpty()) return;
        // The cache is filled before the chat strip is sent, so opening the moments afterwards
        // finds the same round without picking again.
        moments = st;
        momentsRound = r;
        // Sofort im Chat: ein klickbarer Streifen, der die Momente öffnet.
        List<JarvisReview.Stop> bad = new ArrayList<>();
        // Only death stops carry facts, so only those are passed on to JarvisReview.enrich.
        for (JarvisReview.Stop s : st) if (!s.facts.isEmpty()) bad.add(s);
        if (!bad.isEmpty()) JarvisReview.enrich(bad);
        Minecraft mc = Minecraft.func_71410_x();
        // The chat strip is sent only while a player exists; the speech below is queued either
        // way.
        if (mc.field_71439_g != null) {
            ChatComponentText c = SignalText.component(
                    "\u00a7f" + cap(summary(st)) + " \u00a7g\u00a7n" + tr("Zeigen", "Show"));
            c.func_150255_a(new ChatStyle().func_150241_a(
                    new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/client momente")));
            RoundReport.send("jarvis",
                    "§8» §b[Jarvis] §r" + tr("Deine Top-Momente: ", "Your top moments: "), c);
        }
        // The speech is queued, not spoken; onTick says it once seven seconds have passed.
        if (jarvisOn()) {
            pendingSpeech = tr("Ihre drei Momente: ", "Your three moments: ") + summary(st) + "."
                    + (ASK.on() ? tr(" Soll ich sie Ihnen zeigen?", " Shall I show them to you?") : "");
            speakAt = System.currentTimeMillis() + 7000;
        }
    }

    /** Öffnet die Momentenansicht im Hauptthread. */
    public static boolean openMoments(int idx) {
        // Uses AiCoach.mapRound, falling back to the last picked round when there is none. Cached moments are used
        // only if they belong to that same round; otherwise they are picked again and cached.
        AiCoach.RoundLog cur = AiCoach.mapRound();
        AiCoach.RoundLog r = cur != null ? cur : momentsRound;
        if (r == null) return false;
        List<JarvisReview.Stop> st = r == momentsRound ? moments : Collections.emptyList();
        if (st.isEmpty()) {
            // A screen is built only to reach the round's replay data for pick; it is not
            // displayed here.
            Replay3DScreen probe = new Replay3DScreen(null, r);
            st = pick(r, probe.data());
            moments = st;
            momentsRound = r;
        }
        // A round without any death or highlight yields nothing to show.
        if (st.isEmpty()) return false;
        // Opening closes the yes/no window, so a later "ja" is not taken as a second answer.
        awaitUntil = 0;
        List<JarvisReview.Stop> fst = st;
        // The index clamps into range, e.g. 5 with three moments opens index 2 and -1 opens index
        // 0.
        int fi = Math.max(0, Math.min(st.size() - 1, idx));
        // The viewer is opened through Minecraft's scheduled-task queue, so it runs on the main
        // thread even when the voice command arrives on another thread.
        Minecraft.func_71410_x().func_152344_a(() -> ReplayOpen.moments(null, r, fst, fi));
        return true;
    }

    // ---- Sprachbefehle -----------------------------------------------------

    /** Kommen wir gerade von einer Momente-Frage? Dann zählt jedes kurze Ja/Nein. */
    static boolean awaitingAnswer() { return jarvisOn() && System.currentTimeMillis() < awaitUntil; }

    /**
     * Plain substring test; callers pass the space-padded query so that a word with a leading
     * space only matches at a word start.
     */
    private static boolean has(String q, String... words) {
        for (String w : words) if (q.contains(w)) return true;
        return false;
    }

    /** Nummern-Wörter im erkannten Befehl → Index (eins/1 → 0, zwei/2 → 1, drei/3 → 2). */
    private static int number(String q) {
        // Checked in order one, two, three; " 1 " needs spaces on both sides, which the padding in
        // command provides. Example: " moment zwei " contains " zwei" and gives 1.
        if (has(q, " eins", " 1 ", "erste", " one", "first")) return 0;
        if (has(q, " zwei", " 2 ", "zweite", " two", "second")) return 1;
        if (has(q, " drei", " 3 ", "dritte", " three", "third")) return 2;
        return -1;
    }

    /**
     * Die neuen Sprachbefehle. Liefert die Antwort zum Ansagen ("" = still ausgeführt)
     * oder null, wenn kein Befehl passt. Modi werden im Hauptthread geöffnet.
     */
    static String command(String input) {
        if (!ON.on()) return null;
        // Normalises so patterns need no umlauts or punctuation, e.g. "Nächster Moment!" becomes "
        // naechster moment ".
        String q = " " + input.toLowerCase(Locale.ROOT).replace("ä", "ae").replace("ö", "oe")
            .replace("ü", "ue").replace("ß", "ss").replaceAll("[?!.,]", " ").replaceAll("\\s+", " ").trim() + " ";
        Minecraft mc = Minecraft.func_71410_x();
        // The anchored patterns must cover the whole utterance, so "ja bitte" opens the moments
        // while "ja aber warte" falls through to the other commands.
        if (System.currentTimeMillis() < awaitUntil) {
            if (q.matches("^ (ja|jo|jep|gerne|klar|bitte|yes|yeah|sure|ok|okay|zeig|zeig sie|zeig mal)( bitte| gerne| mal| her)? $")
                    || has(q, "zeig sie", "show them")) {
                awaitUntil = 0;
                return openMoments(0) ? tr("Moment eins.", "Moment one.") : tr("Die Aufnahme fehlt leider.", "The recording is missing.");
            }
            if (q.matches("^ (nein|nee|no|nope|spaeter|later|nicht jetzt)( danke| thanks)? $")) {
                awaitUntil = 0;
                return tr("Verstanden. Mit \"zeig mir die Momente\" geht es jederzeit.",
                        "Understood. Say \"show me the moments\" any time.");
            }
        }
        // Im Replay-Bildschirm steuern Sprachbefehle zuerst die Wiedergabe.
        if (mc.field_71462_r instanceof Replay3DScreen) {
            // Replay controls are checked before every other command and return "" so they run
            // silently.
            Replay3DScreen r = (Replay3DScreen) mc.field_71462_r;
            if (q.matches("^ (weiter|naechster|naechste|next|go on|continue)( moment| tod)? $")) { r.voiceNext(); return ""; }
            if (q.matches("^ (nochmal|noch mal|wiederholen|again|repeat|replay)( bitte)? $")) { r.voiceAgain(); return ""; }
            // Pause and play words all map to the same voicePause call.
            if (q.matches("^ (pause|stopp|stop|halt|anhalten|play|abspielen|weiterspielen) $")) { r.voicePause(); return ""; }
            if (has(q, "langsamer", "zeitlupe", "slower", "slow motion")) { r.voiceSpeed(-1); return ""; }
            if (has(q, "schneller", "faster")) { r.voiceSpeed(1); return ""; }
        }
        // Needs "moment" plus either a verb or a number. Example: "moment zwei" gives n = 1, opens
        // index 1 and answers "Moment 2."; with n of 0 or -1 index 0 opens and the generic reply
        // is used.
        if (has(q, "moment") && (has(q, "zeig", "show", "spring", "jump", "oeffne", "open") || number(q) >= 0)) {
            int n = number(q);
            return openMoments(Math.max(0, n))
                    ? (n > 0 ? tr("Moment ", "Moment ") + (n + 1) + "." : tr("Hier sind deine Momente.", "Here are your moments."))
                    : tr("Ich habe noch keine Runde mit Aufnahme.", "I don't have a recorded game yet.");
        }
        if (has(q, "highlights", "top momente", "beste momente der runde"))
            return openMoments(0) ? tr("Hier sind deine Momente.", "Here are your moments.")
                    : tr("Ich habe noch keine Runde mit Aufnahme.", "I don't have a recorded game yet.");

        // ---- Modi öffnen --------------------------------------------------
        boolean start = has(q, "start", "oeffne", "open", "mach", "lass uns", "let's", "lets",
                "trainier", "ueben", "practice");
        // Clutch, parcours and simulator need a start word as well, while rush, island editor and
        // training camp match on their own names.
        if (start && has(q, "clutch")) {
            mc.func_152344_a(() -> TrainingCamp.begin(TrainingCamp.Mode.CLUTCH));
            return tr("Clutch-Training startet. Bleiben Sie auf der Brücke.", "Clutch training starting. Stay on the bridge.");
        }
        if (start && has(q, "parcours", "parkour", "bridge strecke", "wochenstrecke")) {
            mc.func_152344_a(() -> TrainingCamp.begin(TrainingCamp.Mode.PARCOURS));
            return tr("Die Wochen-Strecke wird gebaut. Viel Erfolg.", "Building the weekly course. Good luck.");
        }
        if (has(q, "zweier rush", "2er rush", "zweierrush", "rush abwehr", "rushabwehr", "two player rush", "2 player rush")) {
            // Training modes are started through the scheduled-task queue, so the world changes
            // happen on the main thread.
            mc.func_152344_a(TrainingCamp::startRush);
            return tr("Zwei Gegner kommen gleich. Bauen Sie Ihr Bett ein.", "Two enemies incoming. Defend your bed.");
        }
        if (has(q, "insel editor", "inseleditor", "island editor")) {
            mc.func_152344_a(() -> TrainingCamp.begin(TrainingCamp.Mode.EDITOR));
            return tr("Der Insel-Editor ist bereit.", "The island editor is ready.");
        }
        if (has(q, "trainingslager", "training camp")) {
            MenuOpener.openNextTick(new TrainingScreen(null));
            return tr("Das Trainingslager.", "The training camp.");
        }
        if (start && has(q, "simulator")) {
            mc.func_152344_a(() -> TrainingCamp.inWorld(BedwarsSim::start));
            return tr("Der Simulator startet.", "Starting the simulator.");
        }
        // " rp " matches only as a separate word thanks to the padding.
        if (has(q, "mein rang", "meinen rang", "my rank", "ranked", " rp ", "wie viele rp", "saison")) {
            Ranked.State s = Ranked.get();
            if (s == null) return tr("Ich werte deine Runden noch aus.", "I'm still rating your games.");
            // Before placement only progress out of five games is reported and no screen opens.
            if (!s.placed())
                return tr("Noch in der Platzierung: ", "Still in placement: ") + s.rated + tr(" von 5 Runden.", " of 5 games.");
            // The ranked screen opens on the next tick while the answer is spoken.
            MenuOpener.openNextTick(new RankedScreen(null));
            return Ranked.rankName(s.rating) + ", " + s.rating + " RP. "
                    + tr("Saison ", "Season ") + s.current().number + tr(", noch ", ", ")
                    + Ranked.daysLeft(s.current().ends() - System.currentTimeMillis()) + tr(".", " left.");
        }
        // Null means no command matched, unlike "", which means handled silently.
        return null;
    }

    // ---- Enemy-Calls live im Kampf ------------------------------------------

    private static final Map<String, Long> LAST_CALL = new HashMap<>();
    /**
     * Distance to each enemy at the last check, keyed by entity id, so an approach can be measured
     * between checks.
     */
    private static final Map<Integer, Double> LAST_DIST = new HashMap<>();
    /**
     * Latch for the low-blocks call so it fires once per shortage.
     */
    private static boolean blocksLow;

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the END phase counts, so the work runs once per tick.
        if (e.phase != TickEvent.Phase.END || !ON.on()) return;
        long now = System.currentTimeMillis();
        if (pendingSpeech != null && now >= speakAt) {
            Jarvis.say(pendingSpeech);
            pendingSpeech = null;
            // The answer window starts when the question is actually spoken, not when it was
            // queued, and lasts 25 seconds.
            if (ASK.on()) awaitUntil = now + 25000;
        }
        // Live calls run only in a Bedwars game while the player is not a spectator.
        if (!jarvisOn() || mc.field_71439_g == null || mc.field_71441_e == null
                || !Bedwars.inGame(mc) || mc.field_71439_g.func_175149_v()) return;
        // Cooldowns are in milliseconds, so checking every second tick halves the work without
        // changing how often calls are spoken.
        if (mc.field_71439_g.field_70173_aa % 2 != 0) return; // nur jeden zweiten Tick
        liveCalls(mc, now);
    }

    /** Je Call-Art höchstens einmal pro Abklingzeit sprechen. */
    private static boolean ready(String key, long now, long cooldown) {
        // Records the time only when it grants a call, so the first call of a key always passes
        // and later ones wait out the full cooldown.
        Long last = LAST_CALL.get(key);
        if (last != null && now - last < cooldown) return false;
        LAST_CALL.put(key, now);
        return true;
    }

    /**
     * At most one spoken call per run: the enemy and fireball calls return after speaking, in that
     * priority order.
     */
    private static void liveCalls(Minecraft mc, long now) {
        EntityPlayer me = mc.field_71439_g;
        // The look vector is taken once and reused as the forward direction for every enemy.
        Vec3 look = me.func_70676_i(1f);
        // Gegner nähert sich von hinten; auf Hypixel aus.
        if (BEHIND.on() && !ServerGuard.isHypixel()) {
            for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
                // Skips invisible and dead players as well as the local player.
                if (!(p instanceof EntityOtherPlayerMP) || p.func_82150_aj() || p.func_110143_aJ() <= 0) continue;
                if (Bedwars.isTeammate(mc, p) || TabHandler.isNpc(p.func_110124_au(), p.func_70005_c_())) continue;
                double d = p.func_70032_d(me);
                // The distance is stored before the range test, so an enemy entering the 5-block
                // range already has a previous value to compare with.
                Double before = LAST_DIST.put(p.func_145782_y(), d); // immer merken, auch bei Ferne
                // An enemy must be within 5 blocks and have closed at least 0.15 blocks since the
                // previous check, two ticks earlier.
                if (d > 5 || before == null || before - d < 0.15) continue; // nur echte Annäherung zählt
                double dx = p.field_70165_t - me.field_70165_t, dz = p.field_70161_v - me.field_70161_v;
                double len = Math.sqrt(dx * dx + dz * dz);
                // Cosine of the horizontal angle between the look direction and the enemy's
                // direction; an enemy exactly behind gives -1. Standing on the same spot yields 1,
                // so it never counts as behind.
                double dot = len < 0.01 ? 1 : (dx * look.field_72450_a + dz * look.field_72449_c)
                        / (len * Math.max(0.01, Math.hypot(look.field_72450_a, look.field_72449_c)));
                // -0.35 accepts enemies more than about 110 degrees from the view direction; the
                // call repeats at most every nine seconds.
                if (dot < -0.35 && ready("behind", now, 9000)) {
                    Jarvis.say(tr("Hinter dir!", "Behind you!"));
                    return;
                }
            }
        }
        // Feuerball auf dich zu.
        if (FIREBALL.on()) {
            for (Entity en : mc.field_71441_e.field_72996_f) {
                if (!(en instanceof EntityLargeFireball)) continue;
                // The vector runs from the fireball to a point one block above the player's feet.
                double dx = me.field_70165_t - en.field_70165_t, dy = (me.field_70163_u + 1) - en.field_70163_u, dz = me.field_70161_v - en.field_70161_v;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double v = Math.sqrt(en.field_70159_w * en.field_70159_w + en.field_70181_x * en.field_70181_x + en.field_70179_y * en.field_70179_y);
                // Fireballs closer than 1.5 blocks, beyond 16 blocks or nearly motionless are
                // ignored, which also avoids dividing by zero below.
                if (d > 16 || d < 1.5 || v < 0.01) continue;
                // Cosine between the fireball's motion and its direction to the player; above 0.93
                // means within roughly 21 degrees of heading straight at the player.
                double dot = (dx * en.field_70159_w + dy * en.field_70181_x + dz * en.field_70179_y) / (d * v);
                if (dot > 0.93 && ready("fireball", now, 4000)) { Jarvis.say(tr("Feuerball!", "Fireball!")); return; }
            }
        }
        // Blöcke knapp — einmal, bis wieder mindestens 20 Blöcke da sind.
        if (BLOCKS.on()) {
            int n = 0;
            // Counts every block item in the main inventory whose unlocalized name does not
            // contain "bed".
            for (ItemStack s : me.field_71071_by.field_70462_a)
                if (s != null && s.func_77973_b() instanceof ItemBlock && !s.func_77973_b().func_77658_a().contains("bed"))
                    n += s.field_77994_a;
            // Hysteresis: 20 or more re-arms the call, fewer than 8 (but not zero) fires it once,
            // and counts from 8 to 19 leave the latch as it is.
            if (n >= 20) blocksLow = false;
            else if (n > 0 && n < 8 && !blocksLow) {
                blocksLow = true;
                // The latch is set even if the cooldown suppresses speech, so that shortage is not
                // announced again.
                if (ready("blocks", now, 30000)) Jarvis.say(tr("Blöcke knapp – noch " + n + ".", "Low on blocks – " + n + " left."));
            }
        }
    }

    // ---- Test-Werkzeug --------------------------------------------------------

    /** Auswahl + Zusammenfassung auf der letzten Runde (ohne zu öffnen). */
    public static String debugMoments() { return debugMoments(AiCoach.lastRound()); }

    /** Wählt die Momente für die gegebene Runde, merkt sie sich und beschreibt sie als Text. */
    static String debugMoments(AiCoach.RoundLog r) {
        // Overwrites the shared cache, so a later openMoments for the same round object reuses
        // these stops.
        List<JarvisReview.Stop> st = pick(r, new Replay3DScreen(null, r).data());
        moments = st;
        momentsRound = r;
        StringBuilder b = new StringBuilder();
        // Output looks like "12.5 Moment 1/3 · Clutch · 0:11 | ... => " followed by the summary.
        for (JarvisReview.Stop s : st) b.append(s.sec).append(' ').append(s.title).append(" | ");
        return b + " => " + summary(st);
    }

    /** Test-Helfer: Spielernamen der ersten eigenen archivierten Runde → Teamfarbe + Nummer. */
    public static Map<String, String> debugAliases() {
        // Only the first own, non-simulated archived round that loads is used; the return inside
        // the loop stops after it.
        Map<String, String> out = new LinkedHashMap<>();
        String[] nDe = {"Rot", "Blau", "Grün", "Gelb", "Aqua", "Weiß", "Pink", "Grau"};
        String[] nEn = {"Red", "Blue", "Green", "Yellow", "Aqua", "White", "Pink", "Gray"};
        for (RoundArchive.Entry e : RoundArchive.list()) {
            if (e.sim || !e.sharedBy.isEmpty()) continue;
            RoundArchive.Loaded l = RoundArchive.load(e.id);
            if (l == null) continue;
            Map<Character, Integer> count = new HashMap<>();
            List<String> names = new ArrayList<>(l.round.players.keySet());
            // Longest names come first, so the per-team numbering follows name length.
            names.sort((a, b) -> b.length() - a.length()); // längste Namen zuerst
            for (String n : names) {
                AiCoach.PlayerTrack p = l.round.players.get(n);
                // The team letter's position in "RBGYAWPS" picks the colour name; any other letter
                // becomes a plain "Player".
                int i = "RBGYAWPS".indexOf(p.team);
                // Counts per team, so two red players become "Red 1" and "Red 2".
                int k = count.merge(p.team, 1, Integer::sum);
                out.put(p.name, (i >= 0 ? tr(nDe[i], nEn[i]) : tr("Spieler", "Player")) + " " + k);
            }
            return out;
        }
        return out;
    }

    /** Test-Helfer: erste eigene archivierte Runde mit texturiertem Replay, deren Momente
     *  sich öffnen lassen. */
    public static String debugRealMoments() {
        // Skips simulated, shared and unloadable rounds and those without a textured, non-empty
        // replay.
        for (RoundArchive.Entry e : RoundArchive.list()) {
            if (e.sim || !e.sharedBy.isEmpty()) continue;
            RoundArchive.Loaded l = RoundArchive.load(e.id);
            Replay3D d = l == null ? null : RoundArchive.loadReplay(e.id);
            if (d == null || d.isEmpty() || !d.textured) continue;
            // The replay is attached to the round so that pick in debugMoments can read it.
            l.round.replay = d;
            String info = debugMoments(l.round);
            // Only a round that yields moments and actually opens ends the search.
            if (!moments.isEmpty() && openMoments(0)) return e.id + " " + e.map + ": " + info;
        }
        return "keine echte Runde mit Momenten";
    }

    /** Test-Helfer: stellt die Momente-Frage sofort. */
    public static void debugAsk() {
        pendingSpeech = tr("Ihre drei Momente: ", "Your three moments: ") + summary(moments)
            + tr(" Soll ich sie Ihnen zeigen?", " Shall I show them to you?");
        // A speakAt of 0 makes the next tick speak it at once, which also opens the answer window
        // when ASK is on.
        speakAt = 0;
    }
}
