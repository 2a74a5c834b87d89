/*
 * Listens to client ticks, chat messages, block right-clicks and attacks, and turns what it sees
 * into achievement reports and counters sent to Erfolge. All handlers share per-round state in
 * static fields: the bed destroyer, the team layout, resources, hits, blocks placed and the start
 * height. resetRound clears that state, and package-level readers such as mode, stayedLow and
 * onlyWoodHits return it. The tick handler does look-up and height tracking on every tick, then at
 * most every five seconds polls the date, the inventory and the player list. won() and the chat gg
 * check together fire ggAfterWin when both happen within two minutes of each other, in either
 * order.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.rivalen.feature.KillParser;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Beobachtet Ticks, Chat, gesetzte Blöcke und Treffer für die Erfolge. Alles lokal mitgelesen. */
public final class ErfolgeDetect {

    /**
     * Package-private; ErfolgeModule in this package creates the instance that gets registered for
     * events.
     */
    ErfolgeDetect() {
    }

    /**
     * Set from a "BED DESTRUCTION … Your Bed … by X" chat line; null until then and after
     * resetRound.
     */
    private static String bedDestroyer;
    /**
     * Only grows within a round, because each poll takes the max of the bucketed team count (2, 4
     * or 8); players leaving the tab list later never lower it.
     */
    private static int teams;
    /**
     * Largest team size seen this round, also kept as a running max.
     */
    private static int perTeam;

    /**
     * Maps the observed layout to a mode label. For example, 4 teams with perTeam 3 gives "3s". 4
     * teams with perTeam 2 matches no case and returns an empty string, as do all other
     * combinations not listed.
     */
    static String mode() {
        if (teams == 8) return perTeam <= 1 ? "solo" : perTeam == 2 ? "doubles" : "";
        if (teams == 4) return perTeam == 3 ? "3s" : perTeam == 4 ? "4s" : "";
        if (teams == 2 && perTeam == 4) return "4v4";
        return "";
    }
    /**
     * Consecutive qualifying ticks of looking up; unlike the round fields it is not cleared by
     * resetRound.
     */
    private static int lookUpTicks = 0;
    /**
     * Timestamp of the last five-second poll in onTick.
     */
    private static long lastPoll = 0L;
    /**
     * Counted in onPlace for every right-click on a block made with a block item in hand.
     */
    private static int blocksPlaced = 0;

    /**
     * Clears every per-round field. spawnY goes back to NaN so the next in-game ground contact
     * sets a fresh start height. lookUpTicks, lastPoll, lastGg and lastWin are left as they are.
     */
    static void resetRound() {
        perTeam = 0;
        teams = 0;
        bedDestroyer = null;
        resources = 0;
        hits = 0;
        blocksPlaced = 0;
        nonWoodHit = false;
        spawnY = Double.NaN;
        maxAbove = 0;
    }

    static int blocksPlaced() {
        return blocksPlaced;
    }

    static int resources() {
        return resources;
    }

    /**
     * Total of the four resource stacks at the last poll; each poll overwrites it rather than
     * adding to it.
     */
    private static int resources = 0;
    /**
     * Attacks on other players this round; nonWoodHit becomes true on the first attack whose held
     * item is not the one checked in onAttack.
     */
    private static int hits = 0;
    private static boolean nonWoodHit = false;
    /**
     * NaN means no start height has been taken yet; maxAbove is the highest height above it seen
     * so far.
     */
    private static double spawnY = Double.NaN;
    private static double maxAbove = 0;

    /**
     * False until a start height exists. After that it is true while the peak stayed within 3
     * blocks: spawnY 64 with a peak of 67 still counts, but 67.5 does not.
     */
    static boolean stayedLow() {
        return !Double.isNaN(spawnY) && maxAbove <= 3.0;
    }

    /**
     * Requires at least one hit, so a round with no hits at all is never reported as wood-only.
     */
    static boolean onlyWoodHits() {
        return hits > 0 && !nonWoodHit;
    }

    /**
     * Millisecond stamps of the player's own gg and of the last win; 0 means nothing is pending.
     */
    private static long lastGg = 0L;
    private static long lastWin = 0L;

