/*
 * Infers block placements from the held stack shrinking between client ticks, counts them per
 * Bedwars round and in total, and tracks the longest bridge as the straight-line horizontal
 * distance covered during a run of placements. Entering a round resets the round values; leaving
 * one posts a chat summary when enabled. The HUD shows round blocks and longest bridge, hidden
 * until the first block of a round.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Counts placed blocks per round and the longest bridge. */
public final class BuildStats extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * totalBlocks is never reset here, so it adds up over all rounds.
     */
    private static int roundBlocks, totalBlocks, longest, streak;
    private static double streakStartX, streakStartZ;
    private static long lastPlace;
    /**
     * Held-item snapshot from the previous tick, compared against the current one.
     */
    private int lastSlot = -1, lastCount;
    private Object lastItem;
    private boolean wasInGame;

    public BuildStats() {
        super("buildstats", "Bau-Statistik", "Gesetzte Blöcke pro Runde und deine längste Brücke.", Category.STATS);
    }

    @Override public String icon() { return "stats"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        addHud(new TextHud("buildstats", "Bau-Statistik", 0.97F, 0.5F, BuildStats::lines,
                () -> Arrays.asList("§7" + OriginalExtras.tr("Blöcke", "Blocks") + " §f142", "§7" + OriginalExtras.tr("Längste Brücke", "Longest bridge") + " §f38"),
                () -> ON.on(), () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    /**
     * An empty list keeps the HUD hidden until a block is placed this round.
     */
    private static List<String> lines() {
        if (roundBlocks == 0) return Collections.emptyList();
        return Arrays.asList("§7" + OriginalExtras.tr("Blöcke", "Blocks") + " §f" + roundBlocks,
                "§7" + OriginalExtras.tr("Längste Brücke", "Longest bridge") + " §f" + longest);
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null) return;
        boolean in = Bedwars.inGame(mc);
        if (in && !wasInGame) { streak = 0; longest = 0; roundBlocks = 0; }
        else if (!in && wasInGame && roundBlocks > 0 && ON.on()) OriginalExtras.chat("§8» §7" + OriginalExtras.tr("Bau-Statistik: ", "Build stats: ") + "§f" + roundBlocks + " " + OriginalExtras.tr("Blöcke", "blocks") + " §7· " + OriginalExtras.tr("längste Brücke ", "longest bridge ") + "§f" + longest + " §7· " + OriginalExtras.tr("gesamt ", "total ") + "§f" + totalBlocks);
        wasInGame = in;
        ItemStack held = mc.field_71439_g.func_70694_bm();
        int slot = mc.field_71439_g.field_71071_by.field_70461_c;
        Object item = held == null ? null : held.func_77973_b();
        int count = held == null ? 0 : held.field_77994_a;
        // A placement counts only with no screen open, the same slot, a block item held last tick,
        // the same item or an emptied hand, and a drop of one or two. For example, 64 to 63 counts
        // one block, while 64 to 40 is ignored.
        if (mc.field_71462_r == null && slot == lastSlot && lastItem instanceof ItemBlock && (item == lastItem || item == null) && count < lastCount && lastCount - count <= 2) {
            int n = lastCount - count; roundBlocks += n; totalBlocks += n;
            long now = System.currentTimeMillis();
            // More than 1.5 seconds since the last placement starts a new streak at the current
            // position.
            if (now - lastPlace > 1500) { streak = 0; streakStartX = mc.field_71439_g.field_70165_t; streakStartZ = mc.field_71439_g.field_70161_v; }
            streak += n; lastPlace = now;
            double dx = mc.field_71439_g.field_70165_t - streakStartX, dz = mc.field_71439_g.field_70161_v - streakStartZ;
            // The bridge length is the truncated horizontal distance from the streak start; dx=3,
            // dz=4 gives 5.
            int len = (int) Math.sqrt(dx * dx + dz * dz);
            // Streaks shorter than four blocks never update the longest bridge.
            if (streak >= 4) longest = Math.max(longest, len);
        }
        // The snapshot is updated every tick, also when nothing was counted.
        lastSlot = slot; lastItem = item; lastCount = count;
    }
}
