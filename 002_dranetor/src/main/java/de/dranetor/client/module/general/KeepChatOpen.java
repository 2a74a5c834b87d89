package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiDownloadTerrain;
import net.minecraft.client.gui.GuiGameOver;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiSleepMP;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Haelt den Chat offen, wenn das Spiel ihn bei Tod, Respawn oder Weltwechsel
 * schliessen wuerde.
 */
public final class KeepChatOpen extends Module {

    private static final BoolSetting ON = (BoolSetting) new BoolSetting(
        "enabledState", "Aktiv", false).hidden();

    public KeepChatOpen() {
        super("keepchatopen", "Chat offen halten",
            "Chat bleibt bei Tod, Respawn und Weltwechsel offen", Category.CHAT);
    }

    @Override
    public void init() {
        bindEnabled(ON::get, ON::set);
        SafeEvents.register(this);
    }

    /**
     * This is set between GUI input Pre and Post and consumed by the next GuiOpenEvent.
     */
    private boolean playerInput;

    /**
     * Markiert echte Tastatur- und Mauseingaben im GUI. Nur Bildschirmwechsel,
     * die waehrend einer solchen Eingabe passieren, duerfen den Chat schliessen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void keyPre(GuiScreenEvent.KeyboardInputEvent.Pre event) {
        // HIGHEST priority raises the flag before other handlers can open a screen in response to
        // the input.
        playerInput = true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void mousePre(GuiScreenEvent.MouseInputEvent.Pre event) {
        playerInput = true;
    }

    @SubscribeEvent
    public void keyPost(GuiScreenEvent.KeyboardInputEvent.Post event) {
        playerInput = false;
    }

    @SubscribeEvent
    public void mousePost(GuiScreenEvent.MouseInputEvent.Post event) {
        playerInput = false;
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            // Eine nicht abgeschlossene Eingabe darf nicht in spaetere
            // Bildschirmwechsel nachwirken.
            playerInput = false;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void open(GuiOpenEvent event) {
        // The flag is cleared on read, so only the first screen change during one input counts as
        // the player's.
        boolean byPlayer = playerInput;
        playerInput = false;
        if (!ON.on() || byPlayer) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            // Nur im laufenden Spiel eingreifen.
            return;
        }

        // Cancelling the event leaves the current chat screen open instead of switching.
        if (shouldKeep(mc.field_71462_r, event.gui)) {
            event.setCanceled(true);
        }
    }

    static boolean shouldKeep(GuiScreen current, GuiScreen next) {
        // GuiSleepMP ist auch ein GuiChat. Nur der vom Spieler geoeffnete Chat soll
        // geschuetzt werden, nicht Minecrafts automatischer Schlafbildschirm.
        if (!(current instanceof GuiChat) || current instanceof GuiSleepMP || next == current) {
            return false;
        }
        // Only closing the chat (next is null), terrain loading and the death screen are blocked.
        // Any other screen may replace the chat.
        return next == null
            || next instanceof GuiDownloadTerrain
            || next instanceof GuiGameOver;
    }
}