    /**
     * Stamps the win and fires ggAfterWin if the player's gg came less than 120 s earlier. Both
     * stamps are then zeroed so one gg and one win pay out only once. With lastGg at 0 the
     * difference is the whole epoch time, so the achievement never fires without a gg.
     */
    static void won() {
        lastWin = System.currentTimeMillis();
        if (lastWin - lastGg < 120_000L) {
            lastGg = 0L;
            lastWin = 0L;
            Erfolge.ggAfterWin();
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Works only once per tick, at the END phase, and only while mc has a player.
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null) {
            return;
        }

        /* Hochschauen: Sekunden am Stück mit Blick steil nach oben, ohne offenes Menü */
        if (mc.field_71439_g.field_70125_A < -85f && mc.field_71462_r == null) {
            // Pre-increment, then modulo, so the report fires on ticks 20, 40, … with whole values
            // 1, 2, …. Any tick that is not looking up, or that has a screen open, restarts the
            // streak.
            if (++lookUpTicks % 20 == 0)
                Erfolge.report("look_up_s", lookUpTicks / 20);
        } else {
            lookUpTicks = 0;
        }

        /* Höhenmesser: nur im Spiel, Starthöhe beim ersten Bodenkontakt, danach größte Höhe darüber */
        if (Bedwars.inGame(mc) && !mc.field_71439_g.func_175149_v() && !mc.field_71439_g.field_71075_bZ.field_75100_b) {
            // The base height is taken only while on the ground, so being mid-air at round start
            // does not set it. Later heights below the base give negative differences, which never
            // pull maxAbove below its starting 0.
            if (Double.isNaN(spawnY)) {
                if (mc.field_71439_g.field_70122_E) spawnY = mc.field_71439_g.field_70163_u;
            } else {
                maxAbove = Math.max(maxAbove, mc.field_71439_g.field_70163_u - spawnY);
            }
        }

        // Everything below runs at most once every 5000 ms.
        long now = System.currentTimeMillis();
        if (now - lastPoll < 5000L) {
            return;
        }
        lastPoll = now;

        LocalDate date = LocalDate.now();
        // Reported on every poll, even outside a game, as a key such as date_03-07 with value 1.
        // Locale.ROOT keeps the zero-padded digits in ASCII.
        Erfolge.report("date_" + String.format(Locale.ROOT, "%02d-%02d",
                date.getMonthValue(), date.getDayOfMonth()), 1.0);

        // The remaining checks need a running game and a network handler to read the player list.
        if (!Bedwars.inGame(mc) || mc.func_147114_u() == null) {
            return;
        }

        /* Gold im Inventar */
        int gold = 0;
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (s != null && s.func_77973_b() == Items.field_151043_k) {
                gold += s.field_77994_a;
            }
        }
        Erfolge.report("gold_held", gold);

        /* Ressourcenvorrat im Inventar: Eisen, Gold, Diamanten, Smaragde */
        int res = 0;
        for (ItemStack s : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (s != null && (s.func_77973_b() == Items.field_151042_j || s.func_77973_b() == Items.field_151043_k
                    || s.func_77973_b() == Items.field_151045_i || s.func_77973_b() == Items.field_151166_bC)) {
                res += s.field_77994_a;
            }
        }
        // Overwritten with the current inventory total, so dropping or spending resources lowers
        // it.
        resources = res;

