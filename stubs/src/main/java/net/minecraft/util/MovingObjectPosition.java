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

    /** A hit on the entity, where it stands. */
    public MovingObjectPosition(Entity entity) {
        this(MovingObjectType.ENTITY, new Vec3(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v), null, new BlockPos(0, 0, 0));
        this.field_72308_g = entity;
    }

    public MovingObjectPosition(MovingObjectType type, Vec3 hitVec, EnumFacing facing, BlockPos blockPos) {
        this.field_72313_a = type;
        this.blockPos = blockPos;
        this.field_178784_b = facing;
        this.field_72307_f = new Vec3(hitVec.field_72450_a, hitVec.field_72448_b, hitVec.field_72449_c);
    }

    public BlockPos func_178782_a() { return blockPos; }
}
