/*
 * Sets the game's camera view mode on each client tick. A key can toggle or hold the back view,
 * and F5 can skip the front view. Two automatic triggers also show the back view for a short time,
 * during backwards bridging or after a fireball launch. The view in place before a change is saved
 * so it can be restored: held covers the hold mode and autoSaved covers the automatic triggers.
 * lastView records the mode at the end of each tick, so the next tick can see what F5 just
 * changed. Timing for the automatic views is counted in ticks.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.init.Items;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Switches straight to the rear third-person view by key, skipping the front view. The key
 * binding is listed in the "Ascend" category and is unbound by default.
 */
public final class Snaplock extends Module {

    /**
     * No key is bound at first, so key-driven behaviour starts only after the user assigns one in
     * the controls menu.
     */
    public static final KeyBinding KEY = new KeyBinding("Snaplock (F5 von hinten)", Keyboard.KEY_NONE, "Ascend");

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting MODE = new ModeSetting("mode", "Taste", new String[] {"Umschalten", "Halten"}, "Umschalten");
    static final BoolSetting SKIP_FRONT = new BoolSetting("skipFront", "F5 ohne Ansicht von vorne", true);
    static final BoolSetting AUTO_BRIDGE =
        new BoolSetting("autoBridge", "Beim Bridgen nach hinten", false);
    static final BoolSetting AUTO_FIREBALL =
        new BoolSetting("autoFireball", "Beim Feuerball-Sprung nach hinten", false);

    /**
     * View to restore when the held key is released; -1 while no hold is active.
     */
    private int held = -1;
    private int lastView;
    /**
     * The value -2 means the automatic view started while the back view was already showing, so
     * nothing is restored afterwards.
     */
    private int autoSaved = -1; // -1 = none engaged
    private long tick;
    /**
     * Tick until which the automatic back view stays on. Each trigger can only push it later,
     * never earlier.
     */
    private long autoUntil;
    /**
     * Using a fire charge arms detection of an upward launch for 30 ticks.
     */
    private long fbArmedUntil;
    /**
     * Tick at which a fireball launch was seen; -1 while none is in flight.
     */
    private long fbStart = -1;

    public Snaplock() {
        super("snaplock", "Snaplock",
            "Direkt in F5 von hinten – per Taste, ohne die Ansicht von vorne", Category.ALLGEMEIN);
    }

    @Override public String icon() { return "eye"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(MODE.desc("Umschalten: einmal drücken = hinten / wieder Ich-Sicht",
            "Halten: nur solange die Taste gedrückt ist (kurz umschauen)",
            "Taste: Optionen -> Steuerung -> Ascend"));
        add(SKIP_FRONT.desc("F5 wechselt nur noch zwischen Ich-Sicht und hinten"));
        add(AUTO_BRIDGE.desc("Beim Rückwärts-Bridgen (nach unten schauen, Blöcke setzen) kurz von hinten – du siehst die Kante",
            "Danach zurück in die Ich-Sicht"));
        add(AUTO_FIREBALL.desc("Nach einem Feuerball-Sprung von hinten, bis du wieder landest – du siehst, wo du hinfliegst"));
        SafeEvents.register(this);
    }

