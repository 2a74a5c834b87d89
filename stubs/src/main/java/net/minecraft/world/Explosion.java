// Stand-in for Minecraft 1.8.9's net.minecraft.world.Explosion: an explosion that finds the blocks its rays break (a block's
// hardness stands for its blast resistance) and the entities near it, lets Forge's Detonate event edit both lists, hurts and
// pushes those entities and breaks those blocks (no drops, fire or chain reactions in the stand-in).
package net.minecraft.world;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.Entity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ExplosionEvent;

public class Explosion {
    private final World world;
    private final Entity field_77283_e;
    private final double x, y, z;
    private final float size;
    private final List<BlockPos> affectedBlocks = new ArrayList<>();
    private final Random random = new Random();

    public Explosion(World world, Entity exploder, double x, double y, double z, float size, boolean flaming, boolean smoking) {
        this.world = world;
        this.field_77283_e = exploder;
        this.x = x;
        this.y = y;
        this.z = z;
        this.size = size;
    }

    public Vec3 getPosition() { return new Vec3(x, y, z); }

    /**
     * The first half: rays from the centre lose strength with distance and with the blocks they pass; the blocks they reach
     * with strength left are hit. Then the entities within twice the size, Forge's Detonate event, and the hits on them.
     */
    public void func_77278_a() {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) for (int k = 0; k < 16; k++) {
            if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
            double dx = i / 15.0 * 2 - 1, dy = j / 15.0 * 2 - 1, dz = k / 15.0 * 2 - 1, len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dx /= len; dy /= len; dz /= len;
            double px = x, py = y, pz = z;
            for (float strength = size * (0.7F + random.nextFloat() * 0.6F); strength > 0; strength -= 0.22500001F) {
                BlockPos pos = new BlockPos(px, py, pz);
                Block block = world.func_180495_p(pos).func_177230_c();
                if (block.func_149688_o() != Material.field_151579_a) {
                    float hardness = block.func_176195_g(world, pos);
                    strength -= ((hardness < 0 ? 3600000.0F : hardness) + 0.3F) * 0.3F;
                }
                // Air is never collected here, where Minecraft adds every position the ray still
                // reaches, air included.
                if (strength > 0 && block.func_149688_o() != Material.field_151579_a) blocks.add(pos);
                px += dx * 0.3; py += dy * 0.3; pz += dz * 0.3;
            }
        }
        affectedBlocks.addAll(blocks);
        double reach = size * 2.0;
        List<Entity> entities = world.func_72839_b(field_77283_e, new AxisAlignedBB(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1));
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world, this, affectedBlocks, entities));
        for (Entity e : entities) {
            double distance = e.func_70011_f(x, y, z) / reach;
            if (distance > 1.0) continue;
            double dx = e.field_70165_t - x, dy = e.field_70163_u + e.func_70047_e() - y, dz = e.field_70161_v - z, len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len == 0) continue;
            // Minecraft multiplies this by the share of the entity's box the blast can see
            // (getBlockDensity), but here walls give no cover.
            double impact = 1.0 - distance;
            e.func_70097_a(DamageSource.func_94539_a(this), (float) (int) ((impact * impact + impact) / 2.0 * 8.0 * reach + 1.0));
            // Blast Protection does not lessen the push here as it does in Minecraft.
            e.field_70159_w += dx / len * impact;
            e.field_70181_x += dy / len * impact;
            e.field_70179_y += dz / len * impact;
        }
    }

    /** The second half: the blocks that are still hit break. */
    public void func_77279_a(boolean particles) {
        for (BlockPos pos : affectedBlocks) world.func_175698_g(pos);
    }

}
