/*
 * Every tenth client tick, this class scans the other players in the loaded world and keeps a
 * record per enemy team of the gear it has seen. It resolves each player's team from the tab list.
 * It skips the player's own team, unknown teams, invisible or dead players, NPCs and anyone
 * failing the visibility check within the configured range. For each team it keeps the best boot
 * armor tier, the best sword tier and flags for some held items. Records are held in a map keyed
 * by team character, which is cleared whenever the world instance changes. strength() separately
 * averages cached FKDR values from the tab list.
 */
package de.dranetor.client.extra;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.BwLog;
import de.dranetor.client.core.Visibility;
import de.dranetor.client.module.TeamOverviewModule;
import de.dranetor.client.stats.api.PlayerStats;
import de.dranetor.client.stats.api.StatsManager;
import de.dranetor.client.stats.feature.TabHandler;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Wertet sichtbare Gegner aus: Rüstung, Schwert, besondere Items. Jeder Durchlauf ist in
 * Try/Catch, damit ein Fehler hier nur geloggt wird.
 */
public final class TeamTracker {

    /**
     * Indexed by the tier from armorTier (0..3), with ARMOR_COL giving the colour code at the same
     * index; Seen.armor is -1 until something is seen, so callers must check it before indexing.
     */
    public static final String[] ARMOR = {"Leder", "Kette", "Eisen", "Dia"};
    public static final String[] ARMOR_COL = {"§8", "§7", "§f", "§b"};
    /**
     * Indexed by the tier from swordTier (0..3); Seen.sword stays -1 until a sword is seen.
     */
    public static final String[] SWORD = {"Holz", "Stein", "Eisen", "Dia"};

    /**
     * Values only ever grow until the map is cleared: tiers are merged with Math.max and the item
     * flags are only ever set to true.
     */
    public static final class Seen {
        public int armor = -1;     // -1 unbekannt, sonst höchste gesehene Stufe 0..3
        public int sword = -1;
        public boolean bow, pearl, fireball, tnt, kbStick;
    }

    private static final TeamTracker INSTANCE = new TeamTracker();

    /**
     * Keys come from Bedwars.teamOf; '?' is never stored because onTick skips unknown teams before
     * calling observe.
     */
    private final Map<Character, Seen> seen = new HashMap<>();
    /**
     * Compared by reference, so any new world object, such as after a server switch or respawn
     * into a new world, counts as a change.
     */
    private World lastWorld;
    /**
     * Increments once per END-phase tick, so every tenth increment means every tenth client tick.
     */
    private int tick;

    private TeamTracker() {}

    public static TeamTracker get() {
        return INSTANCE;
    }

    /**
     * The fallback record is not stored, so changes made to it are lost, and its armor and sword
     * read -1.
     */
    public Seen seen(char team) {
        Seen s = seen.get(team);
        return s == null ? new Seen() : s;
    }

    /**
     * Returns '?' when there is no local player or no network handler; otherwise it looks up the
     * player's own tab entry by UUID, which onTick compares against.
     */
    public static char ownTeam(Minecraft mc) {
        if (mc.field_71439_g == null || mc.func_147114_u() == null) return '?';
        return Bedwars.teamOf(mc.func_147114_u().func_175102_a(mc.field_71439_g.func_110124_au()));
    }

