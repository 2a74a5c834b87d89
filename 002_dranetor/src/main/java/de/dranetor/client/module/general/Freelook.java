/*
 * Lets the player hold a key to turn a separate camera entity while the real player keeps its own
 * rotation. While the key is held, update() runs at the start of every render tick and client
 * tick. The first valid call begins a session: it creates the camera, installs LookMouse and sets
 * field_74320_O to 1, and later calls copy the player's coordinates into the camera. Around each
 * client tick the renderViewEntity field is pointed back at the player and then restored to the
 * camera, and the world-last pass draws the player and runs a second render call with the player
 * as view. Any failed check calls stop(), which puts back the saved view, mouse helper and
 * perspective.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.core.ServerGuard;
import de.dranetor.client.setting.BoolSetting;
import de.dranetor.client.setting.KeySetting;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityOtherPlayerMP;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.MouseHelper;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class Freelook extends Module {
    /**
     * Shared static binding read by held(), where positive codes are keyboard keys and negative
     * codes are mouse buttons offset by 100.
     */
    public static final KeyBinding KEY =
            new KeyBinding("Freelook (halten)", Keyboard.KEY_LMENU, "Ascend");
    /**
     * Hidden setting that stores the module's on/off state through bindEnabled in init().
     */
    private final BoolSetting enabled =
            (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    /**
     * Set by begin() and cleared by stop(), so it is non-null exactly while a session runs; every
     * handler checks it first.
     */
    private EntityOtherPlayerMP camera;
    /**
     * Captured by begin() so stop() can restore it; previousMouse also keeps reading raw mouse
     * input while LookMouse is installed.
     */
    private Entity previousView;
    private MouseHelper previousMouse;
    private LookMouse lookMouse;
    private int previousPerspective;
    /**
     * True only during the explicit player draw in onWorld, so that onPlayer lets this one render
     * through.
     */
    private boolean renderingPlayer;
    /**
     * True from the START to the END of a client tick in which the view was switched from the
     * camera to the player.
     */
    private boolean playerTick;
    /**
     * Looked up lazily on the first call to view() and reused afterwards.
     */
    private Field viewField;

    /**
     * Writes the renderViewEntity field by reflection, trying the field under both names, and
     * turns an access failure into an IllegalStateException.
     */
    private void view(final Minecraft mc, final Entity entity) {
        if (viewField == null) {
            viewField = ReflectionHelper.findField(Minecraft.class,
                    "renderViewEntity", "field_175622_Z");
        }
        try {
            viewField.set(mc, entity);
        } catch (final IllegalAccessException error) {
            throw new IllegalStateException("Freelook camera unavailable", error);
        }
    }

    public Freelook() {
        super("freelook", "Freelook",
                "Linkes Alt halten: Kamera frei drehen, Laufrichtung bleibt gleich",
                Category.OPTIK);
    }

    @Override
    public void init() {
        add(KeySetting.binding("holdKey", "Freelook halten", KEY)
                .desc("Taste oder zusätzliche Maustaste gedrückt halten"));
        bindEnabled(enabled::get, enabled::set);
        about("Halte linkes Alt zum freien Umsehen. Die Taste lässt sich unter "
                + "Steuerung → Ascend ändern. Auf Hypixel gemäß den Client-Regeln gesperrt.");
        SafeEvents.register(this);
    }

    /**
     * Example: a code of 56 is tested as keyboard key 56, a code of -99 as mouse button 1, and a
     * code of zero counts as not held.
     */
    private boolean held() {
        final int key = KEY.func_151463_i();
        return key > 0 ? Keyboard.isKeyDown(key)
                : key < 0 && Mouse.isButtonDown(key + 100);
    }

    /**
     * Updating at the start of every frame keeps the camera's position in step between client
     * ticks.
     */
    @SubscribeEvent
    public void onFrame(final TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) update();
    }

    /**
     * At START the view is moved from the camera to the player for the rest of the tick and
     * playerTick records this; at END the camera is put back, unless the session is no longer
     * valid.
     */
    @SubscribeEvent
    public void onTick(final TickEvent.ClientTickEvent event) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (event.phase == TickEvent.Phase.START) {
            update();
            if (camera != null && mc.func_175606_aa() == camera) {
                view(mc, mc.field_71439_g);
                playerTick = true;
            }
        } else if (playerTick) {
            playerTick = false;
            if (camera == null) {
                return;
            }
            // An open screen, lost focus, a replaced player or a changed world ends the session
            // instead of restoring the camera.
            if (mc.field_71462_r != null || !mc.field_71415_G
                    || mc.field_71439_g != previousView
                    || mc.field_71441_e != camera.field_70170_p) {
                stop();
                return;
            }
            // The camera is restored only if the view entity is still the player, so a change made
            // elsewhere during the tick is kept.
            if (mc.func_175606_aa() == mc.field_71439_g) {
                view(mc, camera);
            }
        }
    }

    /**
     * Checks every precondition on each call; any failure, including releasing the key, ends the
     * session through stop(), which does nothing when no session runs.
     */
    private void update() {
        final Minecraft mc = Minecraft.func_71410_x();
        if (!isEnabled() || ServerGuard.blocked(id) || !held() || mc.field_71462_r != null
                || !mc.field_71415_G || mc.field_71439_g == null || mc.field_71441_e == null
                || mc.field_71439_g.field_70128_L || mc.field_71439_g.func_70608_bn()
                || mc.field_71439_g.field_70154_o != null
                || (camera != null && camera.field_70170_p != mc.field_71441_e)) {
            stop();
            return;
        }
        // A session only begins while the player itself is the view entity, so a different view
        // entity is left alone.
        if (camera == null) {
            if (mc.func_175606_aa() != mc.field_71439_g) return;
            begin(mc);
        }
        // If the view entity or the mouse helper was replaced, or field_74320_O moved away from 1
        // since begin(), the session ends rather than overriding that change.
        if (mc.func_175606_aa() != camera || mc.field_71417_B != lookMouse
                || mc.field_71474_y.field_74320_O != 1) {
            stop();
            return;
        }
        // The player's coordinate fields are copied each call so the camera moves with the player;
        // rotation is not copied and stays under LookMouse.
        camera.func_70107_b(mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v);
        camera.field_70169_q = mc.field_71439_g.field_70169_q;
        camera.field_70167_r = mc.field_71439_g.field_70167_r;
        camera.field_70166_s = mc.field_71439_g.field_70166_s;
        camera.field_70142_S = mc.field_71439_g.field_70142_S;
        camera.field_70137_T = mc.field_71439_g.field_70137_T;
        camera.field_70136_U = mc.field_71439_g.field_70136_U;
        camera.func_70095_a(mc.field_71439_g.func_70093_af());
    }

    /**
     * Saves the view entity, field_74320_O and the mouse helper before replacing each of them;
     * stop() depends on these saved values.
     */
    private void begin(final Minecraft mc) {
        previousView = mc.func_175606_aa();
        previousPerspective = mc.field_71474_y.field_74320_O;
        previousMouse = mc.field_71417_B;
        // The anonymous subclass answers potion queries from the current player, so effect lookups
        // on the camera report the player's effects, or none when there is no player.
        camera = new EntityOtherPlayerMP(mc.field_71441_e,
                mc.field_71439_g.func_146103_bH()) {
            @Override
            public boolean func_70644_a(final Potion potion) {
                return mc.field_71439_g != null && mc.field_71439_g.func_70644_a(potion);
            }

            public boolean func_82165_m(final int potion) {
                return mc.field_71439_g != null && mc.field_71439_g.func_82165_m(potion);
            }

            @Override
            public PotionEffect func_70660_b(final Potion potion) {
                return mc.field_71439_g == null ? null : mc.field_71439_g.func_70660_b(potion);
            }
        };
        // Both rotation pairs of the camera start at the player's values, so the view does not
        // jump when the session begins.
        camera.field_70177_z = camera.field_70126_B = mc.field_71439_g.field_70177_z;
        camera.field_70125_A = camera.field_70127_C = mc.field_71439_g.field_70125_A;
        lookMouse = new LookMouse();
        mc.field_71417_B = lookMouse;
        mc.field_71474_y.field_74320_O = 1;
        view(mc, camera);
    }

    /**
     * Installed as the game's mouse helper during a session: the saved helper reads the movement,
     * the camera is turned by it, and this helper's own deltas are zeroed so the player is not
     * turned.
     */
    private final class LookMouse extends MouseHelper {
        @Override
        public void func_74374_c() {
            previousMouse.func_74374_c();
            final Minecraft mc = Minecraft.func_71410_x();
            if (camera != null) {
                // Example: with field_74341_c at 0.5, sensitivity is 0.5 * 0.6 + 0.2 = 0.5 and
                // scale is 0.5 * 0.5 * 0.5 * 8 = 1.0, so movement is applied one to one.
                final float sensitivity = mc.field_71474_y.field_74341_c * 0.6f + 0.2f;
                final float scale = sensitivity * sensitivity * sensitivity * 8.0f;
                camera.func_70082_c(previousMouse.field_74377_a * scale,
                        previousMouse.field_74375_b * scale
                                * (mc.field_71474_y.field_74338_d ? -1 : 1));
                // The second rotation pair is kept equal to the new rotation after each turn.
                camera.field_70126_B = camera.field_70177_z;
                camera.field_70127_C = camera.field_70125_A;
            }
            // Zeroed so that any code reading this helper's deltas sees no movement.
            field_74375_b = 0;
            field_74377_a = 0;
        }
    }

    /**
     * Runs at highest priority to cancel the player's normal draw while the camera is the view,
     * except for the draw that onWorld performs itself.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onPlayer(final RenderPlayerEvent.Pre event) {
        final Minecraft mc = Minecraft.func_71410_x();
        if (camera != null && mc.func_175606_aa() == camera
                && event.entityPlayer == mc.field_71439_g && !renderingPlayer) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onWorld(final RenderWorldLastEvent event) {
        // The whole pass is skipped while PovCapture.cleanVisuals() returns true.
        if (PovCapture.cleanVisuals()) return;
        final Minecraft mc = Minecraft.func_71410_x();
        if (camera == null || mc.func_175606_aa() != camera || mc.field_71439_g == null) {
            return;
        }
        final RenderManager manager = mc.func_175598_ae();
        // The manager's field_78734_h and shadow flag are saved so the finally block restores them
        // even if drawing throws.
        final Entity previous = manager.field_78734_h;
        final boolean shadows = manager.func_178627_a();
        // This flag lets the following draw get past onPlayer's cancel.
        renderingPlayer = true;
        manager.field_78734_h = mc.field_71439_g;
        manager.func_178633_a(false);
        try {
            mc.field_71460_t.func_180436_i();
            RenderHelper.func_74519_b();
            manager.func_147937_a(mc.field_71439_g, event.partialTicks);
        } finally {
            manager.field_78734_h = previous;
            manager.func_178633_a(shadows);
            renderingPlayer = false;
            RenderHelper.func_74518_a();
            mc.field_71460_t.func_175072_h();
        }
        // Run this pass with the real player as view entity, then restore the camera.
        final Entity view = mc.func_175606_aa();
        // Checked again before the second render call, which runs with the player as view; the
        // finally block puts the saved view back even if that call throws.
        if (camera == null || view != camera) return;
        view(mc, mc.field_71439_g);
        try {
            mc.field_71460_t.func_78473_a(event.partialTicks);
        } finally {
            view(mc, view);
        }
    }

    @Override
    protected void onDisable() {
        stop();
    }

    /**
     * Restores only what this session still owns: the view if the camera is still the view, the
     * mouse helper if LookMouse is still installed, and field_74320_O if it is still 1; then
     * clears all session state, so a call with no session does nothing.
     */
    private void stop() {
        if (camera == null) return;
        final Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_175606_aa() == camera) {
            // Both branches yield the current player, because previousView is chosen only when it
            // equals that player.
            view(mc, previousView == mc.field_71439_g ? previousView : mc.field_71439_g);
        }
        if (mc.field_71417_B == lookMouse) mc.field_71417_B = previousMouse;
        if (mc.field_71474_y.field_74320_O == 1) {
            mc.field_71474_y.field_74320_O = previousPerspective;
        }
        camera = null;
        previousView = null;
        previousMouse = null;
        lookMouse = null;
        playerTick = false;
    }
}
