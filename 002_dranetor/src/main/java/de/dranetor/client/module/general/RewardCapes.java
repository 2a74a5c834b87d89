/*
 * Loads and caches the frame textures for reward capes. texture() picks a frame from the clock and
 * finds its slot, either in the untinted FRAMES arrays or in the tinted COLORED cache, which keeps
 * at most 16 sets. It loads the frame's PNG on first use, tints it if asked, and registers it as a
 * dynamic texture. publishedId() reports which cape this client shares.
 */
package de.dranetor.client.module.general;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

/** Animierte Belohnungs-Capes aus Frame-Texturen, optional eingefärbt. */
public final class RewardCapes {
    private RewardCapes() {}

    /**
     * An rgb of -1 means no tint.
     */
    public static ResourceLocation texture(String id, long now, boolean motion) { return texture(id, now, motion, -1); }
    /**
     * The map is access-ordered (third argument true), so iteration starts at the set used least
     * recently; texture() uses this to evict the oldest set.
     */
    private static final LinkedHashMap<String, ResourceLocation[]> COLORED =
            new LinkedHashMap<>(16, 0.75f, true);

    public static ResourceLocation texture(String id, long now, boolean motion, int rgb) {
        int frames = RewardCosmetics.capeFrames(id);
        if (frames == 0) return null;
        // Each frame lasts 140 ms: an 8-frame cape shows frame 7 at now=1000 and frame 0 at
        // now=1120. With motion off it always shows frame 0.
        int frame = motion ? (int) ((now / 140) % frames) : 0;
        int i = RewardCosmetics.index(RewardCosmetics.CAPES, id);
        ResourceLocation[] target = FRAMES[i];
        // Any negative rgb skips tinting, while 0 is a valid tint colour.
        if (rgb >= 0) {
            String key = id + ":" + rgb;
            target = COLORED.get(key);
            if (target == null) {
                // Höchstens 16 eingefärbte Cape-Sätze; der am längsten ungenutzte wird freigegeben.
                if (COLORED.size() >= 16) {
                    Iterator<ResourceLocation[]> entries = COLORED.values().iterator();
                    // Frames of the evicted set that were never loaded are still null and are
                    // skipped.
                    for (ResourceLocation old : entries.next()) {
                        if (old != null) Minecraft.func_71410_x().func_110434_K().func_147645_c(old);
                    }
                    entries.remove();
                }
                target = new ResourceLocation[frames];
                COLORED.put(key, target);
            }
        }
        // Each frame is read and registered once, on the first request for it, and reused after
        // that.
        if (target[frame] == null) try (InputStream in = RewardCapes.class.getResourceAsStream(
                "/assets/bwclient/textures/rewards/capes/" + id + "_" + frame + ".png")) {
            BufferedImage image = ImageIO.read(in);
            if (rgb >= 0) image = CosmeticTint.colorize(image, rgb);
            target[frame] = Minecraft.func_71410_x().func_110434_K().func_110578_a(
                    "reward_cape_" + id + "_" + frame, new DynamicTexture(image));
        } catch (IOException exception) { throw new IllegalStateException("Missing reward cape: " + id, exception); }
        return target[frame];
    }

    /**
     * One untinted slot array per cape, sized by that cape's frame count.
     */
    private static final ResourceLocation[][] FRAMES =
            new ResourceLocation[RewardCosmetics.CAPES.length][];
    static { for (int i = 0; i < FRAMES.length; i++) {
        String id = RewardCosmetics.CAPES[i];
        FRAMES[i] = new ResourceLocation[RewardCosmetics.capeFrames(id)];
    } }

    /** Geteilte Cape-Kennung; leer, wenn Teilen aus ist oder ein Shop-Cape aktiv ist. */
    public static String publishedId() {
        if (!(SharedCosmetics.ON.on() && SharedCosmetics.SHARE.on() && Capes.ON.on() && Capes.SHARE.on())
                || ShopItems.hasAttachment(ShopCosmetics.active(), "capes")) return "";
        return Rewards.active("cape");
    }
}
