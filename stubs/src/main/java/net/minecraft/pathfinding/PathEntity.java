// Stand-in for Minecraft 1.8.9's net.minecraft.pathfinding.PathEntity: a found path and how far along it the walker is.
package net.minecraft.pathfinding;

public class PathEntity {
    private final PathPoint[] points;
    private int index;

    public PathEntity(PathPoint[] points) { this.points = points; }

    public void func_75875_a() { index++; }
    public boolean func_75879_b() { return index >= points.length; }
    public int func_75873_e() { return index; }
    public PathPoint func_75877_a(int i) { return points[i]; }
}
