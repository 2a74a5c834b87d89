// Stand-in for Minecraft 1.8.9's net.minecraft.entity.item.EntityArmorStand: an armour stand with its pose flags read from NBT.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class EntityArmorStand extends EntityLivingBase {
    private boolean noGravity, showArms, small, marker;

    public EntityArmorStand(World world) {
        super(world);
        func_70105_a(0.5F, 1.975F);
    }

    public EntityArmorStand(World world, double x, double y, double z) {
        this(world);
        func_70107_b(x, y, z);
    }

    /** Without gravity it stays where it is put. */
    @Override
    public void func_70612_e(float strafe, float forward) {
        if (!noGravity) super.func_70612_e(strafe, forward);
    }

    /** A marker can't be hit. */
    @Override
    public boolean func_70067_L() { return super.func_70067_L() && !marker; }

    /**
     * Only these five flags are saved by this stub, while Minecraft's armour stand also saves its
     * pose, disabled slots and base plate.
     */
    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        tag.func_74757_a("Invisible", func_82150_aj());
        tag.func_74757_a("NoGravity", noGravity);
        tag.func_74757_a("ShowArms", showArms);
        tag.func_74757_a("Small", small);
        tag.func_74757_a("Marker", marker);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        func_82142_c(tag.func_74767_n("Invisible"));
        noGravity = tag.func_74767_n("NoGravity");
        showArms = tag.func_74767_n("ShowArms");
        small = tag.func_74767_n("Small");
        marker = tag.func_74767_n("Marker");
        if (marker) func_70105_a(0.0F, 0.0F);
    }
}
