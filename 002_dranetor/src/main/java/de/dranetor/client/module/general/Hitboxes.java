package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Zeichnet die Hitboxen aller Spieler und Items als Umrisse - wie F3+B.
 *
 * Setzt dazu jeden Tick das Debug-Hitbox-Flag des Render-Managers, solange das Modul aktiv ist.
 */
public final class Hitboxes extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    public Hitboxes() {
        super("hitboxes", "Hitboxen", "Umrisse um Spieler und Items (wie F3+B)", Category.OPTIK);
    }

    @Override public String icon() { return "cube"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // The flag is set only when it is off. Switching it off elsewhere while the module is
        // active is undone on the next tick.
        if (ON.on() && e.phase == TickEvent.Phase.END && mc.func_175598_ae() != null && !mc.func_175598_ae().func_178634_b())
            mc.func_175598_ae().func_178629_b(true);
    }

    /** Schaltet die Hitboxen ab, etwa fuer den Fotomodus. */
    public static void photoOff() {
        // ON is cleared first, so the next tick does not switch the flag back on.
        ON.set(false);
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_175598_ae() != null) mc.func_175598_ae().func_178629_b(false);
    }

    @Override
    protected void onDisable() {
        Minecraft mc = Minecraft.func_71410_x();
        // Disabling always clears the flag, even if it had been switched on by other means.
        if (mc.func_175598_ae() != null) mc.func_175598_ae().func_178629_b(false);
    }
}
