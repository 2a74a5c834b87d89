// Stand-in for Minecraft 1.8.9's net.minecraft.client.multiplayer.WorldClient: the client's world, plain; entities come and go by id; chunks are
// loaded where the server sent them or changed a block.
// Made, it loads (Forge's world load event).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.util.ChatComponentText;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.profiler.Profiler;
import net.minecraft.util.BlockPos;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.IWorldAccess;
import net.minecraft.world.World;
import net.minecraft.world.WorldProviderSurface;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.storage.SaveHandlerMP;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

public class WorldClient extends World {
    private final NetHandlerPlayClient sendQueue;

    public WorldClient(NetHandlerPlayClient net, WorldSettings settings, int dimension, EnumDifficulty difficulty, Profiler profiler) {
        // The dimension is ignored and the surface provider is always used; the game picks the
        // provider for the given dimension.
        super(new SaveHandlerMP(), new WorldInfo(settings, "MpServer"), new WorldProviderSurface(), profiler, true);
        this.sendQueue = net;
        func_72912_H().func_176144_a(difficulty);
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(this));
    }

    public void func_73027_a(int id, Entity entity) {
        Entity old = func_73045_a(id);
        if (old != null) func_72900_e(old);
        entity.func_145769_d(id);
        func_72838_d(entity);
    }

    public Entity func_73028_b(int id) {
        Entity e = func_73045_a(id);
        if (e != null) func_72900_e(e);
        return e;
    }

    public void func_73022_a() {
        // Every entity is removed here; the game's method only clears out entities already
        // unloaded or dead.
        for (Entity e : new ArrayList<>(field_72996_f)) func_72900_e(e);
    }

    /** Loads the chunk (the server sends it or changes a block in it). */
    public void func_73025_a(int x, int z, boolean load) { super.func_72964_e(x, z); }

    /** A chunk that isn't loaded reads as an empty one, which isn't kept. */
    @Override
    public Chunk func_72964_e(int x, int z) { return func_72863_F().func_73149_a(x, z) ? super.func_72964_e(x, z) : new Chunk(this, x, z); }

    /** A block is loaded where its chunk is. */
    @Override
    public boolean func_175667_e(BlockPos pos) { return func_72863_F().func_73149_a(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4); }

    /** A block change loads its chunk. */
    @Override
    public boolean func_180501_a(BlockPos pos, IBlockState state, int flags) {
        func_73025_a(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4, true);
        return super.func_180501_a(pos, state, flags);
    }

    public void func_175689_h(BlockPos pos) {
        for (IWorldAccess a : new ArrayList<>(field_73021_x)) a.func_174960_a(pos);
    }

    public void func_147458_c(int x1, int y1, int z1, int x2, int y2, int z2) {
        for (IWorldAccess a : new ArrayList<>(field_73021_x)) a.func_147585_a(x1, y1, z1, x2, y2, z2);
    }

    /** Leaving a server: the connection closes. */
    public void func_72882_A() {
        if (sendQueue != null) sendQueue.func_147298_b().func_150718_a(new ChatComponentText("Quitting"));
    }

    /** Fireworks are particles; nothing is drawn. */
    public void func_92088_a(double x, double y, double z, double mx, double my, double mz, NBTTagCompound compound) { }
}
