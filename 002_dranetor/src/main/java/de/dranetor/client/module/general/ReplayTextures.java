/*
 * Maps a block state to the texture names on its six faces and a tint colour, reading them from
 * the block's baked model and caching the result per state id. compute walks the faces in ORDER,
 * sprite finds the atlas sprite under each quad's UV centre, and sprites supplies that sprite
 * list. The list is refreshed and the cache cleared when the atlas's uploaded sprite map is
 * replaced.
 */
package de.dranetor.client.module.general;

import de.dranetor.client.core.BwLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Ermittelt je Blockzustand die Texturnamen der sechs Seiten aus dem gebackenen
 * Modell sowie die Einfärbung.
 *
 * <p>Die Sprites werden über die vom Atlas hochgeladene Sprite-Map gesucht.</p>
 */
final class ReplayTextures
{
    /** East, West, Up, Down, South, North – Reihenfolge der Seiten im Ergebnis. */
    private static final EnumFacing[] ORDER = { EnumFacing.EAST, EnumFacing.WEST, EnumFacing.UP,
            EnumFacing.DOWN, EnumFacing.SOUTH, EnumFacing.NORTH };

    /** Ergebnis je Zustands-Id. */
    private static final Map<Integer, Object[]> CACHE = new ConcurrentHashMap<Integer, Object[]>();
    /**
     * Snapshot of the atlas's uploaded sprites used for UV lookups; it is an empty list after a
     * failed first read.
     */
    private static volatile List<TextureAtlasSprite> sprites;
    /** Zuletzt gelesene Sprite-Map; wechselt sie, wird der Cache geleert. */
    private static volatile Object spriteMap;

    private ReplayTextures() {}

    /**
     * Liefert { Texturnamen je Seite ohne Pfad (null falls nicht aufgelöst, "*" bei Einfärbung),
     * Farbe oder -1 }.
     */
    static Object[] of(IBlockState state)
    {
        int id = Block.func_176210_f(state);
        Object[] cached = CACHE.get(Integer.valueOf(id));
        // Each id is computed once and reused; after the cache is cleared, later calls recompute.
        if (cached == null) CACHE.put(Integer.valueOf(id), cached = compute(state));
        return cached;
    }

    private static Object[] compute(IBlockState state)
    {
        String[] out = new String[6]; boolean tinted = false;
        try {
            IBakedModel model = Minecraft.func_71410_x().func_175602_ab().func_175023_a()
                    .func_178125_b(state);
            for (int i = 0; i < 6; i++) {
                BakedQuad quad = null;
                List<BakedQuad> face = model.func_177551_a(ORDER[i]);
                // Prefer the first quad for that specific side; otherwise search the general quads
                // for one facing that side.
                if (face != null && !face.isEmpty()) quad = face.get(0);
                else if (model.func_177550_a() != null) {
                    for (BakedQuad q : model.func_177550_a())
                        if (q.func_178210_d() == ORDER[i]) { quad = q; break; }
                }
                // Sides with no quad stay null.
                if (quad == null) continue;
                out[i] = sprite(quad);
                // Ein * markiert eine eingefärbte Fläche.
                if (out[i] != null && quad.func_178212_b()) out[i] += "*";
                tinted |= quad.func_178212_b();
            }
        } catch (Throwable ignored) {}
        // -1 means no face is tinted.
        int tint = -1;
        if (tinted) {
            // Only the low 24 colour bits are kept; if reading the colour throws, a fixed default
            // colour is used.
            try { tint = state.func_177230_c().func_180644_h(state) & 0xFFFFFF; }
            catch (Throwable ignored) { tint = 0x7CBD6B; }
        }
        return new Object[] { out, Integer.valueOf(tint) };
    }

    private static String sprite(BakedQuad quad)
    {
        int[] data = quad.func_178209_a();
        // A quad has four vertices of stride ints each, and ints 4 and 5 of each vertex are read
        // as u and v float bits; their average is the UV centre of the face.
        int stride = data.length / 4; float u = 0, v = 0;
        for (int i = 0; i < 4; i++) {
            u += Float.intBitsToFloat(data[i * stride + 4]);
            v += Float.intBitsToFloat(data[i * stride + 5]);
        }
        u /= 4f; v /= 4f;
        // The first sprite whose UV rectangle contains the centre gives the name, with everything
        // up to the last slash removed, so a/b/c becomes c; no match gives null.
        for (TextureAtlasSprite sprite : sprites())
            if (u >= sprite.func_94209_e() && u <= sprite.func_94212_f()
                    && v >= sprite.func_94206_g() && v <= sprite.func_94210_h()) {
                String name = sprite.func_94215_i(); int slash = name.lastIndexOf('/');
                return slash < 0 ? name : name.substring(slash + 1);
            }
        return null;
    }

    private static List<TextureAtlasSprite> sprites()
    {
        try {
            // The uploaded sprite map is not public, so it is read by reflection under either
            // field name.
            Map<String, TextureAtlasSprite> uploaded = (Map) ReflectionHelper.findField(TextureMap.class,
                    "mapUploadedSprites", "field_94252_e").get(
                            Minecraft.func_71410_x().func_147117_R());
            // The list is rebuilt on the first read, when the map instance changes, or when its
            // size differs from the snapshot.
            if (sprites == null || uploaded != spriteMap || uploaded.size() != sprites.size()) {
                Collection<TextureAtlasSprite> values = uploaded.values();
                sprites = new ArrayList<TextureAtlasSprite>(values);
                // Cached names came from the old map, so they are dropped; the very first read
                // clears nothing.
                if (spriteMap != null && spriteMap != uploaded) CACHE.clear();
                spriteMap = uploaded;
            }
        } catch (Throwable error) {
            // Logs only on the first failure; later failures keep the previous list.
            if (sprites == null) {
                de.dranetor.client.core.BwLog.LOG.warn(
                        "Replay-Texturen: Atlas nicht lesbar: " + error);
                sprites = new ArrayList<TextureAtlasSprite>();
            }
        }
        return sprites;
    }
}
