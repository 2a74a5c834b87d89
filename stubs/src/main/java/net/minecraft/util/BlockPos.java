// Stand-in for Minecraft 1.8.9's net.minecraft.util.BlockPos: an immutable block position with offsets, distances and the packed long form.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;

public class BlockPos {
    private static final int NUM_X_BITS = 26, NUM_Z_BITS = 26, NUM_Y_BITS = 64 - NUM_X_BITS - NUM_Z_BITS;
    private static final int Y_SHIFT = NUM_Z_BITS, X_SHIFT = Y_SHIFT + NUM_Y_BITS;
    private static final long X_MASK = (1L << NUM_X_BITS) - 1L, Y_MASK = (1L << NUM_Y_BITS) - 1L, Z_MASK = (1L << NUM_Z_BITS) - 1L;

    private final int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos(double x, double y, double z) {
        this(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
    }

    public BlockPos(Entity entity) {
        this(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v);
    }

    public BlockPos(Vec3 vec) {
        this(vec.field_72450_a, vec.field_72448_b, vec.field_72449_c);
    }

    public int func_177958_n() { return x; }
    public int func_177956_o() { return y; }
    public int func_177952_p() { return z; }

    public BlockPos func_177963_a(double dx, double dy, double dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(func_177958_n() + dx, func_177956_o() + dy, func_177952_p() + dz);
    }

    public BlockPos func_177982_a(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(func_177958_n() + dx, func_177956_o() + dy, func_177952_p() + dz);
    }

    public BlockPos func_177984_a() { return func_177981_b(1); }
    public BlockPos func_177981_b(int n) { return func_177967_a(EnumFacing.UP, n); }
    public BlockPos func_177977_b() { return func_177979_c(1); }
    public BlockPos func_177979_c(int n) { return func_177967_a(EnumFacing.DOWN, n); }
    public BlockPos func_177978_c() { return func_177967_a(EnumFacing.NORTH, 1); }
    public BlockPos func_177968_d() { return func_177967_a(EnumFacing.SOUTH, 1); }
    public BlockPos func_177976_e() { return func_177967_a(EnumFacing.WEST, 1); }
    public BlockPos func_177974_f() { return func_177965_g(1); }
    public BlockPos func_177965_g(int n) { return func_177967_a(EnumFacing.EAST, n); }
    public BlockPos func_177972_a(EnumFacing facing) { return func_177967_a(facing, 1); }

    public BlockPos func_177967_a(EnumFacing facing, int n) {
        return n == 0 ? this : new BlockPos(func_177958_n() + facing.func_82601_c() * n, func_177956_o() + facing.func_96559_d() * n,
                func_177952_p() + facing.func_82599_e() * n);
    }

    public double func_177951_i(BlockPos other) {
        double dx = func_177958_n() - other.func_177958_n(), dy = func_177956_o() - other.func_177956_o(), dz = func_177952_p() - other.func_177952_p();
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_177954_c(double x, double y, double z) {
        double dx = func_177958_n() - x, dy = func_177956_o() - y, dz = func_177952_p() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_177957_d(double x, double y, double z) {
        double dx = func_177958_n() + 0.5 - x, dy = func_177956_o() + 0.5 - y, dz = func_177952_p() + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Every position in the box between the two corners, x fastest, then y, then z. */
    public static Iterable<BlockPos> func_177980_a(BlockPos from, BlockPos to) {
        int x0 = Math.min(from.func_177958_n(), to.func_177958_n()), x1 = Math.max(from.func_177958_n(), to.func_177958_n());
        int y0 = Math.min(from.func_177956_o(), to.func_177956_o()), y1 = Math.max(from.func_177956_o(), to.func_177956_o());
        int z0 = Math.min(from.func_177952_p(), to.func_177952_p()), z1 = Math.max(from.func_177952_p(), to.func_177952_p());
        // The whole box is built as a list before the first position is returned, while Minecraft
        // yields the same order lazily; a 100 by 100 by 100 box makes a million objects at once.
        List<BlockPos> all = new ArrayList<>();
        for (int z = z0; z <= z1; z++)
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) all.add(new BlockPos(x, y, z));
        return all;
    }

    public long func_177986_g() {
        return ((long) func_177958_n() & X_MASK) << X_SHIFT | ((long) func_177956_o() & Y_MASK) << Y_SHIFT | (long) func_177952_p() & Z_MASK;
    }

    public static BlockPos func_177969_a(long packed) {
        int x = (int) (packed << 64 - X_SHIFT - NUM_X_BITS >> 64 - NUM_X_BITS);
        int y = (int) (packed << 64 - Y_SHIFT - NUM_Y_BITS >> 64 - NUM_Y_BITS);
        int z = (int) (packed << 64 - NUM_Z_BITS >> 64 - NUM_Z_BITS);
        return new BlockPos(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockPos)) return false;
        BlockPos other = (BlockPos) o;
        return func_177958_n() == other.func_177958_n() && func_177956_o() == other.func_177956_o() && func_177952_p() == other.func_177952_p();
    }

    @Override
    public int hashCode() { return (func_177956_o() + func_177952_p() * 31) * 31 + func_177958_n(); }

    @Override
    public String toString() { return "BlockPos{x=" + func_177958_n() + ", y=" + func_177956_o() + ", z=" + func_177952_p() + "}"; }

    public static class MutableBlockPos extends BlockPos {
        private int x, y, z;

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        @Override public int func_177958_n() { return x; }
        @Override public int func_177956_o() { return y; }
        @Override public int func_177952_p() { return z; }

        public MutableBlockPos func_181079_c(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
