/*
 * Supplies skin textures for drawing player heads by name. `draw` binds the texture chosen by
 * `skin()`. `skin()` prefers the player's tab-list entry, otherwise a cache entry keyed by
 * lower-case name whose creation queues `resolve` on one daemon thread. `resolve` first sets a
 * skin derived from the profile UUID, then replaces it when the profile texture callback reports a
 * SKIN. Failures store a timestamp, and `skin()` requeues the name after `RETRY_MS`. Entry fields
 * are volatile because the lookup thread writes them while drawing reads them.
 */
package de.dranetor.client.gui;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import de.dranetor.client.core.BwLog;
import de.dranetor.client.stats.api.MojangApi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;

/**
 * Köpfe von Spielern nach Namen, etwa in Ranglisten. Wer in der Tab-Liste steht, bringt seinen
 * Skin mit; andere Namen werden einmal über Mojang (Name → UUID → Skin) aufgelöst. Bis dahin
 * zeigt der Kopf den Standard-Skin.
 */
public final class HeadCache {
    /** Nach einem Fehlschlag wird ein Name frühestens so spät erneut versucht. */
    private static final long RETRY_MS = 10 * 60_000L;

    private static final class Entry {
        /**
         * Null until `resolve` succeeds; `draw` uses the default skin meanwhile.
         */
        volatile ResourceLocation skin;
        /**
         * 0 means no failure pending a retry.
         */
        volatile long failedAt;
    }

    /**
     * Keys are lower-case, so "Steve" and "steve" share one entry and one lookup.
     */
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    /** Lookups run one at a time on a daemon thread, so a long list never floods the services. */
    private static final ExecutorService LOOKUP = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Ascend-HeadCache");
        t.setDaemon(true);
        return t;
    });

    private HeadCache() {
    }

    /** Zeichnet Gesicht und Hut-Ebene des Spielers als Quadrat der Kantenlänge {@code size}. */
    public static void draw(String name, float x, float y, float size) {
        if (name == null || name.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_110434_K().func_110577_a(skin(mc, name));
        // `Render.alpha` tints the head so it fades with the surrounding UI; the colour is reset
        // to opaque white at the end.
        GlStateManager.func_179131_c(1f, 1f, 1f, Render.alpha);
        GlStateManager.func_179147_l();
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0);
        // Scales the 8×8 texel face to `size`; for example, size 16 gives a scale of 2.
        GlStateManager.func_179152_a(size / 8f, size / 8f, 1f);
        // Face at (8, 8) and hat layer at (40, 8) of the 64×64 skin.
        Gui.func_152125_a(0, 0, 8f, 8f, 8, 8, 8, 8, 64f, 64f);
        Gui.func_152125_a(0, 0, 40f, 8f, 8, 8, 8, 8, 64f, 64f);
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    private static ResourceLocation skin(Minecraft mc, String name) {
        NetworkPlayerInfo info = mc.func_147114_u() == null ? null : mc.func_147114_u().func_175104_a(name);
        if (info != null) return info.func_178837_g();
        // `computeIfAbsent` queues at most one lookup per name, even when several frames or
        // threads ask at once. The lookup uses the spelling of the first request.
        Entry entry = CACHE.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> {
            Entry e = new Entry();
            LOOKUP.execute(() -> resolve(name, e));
            return e;
        });
        // Example: after a failure, the first call more than ten minutes later resets `failedAt`
        // to 0 and queues one retry. Later calls do not queue more until it fails again.
        if (entry.skin == null && entry.failedAt > 0 && System.currentTimeMillis() - entry.failedAt > RETRY_MS) {
            entry.failedAt = 0;
            LOOKUP.execute(() -> resolve(name, entry));
        }
        return entry.skin != null ? entry.skin : DefaultPlayerSkin.func_177335_a();
    }

    private static void resolve(String name, Entry entry) {
        try {
            MojangApi.Profile profile = MojangApi.lookup(name);
            if (profile == null) {
                // An unknown name counts as a failure and is retried after `RETRY_MS`.
                entry.failedAt = System.currentTimeMillis();
                return;
            }
            // A skin derived from the UUID is shown right away, before the real texture arrives.
            entry.skin = DefaultPlayerSkin.func_177334_a(profile.uuid);
            Minecraft mc = Minecraft.func_71410_x();
            // The skin textures come with the profile's signed properties from the session service.
            GameProfile filled = mc.func_152347_ac().fillProfileProperties(new GameProfile(profile.uuid, profile.name), false);
            mc.func_152344_a(() -> mc.func_152342_ad().func_152790_a(filled, (type, location, texture) -> {
                if (type == MinecraftProfileTexture.Type.SKIN) entry.skin = location;
            }, false));
        } catch (Exception e) {
            entry.failedAt = System.currentTimeMillis();
            BwLog.LOG.debug("Kopf für " + name + " nicht geladen: " + e);
        }
    }
}
