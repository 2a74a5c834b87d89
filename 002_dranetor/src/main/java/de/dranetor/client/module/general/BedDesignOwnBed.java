/*
 * Tracks at most one bed, by foot position, head position, facing and the client and server worlds
 * it was claimed in, plus a pair of sprite arrays used for swapping. lookup() gives the block
 * renderer a rebuilt model with custom sprites only when the block is one half of that bed, the
 * access is that client world or a ChunkCache over it, and both halves still match. claim,
 * release, clear and unloaded change the bed under the class lock, while rendering reads the
 * volatile fields without locking. Rebuilt models are cached per original model instance inside
 * the current Atlas, and calling atlas() replaces the Atlas and with it that cache.
 */
package de.dranetor.client.module.general;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.BlockBed;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.ChunkCache;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.client.model.IPerspectiveAwareModel;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Remembers one intact bed and renders its exact blocks with a custom texture atlas. Other beds,
 * or one whose other half is gone, keep their original model.
 */
public final class BedDesignOwnBed {
    /**
     * Volatile so render threads see changes made by the synchronized methods without taking the
     * lock.
     */
    private static volatile Bed bed;

    private static volatile Atlas atlas;

    /**
     * Resolved once; if it is null, inWorld() never accepts a ChunkCache.
     */
    private static final Field CACHE_WORLD = chunkCacheWorld();

    private BedDesignOwnBed() {
    }

