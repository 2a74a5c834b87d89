/*
 * Turns chat lines, the sidebar scoreboard, the tab list and nearby player entities into spoken
 * hints during a Bedwars round. onChat handles team chat and kill lines as they arrive. tick runs
 * once per client tick: it resets all per-world state when the world object changes and expires
 * respawn timers. Outside a game it runs the lobby check; inside one it schedules the countdown,
 * gear and resource checks on the player's tick counter. The dead and out collections filled from
 * kill lines are read by teamAllDead and deadEnemies, and each announcement goes through
 * Jarvis.say, deduplicated or rate-limited by the maps and timestamps kept here.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.rivalen.feature.KillParser;
import de.dranetor.client.stats.api.CheaterDb;
import de.dranetor.client.stats.api.PlayerStats;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.world.WorldSettings;

/** Live-Ereignisse im Spiel: Kills, Countdowns, Gegner-Ausrüstung, Ressourcen-Tipps, Lobby-Analyse, Team-Chat. */
final class JarvisTactics {

    /**
     * Matches sidebar timers such as "Diamond II in 1:05"; group 1 is the event name, group 2 the
     * minutes and group 3 the two-digit seconds.
     */
    private static final Pattern EVENT =
            Pattern.compile("(Diamond III|Diamond II|Emerald III|Emerald II|Bed Gone|Sudden Death) in (\\d+):(\\d{2})");
    /**
     * Accepts "[TEAM]" or "[Team]", an optional bracketed prefix, then a name of 1 to 16 word
     * characters (group 1) and the message (group 2).
     */
    private static final Pattern TEAM_CHAT =
            Pattern.compile("^\\[(?:TEAM|Team)\\] (?:\\[[^\\]]+\\] )?(\\w{1,16}): (.+)$");

    /** Gestorbene Spieler mit dem Zeitpunkt ihres Respawns. */
    final Map<String, Long> dead = new HashMap<>();
    /** Endgültig raus (FINAL KILL) – nicht als spawnend geführt. */
    final Set<String> out = new HashSet<>();
    /** Wer mich zuletzt getötet hat. */
    String lastKiller;

    /**
     * Holds keys of event name plus threshold, such as "Diamond II60", so each countdown is spoken
     * once per world.
     */
    private final Set<String> announced = new HashSet<>();
    /**
     * Highest armour tier seen per enemy name; only a rise over a stored value is announced, so
     * the first sighting stays silent.
     */
    private final Map<String, Integer> armorSeen = new HashMap<>();
    /**
     * Keyed by "name|item key" with the time of the last warning, for a 20-second cooldown per
     * player and item.
     */
    private final Map<String, Long> itemSeen = new HashMap<>();
    /**
     * Times of my own deaths, trimmed to the last three minutes on each new death.
     */
    private final ArrayDeque<Long> myDeaths = new ArrayDeque<>();
    private long lastResTip;
    private long lastLobbyCheck;
    private boolean tiltSaid;
    private boolean lobbyChecked;
    /**
     * Compared by reference in tick to notice a world change.
     */
    private Object world;

