/*
 * Zeroes the player's field_70737_aN for the span of each rendered frame and then puts the old
 * value back. At the START of a render tick, when the module is on, the value is stored in saved
 * and cleared. At the END it is written back, so the change is seen only while the frame is drawn.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class NoHurtCam extends Module {
    static final BoolSetting ON =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /**
     * -1 marks that nothing needs restoring; the END branch restores only a value of 0 or more.
     */
    private int saved = -1;

    public NoHurtCam() {
        super("nohurtcam", "Kein Treffer-Wackeln",
                "Kein Kamera-Wackeln, wenn du getroffen wirst", Category.OPTIK);
    }

    @Override
    public String icon() {
        return "eye";
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // With no player there is nothing to restore, so any held value is dropped and cannot be
        // written into a later player object.
        if (mc.field_71439_g == null) {
            saved = -1;
            return;
        }
        if (event.phase == TickEvent.Phase.START) {
            if (ON.on()) {
                saved = mc.field_71439_g.field_70737_aN;
                mc.field_71439_g.field_70737_aN = 0;
            }
        } else if (saved >= 0) {
            mc.field_71439_g.field_70737_aN = saved;
            saved = -1;
        }
    }
}
