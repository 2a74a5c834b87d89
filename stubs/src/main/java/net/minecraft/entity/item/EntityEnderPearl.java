// Stand-in for Minecraft 1.8.9's net.minecraft.entity.item.EntityEnderPearl: a thrown pearl that teleports its thrower where it lands.
package net.minecraft.entity.item;

import net.minecraft.entity.projectile.EntityThrowable;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.EnderTeleportEvent;

public class EntityEnderPearl extends EntityThrowable {
    public EntityEnderPearl(World world) { super(world); }
    public EntityEnderPearl(World world, EntityLivingBase thrower) { super(world, thrower); }

    /** Where it lands its thrower, a player still in this world, teleports (Forge's EnderTeleportEvent may move or stop it) and takes the fall damage; the pearl breaks. */
    @Override
    protected void func_70184_a(MovingObjectPosition hit) {
        // Unlike Minecraft, this stub deals no hit damage, spawns no particles or endermite, and
        // never moves a thrower that isn't a server player.
        EntityLivingBase thrower = func_85052_h();
        if (thrower instanceof EntityPlayerMP && thrower.field_70170_p == field_70170_p && ((EntityPlayerMP) thrower).field_71135_a != null) {
            EnderTeleportEvent event = new EnderTeleportEvent(thrower, field_70165_t, field_70163_u, field_70161_v, 5.0F);
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                thrower.func_70634_a(event.targetX, event.targetY, event.targetZ);
                thrower.field_70143_R = 0.0F;
                thrower.func_70097_a(DamageSource.field_76379_h, event.attackDamage);
            }
        }
        func_70106_y();
    }
}
