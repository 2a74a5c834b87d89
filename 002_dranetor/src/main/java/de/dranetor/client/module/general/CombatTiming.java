/*
 * Scores the local player's melee hits. onAttack counts each hit on a living target as early or
 * good, calling it early when the target's field_70737_aN is above 1. With WTAP on, it also grades
 * a follow-up hit within 1500 ms as with or without reset, but only while func_70051_ag is true.
 * onTick sets the shared static flag resetSinceHit at each tick end where func_70051_ag is false,
 * and every hit clears it, so a reset means that condition occurred between two hits. The counters
 * and the last feedback text feed the HUD lines.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.TextHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.EntityLivingBase;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * "Kampf-Timing" – Timing-Uebung auf Basis der Angriffs-Events.
 * Bewertet, ob Treffer nach abgelaufener Opfer-Schonzeit sitzen, und optional,
 * ob der Sprint zwischen zwei Treffern einer Combo (innerhalb von 1,5 s) kurz
 * beendet wurde – der klassische W-Tap/S-Tap.
 */
public final class CombatTiming extends Module {

    /**
     * Hidden setting holding the enabled state; init binds the module's on/off to it, and onAttack
     * checks it before scoring.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting WTAP = new BoolSetting("wtap", "Sprint-Reset (W-Tap) bewerten", true);

    /** {gute Treffer, verfrueht, Treffer mit Sprint-Reset, Treffer ohne Sprint-Reset}. */
    private static int good, early, resets, noReset;
    /**
     * Returns a new array in the order good, early, resets, noReset, so callers can't change the
     * counters through it.
     */
    static int[] stats() { return new int[] { good, early, resets, noReset }; }

    /**
     * Starts true so the first combo hit can count as a reset; onTick sets it, onAttack clears it.
     */
    private static boolean resetSinceHit = true;
    private static long lastHit;
    private static String feedback = "";
    private static long feedbackAt;

    public CombatTiming() {
        super("combattiming", "Kampf-Timing", "Trainiert Treff-Timing und Sprint-Reset zwischen Schlägen.", Category.TRAINING);
    }

    @Override public String icon() { return "sword"; }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(WTAP.desc("Mehr Rückstoß nur, wenn der Sprint zwischen Treffern kurz endet",
            "(W kurz loslassen oder S antippen)"));
        // Zeroes all four counters in one chained assignment; lastHit, resetSinceHit and the
        // feedback text are left as they are.
        add(new ButtonSetting("reset", "Werte zurücksetzen", () -> good = early = noReset = resets = 0));
        addHud(new TextHud("combattiming", "Kampf-Timing", 0.5f, 0.62f, CombatTiming::lines,
            () -> Arrays.asList("§7Timing §g82% §7· Reset §e61%", "§g✔ " + ProModules.tr("perfekt", "perfect")),
            () -> ON.on(), () -> -1, () -> true, () -> true));
        SafeEvents.register(this);
    }

    @SubscribeEvent public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Runs once per tick in the END phase, and only while a player exists, so the call below
        // never sees a null player.
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null) return;
        // Solange wir nicht sprinten, gilt das als Sprint-Reset
        if (!mc.field_71439_g.func_70051_ag()) resetSinceHit = true;
    }

    @SubscribeEvent public void onAttack(AttackEntityEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Skips hits while disabled, hits by other players and non-living targets, which also
        // keeps the cast below valid.
        if (!ON.on() || event.entityPlayer != mc.field_71439_g || !(event.target instanceof EntityLivingBase)) return;
        EntityLivingBase target = (EntityLivingBase) event.target;
        long now = System.currentTimeMillis();
        // Example: hits at 10000 and 11200 ms are 1200 ms apart, so the second is a combo; 1600 ms
        // apart it is not. lastHit moves on every counted hit.
        boolean combo = now - lastHit < 1500;
        lastHit = now;
        // gutes Timing: Ziel ist (fast) nicht mehr in seiner Treffer-Schonzeit
        boolean tooEarly = target.field_70737_aN > 1;
        if (tooEarly) early++; else good++;
        String fb = tooEarly ? "§h✘ " + ProModules.tr("zu früh", "too early")
                             : "§g✔ " + ProModules.tr("gutes Timing", "good timing");
        // Reset-Bewertung: zählt nur innerhalb einer Combo (zweiter Treffer rasch nach dem ersten)
        if (WTAP.on() && combo && mc.field_71439_g.func_70051_ag()) {
            if (resetSinceHit) { resets++; }
            else { noReset++; fb += " §7· §e" + ProModules.tr("kein Sprint-Reset", "no sprint reset"); }
        }
        resetSinceHit = false;    // bis zum nächsten Treffer ist ein neuer Reset nötig
        feedback = fb;
        feedbackAt = now;
    }

    /**
     * Share of a in a+b by integer division, colored at 75 and 50; e.g. a=3, b=1 gives 300/4 = 75,
     * the top color. An empty total shows a dash instead of dividing by zero.
     */
    private static String pct(int a, int b) {
        if (a + b == 0) return "§8–";
        int p = a * 100 / (a + b);
        return (p >= 75 ? "§g" : p >= 50 ? "§e" : "§h") + p + "%";
    }

    private static List<String> lines() {
        // No lines until a hit has been scored, so the HUD is empty again after the reset button.
        if (good + early == 0) return java.util.Collections.emptyList();
        List<String> out = new ArrayList<>();
        out.add("§7Timing " + pct(good, early) + (WTAP.on() ? " §7· Reset " + pct(resets, noReset) : ""));
        // The last hit's feedback stays visible for 1500 ms after it was set.
        if (System.currentTimeMillis() - feedbackAt < 1500) out.add(feedback);
        return out;
    }
}
