/*
 * Forces a fixed time of day in the client world at the start of each render tick while the module
 * is on. The time is a preset chosen by TIME or, in the fifth mode, a free hour from HOUR. The
 * current day count is kept, so only the time within the day is replaced.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ModeSetting;
import de.dranetor.client.setting.SliderSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class TimeChanger extends Module {

    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final ModeSetting TIME = new ModeSetting("time", "Zeit",
            new String[]{"Morgen", "Mittag", "Abend", "Nacht", "Eigene"}, "Mittag");
    static final SliderSetting HOUR = new SliderSetting("hour", "Uhrzeit", 0, 23.5, 0.5, 12);

    /**
     * Clock values for the first four TIME modes, in the same order as the mode names.
     */
    private static final long[] TICKS = {0, 6000, 12500, 18000};

    public TimeChanger() {
        super("timechanger", "Tageszeit",
              "Immer Tag, Nacht oder Abendrot – nur bei dir", Category.OPTIK);
    }

    @Override public String icon() { return "sun"; }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(TIME);
        // Shows the half-hour slider as clock time, so 7.5 becomes 7:30. The slider is visible
        // only in the fifth mode.
        add(HOUR.format(v -> String.format("%d:%02d", (int) v, (int) Math.round((v - (int) v) * 60)))
                .visibleIf(() -> TIME.index() == 4).sub());
        SafeEvents.register(this);
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!ON.on() || e.phase != TickEvent.Phase.START || mc.field_71441_e == null) return;
        // The custom hour is shifted by 18000 and wrapped, so 6.0 lands on 0, 12.0 on 6000 and 0.0
        // on 18000.
        long t = TIME.index() < 4 ? TICKS[TIME.index()]
                // vanilla clock: 0 = 6:00 sunrise, 6000 = noon, 12000 = sunset, 18000 = midnight
                : (long) ((HOUR.value() * 1000 + 18000) % 24000);
        long day = mc.field_71441_e.func_72820_D() / 24000;
        mc.field_71441_e.func_72877_b(day * 24000 + t);
    }
}
