/*
 * Builds a report for each of the player's own falls over the void, once per end-phase client
 * tick. An attempt starts when the player is airborne, moving down, has fallen at least MIN_FALL
 * and only air lies below five points around them. While it runs, update records when a block item
 * first appears in hand and when the held stack first shrinks, which is taken as a placement. The
 * attempt fails on death or after dropping 28 blocks below its start, is saved on the landing
 * conditions in update, and is discarded after 8 s. finish updates the counters and last, calls
 * ClutchHud.show and sends sound and chat output. trackStack must run on every tick so that
 * placedBlock compares against the previous tick's stack.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.module.ClutchModule;
import de.dranetor.client.stats.util.Chat;

import java.util.Locale;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Beobachtet nur EIGENE Void-Situationen und baut pro Versuch einen Report:
 * wann hatte ich Blöcke in der Hand, wann kam der erste Block –
 * daraus ein konkreter Verbesserungs-Tipp. Außerdem Quote und Durchschnitts-Reaktion.
 */
public final class ClutchTracker {

    /**
     * Both time fields are milliseconds since the fall began, with -1 meaning it never happened.
     */
    public static final class Attempt {
        public boolean saved;
        public long blockReadyMs = -1; // Zeit ab Fallbeginn, bis Blöcke in der Hand waren (0 = sofort)
        public long placedMs = -1;     // Reaktionszeit bis der erste Block gesetzt wurde
        public boolean hadBlocks;      // überhaupt Blöcke in der Hotbar
        public boolean knocked;        // wurde man dazu getroffen
        public final long time = System.currentTimeMillis();
    }

    private static final ClutchTracker INSTANCE = new ClutchTracker();
    public static ClutchTracker get() { return INSTANCE; }

    /**
     * attempts counts every failure but only those saves that involved a placed block.
     */
    public int attempts, saves;
    public long reactionSum;
    public int reactionCount;
    /**
     * Fastest placement among saved attempts, or -1 when there is none.
     */
    public long best = -1;
    /**
     * Last counted attempt, shown by ClutchHud; saves without a placement do not replace it.
     */
    public Attempt last;

    private Attempt cur;
    private long startMs;
    private double startY;
    /**
     * -1 when the hand is empty.
     */
    private int lastStackSize = -1;
    private ItemStack lastStack;
    private World lastWorld;
    /**
     * Hurt value from the previous tick, used to catch the tick on which it first turns positive.
     */
    private int lastHurt;

    private ClutchTracker() {}

    public void resetStats() {
        attempts = saves = 0;
        reactionSum = 0;
        reactionCount = 0;
        best = -1;
        last = null;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        try {
            update(Minecraft.func_71410_x());
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler im Clutch-Trainer", t);
            cur = null;
        }
    }

    private void update(Minecraft mc) {
        EntityPlayerSP p = mc.field_71439_g;
        if (mc.field_71441_e == null || p == null) { cur = null; return; }
        // A new world object drops any running attempt.
        if (mc.field_71441_e != lastWorld) { lastWorld = mc.field_71441_e; cur = null; }

        // im Fliegen/Zuschauen kein Report-Training
        if (!ClutchModule.ENABLED.on() || !Bedwars.inGame(mc)
                || p.field_71075_bZ.field_75100_b || p.field_71075_bZ.field_75098_d || p.func_175149_v()) {
            cur = null;
            // The stack snapshot keeps updating even when no attempt can start, so it is current
            // when one does.
            trackStack(p);
            return;
        }

        long now = System.currentTimeMillis();
        boolean hurtNow = p.field_70737_aN > 0 && lastHurt == 0;
        lastHurt = p.field_70737_aN;

        if (cur == null) {
            if (!p.field_70122_E && p.field_70181_x < 0 && p.field_70143_R >= ClutchModule.MIN_FALL.value()
                    && voidBelow(mc, p)) {
                cur = new Attempt();
                startMs = now;
                startY = p.field_70163_u;
                cur.knocked = p.field_70737_aN > 0 || hurtNow;
                cur.hadBlocks = hasBlocksInHotbar(p);
                // A block already in hand counts as ready at 0 ms, shown as "sofort".
                if (isBlock(p.func_70694_bm())) cur.blockReadyMs = 0;
            }
            trackStack(p);
            return;
        }

        // ab hier: Versuch läuft
        if (cur.blockReadyMs < 0 && isBlock(p.func_70694_bm())) {
            cur.blockReadyMs = now - startMs;
        }
        // Runs before trackStack, so the comparison is with the previous tick's stack.
        if (cur.placedMs < 0 && placedBlock(p)) {
            cur.placedMs = now - startMs;
        }
        trackStack(p);

        // Failure is checked before the landing checks, so dying or falling 28 blocks counts as
        // not saved even if a landing condition is also true.
        if (p.func_110143_aJ() <= 0 || p.field_70128_L || p.field_70163_u < startY - 28) {
            finish(false);
        } else if (p.field_70122_E || p.func_70090_H() || p.func_70617_f_()) {
            finish(true);
        } else if (now - startMs > 8000) {
            // Discarded without counting, with no sound, chat or HUD update.
            cur = null; // zu lange ohne Ende → verwerfen
        }
    }

