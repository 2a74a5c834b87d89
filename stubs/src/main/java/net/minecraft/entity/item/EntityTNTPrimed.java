// Stand-in for Minecraft 1.8.9's net.minecraft.entity.item.EntityTNTPrimed: lit TNT with its fuse, which burns down to its explosion.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityTNTPrimed extends Entity {
    public int field_70516_a = 80;

    public EntityTNTPrimed(World world) {
        super(world);
        func_70105_a(0.98F, 0.98F);
    }

    /**
     * The igniter is ignored and the TNT starts still, while Minecraft's keeps who lit it and
     * gives it a small random hop.
     */
    public EntityTNTPrimed(World world, double x, double y, double z, EntityLivingBase igniter) {
        this(world);
        func_70080_a(x, y, z, 0.0F, 0.0F);
    }

    /** One tick: it falls and slides, its fuse burns down, and at the end it is gone and (on the server) explodes with strength 4. */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        field_70181_x -= 0.04D;
        func_70091_d(field_70159_w, field_70181_x, field_70179_y);
        field_70159_w *= field_70122_E ? 0.7D * 0.98D : 0.98D;
        field_70181_x *= field_70122_E ? -0.5D * 0.98D : 0.98D;
        field_70179_y *= field_70122_E ? 0.7D * 0.98D : 0.98D;
        if (field_70516_a-- > 0) return;
        func_70106_y();
        if (!field_70170_p.field_72995_K) field_70170_p.func_72885_a(this, field_70165_t, field_70163_u + field_70131_O / 16.0F, field_70161_v, 4.0F, false, true);
    }

    @Override protected void func_70014_b(NBTTagCompound tag) { tag.func_74774_a("Fuse", (byte) field_70516_a); }
    @Override protected void func_70037_a(NBTTagCompound tag) { field_70516_a = tag.func_74771_c("Fuse"); }
}
