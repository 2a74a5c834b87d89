// Stand-in for Minecraft 1.8.9's net.minecraft.world.Explosion: an explosion's place and source; it breaks nothing in the stand-in.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.util.Vec3;

public class Explosion {
    private final Entity field_77283_e;
    private final double x, y, z;

    public Explosion(World world, Entity exploder, double x, double y, double z, float size, boolean flaming, boolean smoking) {
        this.field_77283_e = exploder;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 getPosition() { return new Vec3(x, y, z); }
}
