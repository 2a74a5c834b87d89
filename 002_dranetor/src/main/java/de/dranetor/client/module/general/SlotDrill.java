package de.dranetor.client.module.general;

import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.SignalText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * "Hotbar quick switch" drill: the action bar names an item category
 * (sword, blocks, pickaxe, axe, bow) and the player has to select a slot
 * holding it as fast as possible.
 *
 * <p>In singleplayer the drill can hand out its own kit (mixed mode) and
 * restores the saved hotbar afterwards; otherwise it uses the player's own
 * hotbar, which must hold at least three of the categories.</p>
 *
 * <p>A prompt counts as answered once the right slot has been selected for
 * 150 ms. Staying on a wrong slot for the configured delay adds the
 * configured penalty.</p>
 */
public final class SlotDrill {

    private SlotDrill() {
    }

    public static void register() {
        SafeEvents.register(new SlotDrill());
    }

    private static String tr(final String de, final String en) {
        return Lang.english() ? en : de;
    }

    private static void say(final String m) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(SignalText.component(
                    "\u00a78\u00bb \u00a7e[" + tr("Wechsel", "Switch") + "] \u00a7r" + m));
        }
    }

    /** Whether the drill always uses the player's own hotbar. */
    public static boolean fixedMode() {
        return TrainingDrills.SLOT_FIXED.on();
    }

    /** Remember the default across sessions. */
    public static void setFixedMode(final boolean fixed) {
        TrainingDrills.SLOT_FIXED.set(fixed);
        ClientConfig.save();
    }

    public static boolean running() {
        return running;
    }

    /** Number of prompts in the current run (default 20). */
    private static int prompts = 20;

    /** Display names per category index. */
    private static final String[] NAMES_DE = {"SCHWERT", "BLÖCKE", "SPITZHACKE", "AXT", "BOGEN"};
    private static final String[] NAMES_EN = {"SWORD", "BLOCKS", "PICKAXE", "AXE", "BOW"};

    private static final Random RNG = new Random();

    /**
     * Written from the server-thread task in giveKit and read on the client tick.
     */
    private static volatile boolean running;
    /**
     * Counts prompts shown so far, including the one currently open.
     */
    private static int asked;
    /** Wanted category (0 sword, 1 blocks, 2 pickaxe, 3 axe, 4 bow). */
    private static int target = -1;
    private static int lastTarget = -1;
    private static int wrong;

    private static long promptAt;
    private static long nextAt;
    private static long startedAt;
    private static long penaltyMs;
    /** When the right slot was first seen selected (position must hold). */
    private static long correctSince;

    /** True when the drill hands out its own kit in singleplayer. */
    private static boolean mixed;

    /** The player's hotbar from before the kit was handed out. */
    private static ItemStack[] saved;

    private static Object world;

    /**
     * Start the drill, or stop it if it is running. {@code mode}
     * "fest"/"fixed" forces the player's own hotbar; otherwise singleplayer
     * uses a kit unless the fixed setting is on.
     */
    public static void toggle(final String mode) {
        // A second call while running cancels without a summary.
        if (running) {
            stop(false);
            return;
        }
        if (ActiveLearning.active()) {
            say(tr("Beende zuerst deine laufende Lernübung.",
                    "End your current learning activity first."));
            return;
        }
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }
        mc.func_147108_a(null);
        // Only with an integrated server can the drill swap the hotbar; elsewhere srv stays null
        // and mixed is false.
        final MinecraftServer srv = mc.func_71356_B() ? mc.func_71401_C() : null;

        // Mixed needs all three: an integrated server, the fixed setting off, and no "fest" or
        // "fixed" mode in any case. A null mode allows it.
        mixed = srv != null && !fixedMode()
                && (mode == null || (!mode.equalsIgnoreCase("fest")
                && !mode.equalsIgnoreCase("fixed")));
        if (!mixed) {
            // One flag per category index, so every non-negative category must stay below 5.
            final boolean[] have = new boolean[5];
            for (int s = 0; s < 9; s++) {
                final int c = HotbarCoach.category(mc.field_71439_g.field_71071_by.field_70462_a[s]);
                if (c >= 0) {
                    have[c] = true;
                }
            }
            // Counts distinct categories, not slots: two swords in the hotbar count once.
            int n = 0;
            for (final boolean b : have) {
                n += b ? 1 : 0;
            }
            if (n < 3) {
                say("\u00a7h" + tr(
                        "In deiner Hotbar müssen mindestens drei der Arten Schwert, Blöcke, "
                                + "Spitzhacke, Axt, Bogen liegen – oder starte im Einzelspieler "
                                + "ohne „fest“.",
                        "Your hotbar needs at least three of sword, blocks, pickaxe, axe, bow "
                                + "– or start in singleplayer without “fixed”."));
                return;
            }
        } else {
            // The swap is queued on the server thread and happens after this method returns.
            running = true;
            giveKit(srv, mc.field_71439_g.func_110124_au());
        }

        // Every counter is reset here, so nothing carries over from an earlier run.
        prompts = (int) Math.round(TrainingDrills.SLOT_PROMPTS.value());
        wrong = 0;
        asked = 0;
        penaltyMs = 0L;
        reactMs = 0L;
        lastTarget = -1;
        target = -1;
        startedAt = 0L;
        // The first prompt comes 2 seconds after the start message.
        nextAt = System.currentTimeMillis() + 2000L;
        // A different world later on ends the drill in onTick.
        world = mc.field_71441_e;
        running = true;
        // Locale.GERMANY prints a comma, so a penalty of 1500 ms shows as "1,5" in both languages.
        final String pen = String.format(Locale.GERMANY, "%.1f",
                TrainingDrills.SLOT_PENALTY.value() / 1000.0);
        say("\u00a7f" + tr(
                prompts + " Aufforderungen: wähl so schnell wie möglich den richtigen Slot "
                        + "(Zahlentasten oder Mausrad). Ein falscher Slot kostet " + pen
                        + " s.",
                prompts + " prompts: pick the right slot as fast as you can "
                        + "(number keys or scroll). A wrong slot costs " + pen + " s."));
    }

    /**
     * Save the hotbar and fill it with a kit: sword, wool, pickaxe, axe,
     * bow - shuffled when the shuffle setting is on.
     */
    private static void giveKit(final MinecraftServer srv, final UUID id) {
        final List<ItemStack> kit = new ArrayList<>();
        kit.add(new ItemStack(Items.field_151040_l));
        // 64 blocks with a random metadata value from 0 to 15.
        kit.add(new ItemStack(Blocks.field_150325_L, 64, RNG.nextInt(16)));
        kit.add(new ItemStack(Items.field_151035_b));
        kit.add(new ItemStack(Items.field_151036_c));
        kit.add(new ItemStack(Items.field_151031_f));
        // Unshuffled, slots 0 to 4 hold the kit in category order.
        if (TrainingDrills.SLOT_SHUFFLE.on()) {
            Collections.shuffle(kit, RNG);
        }
        // The inventory is changed only inside this task on the server thread, later than the
        // caller.
        srv.func_152344_a(() -> {
            // the drill was stopped before this task ran: leave the hotbar alone
            if (!running) {
                return;
            }
            if (ActiveLearning.active()) {
                // a learning activity started in the meantime: cancel the drill
                running = false;
                return;
            }
            final EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            // With the player gone, nothing is saved or changed.
            if (sp == null) {
                return;
            }
            // Slots 5 to 8 end up empty, since the kit has five items.
            saved = new ItemStack[9];
            for (int s = 0; s < 9; s++) {
                final ItemStack old = sp.field_71071_by.field_70462_a[s];
                saved[s] = (old == null) ? null : old.func_77946_l();
                sp.field_71071_by.field_70462_a[s] = null;
            }
            for (int s = 0; s < kit.size(); s++) {
                sp.field_71071_by.field_70462_a[s] = kit.get(s);
            }
            sp.field_71071_by.field_70461_c = 8;       // start on an empty slot
            // push the new hotbar to the client right away
            sp.field_71069_bz.func_75142_b();
        });
    }

    /** Restore the saved hotbar (server thread). */
    private static void restore() {
        final Minecraft mc = Minecraft.func_71410_x();
        final MinecraftServer srv = mc.func_71356_B() ? mc.func_71401_C() : null;
        // saved is taken and cleared first, so a second call finds nothing and the hotbar is never
        // restored twice.
        final ItemStack[] back = saved;
        saved = null;
        // Outside singleplayer, without a player or without a saved hotbar, nothing is touched.
        if (srv == null || mc.field_71439_g == null || back == null) {
            return;
        }
        final UUID id = mc.field_71439_g.func_110124_au();
        // Queued like giveKit, so the inventory is only changed on the server thread.
        srv.func_152344_a(() -> {
            final EntityPlayerMP sp = srv.func_71203_ab().func_177451_a(id);
            if (sp != null) {
                for (int s = 0; s < 9; s++) {
                    sp.field_71071_by.field_70462_a[s] = back[s];
                }
                sp.field_71069_bz.func_75142_b();
            }
        });
    }

    /** Player left mid-drill: put the saved hotbar back and end the drill. */
    @SubscribeEvent
    public void onLogout(final PlayerEvent.PlayerLoggedOutEvent e) {
        // Acts only while a kit run is active. Clearing saved leaves nothing for a later restore.
        if (running && e.player instanceof EntityPlayerMP && saved != null) {
            final EntityPlayerMP sp = (EntityPlayerMP) e.player;
            for (int s = 0; s < 9; s++) {
                sp.field_71071_by.field_70462_a[s] = saved[s]; // same thread
            }
            saved = null;
            running = false;
        }
    }

    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent e) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Runs once per tick, in the END phase only.
        if (!running || e.phase != TickEvent.Phase.END) {
            return;
        }
        // No player, no world or a new world ends the run without a summary and puts the hotbar
        // back.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71441_e != world) {
            running = false;
            restore();
            return;
        }
        final long now = System.currentTimeMillis();
        // Phase 1: pick the next prompt
        if (target < 0) {
            if (now < nextAt) {
                return;
            }
            // All prompts answered: finish with the summary.
            if (asked >= prompts) {
                stop(true);
                return;
            }
            // draw from categories present in the hotbar, other than the
            // last target and the one currently held
            final int held = HotbarCoach.category(
                    mc.field_71439_g.field_71071_by.func_70448_g());
            // Duplicates are skipped so each category has the same chance, however many slots hold
            // it.
            final List<Integer> options = new ArrayList<>();
            for (int s = 0; s < 9; s++) {
                final int c = HotbarCoach.category(
                        mc.field_71439_g.field_71071_by.field_70462_a[s]);
                if (c >= 0 && c != lastTarget && c != held && !options.contains(c)) {
                    options.add(c);
                }
            }
            // Nothing left to draw ends the run ungraded. Example: a hotbar with only sword and
            // blocks, the sword held, right after a blocks prompt.
            if (options.isEmpty()) {
                stop(false);
                return;
            }
            target = options.get(RNG.nextInt(options.size()));
            correctSince = 0L;
            promptAt = now;
            // The starting slot counts as already seen with no wrong-slot clock running, so
            // staying on it is never penalised.
            lastSlot = mc.field_71439_g.field_71071_by.field_70461_c;
            wrongSince = 0L;
            if (startedAt == 0L) {
                startedAt = now;
            }
            // Counted when the prompt opens, so the action bar shows the number of the prompt
            // being asked.
            asked++;
            mc.field_71439_g.func_85030_a("note.pling", 0.6F, 1.5F);
            return;
        }
        // Phase 2: wait for the prompt to be answered
        final int cur = HotbarCoach.category(mc.field_71439_g.field_71071_by.func_70448_g());
        if (cur == target) {
            if (!selectionSettled(mc.field_71439_g, now)) {
                return;       // not held long enough yet
            }
            lastTarget = target;
            reactMs += correctSince - promptAt;  // time until the right slot was first selected
            target = -1;
            wrongSince = 0L;
            // The next prompt follows after 350 to 849 ms.
            nextAt = now + 350L + RNG.nextInt(500);
            mc.field_71439_g.func_85030_a("random.orb", 0.5F, 1.3F);
        } else {
            selectionSettled(mc.field_71439_g, now);     // resets the hold
            // penalty only once the player stays on a wrong slot for the
            // configured delay, not for every slot passed while scrolling
            if (mc.field_71439_g.field_71071_by.field_70461_c != lastSlot) {
                lastSlot = mc.field_71439_g.field_71071_by.field_70461_c;
                // Arrival on this slot starts the penalty clock.
                wrongSince = now;
            } else if (wrongSince > 0L
                    && now - wrongSince >= Math.round(TrainingDrills.SLOT_DELAY.value())) {
                // Reset so one stay on a wrong slot costs only once; leaving and coming back
                // starts a new clock. With a 1000 ms delay and a 2000 ms penalty, resting one
                // second on a wrong slot adds 2000 ms and one wrong pick.
                wrongSince = 0L;
                wrong++;
                penaltyMs += Math.round(TrainingDrills.SLOT_PENALTY.value());
            }
        }
        // show the current prompt in the action bar
        final String name = Lang.english() ? NAMES_EN[Math.max(0, target)] : NAMES_DE[Math.max(0, target)];
        if (target >= 0) {
            mc.field_71456_v.func_110326_a(SignalText.nativeText("\u00a7e\u00a7l\u00bb " + name
                    + " \u00ab  \u00a77" + asked + "/" + prompts), false);
        }
    }

    /**
     * A prompt counts as passed only once the RIGHT slot has been selected
     * continuously for 150 ms - a single frame on the right box while still
     * browsing does not count, and oscillating between two boxes never stops
     * resetting the clock.
     */
    private static boolean selectionSettled(final EntityPlayer actor,
                                            final long now) {
        // Any other held category returns false and clears the hold.
        if (target >= 0 && HotbarCoach.category(
                actor.field_71071_by.func_70448_g()) == target) {
            if (correctSince == 0L) {
                correctSince = now;
            }
            // Example: first seen at 1000 ms, the selection counts from 1150 ms on.
            return now - correctSince >= 150L;
        }
        correctSince = 0L;
        return false;
    }

    /** Slot the previous tick held - the browse clock follows the selection. */
    private static int lastSlot = -1;
    private static long wrongSince;
    /** Sum of the real switch times (excludes the correct-slot hold). */
    private static long reactMs;

    /**
     * End of the drill. {@code finished=true}: summary with the average time
     * per switch. {@code false}: cancel, nothing is graded.
     */
    public static void stop(final boolean finished) {
        // Captured before clearing, so stopping an idle drill still calls restore but prints
        // nothing.
        final boolean was = running;
        running = false;
        target = -1;
        restore();
        final Minecraft mc = Minecraft.func_71410_x();
        if (!was || mc.field_71439_g == null) {
            return;
        }
        mc.field_71456_v.func_110326_a(SignalText.nativeText(""), false);
        if (!finished) {
            say("\u00a77" + tr("Schnellwechsel beendet.", "Quick switch stopped."));
            return;
        }
        double sec = (reactMs + penaltyMs) / 1000.0;
        // The total never goes below one second.
        sec = Math.max(1.0, sec);
        // Example: 12000 ms of reaction plus 4000 ms of penalty over 20 prompts prints "16,0 s"
        // and an average of "0,80 s", with the comma from Locale.GERMANY.
        say("\u00a7f" + tr("Fertig: ", "Done: ") + "\u00a7e"
                + String.format(Locale.GERMANY, "%.1f s", sec) + " \u00a78\u00b7 \u00a77\u00d8 "
                + String.format(Locale.GERMANY, "%.2f s", sec / prompts) + " "
                + tr("pro Wechsel", "per switch") + " \u00a78\u00b7 \u00a77" + wrong + " "
                + tr("falsche Slots", "wrong slots"));
        TrainingDrills.reportExternal("wechsel20", sec, true);
        // Four or more wrong picks add a tip.
        if (wrong >= 4) {
            say("\u00a77" + tr(
                    "Tipp: Viele Fehlgriffe – schau erst auf das Symbol und wähl dann, nicht "
                            + "beides gleichzeitig. Mit /client hotbar siehst du, welche Slots du "
                            + "im Spiel wirklich nutzt.",
                    "Tip: many wrong picks – look at the icon first and then choose. /client "
                            + "hotbar shows which slots you really use in games."));
        }
    }

    /** Debug state as one line. */
    public static String debugState() {
        return "gefragt " + asked + ", Ziel " + target + ", falsch " + wrong
                + ", gemischt " + mixed;
    }

    /** Debug assist: select the first slot holding the wanted category. */
    public static void debugAnswer() {
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || target < 0) {
            return;
        }
        // The first slot whose category matches wins; with no match the selection stays as it is.
        for (int s = 0; s < 9; s++) {
            if (HotbarCoach.category(mc.field_71439_g.field_71071_by.field_70462_a[s]) == target) {
                mc.field_71439_g.field_71071_by.field_70461_c = s;
                return;
            }
        }
    }
}