    private static Field chunkCacheWorld() {
        try {
            // Tries both listed field names; a lookup failure leaves the field null instead of
            // failing class loading.
            return ReflectionHelper.findField(ChunkCache.class, "worldObj", "field_72815_e");
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Remembers the bed whose foot is at the given position, if the dimensions match and both
     * halves are intact in the server world.
     */
    static synchronized void claim(final WorldClient client, final World server, final BlockPos foot) {
        // Also gives up when the two worlds report different dimension values.
        if (client == null || foot == null || client.field_73011_w.func_177502_q() != server.field_73011_w.func_177502_q())
            return;
        final var state = server.func_180495_p(foot);
        if (state.func_177230_c() != Blocks.field_150324_C
                || state.func_177229_b(BlockBed.field_176472_a) != BlockBed.EnumPartType.FOOT)
            return;
        // The facing places the head one block from the foot in that direction.
        final var facing = (EnumFacing) state.func_177229_b(BlockBed.field_176387_N);
        final var candidate = new Bed(client, server, foot, facing);
        // A candidate that fails the check leaves the previously remembered bed untouched.
        if (candidate.intact(server))
            bed = candidate;
    }

    static synchronized void release(final World server, final BlockPos foot) {
        final var current = bed;
        // Clears only for the same server world instance and the same foot, so removing any other
        // bed changes nothing.
        if (current != null && current.server == server && current.foot.equals(foot))
            bed = null;
    }

    static synchronized void clear() {
        bed = null;
    }

    static synchronized void unloaded(final World world) {
        final var current = bed;
        // Unloading either the claimed client world or the claimed server world forgets the bed.
        if (current != null && (current.client == world || current.server == world))
            bed = null;
    }

    static void atlas(final TextureAtlasSprite[] original, final TextureAtlasSprite[] custom) {
        // A null original disables swapping. Custom sprites pair with originals by index, and a
        // new Atlas starts with an empty model cache.
        atlas = original == null ? null : new Atlas(original, custom);
    }

    /**
     * Resolves the original model and swaps in the custom atlas if the block belongs to the
     * remembered bed.
     */
    public static IBakedModel lookup(final BlockRendererDispatcher renderer, final IBlockState state,
            final IBlockAccess access, final BlockPos pos) {
        final var original = renderer.func_175022_a(state, access, pos);
        return model(original, state, access, pos);
    }

    static IBakedModel model(final IBakedModel original, final IBlockState state, final IBlockAccess access,
            final BlockPos pos) {
        // Each volatile field is read once, so a concurrent update cannot change it partway
        // through this call.
        final var current = atlas;
        if (current == null || original == null || state.func_177230_c() != Blocks.field_150324_C)
            return original;
        final var known = bed;
        // Intactness is checked again against the render access on every call, so breaking either
        // half makes both halves render normally.
        if (known == null || !known.matches(state, pos) || !inWorld(access, known.client)
                || !known.intact(access))
            return original;
        return current.model(original);
    }

    /**
     * Whether the access is the expected client world itself or a ChunkCache wrapping it.
     */
    private static boolean inWorld(final IBlockAccess access, final WorldClient expected) {
        if (access == expected)
            return expected != null;
        if (expected == null || !(access instanceof ChunkCache) || CACHE_WORLD == null)
            return false;
        try {
            // Reads the world wrapped by the ChunkCache and compares it by identity.
            return CACHE_WORLD.get(access) == expected;
        } catch (final IllegalAccessException ignored) {
            return false;
        }
    }

    private static final class Bed {
        final WorldClient client;

        final World server;

        final BlockPos foot;

        final BlockPos head;

        final EnumFacing facing;

        Bed(final WorldClient client, final World server, final BlockPos foot, final EnumFacing facing) {
            this.client = client;
            this.server = server;
            this.foot = new BlockPos(foot.func_177958_n(), foot.func_177956_o(), foot.func_177952_p());
            this.head = foot.func_177972_a(facing);
            this.facing = facing;
        }

        /**
         * The position must be the foot or the head, the block must be a bed with the claimed
         * facing, and its part must be FOOT exactly at the foot position; for example, a FOOT
         * state at the head position fails.
         */
        boolean matches(final IBlockState state, final BlockPos pos) {
            if (!this.foot.equals(pos) && !this.head.equals(pos))
                return false;
            return state.func_177230_c() == Blocks.field_150324_C
                    && state.func_177229_b(BlockBed.field_176387_N) == this.facing
                    && (state.func_177229_b(BlockBed.field_176472_a) == BlockBed.EnumPartType.FOOT)
                            == this.foot.equals(pos);
        }

        boolean intact(final IBlockAccess world) {
            return matches(world.func_180495_p(this.foot), this.foot) && matches(world.func_180495_p(this.head), this.head);
        }
    }

    private static final class Atlas {
        final TextureAtlasSprite[] original;

        final TextureAtlasSprite[] custom;

        /**
         * Keyed by object identity; grows by one entry per distinct vanilla model seen and is
         * guarded by the synchronized model().
         */
        final Map<IBakedModel, IBakedModel> models = new IdentityHashMap<>();

        Atlas(final TextureAtlasSprite[] original, final TextureAtlasSprite[] custom) {
            this.original = original;
            this.custom = custom;
        }

        synchronized IBakedModel model(final IBakedModel model) {
            final var cached = this.models.get(model);
            if (cached != null)
                return cached;
            // Other model types are returned unchanged and are not cached, so they are tested
            // again on each call.
            if (!vanillaModel(model))
                return model;
            // A particle sprite found among the originals is replaced by the custom sprite at the
            // same index.
            var particle = model.func_177554_e();
            for (var i = 0; i < this.original.length; i++)
                if (particle == this.original[i])
                    particle = this.custom[i];
            // One quad list per side in EnumFacing order, followed by the general quads, all
            // remapped the same way.
            final List<List<BakedQuad>> faces = new ArrayList<>(6);
            for (final var f : EnumFacing.values())
                faces.add(quads(model.func_177551_a(f)));
            // Keeps the source model's flags and camera transforms and changes only sprites and
            // UVs.
            final IBakedModel result = new SimpleBakedModel(quads(model.func_177550_a()), faces, model.func_177555_b(),
                    model.func_177556_c(), particle, model.func_177552_f());
            this.models.put(model, result);
            return result;
        }

        /**
         * Only plain baked models and Forge's perspective wrapper are rebuilt.
         */
        private static boolean vanillaModel(final IBakedModel model) {
            return model.getClass() == SimpleBakedModel.class || model.getClass() == IPerspectiveAwareModel.MapWrapper.class;
        }

        private List<BakedQuad> quads(final List<BakedQuad> input) {
            final List<BakedQuad> result = new ArrayList<>(input.size());
            for (final var quad : input) {
                var mapped = quad;
                // Subclasses of BakedQuad are kept unchanged.
                if (quad.getClass() == BakedQuad.class)
                    for (var i = 0; i < this.original.length; i++) {
                        // The first original sprite whose area holds all of the quad's UVs decides
                        // the remap; a quad matching none is kept as is.
                        final var uv = remap(quad.func_178209_a(), this.original[i], this.custom[i]);
                        if (uv != null) {
                            // Only the vertex data is replaced; the other two constructor values
                            // are copied from the old quad.
                            mapped = new BakedQuad(uv, quad.func_178211_c(), quad.func_178210_d());
                            break;
                        }
                    }
                result.add(mapped);
            }
            return result;
        }
    }

    /**
     * Moves a quad's texture coordinates from one sprite to another. Returns null if the vertex
     * data has an unexpected size or any coordinate lies outside the source sprite.
     */
    static int[] remap(final int[] data, final TextureAtlasSprite from, final TextureAtlasSprite to) {
        // Requires four vertices of seven ints, with u and v at offsets 4 and 5 of each, so the
        // loop visits 4, 11, 18 and 25.
        if (data.length != 28)
            return null;
        final var du = from.func_94212_f() - from.func_94209_e();
        final var dv = from.func_94210_h() - from.func_94206_g();
        // A sprite with zero or negative extent cannot be normalised against.
        if (du <= 0 || dv <= 0)
            return null;
        final var next = data.clone();
        for (var i = 4; i < data.length; i += 7) {
            // Maps each coordinate to 0..1 across the source sprite.
            final var u = (Float.intBitsToFloat(data[i]) - from.func_94209_e()) / du;
            final var v = (Float.intBitsToFloat(data[i + 1]) - from.func_94206_g()) / dv;
            // Allows 0.001 of slack at the edges; the negated comparisons also reject NaN.
            if (!(u >= -.001f) || !(u <= 1.001f) || !(v >= -.001f) || !(v <= 1.001f))
                return null;
            // Clamps to 0..1, then scales to 0..16 for the target sprite's call; for example, u of
            // 0.5 is passed as 8.
            next[i] = Float.floatToRawIntBits(to.func_94214_a(Math.max(0, Math.min(1, u)) * 16));
            next[i + 1] = Float.floatToRawIntBits(to.func_94207_b(Math.max(0, Math.min(1, v)) * 16));
        }
        return next;
    }
}