    private void finish(boolean saved) {
        Attempt a = cur;
        cur = null;
        a.saved = saved;
        // erfolgreiche Rettung ohne eigenen Block ist kein echter Clutch-Versuch
        if (saved && a.placedMs < 0) return;

        attempts++;
        if (saved) saves++;
        if (a.placedMs >= 0) {
            reactionSum += a.placedMs;
            reactionCount++;
            // For example, a saved placement at 410 ms with best 520 sets best to 410.
            if (saved && (best < 0 || a.placedMs < best)) best = a.placedMs;
        }
        last = a;
        ClutchHud.show();

        if (ClutchModule.SOUND.on()) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null)
                mc.field_71439_g.func_85030_a(saved ? "random.orb" : "note.bass", 0.6f, saved ? 1.4f : 0.6f);
        }
        if (ClutchModule.CHAT.on()) {
            Chat.send("§6[Stats] §r" + summary(a));
            String tip = tip(a);
            if (tip != null) Chat.send("§7  Tipp: §f" + tip);
        }
    }

    public static String summary(Attempt a) {
        String head = a.saved ? "§a✔ Clutch geschafft! " : "§c✘ Nicht gerettet ";
        // For example, 180 ms appears as "0,18 s".
        String ready = a.blockReadyMs < 0 ? "§cnie" : a.blockReadyMs == 0 ? "§fsofort" : "§f" + sec(a.blockReadyMs);
        String placed = a.placedMs < 0 ? "§ckein Block" : "§f" + sec(a.placedMs);
        return head + "§7Blöcke in der Hand: " + ready + " §8· §7erster Block: " + placed;
    }

    /** Konkreter Tipp – oder null, wenn alles gut lief. */
    public static String tip(Attempt a) {
        // The first matching rule wins. For example, blockReadyMs 300 and placedMs 900 leave 600
        // ms between having a block and placing it, which exceeds 500 and gives the look-down tip.
        if (!a.hadBlocks && a.blockReadyMs < 0)
            return "Du hattest keine Blöcke in der Hotbar. Immer einen Stapel Wolle griffbereit haben.";
        if (a.blockReadyMs > 400 || (a.blockReadyMs < 0 && a.hadBlocks))
            return "Blöcke schneller greifen: immer auf demselben Slot (z.B. 2) lassen und die Taste blind drücken.";
        if (a.placedMs < 0 || a.placedMs - Math.max(0, a.blockReadyMs) > 500)
            return "Sofort steil nach unten schauen und Rechtsklick gedrückt halten – der Block muss unter dich.";
        if (!a.saved)
            return "Knapp! Beim nächsten Mal etwas früher reagieren, am besten schon beim Treffer.";
        return null;
    }

    // ---------------- Helfer ----------------

    public static String sec(long ms) {
        // The German locale prints a decimal comma.
        return String.format(Locale.GERMANY, "%.2f s", ms / 1000.0);
    }

    private static boolean isBlock(ItemStack s) {
        return s != null && s.func_77973_b() instanceof ItemBlock && s.field_77994_a > 0;
    }

    private static boolean hasBlocksInHotbar(EntityPlayerSP p) {
        for (int i = 0; i < 9; i++) if (isBlock(p.field_71071_by.func_70301_a(i))) return true;
        return false;
    }

    private boolean placedBlock(EntityPlayerSP p) {
        ItemStack s = p.func_70694_bm();
        // A placement is seen when the same item is still held and its count dropped since the
        // last trackStack.
        return isBlock(s) && lastStack != null && s.func_77973_b() == lastStack.func_77973_b()
                && s.field_77994_a < lastStackSize;
    }

    private void trackStack(EntityPlayerSP p) {
        ItemStack s = p.func_70694_bm();
        lastStack = s;
        lastStackSize = s == null ? -1 : s.field_77994_a;
    }

    private static boolean voidBelow(Minecraft mc, EntityPlayerSP p) {
        // The centre point plus four corners offset by 0.3 blocks; every point must have only air
        // below.
        double[][] pts = {{0, 0}, {-0.3, -0.3}, {0.3, -0.3}, {-0.3, 0.3}, {0.3, 0.3}};
        int top = (int) Math.floor(p.field_70163_u) - 1;
        for (double[] o : pts) {
            int x = (int) Math.floor(p.field_70165_t + o[0]);
            int z = (int) Math.floor(p.field_70161_v + o[1]);
            // An unloaded column counts as not void, so no attempt starts.
            if (!mc.field_71441_e.func_175667_e(new BlockPos(x, top, z))) return false;
            // Scans down to y 0; any non-air block, liquids included, means there is ground below.
            for (int y = top; y >= 0; y--) {
                Material m = mc.field_71441_e.func_180495_p(new BlockPos(x, y, z)).func_177230_c().func_149688_o();
                if (m != Material.field_151579_a) return false;
            }
        }
        return true;
    }
}
