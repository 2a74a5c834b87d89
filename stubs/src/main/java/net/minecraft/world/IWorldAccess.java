// Stand-in for Minecraft 1.8.9's net.minecraft.world.IWorldAccess: a listener told about block, sound, particle and entity changes in a world.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.BlockPos;

public interface IWorldAccess {
    void func_174960_a(BlockPos pos);
    void func_174959_b(BlockPos pos);
    void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2);
    void func_72704_a(String sound, double x, double y, double z, float volume, float pitch);
    void func_85102_a(EntityPlayer except, String sound, double x, double y, double z, float volume, float pitch);
    void func_180442_a(int particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz, int... params);
    void func_72703_a(Entity entity);
    void func_72709_b(Entity entity);
    void func_174961_a(String record, BlockPos pos);
    void func_180440_a(int sound, BlockPos pos, int data);
    void func_180439_a(EntityPlayer player, int sound, BlockPos pos, int data);
    void func_180441_b(int breakerId, BlockPos pos, int progress);
}
