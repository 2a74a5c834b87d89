/*
 * Builds a small block scene in a map keyed by position: a timber cabin on a larger ground plot
 * with trees, hedges, window gaps and furnishings. It serves that map to the block renderer
 * through the IBlockAccess overrides at the end. draw rebuilds everything when the atlas, the
 * material generation or the trophy tiers change. It fills the map, records blocking cells into a
 * light field, then compiles five consecutive display lists. While the detail list compiles,
 * texturedBox and shadowBox add more boxes to that field, placed by the transform model() sets.
 * Only then does the field pass to the lighting object. Each frame replays the lists, translucent
 * blocks last.
 */
package de.dranetor.client.gui;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumWorldBlockLayer;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.BiomeGenBase;

import org.lwjgl.opengl.GL11;

final class ProfileRoomScene implements IBlockAccess {
    static final int TEXT = -5692;
    static final int DIM = -2045533;
    static final int LIGHT = -13192;

    /**
     * Insertion order keeps iteration, and so compiled vertex order, the same on every rebuild; a
     * later put at the same position replaces the earlier state, which build relies on to cut
     * posts and beams into walls and roof.
     */
    private final Map<BlockPos, IBlockState> blocks = new LinkedHashMap<BlockPos, IBlockState>();
    /**
     * Base id of five consecutive display lists (opaque blocks, translucent blocks, details,
     * trophy bases, trophy cups), or -1 when nothing is compiled; trophyCount also reads it as a
     * built flag.
     */
    private int lists = -1;
    private TextureMap atlas;
    private int materialGeneration = -1;
    /**
     * A private copy of the tiers the current lists were compiled for, compared by content in
     * draw.
     */
    private int[] trophyTiers = new int[0];
    private final ProfileRoomLight lighting = new ProfileRoomLight();
    /**
     * Non-null only between the start of a rebuild and the hand-off to lighting; shadowBox ignores
     * every box while it is null.
     */
    private ProfileRoomLightField field;
    /**
     * Translation and rotation (stored as cosine and sine) that shadowBox applies to local box
     * coordinates; the defaults are the identity, matching model(0, 0, 0).
     */
    private double modelX;
    private double modelZ;
    private double modelCos = 1D;
    private double modelSin;

    private final IBlockState oak = Blocks.field_150344_f.func_176223_P();
    private final IBlockState spruce = Blocks.field_150344_f.func_176203_a(1);
    private final IBlockState dark = Blocks.field_150344_f.func_176203_a(5);
    private final IBlockState log = Blocks.field_150364_r.func_176203_a(1);

    /**
     * Frees the five lists, if any, and clears the block map, which build only adds to, so a
     * rebuild starts from an empty scene; draw calls this before every rebuild.
     */
    void release() {
        if (lists >= 0) {
            GLAllocation.func_178874_a(lists, 5);
            lists = -1;
        }
        blocks.clear();
        atlas = null;
        field = null;
        lighting.release();
    }