        /* Modus aus der Spielerliste: Anzahl Teams und größte Teamstärke */
        Map<Character, Integer> per = new HashMap<>();
        // Counts tab-list entries per team character. '?' and the zero char are skipped as having
        // no team. At least two teams are needed before a layout is inferred.
        for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            char team = Bedwars.teamOf(info);
            if (team != '?' && team != 0) {
                per.merge(team, 1, Integer::sum);
            }
        }
        if (per.size() >= 2) {
            int max = 0;
            for (int n : per.values()) {
                max = Math.max(max, n);
            }
            // Team counts are bucketed: 5 or more becomes 8, 3–4 becomes 4, and 2 stays 2. For
            // example, 3 visible teams with a largest size of 2 store teams 4 and perTeam 2, which
            // mode() maps to no label.
            teams = Math.max(teams, per.size() > 4 ? 8 : per.size() > 2 ? 4 : 2);
            perTeam = Math.max(perTeam, max);
        }
    }

    @SubscribeEvent
    public void onChat(ClientChatReceivedEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Messages of type 2 are ignored, as are events without a message or without a player.
        if (e.type == 2 || e.message == null || mc.field_71439_g == null) {
            return;
        }
        // Formatting codes are stripped and the text trimmed before any matching; low is the
        // lower-case copy used for case-insensitive checks.
        String msg = EnumChatFormatting.func_110646_a(e.message.func_150260_c()).trim();
        String low = msg.toLowerCase(Locale.ROOT);
        String self = mc.field_71439_g.func_70005_c_();

        // Player chat ("Name: text") never counts as a triggered trap.
        if (msg.indexOf(':') < 0 && low.contains("trap") && (low.contains("set off") || low.contains("triggered"))) {
            Erfolge.count("traps_triggered", 1.0);
        }

        // Takes the text after the last " by " and drops one trailing '!' or '.'. For example, "…
        // Your Bed was destroyed by Steve!" gives "Steve".
        if (msg.startsWith("BED DESTRUCTION") && msg.contains("Your Bed")) {
            int by = msg.lastIndexOf(" by ");
            if (by > 0) {
                bedDestroyer = msg.substring(by + 4).replaceAll("[!.]$", "").trim();
            }
        }

        // Any line containing a colon is treated as player chat. It is checked for the player's
        // own gg and then handling stops, so kill parsing below only ever sees lines without a
        // colon.
        int colon = msg.indexOf(':');
        if (colon >= 0) {
            String text = msg.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
            // The sender part only has to contain the own name, so prefixes before it still match.
            // Accepted texts are exactly gg, ggs or gg!, or anything starting with "gg ".
            if (msg.substring(0, colon).contains(self)
                    && (text.equals("gg") || text.startsWith("gg ") || text.equals("ggs") || text.equals("gg!"))) {
                lastGg = System.currentTimeMillis();
                // Mirror of won(): fires if a win was recorded less than 120 s earlier, then
                // zeroes both stamps.
                if (lastGg - lastWin < 120_000L) {
                    lastGg = 0L;
                    lastWin = 0L;
                    Erfolge.ggAfterWin();
                }
            }
            return;
        }

        // Names are passed through unchanged; only kills where this player is the killer continue.
        KillParser.Kill kill = KillParser.parse(msg, n -> n);
        if (kill == null || kill.killer == null || !kill.killer.equalsIgnoreCase(self)) {
            return;
        }
        // A final kill on whoever broke this player's bed this round earns revenge_final.
        if (kill.finalKill && bedDestroyer != null && kill.victim.equalsIgnoreCase(bedDestroyer)) {
            Erfolge.report("revenge_final", 1.0);
        }
        /* Void-Kill mit dem Stock in der Hand */
        ItemStack held = mc.field_71439_g.func_70694_bm();
        // Counts a kill whose message mentions "void" while the held item matches the checked
        // item.
        if (low.contains("void") && held != null && held.func_77973_b() == Items.field_151055_y) {
            Erfolge.count("kb_void_kills", 1.0);
        }
    }

    @SubscribeEvent
    public void onPlace(PlayerInteractEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only right-clicks on a block by mc's own player pass, and only while a game is running
        // and the world flag is set.
        if (e.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK
                || e.entityPlayer != mc.field_71439_g || !e.world.field_72995_K || !Bedwars.inGame(mc)) {
            return;
        }
        ItemStack held = mc.field_71439_g.func_70694_bm();
        // The count goes up on the click itself whenever a block item is held; the code does not
        // check that a block actually appears.
        if (held != null && held.func_77973_b() instanceof ItemBlock) {
            blocksPlaced++;
        }
        /* Wolle gesetzt */
        if (held != null && held.func_77973_b() instanceof ItemBlock
                && ((ItemBlock) held.func_77973_b()).func_179223_d() == Blocks.field_150325_L) {
            Erfolge.count("wool_placed", 1.0);
        }
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.entityPlayer != mc.field_71439_g || !Bedwars.inGame(mc) || !(e.target instanceof EntityPlayer)) {
            return;
        }
        // Every attack on another player counts. An empty hand or any other item sets nonWoodHit,
        // and it stays set for the rest of the round.
        hits++;
        ItemStack held = mc.field_71439_g.func_70694_bm();
        if (held == null || held.func_77973_b() != Items.field_151041_m) {
            nonWoodHit = true;
        }
    }

    /** Lokalzeit → Wochenend-Stapel und „erste Runde des Tages gewinnen". */
    static void dayStats(boolean won) {
        // Reads local time once, so the weekday, date and hour all come from the same instant.
        LocalDateTime now = LocalDateTime.now();
        DayOfWeek dow = now.getDayOfWeek();
        if (dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY) {
            Erfolge.count("games_weekend", 1.0);
        }
        String today = now.toLocalDate().toString();
        // The stored day is updated by the first game of a new date even when that game is lost.
        // As a result, only a win in the very first game of the day scores first_game_of_day_win.
        if (!today.equals(Erfolge.text("_lastGameDay"))) {
            Erfolge.setText("_lastGameDay", today);
            if (won) {
                Erfolge.report("first_game_of_day_win", 1.0);
            }
        }
        if (won) {
            // Reports 3.0 for a win during hour 3 and -1.0 for any other hour.
            Erfolge.report("win_hour", now.getHour() == 3 ? 3.0 : -1.0);
            /* Datum nach Lokalzeit, Weihnachten vom 24. bis 26.12. */
            String md = String.format(Locale.ROOT, "%02d-%02d",
                    now.getMonthValue(), now.getDayOfMonth());
            Erfolge.report("win_date_" + md, 1.0);
            // String comparison works because md is zero-padded month-day: 12-24 through 12-26
            // fall in the range, while 12-27 and 12-31 compare greater.
            if (md.compareTo("12-24") >= 0 && md.compareTo("12-26") <= 0) {
                Erfolge.report("win_xmas", 1.0);
            }
        }
    }

}
