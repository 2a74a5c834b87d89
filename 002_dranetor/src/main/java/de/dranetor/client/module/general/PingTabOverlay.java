/*
 * Replaces the game's player-list overlay with a subclass that, while TabPing is active, draws
 * each player's latency as coloured text at the right edge of the row. install swaps the private
 * GuiIngame field by reflection and carries over the old header and footer. pingText takes the
 * local player's own latency from PingMeter and everyone else's from the tab entry.
 */
package de.dranetor.client.module.general;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiPlayerTabOverlay;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Replaces the player-list overlay and draws the latency as a right-aligned number. */
public final class PingTabOverlay extends GuiPlayerTabOverlay {
    /**
     * Looked up once on first install and then reused.
     */
    private static Field overlayField;
    private final Minecraft client;
    private PingTabOverlay(Minecraft mc) { super(mc, mc.field_71456_v); client = mc; }
    public static void install(Minecraft mc) {
        // A repeated call is a no-op once installed, and nothing happens before the in-game GUI
        // exists.
        if (mc.field_71456_v == null || mc.field_71456_v.func_175181_h() instanceof PingTabOverlay) return;
        try {
            if (overlayField == null) overlayField = ReflectionHelper.findField(GuiIngame.class, "overlayPlayerList", "field_175196_v");
            GuiPlayerTabOverlay old = mc.field_71456_v.func_175181_h(); PingTabOverlay next = new PingTabOverlay(mc);
            // Header and footer are copied from the old overlay so they survive the swap.
            next.func_175244_b((IChatComponent) ReflectionHelper.findField(GuiPlayerTabOverlay.class, "header", "field_175256_i").get(old));
            next.func_175248_a((IChatComponent) ReflectionHelper.findField(GuiPlayerTabOverlay.class, "footer", "field_175255_h").get(old));
            overlayField.set(mc.field_71456_v, next);
        } catch (Exception e) { throw new IllegalStateException("Cannot install numeric tab ping", e); }
    }
    @Override public String func_175243_a(NetworkPlayerInfo info) {
        // Appends the team suffix, and while TabPing is active adds eight spaces that widen each
        // name so rows have room for the number.
        return super.func_175243_a(info) + SharedCosmetics.teamSuffix(info.func_178845_a().getId()) + (TabPing.active() ? "        " : "");
    }
    public static String pingText(NetworkPlayerInfo info) {
        Minecraft mc = Minecraft.func_71410_x();
        boolean own = mc.field_71439_g != null && mc.field_71439_g.func_110124_au().equals(info.func_178845_a().getId());
        // Only the own entry in multiplayer uses PingMeter, with the tab value as its fallback.
        int ms = own && !mc.func_71356_B() ? PingMeter.get(info.func_178853_c()) : info.func_178853_c();
        // A value of 0 or less shows a grey dash. For example, 200 gives "§6200ms", and 12000
        // gives "§c9999+ms".
        return ms <= 0 ? "§7—" : (ms < 80 ? "§a" : ms < 150 ? "§e" : ms < 300 ? "§6" : "§c") + (ms > 9999 ? "9999+" : Integer.toString(ms)) + "ms";
    }
    @Override protected void func_175245_a(int width, int x, int y, NetworkPlayerInfo info) {
        if (!TabPing.active()) { super.func_175245_a(width, x, y, info); return; }
        // Right-aligns the text by subtracting its width, plus one pixel, from the row's right
        // edge.
        String text = pingText(info); client.field_71466_p.func_175063_a(text, x + width - client.field_71466_p.func_78256_a(text) - 1, y, 0xFFFFFFFF);
    }
}
