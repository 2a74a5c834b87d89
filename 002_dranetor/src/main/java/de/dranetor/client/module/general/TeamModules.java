/*
 * Holds shared helpers for team callouts. sound plays a named sound at the local player's position
 * and does nothing when there is no player. WheelScreen is a radial picker over the game: the
 * mouse angle from the centre selects one of the slots. Releasing the bound key or left-clicking
 * sends that slot through Callouts.send, while right click or Escape closes the wheel without
 * sending.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.gui.Render;
import de.dranetor.client.gui.Theme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Gemeinsame Helfer der Team-Kommunikation. */
public final class TeamModules {

    private TeamModules() {
    }

    static void sound(String name, float volume, float pitch) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.func_147118_V().func_147682_a(new PositionedSoundRecord(
                    new ResourceLocation(name), volume, pitch,
                    (float) mc.field_71439_g.field_70165_t,
                    (float) mc.field_71439_g.field_70163_u,
                    (float) mc.field_71439_g.field_70161_v));
        }
    }

    /**
     * Radial wheel over the game: hold the bound key to show the wheel,
     * moving the mouse out of the center picks a callout, releasing the key
     * (or a left click) sends it; right click or Escape cancels.
     */
    static final class WheelScreen extends GuiScreen {
        /**
         * Indices into Callouts.SLOTS, one per wheel sector, starting at the top and going
         * clockwise. A selected value of -1 means no sector is selected.
         */
        private final List<Integer> slots;
        private int selected = -1;
        /**
         * Serves both the 80 ms release grace period and the 100 ms fade-in.
         */
        private final long opened = System.currentTimeMillis();

        WheelScreen(List<Integer> slots) {
            this.slots = slots;
        }

        @Override
        public boolean func_73868_f() {
            return false;
        }

        private boolean keyHeld() {
            int k = Callouts.KEY.func_151463_i();
            if (k == 0) {
                return false;
            }
            // Negative key codes stand for mouse buttons offset by 100, so -100 is button 0 and
            // -99 is button 1. A code of 0 counts as not held, so the wheel finishes as soon as
            // the grace period ends.
            return k < 0 ? Mouse.isButtonDown(k + 100) : Keyboard.isKeyDown(k);
        }

        @Override
        public void func_73876_c() {
            // key released after a short grace period: send the selection
            if (!keyHeld() && System.currentTimeMillis() - opened > 80) {
                finish();
            }
        }

        private void finish() {
            // The selection is read before the screen closes, and a slot is sent only if one was
            // chosen.
            int s = selected;
            field_146297_k.func_147108_a(null);
            if (s >= 0) {
                Callouts.send(slots.get(s));
            }
        }

        @Override
        protected void func_73864_a(int mx, int my, int button) {
            if (button == 0) {
                finish();
            } else if (button == 1) {
                selected = -1;
                field_146297_k.func_147108_a(null);
            }
        }

        @Override
        protected void func_73869_a(char c, int key) {
            if (key == Keyboard.KEY_ESCAPE) {
                selected = -1;
                field_146297_k.func_147108_a(null);
            }
        }

        @Override
        public void func_73863_a(int mx, int my, float pt) {
            // The finally block resets Render.alpha even when drawing throws, so later drawing
            // does not stay faded.
            try {
                draw(mx, my);
            } catch (Throwable t) {
                BwLog.LOG.error("Fehler beim Callout-Rad", t);
            } finally {
                Render.alpha = 1f;
            }
        }

        private void draw(int mx, int my) {
            float cx = field_146294_l / 2f;
            float cy = field_146295_m / 2f;
            int n = slots.size();
            double step = Math.PI * 2 / n;
            float dx = mx - cx;
            float dy = my - cy;
            // Inside a 14-pixel dead zone around the centre nothing is selected.
            if (dx * dx + dy * dy > 14 * 14) {
                // atan2(dx, -dy) measures the angle clockwise from straight up, because screen y
                // grows downward.
                double a = Math.atan2(dx, -dy);
                if (a < 0) {
                    a += Math.PI * 2;
                }
                // Adding half a step centres each sector on its label. For example, with n = 4 the
                // step is π/2, so a mouse to the right (a = π/2) gives floor(1.5) = 1, while a
                // mouse just left of up (a ≈ 2π - 0.1) gives 4 % 4 = 0.
                selected = ((int) Math.floor((a + step / 2) / step)) % n;
            } else {
                selected = -1;
            }
            Render.alpha = Math.min(1f, (System.currentTimeMillis() - opened) / 100f);
            int accent = Theme.accent();
            // wheel base
            Render.circle(cx, cy, 92, Render.withAlpha(0x000000, 110));
            Render.circle(cx, cy, 20, Render.withAlpha(0xFF101016, 230));
            Render.circle(cx, cy, 3, accent);
            for (int i = 0; i < n; i++) {
                double a = i * step;
                // Labels sit at radius 64 and use the same clockwise-from-up angle as the
                // selection.
                float lx = cx + (float) Math.sin(a) * 64;
                float ly = cy - (float) Math.cos(a) * 64;
                String label = Render.trim(Callouts.fill(Callouts.SLOTS[slots.get(i)].get()), 110);
                float w = Render.width(label) + 14;
                boolean sel = i == selected;
                if (sel) {
                    Render.glow(lx - w / 2, ly - 9, w, 18, 6, 5, accent, 120);
                    Render.rounded(lx - w / 2, ly - 9, w, 18, 6, accent, Theme.accent2());
                } else {
                    Render.rounded(lx - w / 2, ly - 9, w, 18, 6, Render.withAlpha(0xFF15151C, 235));
                }
                Render.textCentered(label, lx, ly - 4, sel ? 0xFFFFFFFF : 0xFFC9CAD4);
            }
            String hint = selected < 0 ? "§7Richtung wählen · loslassen = senden" : "§fLoslassen = senden";
            Render.textCentered(hint, cx, cy + 102, 0xFFFFFFFF);
            // selection guide
            if (selected >= 0) {
                double a = selected * step;
                // Eight dots at radii 22 to 43 point from the hub toward the selected label.
                for (int s = 22; s < 46; s += 3) {
                    Render.circle(cx + (float) Math.sin(a) * s, cy - (float) Math.cos(a) * s, 1f,
                            Render.withAlpha(accent, 200));
                }
            }
        }
    }
}
