/*
 * During a Bedwars game, scans the other players that are not teammates and pass Visibility.canSee
 * for held items that signal danger, then lists up to four of them in a HUD, nearest first. onTick
 * builds the entries from the world's player list, and uses aimingAtMe to decide whether a drawn
 * bow counts. It writes the entries into the static lines list, which the TextHud supplier reads.
 * Bow aims and fireballs also play a sound, throttled per player and threat type through the
 * warned map.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.core.Visibility;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Vec3;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class ThreatWarning extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting SOUND = new BoolSetting("sound", "Warnton", true);

    /**
     * Shared with the HUD supplier and rebuilt in place on each scan, so the HUD reads the latest
     * result directly.
     */
    private static final List<String> lines = new ArrayList<>();
    /**
     * Maps player name plus threat template to the time in millis of the last warning sound for
     * that pair.
     */
    private final Map<String, Long> warned = new HashMap<>();

    public ThreatWarning() {
        super("threatwarn", "Waffen-Warnung",
              "Warnt vor Gegnern mit Feuerball, TNT, Perle, KB-Stick oder Bogen auf dich.",
              Category.KAMPF);
    }

    @Override public String icon() { return "sword"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SOUND.desc("Ton bei Bogen-Ziel und Feuerball (max. alle 5 s pro Spieler)"));
        // The second supplier returns fixed example lines in the same format as real entries.
        addHud(new TextHud("threatwarn", "Waffen-Warnung", .5f, .36f, () -> lines,
                () -> Arrays.asList(
                        "\u00a7h\u27b9 \u00a79Steve \u00a77" + MoreProModules.tr("zielt auf dich", "is aiming at you") + " \u00a78(18)",
                        "\u00a76\u2739 \u00a7aAlex \u00a77" + MoreProModules.tr("Feuerball", "Fireball") + " \u00a78(25)"),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs only in the end phase, and only when a counter on the local player is a multiple of
        // four, so the scan happens on every fourth tick.
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null || mc.field_71441_e == null
                || mc.field_71439_g.field_70173_aa % 4 != 0)
            return;
        // Cleared before the enabled and in-game checks, so turning the module off or leaving the
        // game empties the HUD on the next scan.
        lines.clear();
        if (!ON.on() || !Bedwars.inGame(mc)) return;
        List<Object[]> found = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (!(p instanceof EntityOtherPlayerMP) || Bedwars.isTeammate(mc, p)
                    || !Visibility.canSee(mc, p, 45)) continue;
            ItemStack hand = p.func_70694_bm();
            if (hand == null) continue;
            Item it = hand.func_77973_b();
            String what = null;
            boolean loud = false;
            // Branches are checked in order and the first match wins. Only the bow needs extra
            // conditions (in use and pointed at the local player), and only bow and fireball set
            // loud.
            if (it instanceof ItemBow && p.func_70113_ah()
                    && aimingAtMe(mc, p)) {
                what = "\u00a7h\u27b9 %s \u00a77" + MoreProModules.tr("zielt auf dich", "is aiming at you");
                loud = true;
            } else if (it == Items.field_151059_bz) {
                what = "\u00a76\u2739 %s \u00a77" + MoreProModules.tr("Feuerball", "Fireball");
                loud = true;
            } else if (it == Item.func_150898_a(Blocks.field_150335_W)) {
                what = "\u00a7h\u25a0 %s \u00a77TNT";
            } else if (it == Items.field_151079_bi) {
                what = "\u00a75\u25cf %s \u00a77" + MoreProModules.tr("Enderperle", "Ender pearl");
            } else if (it == Items.field_151055_y
                    && EnchantmentHelper.func_77506_a(Enchantment.field_180313_o.field_77352_x, hand) > 0) {
                what = "\u00a7i/ %s \u00a77" + MoreProModules.tr("KB-Stick", "KB stick");
            }
            if (what == null) continue;
            // The team letter comes from the player's tab-list entry, looked up by the player's
            // id, and selects the colour for the name.
            char team = Bedwars.teamOf(mc.func_147114_u().func_175102_a(p.func_110124_au()));
            double d = p.func_70032_d(mc.field_71439_g);
            // Distance is kept as element 0 for sorting and rounded for display, so 18.4 shows as
            // (18).
            found.add(new Object[]{d, String.format(what, Bedwars.teamColor(team) + p.func_70005_c_())
                    + " \u00a78(" + Math.round(d) + ")"});
            // The key uses the template rather than the final text. Each threat type per player
            // gets its own five-second window, unaffected by the changing distance.
            String key = p.func_70005_c_() + what;
            Long last = warned.get(key);
            if (loud && SOUND.on() && (last == null || now - last > 5000)) {
                warned.put(key, now);
                mc.field_71439_g.func_85030_a("note.hat", 1f, 1.8f);
            }
        }
        // Sorts nearest first, so only the four closest threats reach the HUD.
        found.sort((a, b) -> Double.compare((double) a[0], (double) b[0]));
        for (int i = 0; i < Math.min(4, found.size()); i++)
            lines.add((String) found.get(i)[1]);
    }

    /**
     * True when the shooter's look vector lies within 14 degrees of the direction from their eye
     * height to a point one block above the local player's position. Both vectors are unit length,
     * so their dot product is the cosine of the angle between them, compared against cos 14° ≈
     * 0.970.
     */
    private static boolean aimingAtMe(Minecraft mc, EntityPlayer p) {
        Vec3 look = p.func_70676_i(1f);
        Vec3 to = new Vec3(mc.field_71439_g.field_70165_t - p.field_70165_t,
                mc.field_71439_g.field_70163_u + 1.0 - (p.field_70163_u + p.func_70047_e()),
                mc.field_71439_g.field_70161_v - p.field_70161_v).func_72432_b();
        return look.func_72430_b(to) > Math.cos(Math.toRadians(14));
    }
}
