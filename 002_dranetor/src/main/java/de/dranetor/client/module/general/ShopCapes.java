/*
 * Resolves the cape texture for a list of equipped items, choosing the first id that is a rank
 * cape or a shop cape. Rank capes go to RankTextures, while shop capes load one bundled PNG per
 * frame and cache it.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.ResourceLocation;

/** Bundled animated cape frames for shop and rank capes, loaded lazily and cached. */
final class ShopCapes {

    static final int FRAMES = 8;
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<String, ResourceLocation>();

    private ShopCapes() {}

    static ResourceLocation texture(Iterable<String> equipment, long now, boolean motion) {
        // The first cape found in the iteration wins, and for the same id a rank cape is checked
        // before a shop item.
        for (String id : equipment) {
            ShopItems item = ShopItems.get(id);
            CosmeticRanks.Item rank = CosmeticRanks.item(id);
            if (rank != null && rank.slot.equals("capes"))
                return RankTextures.cape(rank, now, motion);
            if (item != null && item.slot.equals("capes"))
                return load(id + "_" + (item.nativeLook == ShopItems.NativeLook.COLLECTION_CAPE
                        ? 0 : frame(now, motion)));
        }
        return null;
    }

    static int frame(long now, boolean motion) {
        // Each frame lasts 160 ms, so the 8 frames repeat every 1280 ms; now = 500 gives 3, and
        // floorMod keeps the index non-negative.
        return motion ? (int) Math.floorMod(now / 160L, (long) FRAMES) : 0;
    }

    private static ResourceLocation load(String id) {
        if (!TEXTURES.containsKey(id)) {
            ResourceLocation texture = null;
            try (InputStream in = ShopCapes.class.getResourceAsStream(
                    "/assets/bwclient/textures/shop-capes/" + id + ".png")) {
                if (in == null) throw new IOException("Missing bundled cape frame");
                BufferedImage image = ImageIO.read(in);
                if (image == null) throw new IOException("Invalid bundled cape frame");
                texture = Minecraft.func_71410_x().func_110434_K()
                        .func_110578_a("shop_cape_" + id, new DynamicTexture(image));
            } catch (IOException error) { BwLog.LOG.warn("Shop-Cape konnte nicht geladen werden: " + id, error); }
            // A failed load is cached as null, so the warning is logged once per id and the load
            // is not retried.
            TEXTURES.put(id, texture);
        }
        return TEXTURES.get(id);
    }
}
