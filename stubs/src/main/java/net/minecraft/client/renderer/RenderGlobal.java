// Stand-in for Minecraft 1.8.9's net.minecraft.client.renderer.RenderGlobal: the world renderer, the world's listener for block
// changes. It keeps the render chunks around the view and which of them need building; a frame passes the sky, the terrain (the
// chunks near the camera are built at once), the chunk uploads and the entities (each one the camera can see goes to its renderer).
// Building holds no geometry and drawing does nothing.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.culling.ICamera;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IWorldAccess;

public class RenderGlobal implements IWorldAccess {
    private final Set<RenderChunk> field_175009_l = new HashSet<>();
    private final ChunkRenderDispatcher field_174995_M = new ChunkRenderDispatcher();
    private ViewFrustum field_175008_n;
    private WorldClient field_72769_h;

    /** The world to render: the renderer listens to it and loads its render chunks. */
    public void func_72732_a(WorldClient world) {
        if (field_72769_h != null) field_72769_h.func_72848_b(this);
        field_72769_h = world;
        if (world != null) {
            world.func_72954_a(this);
            func_72712_a();
        }
    }

    public void func_72712_a() {
        field_175009_l.clear();
        field_175008_n = new ViewFrustum();
    }

    public String func_72735_c() {
        // The rendered and total chunk counts are fixed at zero, and only the queued chunks are
        // counted.
        return "C: 0/0 U: " + field_175009_l.size();
    }

    public void func_174976_a(float partialTicks, int pass) {}

    /** The chunks of the view that need building are queued; those within 24 blocks of the camera are built now. */
    public void func_174970_a(Entity view, double partialTicks, ICamera camera, int frameCount, boolean playerSpectator) {
        if (field_175008_n == null) func_72712_a();
        BlockPos eyes = new BlockPos(view.field_70165_t, view.field_70163_u + view.func_70047_e(), view.field_70161_v);
        // Only render chunks already made by block changes are found here, whereas the game
        // searches outward from the camera's chunk through its fixed grid.
        for (RenderChunk chunk : field_175008_n.around(eyes)) if (chunk.func_178569_m()) field_175009_l.add(chunk);
        for (RenderChunk chunk : new ArrayList<>(field_175009_l)) {
            if (chunk.func_178568_j().func_177982_a(8, 8, 8).func_177951_i(eyes) >= 768.0D) continue;
            field_175009_l.remove(chunk);
            field_174995_M.func_178505_b(chunk);
            chunk.func_178575_a(false);
        }
    }

    /** The queued chunks are handed to the builders while time is left, then the finished ones uploaded. */
    public void func_174967_a(long finishTimeNano) {
        field_174995_M.func_178516_a(finishTimeNano);
        for (RenderChunk chunk : new ArrayList<>(field_175009_l)) {
            if (!field_174995_M.func_178507_a(chunk)) break;
            chunk.func_178575_a(false);
            field_175009_l.remove(chunk);
            if (System.nanoTime() > finishTimeNano) break;
        }
    }

    /** Every entity of the world that the camera sees is rendered, the view entity itself only in third person. */
    public void func_180446_a(Entity view, ICamera camera, float partialTicks) {
        Minecraft mc = Minecraft.func_71410_x();
        if (field_72769_h == null) return;
        RenderManager manager = mc.func_175598_ae();
        manager.func_180597_a(field_72769_h, mc.field_71466_p, view, mc.field_71474_y, partialTicks);
        for (Entity entity : new ArrayList<>(field_72769_h.field_72996_f)) {
            if (entity == view && mc.field_71474_y.field_74320_O == 0) continue;
            double x = entity.field_70142_S + (entity.field_70165_t - entity.field_70142_S) * partialTicks;
            double y = entity.field_70137_T + (entity.field_70163_u - entity.field_70137_T) * partialTicks;
            double z = entity.field_70136_U + (entity.field_70161_v - entity.field_70136_U) * partialTicks;
            if (manager.func_178635_a(entity, camera, x, y, z)) manager.func_147937_a(entity, partialTicks);
        }
    }

    public static void func_181561_a(AxisAlignedBB box) {}

    public static void func_181563_a(AxisAlignedBB box, int red, int green, int blue, int alpha) {}

    /** Marks the render chunks of a block range for building. */
    public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {
        if (field_175008_n == null) return;
        for (int x = x1 >> 4; x <= x2 >> 4; x++)
            for (int y = Math.max(0, y1) >> 4; y <= Math.min(255, y2) >> 4; y++)
                for (int z = z1 >> 4; z <= z2 >> 4; z++) field_175008_n.func_178161_a(new BlockPos(x << 4, y << 4, z << 4)).func_178575_a(true);
    }

    @Override
    public void func_174960_a(BlockPos pos) {
        func_147585_a(pos.func_177958_n() - 1, pos.func_177956_o() - 1, pos.func_177952_p() - 1, pos.func_177958_n() + 1, pos.func_177956_o() + 1, pos.func_177952_p() + 1);
    }

    @Override
    public void func_174959_b(BlockPos pos) { func_174960_a(pos); }
    @Override
    public void func_72704_a(String sound, double x, double y, double z, float volume, float pitch) {}
    @Override
    public void func_85102_a(EntityPlayer except, String sound, double x, double y, double z, float volume, float pitch) {}
    /**
     * Particles are dropped here; the game spawns them.
     */
    @Override
    public void func_180442_a(int particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz, int... params) {}
    @Override
    public void func_72703_a(Entity entity) {}
    @Override
    public void func_72709_b(Entity entity) {}
    /**
     * Records, block effects, global sounds and break progress are dropped here; the game plays or
     * tracks them.
     */
    @Override
    public void func_174961_a(String record, BlockPos pos) {}
    @Override
    public void func_180440_a(int sound, BlockPos pos, int data) {}
    @Override
    public void func_180439_a(EntityPlayer player, int sound, BlockPos pos, int data) {}
    @Override
    public void func_180441_b(int breakerId, BlockPos pos, int progress) {}
}
