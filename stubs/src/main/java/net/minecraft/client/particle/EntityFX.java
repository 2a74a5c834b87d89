// Stand-in for Minecraft 1.8.9's net.minecraft.client.particle.EntityFX: a particle, an entity with the shared render offset, its
// scale and its age; it drifts up and dies when old. Drawing does nothing.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.world.World;

/**
 * A particle that, unlike the game's, ignores motion and gravity and simply rises 0.04 a tick; it
 * lives 4 to 11 ticks, where the game's can last about 40.
 */
public class EntityFX extends Entity {
    public static double field_70556_an;
    public static double field_70554_ao;
    public static double field_70555_ap;
    protected float field_70544_f;
    protected int field_70546_d;
    protected int field_70547_e;

    protected EntityFX(World world, double x, double y, double z) {
        super(world);
        func_70105_a(0.2F, 0.2F);
        func_70107_b(x, y, z);
        field_70169_q = field_70142_S = x;
        field_70167_r = field_70137_T = y;
        field_70166_s = field_70136_U = z;
        field_70544_f = 1.0F + (float) Math.random();
        field_70547_e = 4 + (int) (Math.random() * 8);
    }

    public int func_70537_b() { return 0; }

    /** The quad facing the camera, from the rotation the frame gives. */
    public void func_180434_a(WorldRenderer buffer, Entity view, float partialTicks, float rotationX, float rotationZ, float rotationYZ,
            float rotationXY, float rotationXZ) {}

    /** The tick. */
    public void func_70071_h_() {
        field_70169_q = field_70165_t;
        field_70167_r = field_70163_u;
        field_70166_s = field_70161_v;
        if (field_70546_d++ >= field_70547_e) func_70106_y();
        func_70107_b(field_70165_t, field_70163_u + 0.04, field_70161_v);
    }
}