    /** Durchschnittliches FKDR der bekannten Spieler eines Teams ({@code {fkdr, bekannt, gesamt}}). */
    public static double[] strength(Minecraft mc, char team) {
        // Only tab entries with a profile id count toward the total, and only those whose cached
        // stats are OK count toward the sum; e.g. three players, two cached at FKDR 1.0 and 3.0,
        // give {2.0, 2, 3}.
        double sum = 0;
        int ok = 0;
        int all = 0;
        if (mc.func_147114_u() == null) return new double[]{0, 0, 0};
        for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
            if (Bedwars.teamOf(info) != team) continue;
            if (info.func_178845_a().getId() == null) continue;
            all++;
            PlayerStats st = StatsManager.get().getCached(info.func_178845_a().getId());
            if (st != null && st.isOk()) {
                sum += st.fkdr();
                ok++;
            }
        }
        // Guards against dividing by zero: a team with no cached stats reports an average of 0.
        return new double[]{ok == 0 ? 0 : sum / ok, ok, all};
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The scan runs on counter values 10, 20, 30 and so on, about twice a second at the usual
        // 20 ticks per second.
        if (++tick % 10 != 0) return;
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71441_e == null || mc.field_71439_g == null || mc.func_147114_u() == null) {
                return;
            }
            // The reset comes before the module and in-game checks, so records are dropped on a
            // world change even while the overview is switched off.
            if (mc.field_71441_e != lastWorld) {
                lastWorld = mc.field_71441_e;
                seen.clear();
            }
            if (!TeamOverviewModule.ENABLED.on() || !Bedwars.inGame(mc)) return;
            char own = ownTeam(mc);
            for (EntityPlayer ep : mc.field_71441_e.field_73010_i) {
                // The local player is not an EntityOtherPlayerMP, so this skips it.
                if (!(ep instanceof EntityOtherPlayerMP)) continue;
                if (ep.func_82150_aj() || ep.field_70128_L) continue;
                if (TabHandler.isNpc(ep.func_110124_au(), ep.func_70005_c_())) continue;
                char team = Bedwars.teamOf(mc.func_147114_u().func_175102_a(ep.func_110124_au()));
                // Unknown teams and the player's own team are never recorded.
                if (team == '?' || team == own) continue;
                if (!Visibility.canSee(mc, ep, TeamOverviewModule.VIEW_RANGE.value())) continue;
                observe(team, ep);
            }
        } catch (Throwable t) {
            BwLog.LOG.error("Fehler in der Team-Übersicht", t);
        }
    }

    private void observe(char team, EntityPlayer p) {
        Seen s = seen.get(team);
        // The record is created on the first sighting; from then on it is the same object that
        // seen() returns.
        if (s == null) seen.put(team, s = new Seen());

        // Slot 0 is read as the boots, and only that piece sets the armor tier.
        ItemStack boots = p.func_82169_q(0);
        if (boots != null && boots.func_77973_b() instanceof ItemArmor) {
            // Keeps the highest tier: iron boots (2) seen and then leather (0) stays at 2.
            s.armor = Math.max(s.armor,
                    armorTier(((ItemArmor) boots.func_77973_b()).func_82812_d()));
        }
        ItemStack held = p.func_70694_bm();
        // Returning here only skips the held-item checks; the armor has already been recorded.
        if (held == null) return;
        Item it = held.func_77973_b();
        // Each observation updates at most one held-item field, because the branches are
        // exclusive.
        if (it instanceof ItemSword) {
            s.sword = Math.max(s.sword, swordTier(((ItemSword) it).func_150932_j()));
        } else if (it == Items.field_151031_f) {
            s.bow = true;
        } else if (it == Items.field_151079_bi) {
            s.pearl = true;
        } else if (it == Items.field_151059_bz) {
            s.fireball = true;
        } else if (it == net.minecraft.item.Item.func_150898_a(Blocks.field_150335_W)) {
            s.tnt = true;
        } else if (it == Items.field_151055_y && held.func_77948_v()) {
            s.kbStick = true; // typischer Stock trägt eine Verzauberung
        }
    }

    /**
     * Leather and gold both map to 0, so gold boots show as the first ARMOR entry.
     */
    private static int armorTier(ItemArmor.ArmorMaterial m) {
        switch (m) {
            case CHAIN: return 1;
            case IRON: return 2;
            case DIAMOND: return 3;
            default: return 0; // Leder, Gold
        }
    }

    /**
     * "EMERALD" is the game's tool-material name for diamond, so diamond swords map to 3.
     */
    private static int swordTier(String material) {
        if ("STONE".equals(material)) return 1;
        if ("IRON".equals(material)) return 2;
        if ("EMERALD".equals(material)) return 3;
        return 0; // Holz, Gold
    }
}
