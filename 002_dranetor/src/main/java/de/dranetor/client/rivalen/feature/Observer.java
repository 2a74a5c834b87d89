package de.dranetor.client.rivalen.feature;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Visibility;
import de.dranetor.client.rivalen.RivalenMod;
import de.dranetor.client.rivalen.config.ModConfig;
import de.dranetor.client.rivalen.data.ObsType;
import de.dranetor.client.rivalen.util.Tab;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Schreibt mit, womit Gegner gespielt haben (Feuerkugel, TNT, …).
 *
 * <p>Regeln:
 * <ul>
 *   <li>Nur eigene Sichtlinie ({@link Visibility}).</li>
 *   <li>Nur der gehaltene Gegenstand.</li>
 *   <li>Keine Teammitglieder.</li>
 *   <li>Nur in der Runde, nur echte Spieler aus der Tab-Liste.</li>
 * </ul>
 */
public final class Observer {

    /** Einzige Instanz. */
    private static final Observer INSTANCE = new Observer();

    /** Suchreichweite in Blöcken. */
    private static final double RANGE = 48.0;

    /** Tickzaehler fuer die regelmaessige Suche. */
    private int tick;

    private Observer() {}

    /** Einzige Instanz. */
    public static Observer get() {
        return INSTANCE;
    }

    /** Scan nur alle 10 Ticks. */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Ticks are counted only in the END phase. At 20 ticks per second this scans twice a
        // second.
        if (event.phase != TickEvent.Phase.END || ++tick % 10 != 0) return;
        try {
            scan();
        } catch (Exception e) {
            RivalenMod.LOG.error("Fehler im Observer", e);
        }
    }

    /** Geht ueber alle sichtbaren Gegner und zaehlt ihre gehaltenen Gegenstände. */
    private void scan() {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ModConfig.trackItems || !RoundTracker.get().isInGame() || !Tab.isActive(mc)) return;
        // A copy is iterated so changes to the world's player list cannot disturb the loop.
        for (Object o : new ArrayList<>(mc.field_71441_e.field_73010_i)) {
            if (!(o instanceof EntityOtherPlayerMP)) continue;
            EntityOtherPlayerMP p = (EntityOtherPlayerMP) o;
            if (p.field_70128_L || p.func_175149_v()) continue;
            if (Bedwars.isTeammate(mc, p)) continue;                         // nur Gegner
            // Players beyond RANGE are skipped before the Tab lookup and the sight check.
            if (mc.field_71439_g.func_70032_d(p) > RANGE) continue;
            UUID id = p.func_110124_au();
            // A player with no Tab entry for this UUID is not counted.
            NetworkPlayerInfo info = mc.func_147114_u().func_175102_a(id);
            if (info == null || !Tab.isRealPlayer(info.func_178845_a())) continue;   // nur auf Tab gelistete, echte Spieler
            // The sight check runs last, only for players that passed every other filter.
            if (!Visibility.canSee(mc, p, RANGE)) continue;
            ObsType held = classify(p.func_70694_bm());
            // Each scan that finds a held type reports it again; nothing here drops repeated
            // sightings.
            if (held != null) RoundTracker.get().observe(id, held);
        }
    }

    /**
     * Erkennung nach dem gehaltenen Item.
     *
     * @return erkannter Typ oder null
     */
    static ObsType classify(ItemStack stack) {
        // A null stack, or one whose item is null, yields no type.
        if (stack == null || stack.func_77973_b() == null) return null;
        Item it = stack.func_77973_b();
        if (it == Items.field_151059_bz) return ObsType.FIREBALL;
        if (it == Item.func_150898_a(Blocks.field_150335_W)) return ObsType.TNT;
        if (it == Items.field_151031_f) return ObsType.BOW;
        if (it == Items.field_151079_bi) return ObsType.PEARL;
        // Ein Stock zaehlt nur verzaubert als KB-Stick.
        if (it == Items.field_151055_y && stack.func_77948_v()) return ObsType.KB_STICK;
        if (it == Items.field_151110_aK) return ObsType.BRIDGE_EGG;
        if (it == Items.field_151048_u) return ObsType.DIAMOND_SWORD;
        // Items not listed above are not recorded.
        return null;
    }
}
