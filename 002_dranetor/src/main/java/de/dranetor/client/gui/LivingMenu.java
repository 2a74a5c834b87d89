/*
 * Paints an animated backdrop whose mode comes from ClientModule.MAIN_SCENE: mode 0 draws nothing,
 * and higher modes draw a time-of-day sky, a floating island, drifting clouds and, from mode 2, 48
 * moving particles. The player's skin is requested once, starting from the default skin for the
 * account UUID and replaced when the profile texture callback delivers it. The hour is re-read at
 * most once a minute and sets the darkness of the sky and the sun. Animation time counts from
 * construction and stays at zero when Design.animations() is off.
 */
package de.dranetor.client.gui;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import de.dranetor.client.gui.menu.Design;
import de.dranetor.client.module.ClientModule;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;

/** Laufende Menüwelt: dezenter Horizont und Ambientebewegung hinter dem Hauptmenü. */
final class LivingMenu {
    private final long opened = System.nanoTime();
    private ResourceLocation skin;
    private boolean requested, slim;
    private int hour;
    private long nextClock;

    void draw(int width, int height) {
        int mode = ClientModule.MAIN_SCENE.index();
        if (mode == 0) return;
        Minecraft mc = Minecraft.func_71410_x();
        // The skin is requested only on the first drawn frame, and the flag stops later frames
        // from asking again.
        if (!requested) {
            requested = true;
            GameProfile profile = mc.func_110432_I().func_148256_e();
            UUID uuid = profile.getId();
            if (uuid == null) {
                // Without a profile id, a name-based UUID is built from "OfflinePlayer:" plus the
                // session name, so the default skin still matches that name.
                uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + mc.func_110432_I()
                        .func_111285_a()).getBytes(StandardCharsets.UTF_8));
            }
            skin = DefaultPlayerSkin.func_177334_a(uuid);
            // The callback can arrive after later frames have drawn the default skin. It only
            // swaps in skin textures and reads the "model" metadata to choose slim arms.
            mc.func_152342_ad().func_152790_a(profile, (type, location, texture) -> {
                if (type == MinecraftProfileTexture.Type.SKIN) {
                    skin = location;
                    slim = "slim".equals(texture.getMetadata("model"));
                }
            }, false);
        }
        long now = System.currentTimeMillis();
        // nextClock starts at 0, so the first frame reads the hour; after that it is read at most
        // every 60 s.
        if (now >= nextClock) {
            hour = LocalTime.now().getHour();
            nextClock = now + 60_000L;
        }
        // Night weight is 1 for hours 20 to 5, 0.5 for 6–7 and 18–19, and 0 otherwise. The mix
        // weight therefore runs from 0.6 by day to 0.95 at night.
        float night = hour < 6 || hour >= 20 ? 1f : hour < 8 || hour >= 18 ? .5f : 0f;
        int sky = Render.mix(Theme.accent2(), Theme.bg(), .6f + night * .35f);
        Render.gradientV(0, 0, width, height, sky, Theme.bg());

        float t = Design.animations() ? (System.nanoTime() - opened) / 1_000_000_000f : 0f;
        float cx = width * .82f;
        float cy = height * .7f;
        float size = Math.min(100f, width * .18f);
        Render.circle(width * .15f, height * .2f, 17f,
                Render.withAlpha(Theme.accent(), night > .5f ? 110 : 200));
        Render.triangle(cx - size, cy, cx + size, cy, cx, cy + size * .6f,
                Render.mix(Theme.bg(), Theme.accent2(), .24f));
        Render.triangle(cx - size, cy, cx, cy - size * .28f, cx + size, cy, Theme.card());
        Render.line(cx - size, cy, cx + size, cy, 2f, Theme.accent());
        for (int i = 0; i < 3; i++) {
            // Clouds wrap between -45 and width + 45 around the 70-wide shape. E.g. width 400, i =
            // 0, t = 0 gives 52 % 490 - 45 = 7.
            float cloudX = (width * (.13f + i * .37f) + t * (2 + i))
                    % (width + 90f) - 45f;
            Render.rounded(cloudX, height * (.12f + i * .055f), 70f, 10f, 5f,
                    Render.withAlpha(0xFFB3BFD1, 30));
        }
        if (mode >= 2) for (int i = 0; i < 48; i++) {
            float speed = mode == 3 ? 4f : -12f;
            // Java's % keeps the sign, so the double modulo keeps leftward drift in range. E.g.
            // -30 gives (-30 + 400) % 400 = 370.
            float wx = ((i * 97.3f + t * speed) % width + width) % width;
            float wy = (i * 53.1f + t * (mode == 3 ? 18 : 120)) % height;
            int color = Render.withAlpha(0xFFB3BFD1, mode == 3 ? 100 : 45);
            if (mode == 3) {
                Render.circle(wx, wy, 1.3f, color);
            } else {
                Render.line(wx, wy, wx - 2, wy + 7, 1f, color);
            }
        }

        if (skin == null) return;
        // Scale is width / 250 clamped to 1.2–2.4; e.g. width 500 gives 2.0. The 16×32 figure is
        // centred on cx and stands on the island edge at cy.
        float scale = Math.min(2.4f, Math.max(1.2f, width / 250f));
        int px = (int) (cx - 8 * scale);
        int py = (int) (cy - 32 * scale);
        mc.func_110434_K().func_110577_a(skin);
        GlStateManager.func_179131_c(1, 1, 1, 1);
        // The second call takes u 40 of the same head row and draws it over the head.
        part(px + 4 * scale, py, 8, 8, 8, 8, scale); // Kopf
        part(px + 4 * scale, py, 40, 8, 8, 8, scale);
        part(px + 4 * scale, py + 8 * scale, 20, 20, 8, 12, scale); // Körper
        // Both arms use the region at (44, 20). Slim arms are 3 wide, so the left one moves right
        // by one unit to meet the body.
        part(px + (slim ? 1 : 0) * scale, py + 8 * scale, 44, 20, slim ? 3 : 4, 12, scale);
        part(px + 12 * scale, py + 8 * scale, 44, 20, slim ? 3 : 4, 12, scale);
        part(px + 4 * scale, py + 20 * scale, 4, 20, 4, 12, scale); // Beine
        part(px + 8 * scale, py + 20 * scale, 4, 20, 4, 12, scale);
    }

    /**
     * Stretches the w×h texel region at (u, v) of a 64×64 sheet to w·scale by h·scale pixels,
     * truncating position and size to whole pixels.
     */
    private static void part(float x, float y, int u, int v, int w, int h, float scale) {
        Gui.func_152125_a((int) x, (int) y, u, v, w, h, (int) (w * scale),
                (int) (h * scale), 64, 64);
    }
}
