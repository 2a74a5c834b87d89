/*
 * Handles the pause menu button with id 1: when a confirmation is needed, it cancels the click and
 * shows MatchLeaveScreen with the leave action instead of leaving at once. needed() requires the
 * module to be on, field_71441_e to be set and func_71387_A() to be false, plus ALL on or
 * Bedwars.inGame or ServerHud.competitive true. request() takes a parent screen and a leave
 * action, so other screens can wrap their own exit in the same check.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Bedwars;
import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.MatchLeaveScreen;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Optionale Rückfrage, bevor über das Pausenmenü eine laufende Runde verlassen wird.
 */
public final class MatchLeaveGuard extends Module {
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting ALL = new BoolSetting(
            "allServers", "Auf jedem Mehrspieler-Server nachfragen", false);

    public MatchLeaveGuard() {
        super("matchleaveguard", "Match-Verlassen-Schutz",
                "Vor dem versehentlichen Verlassen einer laufenden Runde nachfragen",
                Category.CLIENT);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        add(ALL);
        SafeEvents.register(this);
    }

    public static boolean enabled() { return ON.on(); }

    public static boolean needed() {
        Minecraft mc = Minecraft.func_71410_x();
        return ON.on() && mc.field_71441_e != null && !mc.func_71387_A()
                && (ALL.on() || Bedwars.inGame(mc) || ServerHud.competitive());
    }

    /**
     * With no confirmation needed, leave runs at once on the calling thread.
     */
    public static void request(GuiScreen parent, Runnable leave) {
        Minecraft mc = Minecraft.func_71410_x();
        if (needed()) mc.func_147108_a(new MatchLeaveScreen(parent, leave));
        else leave.run();
    }

    @SubscribeEvent
    public void click(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        // Only the in-game menu's button id 1 is handled; other buttons and screens pass through
        // untouched.
        if (!(event.gui instanceof GuiIngameMenu) || event.button.field_146127_k != 1 || !needed()) return;
        event.setCanceled(true);
        // Captured at click time so the delayed action can tell whether the same connection is
        // still active.
        Object serverHandler = Minecraft.func_71410_x().func_147114_u();
        request(event.gui, () -> {
            Minecraft current = Minecraft.func_71410_x();
            // Confirming after the world is gone or after a new connection does nothing, so a late
            // confirmation cannot end a different session.
            if (current.field_71441_e == null || current.func_147114_u() != serverHandler) return;
            current.field_71441_e.func_72882_A();
            current.func_71403_a(null);
            current.func_147108_a(new GuiMultiplayer(new GuiMainMenu()));
        });
    }
}
