// Stand-in for Minecraft 1.8.9's net.minecraft.entity.monster.EntitySlime: a slime whose size (from NBT "Size") sets its box.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityLiving;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntitySlime extends EntityLiving {
    private int size = 1;

    public EntitySlime(World world) {
        super(world);
        func_70105_a(0.51000005F, 0.51000005F);
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        tag.func_74768_a("Size", size - 1);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        size = Math.max(0, tag.func_74762_e("Size")) + 1;
        // Health and speed stay as they are in this stub, while Minecraft's slime scales them with
        // its size.
        func_70105_a(0.51000005F * size, 0.51000005F * size);
    }
}
