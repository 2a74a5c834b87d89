/*
 * Shows a ten-second on-screen warning when trigger() is called, with a line giving a direction
 * arrow, horizontal distance and rough travel time to the block returned by OwnBed.get(), plus up
 * to three optional beeps. trigger() sets two shared static values: a deadline and a beep count.
 * lines() feeds the HUD text and returns nothing once the deadline has passed. onTick() spends the
 * beep count at one tone every fifth tick. The HUD preview lambda shows fixed sample text instead
 * of live values.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.ascy.AscyIngame;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.core.UiSound;
import de.dranetor.client.setting.BoolSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.BlockPos;
import net.minecraft.util.MathHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Fallen-Alarm: Warntext und Pfeil zur Basis, wenn deine Falle auslöst. */
public final class TrapAlarm extends Module {

    static final BoolSetting ON = (BoolSetting)
            new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting SOUND = new BoolSetting("sound", "Zusätzlicher Alarmton", true);

    /**
     * Wall-clock deadline in milliseconds; it is zero until the first trigger, so lines() stays
     * empty until then.
     */
    private static long until;
    /**
     * Tones still to play; set to 3 only when SOUND is on and UiSound.alert() returned false,
     * otherwise 0.
     */
    private static int beeps;

    public TrapAlarm() {
        super("trapalarm", "Fallen-Alarm", "Große Warnung und Pfeil zur Basis, wenn deine Falle auslöst", Category.WELT);
    }

    @Override
    public String icon() {
        return "shield";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(SOUND.desc("Drei kurze Töne zusätzlich zu Hypixels Meldung"));
        addHud(new TextHud("trapalarm", "Fallen-Alarm", 0.5f, 0.30f,
                TrapAlarm::lines,
                () -> Arrays.asList("§h§l" + ProModules.tr("FALLE AUSGELÖST!", "TRAP TRIGGERED!"),
                        "§f↖ §7" + ProModules.tr("Basis", "Base") + " §f38 " + Lang.t("Blöcke") + " §7· ~7 s"),
                ON::on, () -> -1, () -> true, () -> true));
        OwnBed.get();
        SafeEvents.register(this);
    }

    /** Startet den Alarm für zehn Sekunden. */
    static void trigger() {
        // Runs even when the module is off; only the deadline and the beeps depend on ON.
        AscyIngame.trapTriggered();
        if (ON.on()) {
            until = System.currentTimeMillis() + 10_000;
            beeps = SOUND.on() && !UiSound.alert() ? 3 : 0;
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // The modulo-5 test on field_70173_aa spaces the three tones five ticks apart instead of
        // playing them in consecutive ticks.
        if (event.phase == TickEvent.Phase.END && beeps > 0 && mc.field_71439_g != null
                && mc.field_71439_g.field_70173_aa % 5 == 0) {
            beeps--;
            mc.field_71439_g.func_85030_a("note.pling", 1.0f, 1.6f);
        }
    }

    private static List<String> lines() {
        Minecraft mc = Minecraft.func_71410_x();
        if (System.currentTimeMillis() > until || mc.field_71439_g == null) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        out.add("§h§l" + ProModules.tr("FALLE AUSGELÖST!", "TRAP TRIGGERED!"));
        BlockPos bed = OwnBed.get();
        if (bed != null) {
            // Adding 0.5 aims at the block's centre; only x and z are used, so the distance is
            // horizontal.
            double dx = bed.func_177958_n() + 0.5 - mc.field_71439_g.field_70165_t;
            double dz = bed.func_177952_p() + 0.5 - mc.field_71439_g.field_70161_v;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // The time estimate divides by 5.6 blocks per second and never shows less than 1: 38
            // blocks gives 6.8, rounded to 7 s; 2 blocks gives 0.36, rounded to 0 and raised to 1.
            out.add("§f" + arrow(mc, dx, dz) + " §7" + ProModules.tr("Basis", "Base")
                    + " §f" + Math.round(dist) + " " + Lang.t("Blöcke")
                    + " §7· ~" + Math.max(1L, Math.round(dist / 5.6)) + " s");
        }
        return out;
    }

    static String arrow(Minecraft mc, double dx, double dz) {
        // Heading to the target in degrees, with dx = 0 and positive dz giving 0; field_70177_z is
        // then subtracted to make it relative.
        double target = Math.toDegrees(Math.atan2(-dx, dz));
        double rel = MathHelper.func_76138_g(target - mc.field_71439_g.field_70177_z);
        String[] arrows = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
        // rel can be negative, so adding 360 and taking modulo maps it into 0..360, and each 45°
        // sector picks an arrow; the final % 8 folds values near 360 back to ↑. For example, 350°
        // gives round(7.78) = 8, which becomes 0, and -45° gives 315, which becomes 7, or ↖.
        int i = (int) Math.round(((rel + 360) % 360) / 45.0) % 8;
        return arrows[i];
    }
}