    /** Team-Chat vorlesen, Kill-Zeile verarbeiten: eigenen Tod einordnen, Gelegenheits-Alarm bei Kills an Gegnern. */
    void onChat(String raw) {
        Minecraft mc = Minecraft.func_71410_x();
        // Both branches need the local player's name, so nothing runs before the player exists.
        if (mc.field_71439_g == null) return;
        String plain = EnumChatFormatting.func_110646_a(raw);

        Matcher tc = TEAM_CHAT.matcher(plain);
        // My own team messages are not read back. If team reading is off, a team line falls
        // through to kill parsing.
        if (tc.find() && Jarvis.READ_TEAM.on() && !tc.group(1).equalsIgnoreCase(mc.field_71439_g.func_70005_c_())) {
            Jarvis.say(tc.group(1) + Jarvis.tr(" sagt: ", " says: ") + tc.group(2));
            return;
        }

        if (!Bedwars.inGame(mc)) return;
        // Names from the kill line resolve to the tab entry's profile name. A name missing from
        // the tab resolves only if it is my own, otherwise to null.
        KillParser.Kill k = KillParser.parse(plain, name -> {
            NetworkPlayerInfo i = mc.func_147114_u() == null ? null : mc.func_147114_u().func_175104_a(name);
            if (i != null) return i.func_178845_a().getName();
            // Nicht im Tab: nur den eigenen Namen erkennen.
            return name.equalsIgnoreCase(mc.field_71439_g.func_70005_c_()) ? mc.field_71439_g.func_70005_c_() : null;
        });
        if (k == null) return;
        String me = mc.field_71439_g.func_70005_c_();
        // Jeden Kill an den Ultra-Modus weitergeben.
        JarvisUltra.onKill(k, me);

        // My own death records the killer, feeds the tilt check and returns before any opportunity
        // alert.
        if (k.victim.equalsIgnoreCase(me)) {
            lastKiller = k.killer;
            JarvisAdvisor.onMyDeath(k.killer, k.finalKill);
            long now = System.currentTimeMillis();
            // After trimming to 180000 ms, three remaining entries mean three deaths within three
            // minutes; tiltSaid keeps the warning to once per world.
            myDeaths.addLast(now);
            while (!myDeaths.isEmpty() && now - myDeaths.peekFirst() > 180000) myDeaths.removeFirst();
            if (Jarvis.TILT.on() && myDeaths.size() >= 3 && !tiltSaid) {
                tiltSaid = true;
                Jarvis.say(Jarvis.tr("Drei Tode in drei Minuten. Kurz durchatmen – spiel die nächsten Kämpfe sicherer und warte auf Mitspieler.",
                        "Three deaths in three minutes. Take a breath – play the next fights safer and wait for teammates."));
            }
            return;
        }
        // A final kill moves the victim from dead to out, so teamAllDead no longer counts them as
        // a member.
        if (k.finalKill) { out.add(k.victim); dead.remove(k.victim); return; }
        // Respawn is taken as 5000 ms after the kill line; tick drops the entry once that time
        // passes, and a new kill overwrites it.
        dead.put(k.victim, System.currentTimeMillis() + 5000);

        // Teammates' deaths give no alert; when both teams are unknown ('?') they compare equal
        // and are skipped too.
        if (!Jarvis.OPPORTUNITY.on() || teamOf(k.victim) == myTeam()) return;
        PlayerStats st = statsOf(k.victim);
        if (st != null && st.isOk() && st.fkdr() >= 5)
            Jarvis.say(k.victim + Jarvis.tr(" ist gefallen. Fünf Sekunden ohne ihn.", " is down. Five seconds without him."));
        char t = teamOf(k.victim);
        // The bed alert needs a known team whose remaining members are all in dead and whose
        // scoreboard line still shows a check mark.
        if (t != '?' && teamAllDead(t) && teamHasBed(t)) {
            Jarvis.say(Jarvis.tr("Team " + Jarvis.colorName(t) + " ist komplett tot – ihr Bett ist für ein paar Sekunden ungeschützt!",
                    "Team " + Jarvis.colorName(t) + " is fully dead – their bed is unguarded for a few seconds!"));
        }
    }

    void tick(Minecraft mc) {
        // On a world change every tracker is cleared and lastLobbyCheck is set to now, so the
        // lobby check waits at least 8 seconds after joining.
        if (mc.field_71441_e != world) {
            world = mc.field_71441_e;
            dead.clear(); out.clear(); announced.clear(); armorSeen.clear(); itemSeen.clear();
            tiltSaid = false; lobbyChecked = false; lastLobbyCheck = System.currentTimeMillis();
        }
        long now = System.currentTimeMillis();
        dead.values().removeIf(v -> v <= now);
        boolean in = Bedwars.inGame(mc);
        if (!in) { lobbyCheck(mc, now); return; }
        // Tick-count moduli space the checks: countdowns every 20 ticks, gear every 10 and
        // resources every 40, i.e. once a second, twice a second and every two seconds at 20 ticks
        // per second.
        int t = mc.field_71439_g.field_70173_aa;
        if (t % 20 == 0 && Jarvis.COUNTDOWN.on()) countdowns(mc);
        if (t % 10 == 0 && Jarvis.GEAR.on() && !ServerGuard.isHypixel()) gear(mc, now);
        if (t % 40 == 0 && Jarvis.RESOURCES.on()) resources(mc, now);
    }

