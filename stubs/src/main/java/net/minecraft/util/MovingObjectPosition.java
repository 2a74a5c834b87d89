// Stand-in for Minecraft 1.8.9's net.minecraft.util.MovingObjectPosition: what a ray hit (a block face, an entity or nothing) and where.
package net.minecraft.util;

import net.minecraft.entity.Entity;

public class MovingObjectPosition {
    public enum MovingObjectType { MISS, BLOCK, ENTITY }

    private final BlockPos blockPos;
    public MovingObjectType field_72313_a;
    public EnumFacing field_178784_b;
    public Vec3 field_72307_f;
    public Entity field_72308_g;

    public MovingObjectPosition(Vec3 hitVec, EnumFacing facing) {
        this(MovingObjectType.BLOCK, hitVec, facing, new BlockPos(0, 0, 0));
    }

    public MovingObjectPosition(MovingObjectType type, Vec3 hitVec, EnumFacing facing, BlockPos blockPos) {
        this.field_72313_a = type;
        this.blockPos = blockPos;
        this.field_178784_b = facing;
        this.field_72307_f = new Vec3(hitVec.field_72450_a, hitVec.field_72448_b, hitVec.field_72449_c);
    }

    public BlockPos func_178782_a() { return blockPos; }
}
