/*
 * Opens the searchable PlayerListScreen when the player presses the right mouse button or Enter
 * while the player-list key bind is held, or from a settings button. Pinned players are kept as
 * UUID strings in PINS. pinned() tests membership, and pin() toggles an entry and saves the
 * config.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.ClientConfig;
import de.dranetor.client.core.MenuOpener;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.PlayerListScreen;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.ButtonSetting;
import de.dranetor.client.setting.TextSetting;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Keyboard;

/**
 * Searchable player list, opened with Tab + right-click or Tab + Enter. Pinned
 * players are stored as a comma-separated list of UUIDs.
 */
public final class InteractiveTab extends Module
{
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();

    /**
     * Holds at most 50 UUIDs. 50 × 36 characters plus 49 commas is 1849, within maxLength 2200.
     */
    static final TextSetting PINS =
            (TextSetting) new TextSetting("pinnedPlayers", "Angeheftete Spieler", "").maxLength(2200).hidden();

    /**
     * Enter's state on the previous tick, so the list opens only on the press and not on every
     * tick the key stays down.
     */
    private boolean enter;

    public InteractiveTab()
    {
        super("interactivetab", "Interaktive Spielerliste",
                "Tab + Rechtsklick oder Enter: suchen, anheften und anschreiben", Category.SOZIAL);
    }

    @Override
    public void init()
    {
        bindEnabled(ON::get, ON::set);
        add(PINS);
        add(new ButtonSetting("open", "Spielerliste öffnen", InteractiveTab::open));
        SafeEvents.register(this);
    }

    public static void open()
    {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a world nothing opens. The current screen becomes the list's parent, and opening
        // waits for the next tick.
        if (mc.field_71441_e != null)
            MenuOpener.openNextTick(
                    new PlayerListScreen(mc.field_71462_r));
    }

    public static boolean pinned(UUID id)
    {
        // Matches whole tokens only. An empty PINS splits to a single "" and matches no UUID.
        return Arrays.asList(PINS.get().split(",")).contains(id.toString());
    }

    public static void pin(UUID id)
    {
        // Drop the empty token that splitting an empty list leaves behind.
        LinkedHashSet<String> pins =
                new LinkedHashSet<String>(Arrays.asList(PINS.get().split(",")));
        pins.remove("");
        // Pinning toggles: an existing UUID is removed, and otherwise it is appended.
        if (!pins.remove(id.toString()))
        {
            // At 50 entries the oldest pin, first in insertion order, is dropped to make room.
            if (pins.size() >= 50) pins.remove(pins.iterator().next());
            pins.add(id.toString());
        }
        PINS.set(String.join(",", pins));
        ClientConfig.save();
    }

    @SubscribeEvent
    public void mouse(MouseEvent e)
    {
        Minecraft mc = Minecraft.func_71410_x();
        // Reacts only to a right-button press with no screen open, a player present and
        // field_74321_H held.
        if (ON.on() && mc.field_71462_r == null && mc.field_71439_g
                != null && mc.field_71474_y.field_74321_H.func_151470_d() && e.button == 1
                && e.buttonstate)
        {
            // Canceling keeps the right-click from also reaching the game.
            e.setCanceled(true);
            open();
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent e)
    {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // Checks that the LWJGL keyboard exists before polling it.
        boolean down = Keyboard.isCreated() && Keyboard.isKeyDown(Keyboard.KEY_RETURN);
        if (ON.on() && down && !enter && mc.field_71462_r == null && mc.field_71439_g
                != null && mc.field_71474_y.field_74321_H.func_151470_d()) open();
        // Stored every tick, even while disabled, so turning the module on mid-press does not
        // count as a new press.
        enter = down;
    }
}
