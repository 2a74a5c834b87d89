/*
 * Opens the mod's screens on the client tick. Other code queues either a screen object or a
 * numbered request through the openNextTick family of methods. onTick, in the END phase, consumes
 * those requests and then checks the profile, hub, menu and coach key bindings. Queued requests
 * open regardless of what is shown, while key-driven screens open only when mc.field_71462_r is
 * null. The profile key targets the player that lookedAtPlayer picks by view angle and distance.
 */
package de.dranetor.client.core;

import de.dranetor.client.gui.CoachScreen;
import de.dranetor.client.gui.HubScreen;
import de.dranetor.client.gui.HudEditorScreen;
import de.dranetor.client.gui.PackBrowserScreen;
import de.dranetor.client.gui.PlayerProfileScreen;
import de.dranetor.client.gui.menu.ModMenu;
import de.dranetor.client.module.CoachModule;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.Vec3;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Öffnet das Hauptmenü und weitere Fenster über Tastenkürzel oder auf
 * Anforderung im nächsten Tick.
 */
public final class MenuOpener {

    /**
     * Key code 54 in category Ascend. onTick opens ModMenu.create() on it when mc.field_71462_r is
     * null.
     */
    public static final KeyBinding MENU_KEY =
            new KeyBinding("Menü öffnen", 54, "Ascend");

    /** Öffnet das Profil des angeblickten Spielers, nur ohne offenes Fenster. */
    public static final KeyBinding PROFILE_KEY =
            new KeyBinding("Spieler-Profil (anschauen)", 35, "Ascend");

    /** Öffnet das Ascend-Hub. */
    public static final KeyBinding HUB_KEY =
            new KeyBinding("Ascend-Hub", 23, "Ascend");

    /** Ein Menü von außerhalb des Tick-Takts öffnen. */
    private static volatile net.minecraft.client.gui.GuiScreen pendingScreen;

    /**
     * Only one screen is held. A second call before the next tick replaces the first, which is
     * then never shown.
     */
    public static void openNextTick(net.minecraft.client.gui.GuiScreen s) { pendingScreen = s; }

    /**
     * The same last-wins rule applies here. Any value other than 2, 3 or 4 falls through to
     * ModMenu.create() in onTick.
     */
    private static volatile int pending = 0; // 1 Menü, 2 HUD-Editor, 3 Coach, 4 Paket-Browser

    /** Menü außerhalb des Tick-Takts öffnen. */
    public static void openNextTick() { pending = 1; }

    /** HUD-Editor außerhalb des Tick-Takts öffnen. */
    public static void openHudEditorNextTick() { pending = 2; }

    /** Coach außerhalb des Tick-Takts öffnen. */
    public static void openCoachNextTick() { pending = 3; }

    /** Paket-Browser außerhalb des Tick-Takts öffnen. */
    public static void openPacksNextTick() { pending = 4; }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // The START phase is ignored, so queued requests and key presses are handled once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (pendingScreen != null) {
                // The screen is copied to a local and the field cleared before opening, so it is
                // consumed even if opening throws.
                net.minecraft.client.gui.GuiScreen s = pendingScreen;
                pendingScreen = null;
                mc.func_147108_a(s);
            }
            // Spieler-Profil: bei Tastendruck ohne offenes Fenster
            if (PROFILE_KEY.func_151468_f() && mc.field_71462_r == null) {
                String n = lookedAtPlayer(mc);
                if (n != null) mc.func_147108_a(new PlayerProfileScreen(null, n));
            }
            if (pending != 0) {
                // The request is read and reset before the screen is built. PackBrowserScreen
                // receives mc.field_71462_r as it reads at this point.
                int p = pending; pending = 0;
                mc.func_147108_a(p == 4 ? new PackBrowserScreen(mc.field_71462_r)
                        : p == 3 ? new CoachScreen() : p == 2 ? new HudEditorScreen(null) : ModMenu.create());
            }
            if (HUB_KEY.func_151468_f() && mc.field_71462_r == null)
                mc.func_147108_a(new HubScreen(null));
            if (MENU_KEY.func_151468_f() && mc.field_71462_r == null) {
                mc.func_147108_a(ModMenu.create());
            }
            // Coach öffnet über die Taste des Coach-Moduls
            if (CoachModule.OPEN_KEY.func_151468_f() && mc.field_71462_r == null) {
                mc.func_147108_a(new CoachScreen());
            }
        } catch (Throwable t) {
            BwLog.LOG.error("Menü konnte nicht geöffnet werden", t);
        }
    }

    /** Der Spieler, auf den der Blick fällt (ähnlicher Winkel, nah dran). */
    private static String lookedAtPlayer(Minecraft mc) {
        // Returns null without mc.field_71439_g or mc.field_71441_e. Otherwise it scans
        // field_73010_i, skipping mc.field_71439_g itself and players for which func_82150_aj is
        // true.
        if (mc.field_71439_g == null || mc.field_71441_e == null) return null;
        Vec3 eye = mc.field_71439_g.func_174824_e(1.0F);
        Vec3 look = mc.field_71439_g.func_70676_i(1.0F);
        String best = null; double bestScore = Double.MAX_VALUE;
        for (EntityPlayer p : mc.field_71441_e.field_73010_i) {
            if (p == mc.field_71439_g || p.func_82150_aj()) continue;
            // Aims at the target's middle height (its y plus half of field_70131_O), measured from
            // the eye vector.
            Vec3 to = new Vec3(p.field_70165_t - eye.field_72450_a,
                    p.field_70163_u + p.field_70131_O / 2.0F - eye.field_72448_b,
                    p.field_70161_v - eye.field_72449_c);
            double dist = to.func_72433_c();
            // Targets farther than 40 or closer than 0.1 are skipped. The lower bound also keeps
            // the division below away from zero.
            if (dist > 40 || dist < 0.1) continue;
            // The cosine is clamped to [-1, 1] so rounding cannot push acos out of its domain and
            // return NaN.
            double angle = Math.acos(Math.max(-1, Math.min(1, to.func_72430_b(look) / dist)));
            // The tolerance widens for near targets. At dist 10, atan(0.09) is about 5.1°, plus 2°
            // gives about 7.1°. At dist 40 it is about 1.3° + 2° ≈ 3.3°.
            double tol = Math.atan(0.9 / dist) + Math.toRadians(2.0);
            if (angle < tol) {
                // The score is angle times distance. For example, 0.05 rad at 10 scores 0.5 and
                // beats 0.02 rad at 30, which scores 0.6. Equal scores keep the first player
                // found.
                double score = angle * dist;
                if (score < bestScore) { bestScore = score; best = p.func_70005_c_(); }
            }
        }
        return best;
    }
}