    private static boolean keyDown() {
        // Code 0 means unbound. Negative codes are mouse buttons stored with an offset of -100, so
        // -100 is button 0.
        int k = KEY.func_151463_i();
        if (k == 0) return false;
        return k < 0 ? Mouse.isButtonDown(k + 100) : Keyboard.isKeyDown(k);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null) return;
        // While the module is off, any held view is restored. The automatic view is restored only
        // if the back view still shows. lastView keeps updating so the skip check has a current
        // baseline when the module is turned back on.
        if (!ON.on()) {
            release(mc);
            if (autoSaved >= 0 && mc.field_71474_y.field_74320_O == 1) mc.field_71474_y.field_74320_O = autoSaved;
            autoSaved = -1;
            lastView = mc.field_71474_y.field_74320_O;
            return;
        }
        // Skip the front view: F5 from the back view goes straight to first person.
        if (SKIP_FRONT.on() && lastView == 1 && mc.field_71474_y.field_74320_O == 2) {
            mc.field_71474_y.field_74320_O = 0;
        }
        if (MODE.index() == 1) {
            // Hold mode ignores the key while a screen is open. The held < 0 check saves the view
            // only on the first tick of a press.
            boolean down = mc.field_71462_r == null && keyDown();
            if (down && held < 0) {
                held = mc.field_71474_y.field_74320_O;
                mc.field_71474_y.field_74320_O = 1;
            } else if (!down) {
                release(mc);
            }
        } else if (KEY.func_151468_f() && mc.field_71462_r == null) {
            mc.field_71474_y.field_74320_O = mc.field_71474_y.field_74320_O == 1 ? 0 : 1;
        }
        // Runs after the key handling so the automatic triggers see the view the key just set.
        // lastView is then read last.
        auto(mc);
        lastView = mc.field_71474_y.field_74320_O;
    }

    private void auto(Minecraft mc) {
        tick++;
        EntityPlayerSP p = mc.field_71439_g;
        ItemStack h = p.func_70694_bm();
        // True when the use-item key is held with no screen open. Both automatic triggers require
        // it.
        boolean use = mc.field_71462_r == null && mc.field_71474_y.field_74313_G.func_151470_d();
        // Backwards bridging: placing blocks while looking down and moving backwards.
        if (AUTO_BRIDGE.on() && use && h != null && h.func_77973_b() instanceof ItemBlock
                && p.field_70125_A > 60f) {
            double yaw = Math.toRadians(p.field_70177_z);
            // Velocity along the direction opposite to the player's facing. Above 0.02 counts as
            // moving backwards, and the view then stays for 20 ticks after the last such tick.
            double back = p.field_70159_w * Math.sin(yaw) - p.field_70179_y * Math.cos(yaw);
            if (back > 0.02) autoUntil = Math.max(autoUntil, tick + 20);
        }
        // Fireball jump: after using a fire charge, an upward launch shows the back view until landing.
        if (AUTO_FIREBALL.on()) {
            if (use && h != null && h.func_77973_b() == Items.field_151059_bz) fbArmedUntil = tick + 30;
            // A launch is an upward speed above 0.5 inside the armed window. It is recorded only
            // once until the player lands.
            if (fbStart < 0 && tick < fbArmedUntil && p.field_70181_x > 0.5) fbStart = tick;
            if (fbStart >= 0) {
                autoUntil = Math.max(autoUntil, tick + 10);
                // Each tick in flight extends the view by 10 ticks. Touching the ground ends the
                // flight only after more than 5 ticks, so standing on the ground at launch does
                // not cancel it straight away.
                if (p.field_70122_E && tick - fbStart > 5) fbStart = -1;
            }
        }
        // The automatic view is inactive while a hold-mode press is in progress.
        boolean active = tick < autoUntil && held < 0;
        if (active && autoSaved == -1) {
            int v = mc.field_71474_y.field_74320_O;
            // If the back view was already showing, -2 records that there is nothing to restore.
            autoSaved = (v == 1) ? -2 : v;
            mc.field_71474_y.field_74320_O = 1;
        } else if (!active && autoSaved != -1) {
            // The saved view is restored only if the back view is still showing, so a view the
            // user picked in the meantime is kept.
            if (autoSaved >= 0 && mc.field_71474_y.field_74320_O == 1) {
                mc.field_71474_y.field_74320_O = autoSaved;
            }
            autoSaved = -1;
        }
    }

    /** Debug hook: enables the automatic back views without opening the GUI. */
    public static void debugAuto(boolean on) { AUTO_BRIDGE.set(on); AUTO_FIREBALL.set(on); }

    private void release(Minecraft mc) {
        // Does nothing unless a hold is active.
        if (held >= 0) {
            mc.field_71474_y.field_74320_O = held;
            held = -1;
        }
    }

    /** Debug hook: sets the module state and turns on skipping the front view. */
    public static void debugEnable(boolean on) {
        ON.set(on);
        SKIP_FRONT.set(true);
    }

    @Override
    protected void onDisable() {
        release(Minecraft.func_71410_x());
    }
}
