/*
 * A reminder module: while its hidden ON flag is set, it passes the EVERY interval to a Reminder
 * on each end-of-tick, and each time the Reminder reports that the interval is due it posts a chat
 * line, a toast and a drink sound. When STRETCH is on, every second reminder is a movement break
 * instead of a drink reminder.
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

/**
 * „Trink-Erinnerung“: erinnert alle X Minuten per Chat und Toast ans
 * Trinken – und, wenn aktiviert, bei jeder zweiten Erinnerung ans
 * Strecken/Aufstehen.
 */
public final class Hydrate extends Module {

    /**
     * Hidden, because init binds it as the module's own on/off state rather than a setting shown
     * in the list.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final SliderSetting EVERY = new SliderSetting("every", "Alle (Minuten)", 15.0, 120.0, 5.0, 45.0);
    static final BoolSetting STRETCH = new BoolSetting("stretch", "Auch ans Strecken erinnern", true);

    private final Reminder timer = new Reminder();
    /**
     * Counts reminders, but only advances while STRETCH is on, because of the short-circuit below.
     */
    private int n;

    public Hydrate() {
        super("hydrate", "Trink-Erinnerung", "Erinnert dich in Pausen ans Trinken und ab und zu ans Strecken.", Category.GESUNDHEIT);
    }

    @Override public String icon() { return "drop"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(EVERY.suffix(" min"));
        add(STRETCH.desc("Jede zweite Erinnerung: kurz aufstehen und lockern"));
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (e.phase != TickEvent.Phase.END || mc.field_71439_g == null) return;
        // While the module is off, the timer is reset on every tick instead of being ticked.
        if (!ON.on()) { timer.reset(); return; }
        if (timer.tick(mc, EVERY.value(), false)) {
            // Even n gives a drink reminder and odd n a stretch, so reminders alternate drink,
            // stretch, drink, stretch; with STRETCH off, n stays put and every reminder is a drink
            // one.
            boolean stretch = STRETCH.on() && n++ % 2 == 1;
            OriginalExtras.chat("§8» §3§l◆ " + (stretch
                    ? OriginalExtras.tr("Bewegungs-Pause: ", "Move break: ") + "§f" + OriginalExtras.tr("Kurz aufstehen, Handgelenke und Schultern lockern.", "Stand up, loosen your wrists and shoulders.")
                    : OriginalExtras.tr("Trink-Erinnerung: ", "Hydration: ") + "§f" + OriginalExtras.tr("Zeit für ein Glas Wasser!", "Time for a glass of water!")));
            ToastHud.notice(stretch ? OriginalExtras.tr("Bewegungs-Pause", "Move break") : OriginalExtras.tr("Zeit zu trinken", "Time to drink"), 0xFF22D3EE);
            NewHelp.sound("random.drink", 1f);
        }
    }
}
