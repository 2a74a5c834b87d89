/*
 * Once per world, at round start, this code rates each opponent in the tab list and posts the most
 * dangerous ones to chat, with a toast and an optional voice line. onTick checks about once a
 * second. It resets the static world/checked/tries/requestedAt state whenever the world object
 * changes. It asks for stats once and waits up to 6 s while any are pending, then waits up to 30
 * checks for pattern data, and finally calls scan a single time. scan combines points from threat,
 * statThreat and rivalNote into [points, line] pairs, sorts them descending and keeps the first
 * MAX.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Gegner-Steckbrief: beim Rundenstart werden die Gegner aus Muster-Profil, eigener Rivalen-Geschichte
 * und Hypixel-Statistik bewertet und die gefaehrlichsten mit Kontertipp in den Chat geschrieben
 * (+ Toast, optional Sprachansage). Nur Anzeige.
 */
public final class LobbyThreats extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", true).hidden();
    /**
     * scan casts the value to int to cap how many lines reach chat.
     */
    static final SliderSetting MAX = new SliderSetting("max", "Höchstens zeigen", 1, 6, 1, 3);
    static final BoolSetting VOICE = new BoolSetting("voice", "Jarvis sagt es an", true);
    static final BoolSetting STATS = new BoolSetting("stats", "Hypixel-Statistiken einbeziehen", true);

    public LobbyThreats() {
        super("lobbythreats", "Gegner-Steckbrief", "Beim Rundenstart: die gefährlichsten Gegner mit Statistik und Tipp, wie du gegen sie spielst", Category.HUD);
    }

    @Override public String icon() { return "target"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(MAX.desc("So viele Gegner stehen höchstens im Chat (die gefährlichsten zuerst)"));
        add(VOICE.desc("Kurze Sprachansage mit den Namen (Jarvis-Stimme)"));
        add(STATS.desc("Sterne, FKDR und Siegesserie von Hypixel – auch für Gegner, die du noch nie getroffen hast"));
        SafeEvents.register(this);
    }

    /** Sprachabhängig deutsch/englisch nach der Lang-Einstellung. */
    private static String tr(String de, String en) { return Lang.english() ? en : de; }
    /**
     * Rounds to whole seconds first: 75.4 becomes 75, then "1:15".
     */
    private static String mmss(double s) {
        int x = (int) Math.round(s);
        return (x / 60) + ":" + String.format(Locale.ROOT, "%02d", x % 60);
    }

    // ---- Gefahr-Scoring ----

    /** Bedrohungspunkte aus den Strichen + Grund-Liste. */
    static Object[] threat(double[] v) {
        // Returns {Integer points, String reasons}, with at most 6 points (2+2+1+1). Example:
        // v[2]=120 and v[3]=3 give 40 < 45, so 2 points and "0:40"; v[4]=300 over v[1]=600 gives
        // 30 per minute, so 1 point.
        int pts = 0; List<String> why = new ArrayList<>();
        // The v[3] > 0 check keeps the division away from zero. Averages of 60 or more add
        // nothing.
        if (v[3] > 0 && v[2] / v[3] < 60) { pts += (v[2] / v[3]) < 45 ? 2 : 1;
            why.add(tr("rusht nach ", "rushes after ") + "§f" + mmss(v[2] / v[3]) + "§7"); }
        if (v[1] > 60) {
            // The v[1] > 60 guard above keeps the divisor at more than one.
            double perMin = v[4] / (v[1] / 60.0);
            if (perMin > 20) { pts += perMin > 35 ? 2 : 1; why.add(tr("schlägt ", "hits ") + "§f" + Math.round(perMin) + "§7" + tr("×/Min.", "×/min")); }
        }
        if (v[5] > 0) { pts += 1; why.add("§6" + (int) v[5] + "§7" + tr(" Feuerbälle", " fireballs")); }
        if (v[8] >= 4) { pts += 1; why.add(tr("kauft Diamant", "buys diamond")); }
        return new Object[] { pts, String.join("§8 · §7", why) };
    }

    /**
     * Returns "" when there is no stored rival, or when he has neither history nor tendencies.
     */
    private static String rivalNote(net.minecraft.client.network.NetworkPlayerInfo i) {
        de.dranetor.client.rivalen.data.Rival r =
                de.dranetor.client.rivalen.data.RivalStore.get().get(i.func_178845_a().getId());
        if (r == null || (!r.hasHistory() && r.tendencies().isEmpty())) return "";
        de.dranetor.client.rivalen.data.Rival.Category c = r.category();
        java.util.List<String> tend = r.tendencies();
        // A "§c" prefix marks a nemesis, and scan tests for it with startsWith. At most two
        // tendencies are listed.
        String s = (c == de.dranetor.client.rivalen.data.Rival.Category.NEMESIS ? "§c" : "§7")
                + (r.hasHistory() ? c.label + " §8(" + r.balance() + "§8)" : "")
                + (tend.isEmpty() ? "" : (r.hasHistory() ? " §7· " : "§7") + String.join(", ", tend.subList(0, Math.min(2, tend.size()))));
        // A non-nemesis with history but no tendencies still yields "", so he gets no note.
        return (c == de.dranetor.client.rivalen.data.Rival.Category.NEMESIS || !tend.isEmpty()) ? s : "";
    }

    /** Statistik nur zeigen, wenn sie einbezogen wird, eine Spielerprofil-UUID existiert
     *  und sie gecacht ist (kein Request hier). */
    private static de.dranetor.client.stats.api.PlayerStats stats(net.minecraft.client.network.NetworkPlayerInfo i) {
        // A null result makes scan use {0, ""}, so this player adds no stat points and no chip.
        if (!STATS.on() || i.func_178845_a().getId() == null) return null;
        de.dranetor.client.stats.api.PlayerStats st =
                de.dranetor.client.stats.api.StatsManager.get().getCached(i.func_178845_a().getId());
        return (st == null || !st.isOk()) ? null : st;
    }

    /** Bedrohungspunkte aus den Hypixel-PlayerStats (FKDR, Sterne, Serie).
     *  Plus ein Chip-Text für die Zeile. */
    private static Object[] statThreat(de.dranetor.client.stats.api.PlayerStats st) {
        double fk = st.fkdr();
        // FKDR tiers are 8→4, 5→3, 3→2 and 2→1. Example: fkdr 6, level 500 and streak 12 give
        // 3+1+1 = 5 points, and at most 7 are possible.
        int pts = fk >= 8 ? 4 : fk >= 5 ? 3 : fk >= 3 ? 2 : fk >= 2 ? 1 : 0;
        if (st.level >= 800) pts += 2; else if (st.level >= 400) pts += 1;
        if (st.winstreak != null && st.winstreak >= 10) pts += 1;
        // The streak shows in the chip from 5 up but adds a point only from 10. German locale
        // prints a decimal comma, so 6.0 becomes "6,0".
        String txt = "§e" + st.level + "✫ §7FKDR §f"
                + String.format(Lang.english() ? Locale.ENGLISH : Locale.GERMANY, "%.1f", fk)
                + (st.winstreak != null && st.winstreak >= 5 ? " §7" + tr("Serie ", "streak ") + "§f" + st.winstreak : "");
        return new Object[] { pts, txt };
    }

    /** Ein Satz, womit man GEGEN genau diesen Gegner gewinnt – aus dem dominanten Strich. */
    private static String counterTip(de.dranetor.client.stats.api.PlayerStats st, double[] v) {
        // Checks run in order of priority: fireballs, then an early rush under the same under-60
        // test as threat, then FKDR ≥ 5, then level ≥ 400, then the default. v may be null.
        if (v != null && v[5] > 0) return tr("Bett mit Endstein/Glas schützen – er wirft Feuerbälle",
                "protect your bed with end stone/glass – he throws fireballs");
        if (v != null && v[3] > 0 && v[2] / v[3] < 60)
            return tr("rusht früh: Bett sofort einbauen, erst dann Ressourcen holen", "rushes early: cover your bed first, then go for resources");
        if (st != null && st.fkdr() >= 5) return tr("nicht allein 1-gegen-1 – nur mit Mitspieler oder besserer Rüstung", "don't 1v1 him alone – only with a teammate or better armour");
        if (st != null && st.level >= 400) return tr("erfahren: auf Knockback-Stick und Brücken-Angriffe achten", "experienced: watch for knockback sticks and bridge attacks");
        return tr("im Blick behalten", "keep an eye on him");
    }

    /** Alle Gegner-Zeilen (gefährlichste zuerst), die über der Schwelle liegen.
     *  Bewertung kombiniert: Hypixel-Stats (Rang/FKDR/Serie) + Muster-Profil + Rivalen-Notiz. */
    static List<String> scan(net.minecraft.client.Minecraft mc) {
        // Each entry is {Integer points, String chat line}.
        List<Object[]> found = new ArrayList<>();
        net.minecraft.client.network.NetworkPlayerInfo me = mc.func_147114_u()
                .func_175102_a(mc.field_71439_g.func_110124_au());
        // If the own tab entry is missing, myTeam stays '?' and teammates are not filtered out.
        char myTeam = me == null ? '?' : Bedwars.teamOf(me);
        for (net.minecraft.client.network.NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
            String name = i.func_178845_a().getName();
            if (name == null || name.equalsIgnoreCase(mc.field_71439_g.func_70005_c_())) continue;
            if (myTeam != '?' && Bedwars.teamOf(i) == myTeam) continue;   // Teamkamerad: kein Gegner
            double[] v = RivalPatterns.profile(name);
            String rival = rivalNote(i);   // Eigene Erfahrung mit ihm
            de.dranetor.client.stats.api.PlayerStats st = stats(i);
            Object[] sTh = st == null ? new Object[] { 0, "" } : statThreat(st);
            String tip = " §8» §b" + counterTip(st, v);   // Kontertipp ans Zeilenende
            // Kein Muster-Profil: nur Statistik oder eigene Geschichte entscheiden.
            if (v == null) {
                // Without a profile, a nemesis counts 3 and any other note counts 2. So a note
                // alone passes the threshold of 3 only for a nemesis.
                int pts = Math.max((int) sTh[0], rival.isEmpty() ? 0 : (rival.startsWith("§c") ? 3 : 2));
                if (pts >= 3) found.add(new Object[] { pts, "§c" + name + " " + sTh[1]
                        + (rival.isEmpty() ? "" : " §8· " + rival) + tip });
                continue;
            }
            Object[] t = threat(v);
            int pts = (int) t[0] + (int) sTh[0];
            // Unter 3 Punkten nur zeigen, wenn er ein Nemesis ist.
            if (pts < 3 && (rival.isEmpty() || !rival.startsWith("§c"))) continue;
            // Zeile bauen: Name · Stats-Chip · Muster-Tags · Eure Geschichte · Runden · Kontertipp
            found.add(new Object[] { Math.max(pts, rival.isEmpty() ? 0 : 3),
                    "§c" + name + " " + sTh[1] + (sTh[1].toString().isEmpty() ? "" : " §8· ")
                    + "§7" + t[1]
                    + (rival.isEmpty() ? "" : (t[1].toString().isEmpty() ? "" : " §8· ") + rival)
                    + " §8(" + (int) v[0] + tr(v[0] == 1 ? " Runde)" : " Runden)",
                                                v[0] == 1 ? " round)" : " rounds)") + tip });
        }
        // Sorts descending by points. List.sort is stable, so ties keep tab-list order.
        found.sort((a, b) -> (int) b[0] - (int) a[0]);
        List<String> out = new ArrayList<>();
        for (int k = 0; k < Math.min((int) MAX.value(), found.size()); k++) out.add((String) found.get(k)[1]);
        return out;
    }

    private static long requestedAt; // Deckel: nicht ewig auf die Stats warten

    @SubscribeEvent
    public void onTick(net.minecraftforge.fml.common.gameevent.TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Handles only the END phase, and only with a world, a player and a connection.
        if (e.phase != net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END || !ON.on()
                || mc.field_71441_e == null || mc.field_71439_g == null
                || mc.func_147114_u() == null) return;
        // Checks only every 20th tick of the player's counter, about once a second.
        if (mc.field_71439_g.field_70173_aa % 20 != 0) return;
        // The world is compared by identity, so a new world re-arms the check for a new round.
        if (world != mc.field_71441_e) { world = mc.field_71441_e; checked = false; tries = 0; requestedAt = 0; }
        if (checked) return;
        // Also waits until the counter reaches 60, so the round's tab list has a moment to fill.
        if (!Bedwars.inGame(mc) || BedwarsSim.running() || mc.field_71439_g.field_70173_aa < 60) return;

        // Stats anfordern und kurz warten, bis sie da sind. Deckel 6 s; ohne Stats wird nicht gewartet.
        de.dranetor.client.stats.api.StatsManager sm = de.dranetor.client.stats.api.StatsManager.get();
        if (STATS.on() && sm.canFetch()) {
            // On the first check, stats are requested for every other player who is neither cached
            // nor pending. The callback is empty, because results are read later via getCached.
            if (requestedAt == 0) {
                requestedAt = System.currentTimeMillis();
                for (net.minecraft.client.network.NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
                    java.util.UUID id = i.func_178845_a().getId();
                    if (id != null && !id.equals(mc.field_71439_g.func_110124_au())
                            && sm.getCached(id) == null && !sm.isPending(id))
                        sm.request(id, i.func_178845_a().getName(), true, st -> {});
                }
                return;   // naechster Prueftick schaut nach
            }
            boolean waiting = false;
            for (net.minecraft.client.network.NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
                java.util.UUID id = i.func_178845_a().getId();
                if (id != null && sm.isPending(id)) { waiting = true; break; }
            }
            // Once nothing is pending, or 6000 ms have passed, it falls through to the scan.
            if (waiting && System.currentTimeMillis() - requestedAt < 6000) return; // noch laden
        }

        // Muster-Daten noch nicht geladen? Kurz warten, Deckel 30x.
        if (RivalPatterns.lines("") == null && tries++ < 30) return;
        // Set before scanning, so a round is scanned once even when nothing is found.
        checked = true;
        List<String> l = scan(mc);
        if (l.isEmpty()) return;
        mc.field_71439_g.func_145747_a(new net.minecraft.util.ChatComponentText(
                "§c⚔ §f" + tr("Gegner-Steckbrief – die gefährlichsten in dieser Runde:",
                "Opponent briefing – the most dangerous in this game:")));
        for (String s : l) mc.field_71439_g.func_145747_a(new net.minecraft.util.ChatComponentText(" " + s));
        ToastHud.notice(l.size() + tr(l.size() == 1 ? " gefährlicher Gegner in der Runde – siehe Chat"
                        : " gefährliche Gegner in der Runde – siehe Chat",
                l.size() == 1 ? " dangerous opponent in this game – see chat"
                        : " dangerous opponents in this game – see chat"), 0xFFEF4444);
        if (VOICE.on()) {
            List<String> names = new ArrayList<>();
            // Strips colour codes and takes the first word. Each line starts with "§c" + name + "
            // ", so this yields the name.
            for (String s : l) names.add(s.replaceAll("§.", "").trim().split(" ")[0]);
            // Example: ["A","B","C"] becomes "A, B and C".
            String who = names.size() == 1 ? names.get(0)
                    : String.join(", ", names.subList(0, names.size() - 1)) + tr(" und ", " and ") + names.get(names.size() - 1);
            Jarvis.say(tr("Achtung: " + who + (names.size() == 1 ? " ist" : " sind")
                            + " in der Runde und gefährlich. Tipps stehen im Chat.",
                    "Heads up: " + who + (names.size() == 1 ? " is" : " are")
                            + " in this game and dangerous. Tips are in the chat."), true);
        }
    }

    /**
     * Compared only by reference, to detect a world change.
     */
    private static Object world;
    private static boolean checked;
    private static int tries;
}
