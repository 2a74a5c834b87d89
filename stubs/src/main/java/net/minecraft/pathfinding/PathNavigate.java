// Stand-in for Minecraft 1.8.9's net.minecraft.pathfinding.PathNavigate: a mob's navigator; no AI runs, so no path is ever followed.
package net.minecraft.pathfinding;

import net.minecraft.entity.Entity;

public class PathNavigate {
    public boolean func_75497_a(Entity target, double speed) { return false; }
}
