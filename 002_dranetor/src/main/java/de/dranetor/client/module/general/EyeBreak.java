/*
 * Sends a regular eye-break reminder while the module is switched on. init ties the hidden ON flag
 * to the module's enabled state, registers the settings and subscribes the instance to events. On
 * each client tick the Reminder decides, from the interval and the in-round setting, whether the
 * reminder is due. When it is, a chat line and a toast are shown, and a harp note plays if SOUND
 * is on.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.ToastHud;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class EyeBreak extends Module {
    /**
     * Hidden from the settings list; bindEnabled in init reads and writes the module's on state
     * through it.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting EVERY = new SliderSetting(
            "every", "Alle (Minuten)", 10, 60, 5, 20);
    static final BoolSetting IN_GAME = new BoolSetting(
            "inGame", "Auch mitten in der Runde", false);
    static final BoolSetting SOUND = new BoolSetting("sound", "Leiser Ton", true);
    /**
     * Each instance keeps its own countdown; onTick resets it while the module is off.
     */
    private final Reminder timer = new Reminder();

    public EyeBreak() {
        super("eyebreak", "Augen-Pause",
                "Erinnert dich regelmäßig an eine Augen-Pause – nie im Kampf.",
                Category.GESUNDHEIT);
    }

    @Override
    public String icon() {
        return "eye";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(EVERY.suffix(" min").desc("20-20-20-Regel: alle 20 Min. 20 s in 6 m Ferne schauen"));
        add(IN_GAME.desc("Aus: wartet bis Lobby oder Tod (max. 3 Minuten)"));
        add(SOUND);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Acts only in the END phase and only while a player exists, so each client tick is
        // counted at most once.
        if (event.phase != TickEvent.Phase.END || mc.field_71439_g == null) {
            return;
        }
        if (!ON.on()) {
            // The reset makes the interval start fresh when the module is switched on again.
            timer.reset();
            return;
        }
        // Gets the interval from EVERY and the in-round permission from IN_GAME; only a true
        // result shows the reminder, so every output below happens together.
        if (timer.tick(mc, EVERY.value(), IN_GAME.on())) {
            OriginalExtras.chat("§8» §b§l◉ " + OriginalExtras.tr("Augen-Pause: ", "Eye break: ")
                    + "§f" + OriginalExtras.tr(
                    "Schau 20 Sekunden auf etwas weit Entferntes und blinzle ein paar Mal.",
                    "Look at something far away for 20 seconds and blink a few times."));
            ToastHud.notice(OriginalExtras.tr("Augen-Pause – in die Ferne schauen",
                    "Eye break – look far away"), 0xFF38BDF8);
            if (SOUND.on()) {
                NewHelp.sound("note.harp", 1.5F);
            }
        }
    }
}
