// Stand-in for Minecraft 1.8.9's net.minecraft.pathfinding.PathFinder: an A* search over the neighbours its node processor offers.
package net.minecraft.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.entity.Entity;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.pathfinder.WalkNodeProcessor;

public class PathFinder {
    private final WalkNodeProcessor processor;

    public PathFinder(WalkNodeProcessor processor) { this.processor = processor; }

    /** The path to the target, or to the reachable point closest to it; null when the walker cannot move. */
    public PathEntity func_180782_a(IBlockAccess world, Entity entity, BlockPos target, float maxDistance) {
        processor.init(world);
        PathPoint start = processor.point((int) Math.floor(entity.field_70165_t), (int) Math.floor(entity.field_70163_u + 0.5D), (int) Math.floor(entity.field_70161_v));
        PathPoint goal = processor.point(target.func_177958_n(), target.func_177956_o(), target.func_177952_p());
        PriorityQueue<PathPoint> open = new PriorityQueue<>((a, b) -> Float.compare(a.costSoFar + a.estimate, b.costSoFar + b.estimate));
        start.estimate = start.func_75829_a(goal);
        open.add(start);
        PathPoint best = start;
        PathPoint[] options = new PathPoint[32];
        try {
            while (!open.isEmpty()) {
                PathPoint p = open.poll();
                if (p.field_75842_i) continue;
                p.field_75842_i = true;
                if (p.equals(goal)) { best = p; break; }
                if (p.estimate < best.estimate) best = p;
                int n = processor.func_176164_a(options, entity, p, goal, maxDistance);
                for (int i = 0; i < n; i++) {
                    PathPoint o = options[i];
                    // Edge cost is the straight-line distance; Minecraft 1.8.9 uses squared
                    // distance and skips options whose cost reaches twice maxDistance.
                    float cost = p.costSoFar + p.func_75829_a(o);
                    if (o.previous == null && o != start || cost < o.costSoFar) {
                        o.previous = p;
                        o.costSoFar = cost;
                        o.estimate = o.func_75829_a(goal);
                        open.add(o);
                    }
                }
            }
        } finally {
            processor.done();
        }
        // Also null when the walker already stands on the goal; Minecraft 1.8.9 returns a
        // one-point path then.
        if (best == start) return null;
        List<PathPoint> path = new ArrayList<>();
        for (PathPoint p = best; p != null; p = p.previous) path.add(p);
        Collections.reverse(path);
        return new PathEntity(path.toArray(new PathPoint[0]));
    }
}