    private void countdowns(Minecraft mc) {
        for (String l : Bedwars.sidebarLines(mc)) {
            Matcher m = EVENT.matcher(l.replaceAll("§.", ""));
            if (!m.find()) continue;
            // Converts the timer to seconds, e.g. "1:05" gives 1*60+5 = 65.
            int sec = Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
            String ev = m.group(1);
            // German names come from word replacement; "Sudden Death" stays unchanged.
            String name = Jarvis.tr(ev.replace("Diamond", "Diamant").replace("Emerald", "Smaragd").replace("Bed Gone", "Betten weg"), ev);
            // Each threshold fires while the timer is within three seconds at or below it (60 to
            // 58, 30 to 28), which the once-per-second poll reaches; announced.add returns false
            // on repeats.
            for (int at : new int[]{60, 30}) {
                if (sec <= at && sec > at - 3 && announced.add(ev + at))
                    Jarvis.say(name + Jarvis.tr(" in ", " in ")
                            + (at == 60 ? Jarvis.tr("einer Minute.", "one minute.") : Jarvis.tr("dreißig Sekunden.", "thirty seconds.")));
            }
        }
    }

    private void gear(Minecraft mc, long now) {
        char mine = myTeam();
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            // Skips myself, invisible players and anyone farther than 40 blocks.
            if (p == mc.field_71439_g || p.func_82150_aj() || mc.field_71439_g.func_70032_d(p) > 40) continue;
            String n = p.func_70005_c_();
            char t = teamOf(n);
            if (t == '?' || t == mine) continue;
            // Armour slot 1 is read as the leggings; tier 0 means no armour there.
            ItemStack legs = p.func_82169_q(1);
            int tier = legs != null && legs.func_77973_b() instanceof ItemArmor
                    ? tierOf(((ItemArmor) legs.func_77973_b()).func_82812_d()) : 0;
            Integer old = armorSeen.get(n);
            // Only a rise to iron or diamond is spoken, e.g. stored 2 (chain) and now 4 gives
            // "diamond armour", while 1 to 2 stays silent.
            if (old != null && tier > old && tier >= 3)
                Jarvis.say(n + Jarvis.tr(" hat jetzt ", " now has ")
                        + (tier == 4 ? Jarvis.tr("Diamant-Rüstung.", "diamond armour.") : Jarvis.tr("Eisen-Rüstung.", "iron armour.")));
            // The stored tier never decreases, so a downgrade followed by a re-upgrade is not
            // announced again.
            armorSeen.put(n, Math.max(tier, old == null ? 0 : old));

            ItemStack held = p.func_70694_bm();
            if (held == null) continue;
            Item it = held.func_77973_b();
            String what = null;
            // A stick counts only when its knockback enchantment level is above zero.
            if (it == Items.field_151055_y && EnchantmentHelper
                    .func_77506_a(Enchantment.field_180313_o.field_77352_x, held) > 0)
                what = Jarvis.tr("einen Knockback-Stick", "a knockback stick");
            else if (it == Items.field_151031_f) what = Jarvis.tr("einen Bogen", "a bow");
            else if (it == Items.field_151079_bi) what = Jarvis.tr("eine Enderperle", "an ender pearl");
            else if (it == Items.field_151059_bz) what = Jarvis.tr("einen Feuerball", "a fireball");
            else if (it == Item.func_150898_a(Blocks.field_150335_W)) what = "TNT";
            if (what != null) {
                // The item's unlocalized name in the key gives each player and item its own
                // cooldown.
                String key = n + "|" + it.func_77658_a();
                Long last = itemSeen.get(key);
                if (last == null || now - last > 20000) {
                    itemSeen.put(key, now);
                    Jarvis.say(Jarvis.tr("Achtung: ", "Careful: ") + n + Jarvis.tr(" hält " + what + ".", " is holding " + what + "."));
                }
            }
        }
    }

    /**
     * Maps diamond to 4, iron to 3, chain to 2 and any other material to 1; callers use 0 for no
     * armour.
     */
    private static int tierOf(ItemArmor.ArmorMaterial m) {
        switch (m) {
            case DIAMOND: return 4;
            case IRON: return 3;
            case CHAIN: return 2;
            default: return 1;
        }
    }

    private void resources(Minecraft mc, long now) {
        if (JarvisAdvisor.active() || now - lastResTip < 120000 || mc.field_71439_g.field_70737_aN > 0
                || mc.field_71439_g.func_110143_aJ() < 14) return;
        int iron = count(mc, Items.field_151042_j), gold = count(mc, Items.field_151043_k),
                em = count(mc, Items.field_151166_bC), dia = count(mc, Items.field_151045_i);
        ItemStack legs = mc.field_71439_g.func_82169_q(1);
        int tier = legs != null && legs.func_77973_b() instanceof ItemArmor
                ? tierOf(((ItemArmor) legs.func_77973_b()).func_82812_d()) : 0;
        String tip = null;
        // Tips are checked in priority order and only the first match is used, e.g. 8 emeralds
        // with iron leggings (tier 3) gives the diamond tip, and 20 gold with chain gives the iron
        // tip.
        if (em >= 6 && tier < 4)
            tip = Jarvis.tr("Du hast " + em + " Smaragde – das reicht für Diamant-Rüstung.",
                    "You have " + em + " emeralds – enough for diamond armour.");
        else if (gold >= 12 && tier < 3)
            tip = Jarvis.tr("Du hast " + gold + " Gold – Zeit für Eisen-Rüstung.",
                    "You have " + gold + " gold – time for iron armour.");
        else if (iron >= 40 && tier < 2)
            tip = Jarvis.tr("Du hast " + iron + " Eisen – Kettenrüstung kostet 24.",
                    "You have " + iron + " iron – chain armour costs 24.");
        else if (dia >= 4)
            tip = Jarvis.tr("Du hast " + dia + " Diamanten – denk an Team-Upgrades.",
                    "You have " + dia + " diamonds – think about team upgrades.");
        // lastResTip moves only when a tip is spoken, so with no tip the check repeats on the next
        // 40-tick pass.
        if (tip != null) { lastResTip = now; Jarvis.say(tip); }
    }

    static int count(Minecraft mc, Item item) {
        int n = 0;
        // Sums stack sizes of matching items across the main inventory array.
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a)
            if (s != null && s.func_77973_b() == item) n += s.field_77994_a;
        return n;
    }

    private void lobbyCheck(Minecraft mc, long now) {
        // Runs at most once per world, no sooner than 8 s after the world change, and only when
        // Bedwars is detected.
        if (!Jarvis.LOBBY.on() || lobbyChecked || now - lastLobbyCheck < 8000 || !Bedwars.isBedwars(mc)) return;
        boolean waiting = false; // nur in der Warte-Lobby analysieren
        for (String l : Bedwars.sidebarLines(mc)) {
            String s = l.replaceAll("§.", "");
            // Any sidebar line starting with one of these prefixes marks the waiting lobby.
            if (s.startsWith("Waiting") || s.startsWith("Starting in") || s.startsWith("Players:")) waiting = true;
        }
        if (!waiting) return;
        // Set before counting, so a lobby with too few known stats is not analysed again in this
        // world.
        lobbyChecked = true;
        int strong = 0, cheaters = 0, known = 0;
        for (NetworkPlayerInfo i : Jarvis.tab()) {
            PlayerStats st = Jarvis.stats(i.func_178845_a().getId());
            if (st != null && st.isOk()) { known++; if (st.fkdr() >= 5) strong++; }
            CheaterDb.Tag dt = CheatMemory.dbTag(i.func_178845_a().getId());
            if (dt != null && dt.level >= 2) cheaters++;
        }
        // Fewer than two players with valid stats gives no report.
        if (known < 2) return;
        StringBuilder sb = new StringBuilder(Jarvis.tr("Lobby-Analyse: ", "Lobby analysis: "));
        if (strong == 0 && cheaters == 0) sb.append(Jarvis.tr("keine starken Gegner. Gute Chancen.", "no strong opponents. Good odds."));
        else {
            if (strong > 0) sb.append(strong).append(Jarvis.tr(" starke Gegner mit FKDR über 5. ", " strong opponents with FKDR above 5. "));
            if (cheaters > 0) sb.append(cheaters).append(Jarvis.tr(" bekannte Cheater. ", " known cheaters. "));
            // Suggests leaving at three or more strong players or any known cheater.
            if (strong >= 3 || cheaters >= 1) sb.append(Jarvis.tr("Ich würde eine neue Runde suchen.", "I'd look for another game."));
        }
        Jarvis.say(sb.toString().trim());
    }

    /** Nick → Team über den Tab-Eintrag. */
    static char teamOf(String name) {
        Minecraft mc = Minecraft.func_71410_x();
        // Passes null when there is no network handler or the name is not in the tab list.
        NetworkPlayerInfo i = mc.func_147114_u() == null ? null : mc.func_147114_u().func_175104_a(name);
        return Bedwars.teamOf(i);
    }

    static char myTeam() {
        Minecraft mc = Minecraft.func_71410_x();
        // Returns '?' before the local player exists.
        return mc.field_71439_g == null ? '?' : teamOf(mc.field_71439_g.func_70005_c_());
    }

    private static PlayerStats statsOf(String name) {
        Minecraft mc = Minecraft.func_71410_x();
        NetworkPlayerInfo i = mc.func_147114_u() == null ? null : mc.func_147114_u().func_175104_a(name);
        // Stats are looked up by the UUID from the tab profile; null if the name is not in the tab
        // list.
        return i == null ? null : Jarvis.stats(i.func_178845_a().getId());
    }

    /** Alle noch nicht ausgeschiedenen Mitglieder von Team {@code team} sind gerade tot (Zuschauer zählen nicht). */
    boolean teamAllDead(char team) {
        Minecraft mc = Minecraft.func_71410_x();
        int members = 0;
        for (NetworkPlayerInfo i : mc.func_147114_u().func_175106_d()) {
            if (Bedwars.teamOf(i) != team || i.func_178848_b() == WorldSettings.GameType.SPECTATOR) continue;
            String n = i.func_178845_a().getName();
            // Players already out are not counted as members.
            if (out.contains(n)) continue;
            members++;
            if (!dead.containsKey(n)) return false;
        }
        // Requires at least one counted member, so a team with everyone out or no tab entries is
        // not reported as all dead.
        return members > 0;
    }

    /** Bett noch intakt laut Scoreboard-Zeile „C ✔/✗ …". */
    static boolean teamHasBed(char team) {
        for (String l : Bedwars.sidebarLines(Minecraft.func_71410_x())) {
            String s = l.replaceAll("§.", "").trim();
            // Only the first sidebar line starting with the team letter and a space decides; with
            // no such line the result is false.
            if (s.length() > 2 && s.charAt(0) == team && s.charAt(1) == ' ')
                return s.contains("✔") || s.contains("✓");
        }
        return false;
    }

    /** Tote Gegner mit den Sekunden bis zu ihrem Respawn. */
    Map<String, Integer> deadEnemies() {
        Map<String, Integer> m = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        char mine = myTeam();
        for (Map.Entry<String, Long> e : dead.entrySet())
            if (teamOf(e.getKey()) != mine)
                m.put(e.getKey(), (int) Math.max(1, (e.getValue() - now + 999) / 1000));
        return m;
    }
}
