// Stand-in for Minecraft 1.8.9's net.minecraft.world.chunk.Chunk: a 16x256x16 column of the world as sixteen sections; air where nothing is set.
package net.minecraft.world.chunk;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk {
    public final int field_76635_g, field_76647_h;
    private final ExtendedBlockStorage[] storage = new ExtendedBlockStorage[16];

    public Chunk(World world, int x, int z) {
        this.field_76635_g = x;
        this.field_76647_h = z;
    }

    public ExtendedBlockStorage[] func_76587_i() { return storage; }

    public IBlockState func_177435_g(BlockPos pos) {
        int y = pos.func_177956_o();
        if (y < 0 || y > 255) return Blocks.field_150350_a.func_176223_P();
        ExtendedBlockStorage s = storage[y >> 4];
        return s == null ? Blocks.field_150350_a.func_176223_P() : s.func_177485_a(pos.func_177958_n() & 15, y & 15, pos.func_177952_p() & 15);
    }

    /** Stores the state; the old state is returned. */
    public IBlockState func_177436_a(BlockPos pos, IBlockState state) {
        // Unlike the game, no light, height map or block callbacks update, and an unchanged state
        // still returns the old state rather than null.
        IBlockState old = func_177435_g(pos);
        int y = pos.func_177956_o();
        if (y < 0 || y > 255) return old;
        if (storage[y >> 4] == null) {
            if (state.func_177230_c() == Blocks.field_150350_a) return old;
            storage[y >> 4] = new ExtendedBlockStorage(y >> 4 << 4, true);
        }
        storage[y >> 4].func_177484_a(pos.func_177958_n() & 15, y & 15, pos.func_177952_p() & 15, state);
        return old;
    }

    /** The first free height above the highest block in the column. */
    public int func_76611_b(int x, int z) {
        for (int y = func_76625_h() + 15; y >= 0; y--) {
            ExtendedBlockStorage s = storage[y >> 4];
            if (s != null && s.func_150819_a(x & 15, y & 15, z & 15) != Blocks.field_150350_a) return y + 1;
        }
        return 0;
    }

    /** The base height of the highest section holding blocks. */
    public int func_76625_h() {
        for (int i = storage.length - 1; i >= 0; i--) if (storage[i] != null && !storage[i].func_76663_a()) return i << 4;
        return 0;
    }

    public boolean func_177410_o() { return true; }
    public boolean func_76621_g() { return false; }
    /**
     * Lighting and the modified flag are not kept here; these do nothing.
     */
    public void func_76603_b() { }
    public void func_76630_e() { }
}
