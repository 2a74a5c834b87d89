// Stand-in for Minecraft 1.8.9's net.minecraft.entity.projectile.EntityThrowable: a thrown item that starts at the thrower's eyes, moving along its look,
// and falls until it hits a block or an entity.
package net.minecraft.entity.projectile;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IProjectile;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public abstract class EntityThrowable extends Entity implements IProjectile {
    private EntityLivingBase thrower;

    public EntityThrowable(World world) {
        super(world);
        func_70105_a(0.25F, 0.25F);
    }

    public EntityThrowable(World world, EntityLivingBase thrower) {
        this(world);
        this.thrower = thrower;
        func_70012_b(thrower.field_70165_t, thrower.field_70163_u + thrower.func_70047_e(), thrower.field_70161_v, thrower.field_70177_z, thrower.field_70125_A);
        // Minecraft adds a slight random spread to this 1.5 speed and starts the item 0.16 beside
        // and 0.1 below the eyes; this stub does neither.
        Vec3 look = thrower.func_70040_Z();
        field_70159_w = look.field_72450_a * 1.5D;
        field_70181_x = look.field_72448_b * 1.5D;
        field_70179_y = look.field_72449_c * 1.5D;
    }

    public EntityLivingBase func_85052_h() { return thrower; }

    /** One tick of flight: what it meets on its way this tick is hit (on the server), else it flies on, slowed and falling. */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        MovingObjectPosition hit = flight(this, field_70173_aa < 5 ? thrower : null);
        if (hit != null) {
            // Minecraft calls the impact on both sides and leaves the side check to each
            // projectile; here it runs only on the server.
            if (!field_70170_p.field_72995_K) func_70184_a(hit);
            return;
        }
        func_70107_b(field_70165_t + field_70159_w, field_70163_u + field_70181_x, field_70161_v + field_70179_y);
        field_70159_w *= 0.99D;
        field_70181_x = field_70181_x * 0.99D - 0.03D;
        field_70179_y *= 0.99D;
    }

    /** What the thrown item does where it lands: a plain one breaks. */
    protected void func_70184_a(MovingObjectPosition hit) { func_70106_y(); }

    /**
     * Stand-in plumbing for the projectiles' flight: the first block on the line of this tick's motion, or nearer still the
     * first entity that can be hit (other than the one left out) whose box, grown by 0.3, the line meets; null when it meets nothing.
     */
    static MovingObjectPosition flight(Entity projectile, Entity except) {
        Vec3 from = projectile.func_174791_d(), to = from.func_72441_c(projectile.field_70159_w, projectile.field_70181_x, projectile.field_70179_y);
        MovingObjectPosition hit = projectile.field_70170_p.func_72933_a(from, to);
        double nearest = hit == null ? from.func_72438_d(to) : from.func_72438_d(hit.field_72307_f);
        AxisAlignedBB path = projectile.func_174813_aQ().func_72321_a(projectile.field_70159_w, projectile.field_70181_x, projectile.field_70179_y).func_72314_b(1, 1, 1);
        for (Entity e : projectile.field_70170_p.func_72839_b(projectile, path)) {
            if (e == except || !e.func_70067_L()) continue;
            MovingObjectPosition meet = e.func_174813_aQ().func_72314_b(0.3, 0.3, 0.3).func_72327_a(from, to);
            if (meet != null && from.func_72438_d(meet.field_72307_f) < nearest) {
                nearest = from.func_72438_d(meet.field_72307_f);
                hit = new MovingObjectPosition(e);
            }
        }
        return hit;
    }
}
