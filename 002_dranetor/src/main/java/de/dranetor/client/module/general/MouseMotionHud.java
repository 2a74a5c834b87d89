/*
 * Records the camera movement the game applied each rendered frame in a fixed ring of TRAIL slots,
 * and draws it as a fading trail inside a square HUD box with an optional speed line below.
 * onRender samples at the end of every render tick. sample() writes one slot and advances head,
 * and both speed() and the Element's render() read the same arrays on the render thread. The
 * module's on state is the hidden ON setting bound through bindEnabled, so ON gates both sampling
 * and drawing.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.Category;
import de.dranetor.client.core.HudElement;
import de.dranetor.client.core.Lang;
import de.dranetor.client.core.Module;
import de.dranetor.client.core.SafeEvents;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;
import de.dranetor.client.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Mausbewegung als HUD: ein Feld, in dem die letzten Bewegungen als Spur vom Mittelpunkt aus zu
 * sehen sind, und darunter das Tempo in Pixeln pro Sekunde – für Streams und zum Prüfen der
 * eigenen Zielruhe.
 */
public final class MouseMotionHud extends Module {

    /**
     * Hidden from the settings list; bindEnabled in init() makes it carry the module's on/off
     * state.
     */
    static final BoolSetting ON = (BoolSetting) new BoolSetting("enabledState", "Aktiv", false).hidden();
    static final BoolSetting SPEED = new BoolSetting("speed", "Tempo anzeigen", true);

    /** Frames kept in the trail. */
    static final int TRAIL = 24;
    /**
     * Edge length in GUI pixels of the square box; height() adds 11 below it for the speed line.
     */
    private static final int BOX = 48;

    /** Per frame: mouse movement and frame length in seconds, newest at {@code head - 1}. */
    private final float[] dx = new float[TRAIL], dy = new float[TRAIL], dt = new float[TRAIL];
    /**
     * head is the slot the next sample writes. count grows to TRAIL and then stays there, so until
     * the ring fills only slots 0..count-1 hold data.
     */
    private int head, count;
    /**
     * -1 until the first frame, which is therefore recorded with a length of 0 seconds.
     */
    private long lastNanos = -1;

    public MouseMotionHud() {
        super("mousemotion", "Mausbewegung", "Zeigt deine Mausbewegung als Spur – fürs Zielen und für Streams", Category.HUD);
    }

    @Override public void init() {
        bindEnabled(ON::get, ON::set);
        add(SPEED.desc("Pixel pro Sekunde unter dem Feld"));
        addHud(new Element());
        SafeEvents.register(this);
    }

    /** After each frame: the movement the game applied to the camera in that frame. */
    @SubscribeEvent public void onRender(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !ON.on()) return;
        Minecraft mc = Minecraft.func_71410_x();
        long now = System.nanoTime();
        // While the mouse is not captured or a screen is open, the frame is recorded as no
        // movement, so the trail settles and the speed drops.
        boolean captured = mc.field_71415_G && mc.field_71462_r == null;
        // Every frame is sampled, including still ones, so its time still counts in speed().
        sample(captured ? mc.field_71417_B.field_74377_a : 0, captured ? mc.field_71417_B.field_74375_b : 0,
                lastNanos < 0 ? 0f : (now - lastNanos) / 1e9f);
        lastNanos = now;
    }

    /** Adds one frame's movement. */
    void sample(int mx, int my, float seconds) {
        dx[head] = mx;
        dy[head] = my;
        dt[head] = seconds;
        // Wraps the ring: after slot 23 the next write goes to slot 0 and overwrites the oldest
        // frame.
        head = (head + 1) % TRAIL;
        count = Math.min(TRAIL, count + 1);
    }

    /** Distance moved over the trail divided by its time, in pixels per second. */
    int speed() {
        double dist = 0, time = 0;
        for (int i = 0; i < count; i++) {
            // Only totals are needed, so the slots are summed in index order without regard to
            // where head is.
            dist += Math.hypot(dx[i], dy[i]);
            time += dt[i];
        }
        // Example: 24 frames of 10 px each over 0.4 s give 240 / 0.4 = 600 px/s. A total time of
        // zero, as after the first frame alone, gives 0 instead of a division by zero.
        return time <= 0 ? 0 : (int) Math.round(dist / time);
    }

    private final class Element extends HudElement {
        Element() {
            super("mousemotion", "Mausbewegung", 0.97f, 0.86f, 0, 0);
        }

        @Override public boolean shouldRender() {
            Minecraft mc = Minecraft.func_71410_x();
            // Drawn only while ON is set, a player exists and the checked settings flag is off.
            return ON.on() && mc.field_71439_g != null && !mc.field_71474_y.field_74330_P;
        }

        @Override public boolean hasBackground() {
            return true;
        }

        @Override public int width(boolean preview) {
            return BOX;
        }

        @Override public int height(boolean preview) {
            // The extra 11 px below the box hold the speed text, drawn 2 px under it.
            return BOX + (SPEED.on() ? 11 : 0);
        }

        @Override public void render(float x, float y, boolean preview) {
            panel(x, y, BOX, BOX, 6, bg(150));
            float cx = x + BOX / 2f, cy = y + BOX / 2f;
            // A faint half-pixel cross through the centre, inset 4 px from the edges, marks the
            // point where the newest movement starts.
            Render.rect(cx - 0.25f, y + 4, 0.5f, BOX - 8, 0x30FFFFFF);
            Render.rect(x + 4, cy - 0.25f, BOX - 8, 0.5f, 0x30FFFFFF);
            int accent = Theme.accent();
            // The trail runs back from the centre: the newest movement starts there and older
            // ones follow, fading, scaled so 40 px of movement reach the edge.
            float px = cx, py = cy;
            // The editor preview draws a full synthetic trail from cosine and sine curves instead
            // of the recorded frames.
            int n = preview ? TRAIL : count;
            for (int k = 0; k < n; k++) {
                // Walks back from the newest slot. floorMod keeps the index in 0..TRAIL-1 when
                // head - 1 - k is negative: head 2 and k 5 give slot 21.
                int i = Math.floorMod(head - 1 - k, TRAIL);
                float mx = preview ? (float) Math.cos(k * 0.4) * 4f : dx[i];
                float my = preview ? (float) Math.sin(k * 0.4) * 3f : dy[i];
                // Each segment is half the frame's movement, with x negated. Both ends are clamped
                // 3 px inside the box, so a fast flick runs along the edge instead of leaving the
                // panel.
                float nx = Math.max(x + 3, Math.min(x + BOX - 3, px - mx * 0.5f));
                float ny = Math.max(y + 3, Math.min(y + BOX - 3, py + my * 0.5f));
                // Alpha drops by 8 per step from 230, so the oldest of 24 segments is drawn at 230
                // - 23·8 = 46.
                Render.line(px, py, nx, ny, 1.2f, Render.withAlpha(accent, 230 - k * 8));
                px = nx;
                py = ny;
            }
            Render.circle(cx, cy, 1.6f, 0xFFFFFFFF);
            if (SPEED.on()) {
                // The preview shows the fixed value 1240 instead of the measured speed.
                String s = "§7" + (Lang.english() ? "Mouse " : "Maus ") + "§f" + (preview ? 1240 : speed()) + " px/s";
                // Centred under the box by half the text width.
                Render.text(s, x + BOX / 2f - Render.width(s) / 2f, y + BOX + 2, 0xFFFFFFFF, true);
            }
        }
    }
}