    void draw(final int[] trophies) {
        final Minecraft mc = Minecraft.func_71410_x();
        // Any one of four conditions forces a full rebuild: nothing compiled yet, a different
        // atlas object, a changed material generation, or tiers that differ in length or any
        // element.
        if (lists < 0 || atlas != mc.func_147117_R() || materialGeneration != ProfileRoomMaterials.generation()
                || !Arrays.equals(trophyTiers, trophies)) {
            release();
            atlas = mc.func_147117_R();
            build();
            // Cloned so later changes the caller makes to its own array cannot make the equality
            // check above pass without a rebuild.
            trophyTiers = trophies.clone();
            materialGeneration = ProfileRoomMaterials.generation();
            field = new ProfileRoomLightField();
            for (final Map.Entry<BlockPos, IBlockState> entry : blocks.entrySet()) {
                final Block block = entry.getValue().func_177230_c();
                final boolean leaves = block.func_149688_o() == Material.field_151584_j;
                // Only leaves and blocks that pass the block's own check enter the light field;
                // every other block, whatever its shape, casts nothing.
                if (!leaves && !block.func_149662_c()) continue;
                final BlockPos p = entry.getKey();
                // Each kept block adds its whole unit cube, from its corner position to one block
                // further on every axis.
                field.box(p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), p.func_177958_n() + 1,
                        p.func_177956_o() + 1, p.func_177952_p() + 1, leaves);
            }
            // Five ids are reserved in one block so the draw code below can address every list as
            // an offset from lists.
            lists = GLAllocation.func_74526_a(5);
            for (int pass = 0; pass < 2; pass++) {
                GL11.glNewList(lists + pass, GL11.GL_COMPILE);
                final Tessellator t = Tessellator.func_178181_a();
                final WorldRenderer v = t.func_178180_c();
                v.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                for (final Map.Entry<BlockPos, IBlockState> entry : blocks.entrySet()) {
                    final IBlockState state = entry.getValue();
                    // The comparison sends blocks on the translucent layer only to pass 1 and
                    // every other block only to pass 0; the scene passes itself as the world, so
                    // neighbour lookups during rendering read this map.
                    if ((state.func_177230_c().func_180664_k() == EnumWorldBlockLayer.TRANSLUCENT) == (pass == 1))
                        mc.func_175602_ab().func_175019_b().func_178259_a(this,
                                ProfileRoomMaterials.model(mc.func_175602_ab()
                                        .func_175022_a(state, this, entry.getKey())),
                                state, entry.getKey(), v);
                }
                t.func_78381_a();
                GL11.glEndList();
            }
            GL11.glNewList(lists + 2, GL11.GL_COMPILE);
            details();
            GL11.glEndList();
            for (int part = 0; part < 2; part++) {
                GL11.glNewList(lists + 3 + part, GL11.GL_COMPILE);
                // Both trophy lists use the achievements station's placement: moved to its
                // position, turned by its angle, then pushed 0.13 along the turned z axis.
                final ProfileRoomLayout.Station station = ProfileRoomLayout.Station.ACHIEVEMENTS;
                GL11.glPushMatrix();
                GL11.glTranslated(station.x, 0D, station.z);
                GL11.glRotatef(station.angle(), 0F, 1F, 0F);
                GL11.glTranslated(0D, 0D, .13D);
                // List 3 gets the bases, sized from the tier count, and list 4 the cups, drawn
                // from the tiers themselves.
                if (part == 0) ProfileRoomTrophy.bases(trophyTiers.length);
                else ProfileRoomTrophy.cups(trophyTiers);
                GL11.glPopMatrix();
                GL11.glEndList();
            }
            // The field is complete only now, because the detail list compiled above added its
            // boxes to it; dropping it afterwards makes later shadowBox calls do nothing.
            lighting.start(field);
            field = null;
        }

