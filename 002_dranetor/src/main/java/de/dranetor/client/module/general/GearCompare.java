/*
 * Shows a HUD card about the enemy player under the crosshair. At the end of each client tick,
 * mc.field_71476_x is read; a qualifying EntityOtherPlayerMP becomes the target, and both gear
 * codes come from Replay3D.gear. These are kept in static fields that lines() reads when the
 * TextHud draws. text() turns the codes, the EnemyGear.extras bits and the RivalPatterns lines
 * into coloured rows, and the preview calls it with fixed numbers.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Blick-Info: zum anvisierten Gegner seine Rüstung und sein Schwert gegen deine, die Extras, die
 * er diese Runde schon in der Hand hatte, und seine typischen Züge aus deinen Aufnahmen.
 */
public final class GearCompare extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting PATTERNS = new BoolSetting("patterns", "Muster aus Aufnahmen", true);

    /**
     * Indexed by the level decoded in text(); with five entries, the level is clamped to 4.
     */
    private static final String[] ARMOR_DE = {"keine", "Leder", "Ketten", "Eisen", "Diamant"};
    private static final String[] ARMOR_EN = {"none", "Leather", "Chain", "Iron", "Diamond"};
    private static final String[] SWORD_DE = {"keins", "Holz", "Stein", "Eisen", "Diamant"};
    private static final String[] SWORD_EN = {"none", "Wood", "Stone", "Iron", "Diamond"};
    /** Ticks the info stays after looking away. */
    private static final int HOLD = 40;

    private static String target;
    private static int targetGear, ownGear, left;

    public GearCompare() {
        super("gearcompare", "Blick-Info", "Typische Züge aus deinen Aufnahmen und gesehene Extras des anvisierten Gegners",
                Category.KAMPF);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(PATTERNS.desc("Rush-Zeit, Schlagtempo, Feuerbälle und Rüstung aus deinen 3D-Aufnahmen"));
        // In the preview, 3 | 3 << 3 packs armour 3 and sword 3 (27), 4 | 2 << 3 is the own code
        // 20 (armour 4, sword 2), and 2 | 1 = 3 sets the fireball and bow bits.
        addHud(new TextHud("gearcompare", "Blick-Info", 0.5f, 0.62f, GearCompare::lines,
                () -> text("Gegner123", 3 | 3 << 3, 4 | 2 << 3, 2 | 1,
                        Arrays.asList("§7In §f4§7 deiner Aufnahmen, gesehen §f6:20 Min.", "§7rusht nach §f0:48§7")),
                ON::on, () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || !ON.on()) return;
        // Leaving the world clears the target at once instead of waiting out HOLD.
        if (mc.field_71439_g == null || mc.field_71441_e == null) {
            target = null;
            return;
        }
        EntityPlayer p = mc.field_71476_x == null || !(mc.field_71476_x.field_72308_g instanceof EntityOtherPlayerMP) ? null
                : (EntityPlayer) mc.field_71476_x.field_72308_g;
        // Each tick with a valid target refills left to HOLD, and ticks without one count it down,
        // so the card vanishes 40 ticks after looking away. A player for whom func_82150_aj() is
        // true, or a teammate, counts as no target.
        if (p != null && !p.func_82150_aj() && !Bedwars.isTeammate(mc, p)) {
            target = p.func_70005_c_();
            targetGear = Replay3D.gear(p);
            ownGear = Replay3D.gear(mc.field_71439_g);
            left = HOLD;
        } else if (target != null && --left <= 0) target = null;
    }

    private static List<String> lines() {
        String name = target;
        if (name == null) return new ArrayList<>();
        // When PATTERNS is off, an empty list is passed rather than null, so the "reading
        // recordings" row never appears then.
        return text(name, targetGear, ownGear, EnemyGear.extras(name), PATTERNS.on() ? RivalPatterns.lines(name) : new ArrayList<>());
    }

    /** Colour of the enemy's level against yours: red when his is better, green when yours is. */
    private static String versus(int his, int mine) {
        return his > mine ? "§c" : his < mine ? "§a" : "§f";
    }

    /**
     * Lines for a target: gear codes as {@link Replay3D#gear} packs them (armour in bits 0–2,
     * sword in 3–5), the extras bits of {@link EnemyGear} and the pattern lines (null while the
     * recordings are still being read).
     */
    static List<String> text(String name, int gear, int own, int extras, List<String> patterns) {
        boolean en = Lang.english();
        // Each level has three bits and is capped at 4 to stay inside the name arrays: code 27
        // gives armour 27 & 7 = 3 and sword 27 >> 3 & 7 = 3; a raw 6 shows as 4.
        int armor = Math.min(4, gear & 7), sword = Math.min(4, gear >> 3 & 7);
        int myArmor = Math.min(4, own & 7), mySword = Math.min(4, own >> 3 & 7);
        List<String> out = new ArrayList<>();
        out.add("§f§l" + name);
        out.add("§7" + (en ? "Armour " : "Rüstung ") + versus(armor, myArmor) + (en ? ARMOR_EN : ARMOR_DE)[armor]
                + " §8· §7" + (en ? "Sword " : "Schwert ") + versus(sword, mySword) + (en ? SWORD_EN : SWORD_DE)[sword]);
        List<String> seen = new ArrayList<>();
        // Extras bits are 1 bow, 2 fireball, 4 pearl and 8 TNT; fireball is listed first, and the
        // row is left out when no bit is set.
        if ((extras & 2) != 0) seen.add("§6" + (en ? "Fireball" : "Feuerball"));
        if ((extras & 1) != 0) seen.add("§e" + (en ? "Bow" : "Bogen"));
        if ((extras & 4) != 0) seen.add("§d" + (en ? "Pearl" : "Perle"));
        if ((extras & 8) != 0) seen.add("§cTNT");
        if (!seen.isEmpty()) out.add("§7" + (en ? "Seen: " : "Gesehen: ") + String.join(" ", seen));
        if (patterns == null) out.add("§8" + (en ? "Reading your recordings …" : "Aufnahmen werden gelesen …"));
        else out.addAll(patterns);
        return out;
    }
}
