// Stand-in for Minecraft 1.8.9's net.minecraft.world.pathfinder.WalkNodeProcessor: offers the walkable neighbours of a block (level, one up, or a short drop).
package net.minecraft.world.pathfinder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.Entity;
import net.minecraft.pathfinding.PathPoint;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IBlockAccess;

public class WalkNodeProcessor {
    protected IBlockAccess field_176169_a;
    private final Map<PathPoint, PathPoint> points = new HashMap<>();

    /**
     * These flags are ignored here, while the game's processor uses them when judging doors and
     * water.
     */
    public void func_176176_c(boolean enterDoors) { }
    public void func_176178_d(boolean avoidWater) { }
    public void func_176175_a(boolean breakDoors) { }
    public void func_176172_b(boolean canSwim) { }

    /** Used by the path finder around one search. */
    public void init(IBlockAccess world) { field_176169_a = world; points.clear(); }
    public void done() { field_176169_a = null; points.clear(); }

    /** The one point object kept for a position during a search. */
    public PathPoint point(int x, int y, int z) {
        PathPoint p = new PathPoint(x, y, z);
        PathPoint known = points.putIfAbsent(p, p);
        return known != null ? known : p;
    }

    /**
     * The entity's size is not considered, while the game checks the whole entity box.
     */
    public int func_176164_a(PathPoint[] options, Entity entity, PathPoint from, PathPoint to, float maxDistance) {
        int n = 0;
        int[][] dirs = {{0, 1}, {-1, 0}, {1, 0}, {0, -1}};
        for (int[] d : dirs) {
            PathPoint p = walkable(from.field_75839_a + d[0], from.field_75837_b, from.field_75838_c + d[1]);
            if (p != null && !p.field_75842_i && p.func_75829_a(to) < maxDistance && n < options.length) options[n++] = p;
        }
        return n;
    }

    private PathPoint walkable(int x, int y, int z) {
        if (free(x, y, z) && free(x, y + 1, z)) {
            for (int down = 0; down <= 3; down++) if (!free(x, y - down - 1, z)) return point(x, y - down, z);
            return null;
        }
        return free(x, y + 1, z) && free(x, y + 2, z) ? point(x, y + 1, z) : null;
    }

    private boolean free(int x, int y, int z) {
        return !field_176169_a.func_180495_p(new BlockPos(x, y, z)).func_177230_c().func_149688_o().func_76230_c();
    }
}