        mc.field_71460_t.func_175072_h();
        GlStateManager.func_179098_w();
        mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(516, .1F);
        GlStateManager.func_179084_k();
        GlStateManager.func_179089_o();
        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);

        // begin reports whether lighting took effect; metallic and end are called only in that
        // case, so they always pair with a successful begin.
        final boolean lit = lighting.begin();
        try {
            GL11.glCallList(lists);
            GL11.glCallList(lists + 2);
            GL11.glCallList(lists + 3);
            // Only the cup list is drawn in metallic mode, and the inner finally turns it off even
            // if that call throws.
            if (lit) lighting.metallic(true);
            try {
                GL11.glCallList(lists + 4);
            } finally {
                if (lit) lighting.metallic(false);
            }

            // Translucent blocks go last with blending on and depth writes off, so their faces
            // don't hide each other; depth writes are turned back on right after.
            GlStateManager.func_179147_l();
            GlStateManager.func_179120_a(770, 771, 1, 0);
            GlStateManager.func_179132_a(false);
            GL11.glCallList(lists + 1);
            GlStateManager.func_179132_a(true);
        } finally {
            if (lit) lighting.end();
        }
        // Called after end, outside the lit section, on every frame whether or not begin
        // succeeded.
        lighting.glows();

        GlStateManager.func_179129_p();
        GlStateManager.func_179090_x();
        GlStateManager.func_179118_c();
    }

    boolean lightingReady() {
        return lighting.ready();
    }

    boolean lightingActive() {
        return lighting.active();
    }

    /**
     * Reports 0 until lists have been compiled, and again after release, whatever tiers were last
     * passed in.
     */
    int trophyCount() {
        return lists < 0 ? 0 : trophyTiers.length;
    }

    private void put(final int x, final int y, final int z, final IBlockState state) {
        blocks.put(new BlockPos(x, y, z), state);
    }

    private void put(final int x, final int y, final int z, final Block block) {
        put(x, y, z, block.func_176223_P());
    }

    /**
     * The ground covers x -21..21 and z -22..22 at y = -1; cells with x in -8..7 and z in -9..8
     * count as inside. Inside, a cell with |x| > 5 whose hash falls below 3 gets the alternate
     * state; for x = 6, z = 0, 78 mod 19 = 2, so it does.
     */
    private void build() {
        for (int x = -21; x <= 21; x++)
            for (int z = -22; z <= 22; z++) {
                final boolean inside = x >= -8 && x < 8 && z >= -9 && z < 9;
                put(x, -1, z, inside
                        ? (Math.abs(x) > 5 && Math.floorMod(x * 13 + z * 17, 19) < 3
                                ? Blocks.field_150341_Y.func_176223_P()
                                : spruce)
                        : Blocks.field_150349_c.func_176223_P());
                // Scatters plants only outside; for x = 10, z = -7 the hash is 261 = 9 * 29, so
                // that cell gets one. Where both hashes match, the second put replaces the first.
                if (!inside && Math.floorMod(x * 31 + z * 7, 29) == 0)
                    put(x, 0, z, Blocks.field_150329_H.func_176203_a(1));
                if (!inside && Math.floorMod(x * 11 + z * 23, 71) == 0)
                    put(x, 0, z, Blocks.field_150328_O.func_176203_a(2));
            }
        // Walls stand five blocks high (y 0..4). Side walls are at x = -9 and 8, with gaps at six
        // z values for y 1..3; the front wall is at z = -10, also with gaps, and the back wall at
        // z = 9.
        for (int y = 0; y < 5; y++) {
            for (int z = -9; z <= 9; z++)
                for (final int side : new int[] {-1, 1}) {
                    final boolean window = ((z == -7) || (z == -6) || (z == -1) || (z == 0) || (z == 6) || (z == 7))
                            && y >= 1
                            && y <= 3;
                    if (!window) put(side < 0 ? -9 : 8, y, z, oak);
                }
            for (int x = -8; x < 8; x++) {
                final boolean window = ((x >= -7 && x <= -5) || (x >= 4 && x <= 6)) && y >= 1 && y <= 3;
                if (!window) put(x, y, -10, oak);
                // In the back wall, x -1..0 below y = 3 uses the dark state: a patch two wide and
                // three high.
                put(x, y, 9, x >= -1 && x <= 0 && y < 3 ? dark : oak);
            }
        }
        // Log posts at five z values on both side walls run to y = 5 and replace the wall blocks
        // put there above.
        for (final int side : new int[] {-1, 1})
            for (final int z : new int[] {-9, -5, 1, 5, 9})
                for (int y = 0; y <= 5; y++)
                    put(side < 0 ? -9 : 8, y, z, log);
        for (int x = -9; x <= 8; x++)
            for (int z = -10; z <= 9; z++) {
                // Integer division truncates, so the roof height steps down from the middle: x = 0
                // gives 5 + 8/3 = 7, |x| = 3 gives 6, and |x| >= 6 gives 5. At x = -9, (8 - 9)/3
                // is 0, so max keeps it at 5.
                final int roof = 5 + Math.max(0, (8 - Math.abs(x)) / 3);
                put(x, roof, z, spruce);
                // Beams go in after the roof, so where the roof is at y = 5 (|x| >= 6) the beam
                // replaces it at these three z values.
                if (z == -9 || z == -1 || z == 7) put(x, 5, z, Blocks.field_150364_r.func_176203_a(5));
            }

        // Items along the inside of each side wall, at x = -8 or 7. The |z| >= 6 cells get a block
        // at y 0, and |z| = 8 gets a second at y 1; z = -1 and 0 get a different block.
        for (final int side : new int[] {-1, 1}) {
            final int x = side < 0 ? -8 : 7;
            for (final int z : new int[] {-8, -7, -6, -1, 0, 6, 7, 8}) {
                if (Math.abs(z) >= 6) {
                    put(x, 0, z, Blocks.field_150342_X);
                    if (Math.abs(z) == 8) put(x, 1, z, Blocks.field_150342_X);
                }
                if (z == -1 || z == 0) put(x, 0, z, Blocks.field_150341_Y);
            }

            // For each listed z: leaves at y 4 in the wall-side cell and the next cell inward, and
            // a column at y 1..3 whose state value depends on the side.
            for (final int z : new int[] {-8, -6, 0, 6, 8}) {
                put(x, 4, z, Blocks.field_150362_t);
                put(x + (side < 0 ? 1 : -1), 4, z, Blocks.field_150362_t);
                for (int y = 1; y <= 3; y++)
                    put(x, y, z,
                            Blocks.field_150395_bd.func_176203_a(side < 0 ? 2 : 8));
            }
        }

        for (final int x : new int[] {-7, -6, 5, 6}) {
            put(x, 0, -9, Blocks.field_150342_X);
            put(x, 4, -9, Blocks.field_150362_t);
        }

        // Blocks two high at x = -2 and 1 against z = -9, and a row of x -2..1 at z = -8 in front
        // of them.
        for (int x = -2; x <= 1; x++) {
            if (x == -2 || x == 1) {
                put(x, 0, -9, Blocks.field_150417_aV);
                put(x, 1, -9, Blocks.field_150417_aV);
            }
            put(x, 0, -8, Blocks.field_150333_U.func_176203_a(5));
        }

        tree(-14, -5, 8);
        tree(13, -2, 9);
        tree(-7, -16, 9);
        tree(8, -16, 8);
        tree(3, 15, 9);

        // Hedges run along z = -13 for |x| <= 12 and along |x| = 12 for z -11..11. Height is 3 or
        // 4 blocks by hash parity: x = 12, z = 0 gives 156 mod 2 = 0, so y runs 0..2.
        for (int x = -15; x <= 15; x++)
            for (int z = -16; z <= 15; z++) {
                final boolean hedge = (z == -13 && Math.abs(x) <= 12)
                        || (Math.abs(x) == 12 && z >= -11 && z <= 11);
                if (!hedge) continue;

                for (int y = 0; y <= 2 + Math.floorMod(x * 13 + z * 7, 2); y++)
                    put(x, y, z, Blocks.field_150362_t);
            }
    }

    /**
     * The trunk fills y 0..height-1. The canopy is a flattened ellipsoid centred at y = height,
     * with dy counting double. At dy = 0 it reaches 4 blocks along an axis (16 < 22); at dy = ±2
     * it needs dx² + dz² < 14. It also covers dy = -1 at the centre, so the trunk's top block is
     * replaced by leaves.
     */
    private void tree(final int x, final int z, final int height) {
        for (int y = 0; y < height; y++) put(x, y, z, log);
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++)
                for (int dy = -2; dy <= 2; dy++)
                    if (dx * dx + dz * dz + dy * dy * 2 < 22) put(x + dx, height + dy, z + dz, Blocks.field_150362_t);
    }

    /**
     * For each station, model() is set to the same translate and rotate as the GL matrix below, so
     * shadow boxes land where the geometry is drawn.
     */
    private void details() {
        for (final ProfileRoomLayout.Station station : ProfileRoomLayout.STATIONS) {
            model(station.x, station.z, station.angle());
            GL11.glPushMatrix();
            GL11.glTranslated(station.x, 0D, station.z);
            GL11.glRotatef(station.angle(), 0F, 1F, 0F);
            final double half = station.halfWidth;
            final double bottom = station == ProfileRoomLayout.Station.CLIPS ? 1.65D : 1.04D;
            // Horizontal slats start at bottom and step by 0.42, each 0.41 tall and capped at
            // 4.05. With bottom 1.04 this gives 8 slats, the last starting at 3.98; with the clips
            // bottom of 1.65 it gives 6.
            for (double y = bottom; y < 4D; y += .42D) texturedBox(dark, -half, y,
                    -.12D, half, Math.min(4.05D, y + .41D), .005D, -2903156);
            texturedBox(log, -half - .10D, bottom - .10D, -.14D, -half + .02D, 4.18D, .12D, -2374235);
            texturedBox(log, half - .02D, bottom - .10D, -.14D, half + .10D, 4.18D, .12D, -2374235);
            texturedBox(spruce, -half, bottom - .10D, -.14D, half, bottom + .02D, .12D, -10846);
            texturedBox(spruce, -half - .10D, 4.05D, -.14D, half + .10D, 4.18D, .12D, -10846);
            for (final int side : new int[] {-1, 1})
                for (final double y : new double[] {bottom + .06D, 4.11D})
                    colourBox(side * (half + .025D) - .035D, y - .035D, .125D,
                            side * (half + .025D) + .035D, y + .035D, .151D, -4285601);
            // The clips station has only a frame; popping before continue keeps the matrix stack
            // balanced for the next station.
            if (station == ProfileRoomLayout.Station.CLIPS) {
                GL11.glPopMatrix();
                continue;
            }
            texturedBox(spruce, -2.40D, .68D, -.02D, 2.40D, .85D, 1.08D, -11359);
            for (final int side : new int[] {-1, 1})
                texturedBox(log, side * 2.05D - .10D, 0D, .62D, side * 2.05D + .10D, .70D, .87D,
                        -1719912);
            pot(-2.06D, .86D, .44D, station == ProfileRoomLayout.Station.ALBUM);
            books(1.52D, .86D, .38D);
            GL11.glPopMatrix();
        }
        // Resets to the identity because every box after this is given in scene coordinates.
        model(0D, 0D, 0D);

        texturedBox(log, -2.45D, 1.15D, -8.92D, 2.45D, 1.40D, -7.75D, -11360);
        colourBox(-1.15D, .15D, -8.89D, 1.15D, 1.15D, -8.86D, -14608626);
        shadowBox(-1.30D, .12D, -8.50D, 1.30D, 1.18D, -7.98D, false);
        ProfileRoomDecor.hearth();

        // This box's top is at 0.027, under shadowBox's 0.1 cut-off, so it is drawn but never
        // added to the light field.
        texturedBox(Blocks.field_150404_cg.func_176203_a(12), -2.70D, .005D, -3.30D, 2.70D, .027D, 4.50D,
                -4742515);

        for (final int side : new int[] {-1, 1}) {
            for (final int z : new int[] {-7, 0, 7}) lantern(side * 6.60D, 3.85D, z);
            for (final int z : new int[] {-7, 0, 7}) pot(side * 6.50D, 0D, z, z != 0);
        }
        sofa(-4.40D, 0D, false);
        sofa(4.20D, -5.80D, true);
        texturedBox(spruce, -2.10D, .52D, .40D, -.80D, .68D, 1.60D, -9558);
        for (final double x : new double[] {-1.97D, -1.06D})
            texturedBox(log, x, 0D, .60D, x + .12D, .53D, 1.40D, -2838389);

        books(-1.50D, .69D, 1.10D);
        lantern(-1.85D, .82D, .80D);
        for (final int side : new int[] {-1, 1})
            for (final int z : new int[] {-7, 0, 7}) {
                texturedBox(spruce, side < 0 ? -8D : 6.95D, 3.55D, z - .85D,
                        side < 0 ? -6.95D : 8D, 3.72D, z + .85D, -1852534);
                pot(side * 7.4D, 3.73D, z, true);
            }

        lantern(-3.80D, 4.25D, -6.60D);
        lantern(3.80D, 4.25D, 4.70D);
        // colourBox leaves texturing off, so this makes the detail list end with texturing on,
        // whatever the last drawn part left.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }

    /**
     * model() mirrors the 180-degree turn. For the turned sofa at (4.20, -5.80), a local corner at
     * x = 1.70 maps to x = -1.70 and lands at world x 2.50.
     */
    private void sofa(final double x, final double z, final boolean turned) {
        model(x, z, turned ? 180D : 0D);
        GL11.glPushMatrix();
        GL11.glTranslated(x, 0D, z);
        if (turned) GL11.glRotatef(180F, 0F, 1F, 0F);
        for (final double legX : new double[] {-.10D, 1.46D})
            for (final double legZ : new double[] {0D, 1.55D})
                texturedBox(log, legX, 0D, legZ, legX + .15D, .30D, legZ + .16D, -3956358);
        texturedBox(spruce, -.20D, .23D, -.15D, 1.70D, .36D, 1.80D, -3299462);
        shadowBox(-.12D, .34D, -.06D, 1.60D, 1.30D, 1.75D, false);
        for (int seat = 0; seat < 2; seat++) {
            ProfileRoomDecor.softBox(Blocks.field_150325_L.func_176203_a(12), -.10D + seat * .86D, .34D,
                    -.04D, .71D + seat * .86D, .68D, 1.43D, .055D, -4603462);
            ProfileRoomDecor.softBox(Blocks.field_150325_L.func_176203_a(12), -.10D + seat * .86D, .66D,
                    1.39D, .71D + seat * .86D, 1.29D, 1.75D, .065D, -3947340);
        }
        texturedBox(spruce, -.25D, .30D, -.10D, 0D, .88D, 1.80D, -2839684);
        texturedBox(spruce, 1.55D, .30D, -.10D, 1.80D, .88D, 1.80D, -2839684);
        ProfileRoomDecor.softBox(Blocks.field_150325_L.func_176203_a(5), .08D, .68D, 1.08D, .63D, 1.12D,
                1.53D, .060D, -1448245);
        ProfileRoomDecor.softBox(Blocks.field_150325_L.func_176203_a(12), .99D, .70D, 1.12D, 1.48D, 1.10D,
                1.52D, .060D, -2700352);
        ProfileRoomDecor.blanket();
        GL11.glPopMatrix();
        // Back to the identity so boxes drawn after a sofa are not placed with its transform.
        model(0D, 0D, 0D);
    }

    private void books(final double x, final double y, final double z) {
        shadowBox(x, y, z, x + .62D, y + .46D, z + .31D, false);
        ProfileRoomDecor.books(x, y, z);
    }

    /**
     * Registers two boxes, the lower one as non-foliage and the upper one as foliage, whether or
     * not flowers are drawn.
     */
    private void pot(final double x, final double y, final double z, final boolean flowers) {
        shadowBox(x - .23D, y, z - .23D, x + .23D, y + .36D, z + .23D, false);
        shadowBox(x - .31D, y + .35D, z - .31D, x + .31D, y + .79D, z + .31D, true);
        ProfileRoomDecor.pot(x, y, z, flowers);
    }

    private void lantern(final double x, final double y, final double z) {
        shadowBox(x - .26D, y - .07D, z - .26D, x + .26D, y + .025D, z + .26D, false);
        shadowBox(x - .27D, y + .39D, z - .27D, x + .27D, y + .535D, z + .27D, false);
        ProfileRoomDecor.lantern(x, y, z);
    }

    /**
     * Turns texturing off and leaves it off; texturedBox turns it back on before drawing, and
     * details does so at its end.
     */
    private static void colourBox(final double x, final double y, final double z, final double x2,
            final double y2, final double z2, final int colour) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        final Tessellator t = Tessellator.func_178181_a();
        final WorldRenderer v = t.func_178180_c();
        v.func_181668_a(7, DefaultVertexFormats.field_181709_i);
        flat(v, x, y, z2, x2, y, z2, x2, y2, z2, x, y2, z2, colour);
        flat(v, x2, y, z, x, y, z, x, y2, z, x2, y2, z, colour);
        flat(v, x, y, z, x, y, z2, x, y2, z2, x, y2, z, colour);
        flat(v, x2, y, z2, x2, y, z, x2, y2, z, x2, y2, z2, colour);
        flat(v, x, y2, z2, x2, y2, z2, x2, y2, z, x, y2, z, colour);
        flat(v, x, y, z, x2, y, z, x2, y, z2, x, y, z2, colour);
        t.func_78381_a();
    }

    /**
     * Texture coordinates are fixed at -1 because texturing is off. Alpha is always 255, and the
     * colour's top byte is ignored: 0x336699 gives r 51, green 102, blue 153.
     */
    private static void flat(final WorldRenderer v, final double x, final double y, final double z,
            final double x2, final double y2, final double z2, final double x3, final double y3,
            final double z3, final double x4, final double y4, final double z4, final int tint) {
        final int r = tint >> 16 & 255;
        final int green = tint >> 8 & 255;
        final int blue = tint & 255;
        v.func_181662_b(x, y, z).func_181673_a(-1D, -1D).func_181669_b(r, green, blue, 255).func_181675_d();
        v.func_181662_b(x2, y2, z2).func_181673_a(-1D, -1D).func_181669_b(r, green, blue, 255).func_181675_d();
        v.func_181662_b(x3, y3, z3).func_181673_a(-1D, -1D).func_181669_b(r, green, blue, 255).func_181675_d();
        v.func_181662_b(x4, y4, z4).func_181673_a(-1D, -1D).func_181669_b(r, green, blue, 255).func_181675_d();
    }

    /**
     * Stores the placement only; nothing is drawn. shadowBox is the only reader, so the GL matrix
     * must be set to match separately.
     */
    private void model(final double x, final double z, final double angle) {
        modelX = x;
        modelZ = z;
        modelCos = Math.cos(Math.toRadians(angle));
        modelSin = Math.sin(Math.toRadians(angle));
    }

    /**
     * Skips everything while no field is being built, and any box whose top is below 0.1.
     * Otherwise it transforms the four xz corners of the box and records their axis-aligned
     * bounds. At an angle of 90 a box with x -1..1, z 0..0.5 becomes x 0..0.5, z -1..1, plus the
     * model offset.
     */
    private void shadowBox(final double x, final double y, final double z, final double x2,
            final double y2, final double z2, final boolean foliage) {
        if (field == null || y2 < .1D) return;
        final double ax = x * modelCos + z * modelSin, bx = x2 * modelCos + z * modelSin;
        final double cx = x * modelCos + z2 * modelSin, dx = x2 * modelCos + z2 * modelSin;
        final double az = -x * modelSin + z * modelCos, bz = -x2 * modelSin + z * modelCos;
        final double cz = -x * modelSin + z2 * modelCos, dz = -x2 * modelSin + z2 * modelCos;
        field.box(modelX + Math.min(Math.min(ax, bx), Math.min(cx, dx)), y,
                modelZ + Math.min(Math.min(az, bz), Math.min(cz, dz)),
                modelX + Math.max(Math.max(ax, bx), Math.max(cx, dx)), y2,
                modelZ + Math.max(Math.max(az, bz), Math.max(cz, dz)), foliage);
    }

    /**
     * Also records the box for shadows, as foliage when the block's material matches the leaves
     * check. One block type takes its sprite through the rug path and every other through the
     * standard one.
     */
    private void texturedBox(final IBlockState state, final double x, final double y,
            final double z, final double x2, final double y2, final double z2, final int tint) {
        shadowBox(x, y, z, x2, y2, z2, state.func_177230_c().func_149688_o() == Material.field_151584_j);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        final TextureAtlasSprite sprite;
        TextureAtlasSprite baseSprite = Minecraft.func_71410_x().func_175602_ab()
                .func_175023_a().func_178122_a(state);
        sprite = state.func_177230_c() == Blocks.field_150404_cg ? ProfileRoomMaterials.rug(baseSprite)
                : ProfileRoomMaterials.sprite(baseSprite);
        final Tessellator t = Tessellator.func_178181_a();
        final WorldRenderer v = t.func_178180_c();
        v.func_181668_a(7, DefaultVertexFormats.field_181709_i);
        // Faces get fixed shade factors: +z and top full tint, -z 0.78, -x 0.85, +x 0.90, bottom
        // 0.70.
        quad(v, sprite, x, y, z2, x2, y, z2, x2, y2, z2, x, y2, z2, tint);
        quad(v, sprite, x2, y, z, x, y, z, x, y2, z, x2, y2, z,
                ProfileRoomScreen.shade(tint, .78F));
        quad(v, sprite, x, y, z, x, y, z2, x, y2, z2, x, y2, z,
                ProfileRoomScreen.shade(tint, .85F));
        quad(v, sprite, x2, y, z2, x2, y, z, x2, y2, z, x2, y2, z2,
                ProfileRoomScreen.shade(tint, .90F));
        quad(v, sprite, x, y2, z2, x2, y2, z2, x2, y2, z, x, y2, z, tint);
        quad(v, sprite, x, y, z, x2, y, z, x2, y, z2, x, y, z2,
                ProfileRoomScreen.shade(tint, .70F));
        t.func_78381_a();
    }

    /**
     * Every face maps the whole sprite, one sprite corner per vertex in turn, so the texture
     * stretches to the face size rather than tiling.
     */
    private static void quad(final WorldRenderer v, final TextureAtlasSprite s, final double x,
            final double y, final double z, final double x2, final double y2, final double z2,
            final double x3, final double y3, final double z3, final double x4, final double y4,
            final double z4, final int tint) {
        final int r = tint >> 16 & 255;
        final int green = tint >> 8 & 255;
        final int blue = tint & 255;
        v.func_181662_b(x, y, z).func_181673_a(s.func_94209_e(), s.func_94210_h()).func_181669_b(r, green, blue, 255)
                .func_181675_d();
        v.func_181662_b(x2, y2, z2).func_181673_a(s.func_94212_f(), s.func_94210_h()).func_181669_b(r, green, blue, 255)
                .func_181675_d();
        v.func_181662_b(x3, y3, z3).func_181673_a(s.func_94212_f(), s.func_94206_g()).func_181669_b(r, green, blue, 255)
                .func_181675_d();
        v.func_181662_b(x4, y4, z4).func_181673_a(s.func_94209_e(), s.func_94206_g()).func_181669_b(r, green, blue, 255)
                .func_181675_d();
    }

    @Override
    public TileEntity func_175625_s(final BlockPos pos) {
        return null;
    }

    // Full sky and block light everywhere
    @Override
    public int func_175626_b(final BlockPos pos, final int lightValue) {
        return 0xf000f0;
    }

    @Override
    public IBlockState func_180495_p(final BlockPos pos) {
        // Any position not in the map reads as one fixed default state, so the renderer sees open
        // space around and above the built scene.
        final IBlockState state = blocks.get(pos);
        return state == null ? Blocks.field_150350_a.func_176223_P() : state;
    }

    @Override
    public boolean func_175623_d(final BlockPos pos) {
        // True when the state's material equals the fixed material compared here, including every
        // unmapped position.
        return func_180495_p(pos).func_177230_c().func_149688_o() == Material.field_151579_a;
    }

    @Override
    public BiomeGenBase func_180494_b(final BlockPos pos) {
        return BiomeGenBase.field_76767_f;
    }

    @Override
    public boolean func_72806_N() {
        return false;
    }

    @Override
    public int func_175627_a(final BlockPos pos, final EnumFacing direction) {
        return 0;
    }

    @Override
    public WorldType func_175624_G() {
        return WorldType.field_77137_b;
    }

    @Override
    public boolean isSideSolid(final BlockPos pos, final EnumFacing side, final boolean def) {
        // Delegates to the block at pos, passing this scene as the world, so the answer depends on
        // the map contents.
        return func_180495_p(pos).func_177230_c().isSideSolid(this, pos, side);
    }
}
